package misc;

import com.lanvobex.widget.app.AlertDialogActivity;

/**
 * A delayed task of a dialog activity, by kind; kind 5 collapses the dialog when its
 * auto-dismiss delay is over.
 */
public final class AutoDismissTask implements Runnable {
	public final int kind;
	public final Object target;

	public AutoDismissTask(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		if(kind == 5) {
			((AlertDialogActivity)target).collapseDialog();
		}
	}
}

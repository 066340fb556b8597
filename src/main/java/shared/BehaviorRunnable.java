package shared;

import com.lanvobex.widget.base.DialogBehavior;

/**
 * A dialog behavior's posted step, by kind: 2 clears the last message, 3 hides the toast once its
 * delay is over. Kinds 0 (after the behavior replaced an earlier one) and 1 (a show scene
 * started) are posted with no work that the dialog's code names, and do nothing.
 */
public final class BehaviorRunnable implements Runnable {
	public final DialogBehavior behavior;
	public final int kind;

	public BehaviorRunnable(DialogBehavior behavior, int kind) {
		this.behavior = behavior;
		this.kind = kind;
	}

	@Override public void run() {
		switch(kind) {
		case 2:
			behavior.lastMessage = null;
			break;
		case 3:
			behavior.dismissDialog(false, true);
			break;
		default:
			break;
		}
	}
}

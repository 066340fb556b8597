package core;

import android.content.DialogInterface;

import com.lanvobex.audioplayer.common.BaseStartupActivity;

/**
 * A closed startup dialog: 1, the error report dialog, goes on with the API extras and the hand-off.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
	private final int kind;
	private final BaseStartupActivity activity;

	public DialogDismissListener(int kind, BaseStartupActivity activity) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override public void onDismiss(DialogInterface dialog) {
		if (kind == 1 && !activity.isFinishing()) activity.processApiExtras();
	}
}

package core;

import android.content.DialogInterface;

import com.lanvobex.audioplayer.common.BaseStartupActivity;

/**
 * A cancelled permissions dialog. 0, the rationale: the system request still follows when it closes (DismissAction),
 * and its result goes on with the start. 1, the "not granted" dialog: the start goes on without them.
 */
public final class CancelAction implements DialogInterface.OnCancelListener {
	private final int kind;
	private final BaseStartupActivity activity;

	public CancelAction(int kind, BaseStartupActivity activity) {
		this.kind = kind;
		this.activity = activity;
	}

	@Override public void onCancel(DialogInterface dialog) {
		if (kind == 0) {
			activity.needPermissions = false;
		} else {
			activity.runStartupChecks();
		}
	}
}

package core;

import android.content.DialogInterface;

import com.lanvobex.audioplayer.common.BaseStartupActivity;

/**
 * "Continue" on the permissions rationale: the request is made once the dialog is gone (see DismissAction).
 */
public final class PositiveClick implements DialogInterface.OnClickListener {
	private final BaseStartupActivity activity;
	private final boolean storage;

	public PositiveClick(BaseStartupActivity activity, boolean storage) {
		this.activity = activity;
		this.storage = storage;
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		activity.needPermissions = false;
	}
}

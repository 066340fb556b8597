package core;

import android.content.DialogInterface;

import com.lanvobex.audioplayer.common.BaseStartupActivity;

/**
 * The permissions rationale closed: after "continue" the system asks for the permissions.
 */
public final class DismissAction implements DialogInterface.OnDismissListener {
	private final BaseStartupActivity activity;
	private final boolean storage;
	private final String[] permissions;

	public DismissAction(BaseStartupActivity activity, boolean storage, String[] permissions) {
		this.activity = activity;
		this.storage = storage;
		this.permissions = permissions;
	}

	@Override public void onDismiss(DialogInterface dialog) {
		BaseStartupActivity.requestPermissionsIfNeeded(activity, activity.needPermissions, permissions);
	}
}

package core;

import common.AppPrefKeys;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanvobex.audioplayer.common.BaseStartupActivity;

/**
 * Buttons of the startup dialogs. Permissions not granted: 0 "continue" goes on with the start, 1 "details" opens
 * the app's system settings. Error report: 2 "not now" keeps the report for the next start, 3 "never" turns error
 * reports off. The error dialog's dismiss listener goes on with the start in both cases.
 */
public final class ButtonClick implements DialogInterface.OnClickListener {
	private final BaseStartupActivity activity;
	private final int kind;

	public ButtonClick(BaseStartupActivity activity, int kind) {
		this.activity = activity;
		this.kind = kind;
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 0:
				activity.runStartupChecks();
				break;
			case 1:
				activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
				break;
			case 3:
				AppPrefKeys.errorReportEnabled.set(false);
				break;
		}
	}
}

package core;

import common.AppPrefKeys;

import android.content.DialogInterface;

/**
 * Checkboxes of the startup dialogs: 0 "don't show again" on the permissions dialog stops asking for permissions.
 */
public final class CheckboxChange implements DialogInterface.OnMultiChoiceClickListener {
	private final int kind;

	public CheckboxChange(int kind) {
		this.kind = kind;
	}

	@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (kind == 0) AppPrefKeys.ignorePermissionErrors.set(isChecked);
	}
}

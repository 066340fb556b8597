package com.lanvobex.audioplayer.dialogs;

import android.content.DialogInterface;

import unnamed.UserVoiceHelper;

final class EditTagActivity$5 implements DialogInterface.OnClickListener {

	final EditTagActivity activity;

	EditTagActivity$5(EditTagActivity activity) {
		this.activity = activity;
	}

	/**
	 * The help button opens a search portal with a fixed query about editing files on SD cards.
	 */
	@Override public final void onClick(DialogInterface dialog, int which) {
		UserVoiceHelper.openSearchPortal(activity, "Can't edit/delete files on SD card", 2);
	}

}

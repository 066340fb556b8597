package com.lanvobex.audioplayer.dialogs;

import android.database.Cursor;

import unnamed.Operation;

final class EditNameActivity$5 extends Operation {

	final EditNameActivity activity;

	EditNameActivity$5(EditNameActivity activity) {
		this.activity = activity;
	}

	/**
	 * Reads the count from the previous step and closes its cursor. A missing cursor or empty
	 * result counts as no clash.
	 */
	@Override public final boolean process(Object o) {
		boolean alreadyExists = false;
		final Cursor c = ((EditNameActivity.EditState) o).cursor;
		if( c != null ) {
			alreadyExists = c.moveToFirst() && c.getInt(0) > 0;
			c.close();
		}
		activity.updateOkState(alreadyExists);

		return true;
	}

}

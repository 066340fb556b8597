package com.lanvobex.audioplayer.dialogs;

import android.widget.EditText;

import unnamed.Operation;

final class EditNameActivity$3 extends Operation {

	final EditNameActivity activity;

	EditNameActivity$3(EditNameActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the found name and selects all of it, so typing replaces it.
	 */
	@Override public final boolean process(Object o) {
		EditNameActivity.EditState state = (EditNameActivity.EditState) o;
		String text = state.name;
		EditText editText = activity.editText;
		if( editText != null ) {
			editText.setText(text);
			editText.selectAll();
		}

		return true;
	}

}

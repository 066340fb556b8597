package com.lanvobex.audioplayer.dialogs;

import android.widget.CompoundButton;

/**
 * Forwards library checkbox changes to the activity, which updates "library_lists".
 */
final class LibraryCheckListener implements CompoundButton.OnCheckedChangeListener {
	
	final ListOptsActivity activity;

	LibraryCheckListener(ListOptsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.onLibraryListChecked(buttonView, isChecked);
	}
}

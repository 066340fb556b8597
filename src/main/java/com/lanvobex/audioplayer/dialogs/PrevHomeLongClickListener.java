/*
 * Long-pressing a library list checkbox toggles the home button placed just before it, then checks
 * the box so the list is enabled through its check listener.
 */
package com.lanvobex.audioplayer.dialogs;

import android.view.View;
import android.widget.CompoundButton;

import unnamed.UiUtils;

final class PrevHomeLongClickListener implements View.OnLongClickListener {
	final ListOptsActivity activity;

	PrevHomeLongClickListener(ListOptsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View v) {
		activity.selectPrevHomeButton(UiUtils.assertNonNull(v));
		((CompoundButton)v).setChecked(true);
		return true;
	}
}

package com.lanvobex.audioplayer.dialogs;

import android.view.View;
import android.widget.CheckBox;

import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastLayout;

/**
 * A long press on a home button toggles it, then checks the checkbox that follows it so the home
 * list stays enabled.
 */
final class HomeLongClickListener implements View.OnLongClickListener {
	final ListOptsActivity activity;

	HomeLongClickListener(ListOptsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onLongClick(View v) {
		if(v instanceof FastButton) {
			FastButton home = (FastButton)v;
			activity.toggleHome(home);
			
			FastLayout g = (FastLayout)v.getParent();
			int pos = g.indexOfChild(v);
			// This relies on each home button being added directly before its checkbox.
			CheckBox check = (CheckBox)g.getChildAt(pos + 1);
			check.setChecked(true);
		}
		return true;
	}
}

/*
 * A list of equalizer presets that passes preset selection and context-menu actions to the
 * EqPresetActivity given through setActivity, and ignores plain item clicks and position or scroll
 * changes. Rows with a positive id get item type 2 and all others type 0; every row uses the same
 * menu resource, and the menu is always allowed.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanvobex.audioplayer.dialogs.EqPresetActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;

public class EqPresetListView extends CustomListViewWithQM {

	private EqPresetActivity activity;

	public EqPresetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected final int getItemType(View v, long id) {
		return id > 0 ? 2 : 0;
	}

	@Override
	protected final void onItemClick(View v, int pos, long id) {
	}


	@Override
	protected final void onItemAction(View v, int pos, long id, boolean play) {
		// Unlike onMenuItemClick, this does not check activity for null, so setActivity must be
		// called before any action reaches the list.
		activity.selectPreset(pos, id);
	}

	@Override
	protected final int getMenuResId(View v, int pos, long id) {
		return 2131689480;
	}


	@Override
	protected final boolean shouldShowMenu(Menu menu, View v, int pos, long id) {
		return true;
	}

	@Override
	protected final void onMenuItemClick(MenuItem item, int pos) {
		if ( activity != null ) {
			// The id of the row at the list's selectedPosition, not the pos argument.
			activity.handleMenuItem(item, getItemIdAtPosition(selectedPosition));
			hideMenu();
		}
	}

	public void setActivity(EqPresetActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean shouldExpandMenus() {
		// Whether menus expand follows the global expand_menus preference at each call.
		return TypedPrefs.expand_menus;
	}

	@Override
	protected final void onPositionChanged(int position) {
	}

	@Override
	protected final void onScrollStateChanged(int state) {
	}

}

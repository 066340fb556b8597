/*
 * List view with a quick menu whose selection, scrolling, header and checked-state hooks are
 * stubbed out, leaving item clicks and menu clicks as its only behaviour. Both kinds of click are
 * forwarded to a single QuickMenuHandler set from outside, and the menu resource is also set from
 * outside. With neither set, no quick menu is prepared.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import unnamed.QuickMenuWidget;
import unnamed.QuickWrapper;

public class EmbedListView extends CustomListViewWithQM implements QuickMenuWidget {
	private int menuResId;
	private QuickMenuHandler quickMenuHandler;
	
	public EmbedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void jasi2169teamuret() {}
	
	@Override
	public final void resetState() {
	}
	
	@Override
	public final void onContentChanged() {
		// A content change only refreshes the list, since this view keeps no per-item state to
		// reset.
		refreshList();
	}
	
	@Override
	protected final void onItemPressed(View v, int position, long id) {
	}

	@Override
	protected final int getMenuPosition(View targetView, long id) {
		// Rows with a positive id get menu position 2, all others 0.
		return id > 0 ? 2 : 0;
	}
	
	public int getScrollState() {
		return 0;
	}
	
	@Override
	public float getScrollSpeedRowsPerSec() {
		return 0;
	}
	
	@Override
	public int getHeaderViewsCountWithDummies() {
		return 0;
	}
	
	@Override
	public ViewGroup getHeaderParent() {
		return null;
	}
	@Override
	public int getNumColumns() {
		return 1;
	}

	@Override
	public final View findViewForPosition(int position) {
		return null;
	}
	
	public void setMenuResId(int id) {
		menuResId = id;
	}
	
	@Override
	protected final int getMenuResId(View targetView, int position, long id) {
		return menuResId;
	}
	
	@Override
	protected final boolean onPrepareQuickMenu(Menu menu, View targetView, int position, long id) {
		// The menu opens if either a handler or a menu resource was set, so a resource alone shows
		// a menu whose clicks reach nothing but still close it.
		return quickMenuHandler != null || menuResId != 0;
	}
	
	@Override
	protected final void onQuickMenuItemClick(MenuItem item, int position) {
		if(quickMenuHandler != null) {
			// The row's id goes along, so the handler can check the row is still the one the menu was opened on.
			quickMenuHandler.onMenuItemClick(item, position, getItemIdAtPosition(position));
		}
		// The menu is hidden after every item click, with or without a handler.
		hideQuickMenu();
	}
	
	public static interface QuickMenuHandler {
		default void jasi2169teamuret() {}
		
		public void onMenuItemClick(MenuItem item, int position, long headerViewsCount);
		public void onViewClick(View v, int position, long id);
	}
	
	@Override
	public void setCheckedInternal(View view, int position) {
	}
	
	@Override
	protected final void onItemClick(View v, int position, long id, boolean setPressedState) {
		// Without a handler, item clicks are dropped.
		if(quickMenuHandler != null) {
			quickMenuHandler.onViewClick(v, position, id);
		}
	}
	
	@Override
	protected final void onItemDeselected(int pos) {
		
	}
	
	@Override
	protected final void onItemSelected(int pos) {
	}
	
	@Override
	public final void clearSelection() {
	}
	
	public void setQuickMenuClickHandler(QuickMenuHandler c) {
		quickMenuHandler = c;
	}
	
	@Override
	public void setQuickWrapper(QuickWrapper wrapper) {
		
	}
}

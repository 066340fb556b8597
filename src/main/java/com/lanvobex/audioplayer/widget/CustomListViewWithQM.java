package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupMenu;

/**
 * A list whose rows are chosen by a tap and carry a quick menu (a long press): the subclasses say
 * which menu a row has and what a choice or a menu item does.
 */
public abstract class CustomListViewWithQM extends CustomListView implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
	/** The row whose quick menu is open. */
	protected int selectedPosition = -1;
	private PopupMenu quickMenu;

	public CustomListViewWithQM(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setOnScrollListener(this);
	}

	protected void onItemPressed(View v, int position, long id) {}
	protected void onItemClick(View v, int position, long id) {}
	protected void onItemClick(View v, int position, long id, boolean setPressedState) {}
	protected void onItemAction(View v, int position, long id, boolean play) {}
	protected void onItemSelected(int position) {}
	protected void onItemDeselected(int position) {}

	/** 2: a row with a quick menu; 0: a row without. */
	protected int getItemType(View v, long id) { return id > 0 ? 2 : 0; }
	protected int getMenuPosition(View v, long id) { return getItemType(v, id); }
	protected abstract int getMenuResId(View v, int position, long id);
	protected boolean shouldShowMenu(Menu menu, View v, int position, long id) { return true; }
	protected boolean onPrepareQuickMenu(Menu menu, View v, int position, long id) { return true; }
	protected void onMenuItemClick(MenuItem item, int position) {}
	protected void onQuickMenuItemClick(MenuItem item, int position) {}
	public boolean shouldExpandMenus() { return false; }
	protected void onPositionChanged(int position) {}
	protected void onScrollStateChanged(int state) {}

	@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		onItemPressed(v, position, id);
		onItemClick(v, position, id);
		onItemClick(v, position, id, true);
		onItemAction(v, position, id, true);
	}

	@Override public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
		final int menuResId = getMenuResId(v, position, id);
		if (getMenuPosition(v, id) == 0 || menuResId == 0) return false;
		final PopupMenu menu = new PopupMenu(getContext(), v);
		menu.inflate(menuResId);
		if (!shouldShowMenu(menu.getMenu(), v, position, id) || !onPrepareQuickMenu(menu.getMenu(), v, position, id)) return false;
		selectedPosition = position;
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				CustomListViewWithQM.this.onMenuItemClick(item, position);
				onQuickMenuItemClick(item, position);
				return true;
			}
		});
		hideMenu();
		quickMenu = menu;
		menu.show();
		return true;
	}

	public final void hideMenu() {
		if (quickMenu != null) quickMenu.dismiss();
		quickMenu = null;
	}

	public final void hideQuickMenu() {
		hideMenu();
	}

	/** Rebinds the shown rows. */
	public final void refreshList() {
		invalidateViews();
	}

	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
		onScrollStateChanged(scrollState);
	}

	@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		onPositionChanged(firstVisibleItem);
	}
}

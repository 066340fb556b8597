/*
 * A grid view that keeps its own choice-mode state (checked positions, checked stable ids, and an
 * id snapshot carried across filtering) and forwards clicks, check changes, scroll states and
 * popup-menu events to an attached QuickWrapper. A long click in CHOICE_MODE_NONE highlights a
 * row, records its position and id, and shows a PopupMenu2. The menu callbacks read those recorded
 * fields, and closing the menu clears the highlight. Header views span whole rows, so positions
 * below header views times columns are never checked. Scroll samples feed a ScrollSpeedMeter whose
 * speed is exposed as the scroll factor.
 */
package com.lanvobex.audioplayer.widget.listwrappers;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.lanvobex.audioplayer.BaseActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.gui.menu.MenuHost;
import com.lanvobex.audioplayer.gui.menu.PopupMenu2;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.widget.CheckImageProvider;
import com.lanvobex.audioplayer.widget.CheckableRelativeLayout;
import com.lanvobex.audioplayer.widget.CustomListView;
import com.lanvobex.audioplayer.widget.HeaderGridView;
import com.lanvobex.audioplayer.widget.LongSparseMap;
import com.lanvobex.audioplayer.widget.TagHolder;

public class RestWrappersGridView extends HeaderGridView implements AbsListView.OnScrollListener,
AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MenuHost.MenuCallback, CheckImageProvider,
WrappedListView{
	/**
	 * Kept separately from the superclass adapter so the data-set observer can be unregistered
	 * from the same instance it was registered on.
	 */
	private ListAdapter adapter;
	/**
	 * Observer registered on the current adapter; its only action is dismissing the popup menu
	 * when the data is invalidated.
	 */
	private DataSetObserver adapterObserver;
	
	private QuickWrapper wrapper;
	
	private int choiceMode = CHOICE_MODE_NONE;
	/**
	 * Maps position to checked flag; created when a mode other than NONE is set, and returned by
	 * getCheckedItemPositions only in those modes.
	 */
	private SparseBooleanArray checkedPositions;
	/**
	 * Stable ids of checked items, kept only when the adapter reports stable ids and a choice mode
	 * is active.
	 */
	private LongSparseMap stableIds;
	/**
	 * Id-to-checked snapshot that carries checks across a filter pass; restoreCheckedIds maps it
	 * back to positions.
	 */
	private LongSparseMap checkedIds;
	private CustomListView.EmptyState emptyState = null;
	
	/**
	 * Created lazily on long click and set to null when the menu closes, so a long click after a
	 * close builds a new menu.
	 */
	protected PopupMenu2 popupMenu;
	private View highlightedView;
	protected int highlightedPosition;
	protected long highlightedItemId;
	/**
	 * Menu resource obtained from the wrapper when a popup is created; zero means
	 * onCreateOptionsMenu inflates nothing.
	 */
	private int menuResId;
	
	private RestWrappersListView.ScrollSpeedMeter scrollHelper = new RestWrappersListView.ScrollSpeedMeter();
	protected int scrollState = SCROLL_STATE_IDLE;
	
	/**
	 * Drawable resource id handed to checkable rows through CheckImageProvider.
	 */
	int checkImage;

	public RestWrappersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupListeners();
	}

	public RestWrappersGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupListeners();
	}
	
	/**
	 * Installs this view as its own long-click, click and scroll listener, so the overrides below
	 * receive those events; the last call leaves the smooth scrollbar disabled on every SDK level.
	 */
	private void setupListeners() {
		setOnItemLongClickListener(this);
		if(Build.VERSION.SDK_INT < 11) {
			setSmoothScrollbarEnabled(true);
		}
		setOnScrollListener(this);
		setOnItemClickListener(this);
		setSmoothScrollbarEnabled(false);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Checked state from the previous adapter is dropped because its positions and ids do not
		// apply to the new data.
		if (checkedPositions != null) checkedPositions.clear();
		if (stableIds != null) stableIds.clear();

		// The stable-id map is created only when checking is possible and the adapter can supply
		// stable ids.
		if (adapter != null && choiceMode != CHOICE_MODE_NONE) {
			if (adapter.hasStableIds() && stableIds == null) stableIds = new LongSparseMap();
		}
		
		// Unregisters from the old adapter before the reference is replaced, otherwise the old
		// adapter would keep notifying this view.
		if(this.adapter != null && adapterObserver != null) {
			this.adapter.unregisterDataSetObserver(adapterObserver);
		}
		this.adapter = adapter;
		if(this.adapter != null) {
			adapterObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
				}
				
				@Override
				public void onInvalidated() {
					// An invalidated data set makes the highlighted position meaningless, so any
					// open item menu is closed.
					dismissMenu();
				}
			};
			
			this.adapter.registerDataSetObserver(adapterObserver);
		}
		
		super.setAdapter(adapter);
	}

	@Override
	public final void clearAdapter() {
		// Detaches the observer and clears only the local reference; the superclass adapter is not
		// changed here.
		if(adapter != null && adapterObserver != null) {
			adapter.unregisterDataSetObserver(adapterObserver);
		}
		this.adapter = null;
	}
	
	@Override
	public void setChoiceMode(int choiceMode) {
		// Switching to NONE clears the checks and the filter snapshot, then relays out and redraws
		// the rows so no check marks stay visible. The checked map is read before choiceMode
		// changes, because getCheckedItemPositions returns null once NONE is stored.
		if(choiceMode == CHOICE_MODE_NONE) {
			SparseBooleanArray checked = getCheckedItemPositions();
			if(checked != null) {
				checked.clear();
			}
			
			if(checkedIds != null) checkedIds = null;
			
			layoutChildren();
			invalidateViews();
		}
		this.choiceMode = choiceMode;
		if (this.choiceMode != CHOICE_MODE_NONE) {
			// An existing checked-position map is reused when switching between non-NONE modes.
			if (checkedPositions == null) checkedPositions = new SparseBooleanArray();
			
			ListAdapter adapter = getAdapter();
			if (stableIds == null && adapter != null && adapter.hasStableIds()) {
				stableIds = new LongSparseMap();
			}
		}
	}
	
	@Override
	public int getChoiceMode() {
		return choiceMode;
	}
	
	@Override
	public SparseBooleanArray getCheckedItemPositions() {
		if (choiceMode != CHOICE_MODE_NONE) return checkedPositions;
		return null;
	}

	@Override
	public void setFilterText(String filterText) {
		// Before filtering, each stored checked position is turned into its adapter item id and
		// recorded in checkedIds, since positions shift after filtering while ids do not. Entries
		// with a negative id are skipped.
		ListAdapter adapter = getAdapter();
		if (adapter instanceof Filterable) {
			SparseBooleanArray checkedStates = null;
			int count;
			if(getChoiceMode() != CHOICE_MODE_NONE) {
				checkedStates = getCheckedItemPositions();
				count = checkedStates.size();
				LongSparseMap checked = this.checkedIds;
				if(checked == null) checked = checkedIds = new LongSparseMap(count);
				
				for(int i = 0; i < count; i++) {
					int position = checkedStates.keyAt(i);
					boolean isChecked = checkedStates.valueAt(i);
					long id = adapter.getItemId(position);
					if (id >= 0) checked.append(id, isChecked ? Boolean.TRUE : Boolean.FALSE);
				}
			}
			
			((Filterable)adapter).getFilter().filter(filterText);
			
			// After the filter request the position map is cleared; restoreCheckedIds later
			// rebuilds it from the saved ids.
			if(checkedIds != null) {
				checkedStates.clear();
			}
		}
	}	
	
	@Override
	public final void restoreCheckedIds() {
		if(checkedIds != null) {
			ListAdapter adapter = getAdapter();
			if(adapter != null) {
				// Re-checks the positions whose item ids are stored as checked.
				final int count = adapter.getCount();
				
				SparseBooleanArray checkedStates = getCheckedItemPositions();
				
				// Example: an adapter of three items with id 7 at index 2 and checkedIds {7: TRUE}
				// checks position 2; ids saved as FALSE are ignored.
				for(int i = 0; i < count; i++) {
					long id = adapter.getItemId(i);
					if(id >= 0 && checkedIds.get(id) == Boolean.TRUE) {
						checkedStates.append(i, true);
					}
				}
			}
		}
	}
	
	@Override
	public final void removeCheckedId(long id) {
		if(checkedIds != null) {
			checkedIds.remove(id);
		}
	}
	
	@Override
	public final long[] getCheckedItemIds() {
		ListAdapter adapter = getAdapter();
		SparseBooleanArray checkedStates = getCheckedItemPositions();
		// Returns null rather than an empty array when checking is off, no adapter is set, or the
		// adapter has no items.
		if (checkedStates == null || adapter == null || adapter.getCount() == 0) {
			return null;
		}
		
		final int count = checkedStates.size();
		// The array is sized by stored entries and trimmed to the ids actually found.
		final long[] ids = new long[count];
		int position;
		long id;
		int idsCount = 0;
		for (int i = 0; i < count; i++) {
			if (checkedStates.valueAt(i)) {
				id = adapter.getItemId(position = checkedStates.keyAt(i));
				if(id >= 0) {
					ids[idsCount++] = id;
				}
			}
		}
		// Example: four stored entries, three of them checked with ids 5, 9 and 12, give idsCount
		// 3, so a 3-element copy is returned. The full array is returned as is only when every
		// entry is checked with a non-negative id.
		if (idsCount == count) {
			return ids;
		}
		final long[] result = new long[idsCount];
		System.arraycopy(ids, 0, result, 0, idsCount);
		return result;
	}

	/**
	 * Empty because click handling is done in performItemClick, which forwards to the wrapper.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
	}
	
	@Override
	public boolean performItemClick(View view, int position, long id) {
		boolean ret = true;
		
		final int choiceMode = this.choiceMode;
		final ListAdapter adapter = getAdapter();
		// Multiple mode toggles the clicked position. Other modes act only when the position was
		// unchecked, replacing all checks with it, so clicking an already checked item there
		// leaves it checked.
		if (choiceMode != CHOICE_MODE_NONE && position >= getHeaderItemCount()) {  // header items are not checkable
			if (this.choiceMode == CHOICE_MODE_MULTIPLE) {
				boolean newValue = !checkedPositions.get(position, false);
				checkedPositions.put(position, newValue);
				if (stableIds != null && adapter.hasStableIds()) {
					if (newValue) stableIds.put(adapter.getItemId(position), Boolean.TRUE);
					else stableIds.delete(adapter.getItemId(position));
				}
			} else {
				boolean newValue = !checkedPositions.get(position, false);
				if (newValue) {
					checkedPositions.clear();
					checkedPositions.put(position, true);
					if (stableIds != null && adapter.hasStableIds()) {
						stableIds.clear();
						stableIds.put(adapter.getItemId(position), Boolean.TRUE);
					}
				}
			}
			
			// Replays onSizeChanged with the current dimensions and requests layout, so the
			// visible rows are laid out again after the check change.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
			requestLayout();
		}
		
		// Items with id zero or below go straight to the wrapper with id 0 and skip superclass
		// handling. Other items run the superclass first. They are then either forwarded (no
		// choice mode) or reported as a check change, with the new state recorded in checkedIds.
		if(id <= 0) {
			dispatchItemClick(view, position, 0);
		} else {
			ret = super.performItemClick(view, position, id);
			if (choiceMode == CHOICE_MODE_NONE) {
				dispatchItemClick(view, position, id);
			} else {
				if (id > 0) {
					boolean isCheckMark = checkedPositions.get(position);
					notifyCheckChanged();
					if(checkedIds != null) {
						checkedIds.put(id, isCheckMark ? Boolean.TRUE : Boolean.FALSE);
					}
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public void setItemChecked(int position, boolean value) {
		// Unlike performItemClick, multiple mode stores the given value instead of toggling. Other
		// modes still act only when the position was unchecked, regardless of value.
		if (choiceMode == CHOICE_MODE_NONE || position < getHeaderItemCount()) {  // header items are not checkable
			return;
		}
		
		final int choiceMode = this.choiceMode;
		final ListAdapter adapter = getAdapter();
		if (choiceMode != CHOICE_MODE_NONE) {
			if (this.choiceMode == CHOICE_MODE_MULTIPLE) {
				checkedPositions.put(position, value);
				if (stableIds != null && adapter.hasStableIds()) {
					if (value) stableIds.put(adapter.getItemId(position), Boolean.TRUE);
					else stableIds.delete(adapter.getItemId(position));
				}
			} else {
				boolean newValue = !checkedPositions.get(position, false);
				if (newValue) {
					checkedPositions.clear();
					checkedPositions.put(position, true);
					if (stableIds != null && adapter.hasStableIds()) {
						stableIds.clear();
						stableIds.put(adapter.getItemId(position), Boolean.TRUE);
					}
				}
			}
			
			// The id comes from the view's own position lookup and is recorded with the requested
			// value in every mode.
			long id = getItemIdAtPosition(position);
			
			notifyCheckChanged();
			if(checkedIds != null) {
				checkedIds.put(id, value ? Boolean.TRUE : Boolean.FALSE);
			}
			
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
			requestLayout();
		}
	}
	
	@Override
	public void clearChoices() {
		// Clears every checked record but keeps the maps allocated; no relayout is triggered here.
		if (checkedPositions != null) checkedPositions.clear();
		if (stableIds != null) stableIds.clear();
		if(checkedIds != null) checkedIds.clear();
	}
	
	/**
	 * Without a wrapper the click is dropped; the final false argument is passed on every click.
	 */
	private void dispatchItemClick(View view, int pos, long id) {
		if(wrapper != null) {
			wrapper.onWrappedItemClick(view, pos, id, false);
		}
	}
	
	private void notifyCheckChanged() {
		if(wrapper != null) {
			wrapper.onCheckedStateChanged();
		}
	}
	
	@Override
	public void setCheckedInternal(View view, int pos) {
		if (view instanceof CheckableRelativeLayout) {
			CheckableRelativeLayout layout = (CheckableRelativeLayout) view;
			if (choiceMode == CHOICE_MODE_NONE || checkedPositions == null) {
				layout.setChecked(false);
			} else {
				int headerItems = getHeaderItemCount();
				layout.setChecked(checkedPositions.get(headerItems + pos), this);				
			}
		}
	}
	
	@Override
	public void setCheckImage(int checkImage) {
		this.checkImage = checkImage;
	}
	
	@Override
	public final int getCheckImage() {
		return checkImage;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, int pos, long id) {
		if(choiceMode == CHOICE_MODE_NONE) {
			// An id of -1 is normalized to 0, and an id of 0 is later replaced by the TagHolder's
			// item id when the row carries one.
			if(id == -1L) id = 0;
			if(highlightedView != view) {
				ListAdapter adapter = getAdapter();
				if(adapter == null || adapter.getCount() == 0) return true;
				
				// Any shown menu is dismissed first. An existing menu object is reused, so
				// menuResId is asked from the wrapper only when a new menu is built.
				if(popupMenu != null) {
					popupMenu.dismiss();
				}
				
				if(popupMenu == null) {
					menuResId = wrapper != null ? wrapper.getMenuResId(view, pos, id) : 0;
					popupMenu = new PopupMenu2(getContext(), this);
				}
				
				if(id == 0l) {
					Object tag = view.getTag();
					if(tag instanceof TagHolder) {
						id = ((TagHolder)tag).itemId;
					}
				}
				
				if(!view.isSelected()) {
					Drawable d = view.getBackground();
					if (d != null) {
						// Bit 0x20 of the background level marks the highlight; OR keeps the other
						// level bits, and clearHighlight removes it with AND NOT. Rows already
						// selected are not marked.
						if (d.setLevel(d.getLevel() | 0x20)) {
							d.invalidateSelf();
						}
					}
				}
				// set tag level
				ImageView tagImg = (ImageView) view.findViewById(R.id.tag);
				if(tagImg != null) {
					// Level 1 while highlighted; clearHighlight sets it back to 0.
					tagImg.setImageLevel(1);
				}
				
				// set children selected
				setChildrenSelected(view, true);
				
				highlightedItemId  = id;
				highlightedPosition = pos;
				highlightedView = view;
				
				if(wrapper != null) {
					// The static highlight notification is made only when a wrapper is attached.
					QuickWrapper.onItemHighlighted();
				}
				
				// If the menu does not appear, the highlight is undone at once, so no row stays
				// highlighted without a menu.
				popupMenu.show(true, this, view);
				if(!popupMenu.isShowing()) {
					clearHighlight();
				}
			}
		}
		return true;
	}
	
	/**
	 * Reverses the long-click highlight steps; children stay selected when the row itself is
	 * selected. highlightedPosition keeps its last value.
	 */
	private void clearHighlight() {
		if (highlightedView != null) {
			View highlightedView = this.highlightedView;
			// clear tag level
			ImageView tagImg = (ImageView) this.highlightedView.findViewById(R.id.tag);
			if(tagImg != null) {
				tagImg.setImageLevel(0);
			}
			
			// set children unselected
			if(!this.highlightedView.isSelected()) {
				setChildrenSelected(this.highlightedView, false);
			}
			
			Drawable d = this.highlightedView.getBackground();
			if (d != null) {
				d.setLevel(d.getLevel() & ~0x20);
			}
			this.highlightedView = null;
			highlightedItemId = 0;
		}
	}

	/**
	 * Only direct children are changed; deeper descendants keep their state.
	 */
	private static void setChildrenSelected(View view, boolean selected) {
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for(int k = 0, count2 = group.getChildCount(); k < count2; k++) {
				View cv = group.getChildAt(k);
				cv.setSelected(selected);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean created = false;
		// Uses a new inflater on each call; with no resource id the menu stays empty and false is
		// returned.
		if (menuResId != 0) {
			MenuInflater inflater = new MenuInflater(getContext());
			inflater.inflate(menuResId, menu);
			created = true;
		}
		return created;
	}
	
	@Override
	public final boolean shouldExpandMenus() {
		return TypedPrefs.expand_menus;
	}
	
	/**
	 * Dropping the menu reference makes the next long click create a new PopupMenu2 and ask the
	 * wrapper for its menu resource again.
	 */
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		clearHighlight();
		
		this.popupMenu = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		View view = highlightedView;
		// The position is recomputed from the highlighted view instead of taken from
		// highlightedPosition, so it reflects where that view sits now.
		int pos = getPositionForView(view);
		if (wrapper != null) wrapper.onMenuItemSelected(item, pos);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Passes the state captured at long-click time to the wrapper; without a wrapper the menu
		// is not prepared.
		View view = highlightedView;
		int pos  = highlightedPosition;
		long id = highlightedItemId;
		
		return wrapper != null ? wrapper.onPrepareItemMenu(menu, view, pos, id) : false;
	}
	
	@Override
	public final boolean isMenuShowing() {
		return popupMenu != null && popupMenu.isShowing();
	}
	
	@Override
	public final long getHighlightedItemId() {
		return highlightedItemId;
	}
	
	@Override
	public final View getHighlightedView() {
		return highlightedView;
	}
	
	@Override
	public final int getHighlightedPosition() {
		return highlightedPosition;
	}
	
	@Override
	public final void dismissMenu() {
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
	}
	
	@Override
	public final Menu getMenu() {
		return popupMenu != null ? popupMenu.getMenu() : null;
	}
	
	public void setWrapper(QuickWrapper wrapper) {
		this.wrapper = wrapper;
	}
	
	@Override
	public void setIndexerEnabled(boolean enabled) {
		// Acts only below SDK 11, where it also replays onSizeChanged with the current size; on
		// newer versions nothing happens.
		if(Build.VERSION.SDK_INT < 11) {
			boolean fastScroll = isFastScrollEnabled();
			// toggle fast scroll off and on to refresh the indexer
			setFastScrollEnabled(!fastScroll);
			setFastScrollEnabled(fastScroll);
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		// Exceptions are logged and not rethrown, so the caller's detach continues.
		try {
			super.onDetachedFromWindow();
		} catch (Throwable t) {  // children may fail while being detached
			Log.e("RestWrappersGridView", "", t);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Same effect as setWrapper.
	 */
	@Override
	public void setQuickWrapper(QuickWrapper wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public final View getChildViewAt(int i) {
		return getChildAt(i);
	}

	/**
	 * We don't have footer items
	 */
	@Override
	public int getFooterViewsCount() {
		return 0;
	}
	
	/**
	 * Number of header items to shift position of child items
	 */
	@Override
	public final int getHeaderItemCount() {
		// Example: two header views and four columns make the first eight positions header items.
		return getHeaderViewCount() * getNumColumns();
	}
	
	@Override
	public final ViewGroup getContainer() {
		return this;
	}

	@Override
	public final float getScrollFactor() {
		return scrollHelper.scrollSpeed;
	}
	
    @Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, int totalItemCount) {
        // Samples are recorded only when the hasHoneycombMr1 flag in RestWrappersListView is set;
        // the meter also gets the wrapper and the stored scroll state.
        if (RestWrappersListView.hasHoneycombMr1) {
        	scrollHelper.recordScrollSample(firstVisibleItem, wrapper, scrollState);
        }
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		QuickWrapper wrapper = this.wrapper;
		
		// Stored even without a wrapper, because onScroll passes it to the meter.
		this.scrollState = scrollState;
		
		if (wrapper != null) {
			switch (scrollState) {
				// Idle resets the meter; a touch scroll restarts measurement before notifying the
				// wrapper twice; a fling only notifies.
				case SCROLL_STATE_IDLE:
					scrollHelper.resetMeter();
					
					wrapper.onScrollIdle();
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					scrollHelper.startFastScrolling();
					
					wrapper.onScrollStarted();
					wrapper.onTouchScroll();
					break;
				case SCROLL_STATE_FLING:
					wrapper.onFling();
					break;
			}
		}
	}
	
	@Override
	public final void notifyBaseActivity() {
		Context context = getContext();
		if(context instanceof BaseActivity) {
			((BaseActivity)context).onListViewNotify();
		}
	}

}

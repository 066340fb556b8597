/*
 * Adds drag-and-drop reordering to a list with quick menus, and forwards item, menu and scroll
 * callbacks to an optional QuickWrapper. When a touch goes down in the right-hand handle strip,
 * onInterceptTouchEvent snapshots the touched row into a bitmap and adds two WindowManager
 * overlays: a floating copy of the row and a drop indicator image. onTouchEvent then moves the
 * copy and tracks the row under the finger as dragPosition. It also hides the source row and
 * auto-scrolls near the edges. On up or cancel it removes the overlays and reports startPosition
 * and dragPosition to the DropListener. onLayout and onScrolled keep the indicator aligned and the
 * handle strip current, while ScrollSpeedMeter samples fling speed and can stop fast scrolling
 * once flings slow down.
 */
package com.lanvobex.audioplayer.widget.listwrappers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.BaseActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.widget.CustomListViewWithQM;
import com.lanvobex.audioplayer.widget.FastScrollHandler;

public class RestWrappersListView extends CustomListViewWithQM implements WrappedListView, DragListHost {
	/**
	 * True on API 12 and above; scroll-speed sampling in onScrolled and onScrollStateChanged runs
	 * only then.
	 */
	static final boolean hasHoneycombMr1 = Build.VERSION.SDK_INT >= 12;
	
	/**
	 * Each forwarding method checks this for null, so the list also works with no wrapper set.
	 */
	private QuickWrapper quickWrapper;
	/**
	 * When false, both touch handlers skip all drag logic.
	 */
	private boolean draggable;

	// [[ Drag n drop stuff
	private DragListener dragListener;
	private DropListener dropListener;
	private WindowManager windowManager;
	private WindowManager.LayoutParams indicatorLayoutParams;
	private WindowManager.LayoutParams dragLayoutParams;

	/**
	 * Last state reported to onScrollStateChanged; it is passed to the meter so that samples count
	 * only while flinging.
	 */
	protected int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private int indicatorResId;
	private Bitmap dragBitmap;
	private ImageView dragView;
	private ImageView indicatorView;
	/**
	 * Both come from pointToPosition or hitTestPosition, so they are adapter positions that
	 * include header rows.
	 */
	private int dragPosition;
	private int startPosition;
	/**
	 * The touchOffset pair is the touch point relative to the row's top-left corner; the rawOffset
	 * pair is screen minus view coordinates, used to place the overlay windows.
	 */
	private int touchOffsetX;
	private int rawOffsetX;
	private int touchOffsetY;
	private int rawOffsetY;
	/**
	 * Finger y values beyond these start auto-scrolling during a drag.
	 */
	private int scrollUpLimit;
	private int scrollDownLimit;
	private int listHeight;

	private ScrollSpeedMeter scrollSpeedMeter = new ScrollSpeedMeter();

	/**
	 * At -1 the drag copy neither fades nor follows the finger horizontally; 1 fades it toward the
	 * right edge, and 0 or 2 let x follow the finger.
	 */
	private int fadeMode = -1;
	private final int touchSlop;

	private Rect tmpRect = new Rect();
	/**
	 * 53dp in pixels: how far below a point above the list hitTestPosition looks again.
	 */
	private int hitSlopPx;
	/**
	 * Left edge of the drag handle, the rightmost 48dp, set in onLayout; it is 0 until the first
	 * layout, so before then any x starts a drag.
	 */
	private int handleStartX;

	private GestureDetector gestureDetector;


	// ]] Drag n drop stuff

	public RestWrappersListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// Adding 0.5 rounds to the nearest pixel, e.g. density 2 gives 106.5, truncated to 106.
		hitSlopPx = (int) (53f * Application.density + 0.5f);

		TypedArray a = getContext().obtainStyledAttributes(R.styleable.ThemeAttrs);
		// Drawable for the drop indicator, taken from the theme; it stays 0 when the attribute is
		// unset.
		indicatorResId = a.getResourceId(38, 0);
		a.recycle();
	}

	@Override
	public void setQuickWrapper(QuickWrapper quickWrapper) {
		this.quickWrapper = quickWrapper;
	}

	@Override
	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	@Override
	public final int getHeaderCount() {
		return getHeaderViewsCount();
	}

	@Override
	public final View getChildViewAt(int position) {
		return getChildAt(position);
	}

	@Override
	public final Menu getMenu() {
		return menuHolder != null ? menuHolder.getMenu() : null;
	}

	@Override
	protected final void onItemClick(View view, int position, long id) {
    	final QuickWrapper quickWrapper = this.quickWrapper;
    	if(quickWrapper != null) {
	    	quickWrapper.onItemClick(view, position, id);
    	}
	}

	@Override
	protected final void onItemLongPress(View view, int position, long id, boolean longClick) {
    	final QuickWrapper quickWrapper = this.quickWrapper;
    	if(quickWrapper != null) {
    		quickWrapper.onItemLongPress(view, position, id, longClick);
    	}
	}

	@Override
	protected final void onListChanged() {
    	final QuickWrapper quickWrapper = this.quickWrapper;
    	if(quickWrapper != null) {
    		QuickWrapper.onListChanged();
    	}
	}

	@Override
	protected final int getItemTypeFor(View view, long id) {
    	final QuickWrapper quickWrapper = this.quickWrapper;
		// With no wrapper, the default item typing of the superclass applies.
		return quickWrapper != null ? quickWrapper.getItemTypeFor(view, id) : super.getItemTypeFor(view, id);
	}

	@Override
	public final void onMenuItemClick(MenuItem item, int position) {
    	final QuickWrapper quickWrapper = this.quickWrapper;
    	if(quickWrapper != null) {
    		quickWrapper.onMenuItemClick(item, position);
    	}
	}

	@Override
	protected final boolean onPrepareContextMenu(Menu menu, View view, int position, long id) {
    	final QuickWrapper quickWrapper = this.quickWrapper;
    	if(quickWrapper != null) {
    		return quickWrapper.onPrepareContextMenu(menu, view, position, id);
    	}

		return false;
	}

	@Override
	public final boolean shouldExpandMenus() {
		return TypedPrefs.expand_menus;
	}

	@Override
    protected final int getQuickWrapperAction(View view, int position, long id) {
		// 0 is returned when no wrapper is set.
		return quickWrapper != null ? quickWrapper.getItemAction(view, position, id) : 0;
	}

	@Override
	protected final void onQuickWrapperReset() {
		final QuickWrapper quickWrapper = this.quickWrapper;
		if(quickWrapper != null) {
			quickWrapper.reset();
		}

	}

	/** Drag n drop */
	public interface DragListener {
	}

	/**
	 * Receives the result of a drag n drop.
	 */
	public interface DropListener {
		/**
		 * 
		 * @param from The position that the item was dragged from
		 * @param to The position that the item was dropped at
		 */
		void onDrop(int from, int to);
	}

	public void setOnDragListener(DragListener dragListener) {
		this.dragListener = dragListener;
	}

	@Override
	public void setOnDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Drag setup happens only on ACTION_DOWN; every other event goes to the list's own
		// interception.
		if(draggable && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			// Header rows and touches left of the handle strip never start a drag.
			if(position != INVALID_POSITION &&
					position >= getHeaderViewsCount() &&
					x >= handleStartX
			) {
				// The child index is the adapter position minus the first visible one: position 15
				// with 12 first visible gives child 3.
				ViewGroup item = (ViewGroup) getChildAt(position - getFirstVisiblePosition());

				// E.g. a touch at y 340 on a row whose top is 300 gives touchOffsetY 40.
				touchOffsetX = x - item.getLeft();
				touchOffsetY = y - item.getTop();

				// E.g. a list whose top sits 200px down the screen gives rawY 540 for y 340, so
				// rawOffsetY is 200.
				rawOffsetX = (int) ev.getRawX() - x;
				rawOffsetY = (int) ev.getRawY() - y;

				// The cache is rebuilt with a transparent background and background level 0 for
				// the snapshot, then the row's own cache color is put back.
				int bgColor = item.getDrawingCacheBackgroundColor();
				item.setDrawingCacheEnabled(true);

				item.setDrawingCacheBackgroundColor(0);
				item.getBackground().setLevel(0);
				item.destroyDrawingCache();
				item.setDrawingCacheBackgroundColor(bgColor);

				Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());

				// Removes overlays left from an earlier drag, so at most one pair exists.
				clearDragViews();

				// Full width and neither focusable nor touchable, so touches still reach the list;
				// updateDragViewPosition sets its y later.
				indicatorLayoutParams = new WindowManager.LayoutParams();
				indicatorLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				indicatorLayoutParams.x = rawOffsetX;
				indicatorLayoutParams.y = rawOffsetY;
				indicatorLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				indicatorLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				indicatorLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
										WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
										WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				indicatorLayoutParams.format = PixelFormat.TRANSLUCENT;
				indicatorLayoutParams.windowAnimations = 0;

				Context context = getContext();
				ImageView v = new ImageView(context);
				v.setPadding(0, 0, 0, 0);
				v.setScaleType(ImageView.ScaleType.FIT_XY);
				v.setImageResource(indicatorResId);
				windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(v, indicatorLayoutParams);
				indicatorView = v;

				dragLayoutParams = new WindowManager.LayoutParams();
				dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				// x minus touchOffsetX is the row's left edge, so the copy starts exactly over the
				// source row.
				dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
				dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
				dragLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				dragLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
										WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
										WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
										WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				dragLayoutParams.format = PixelFormat.TRANSLUCENT;
				dragLayoutParams.windowAnimations = 0;

				ImageView dragImageView = new ImageView(context);
				dragImageView.setBackgroundColor(0xaa080808);
				dragImageView.setPadding(0, 0, 0, 0);
				dragImageView.setImageBitmap(bitmap);
				dragBitmap = bitmap;
				windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(dragImageView, dragLayoutParams);
				dragView = dragImageView;

				// Both positions start at the touched row; dragPosition then changes as the finger
				// moves.
				dragPosition = startPosition = position;
				listHeight = getHeight();
				int touchSlop = this.touchSlop;
				// E.g. listHeight 800, y 100, touchSlop 16: up limit min(84, 200) = 84 and down
				// limit max(116, 400) = 400, so a drag started near an edge does not scroll at
				// once.
				scrollUpLimit = Math.min(y - touchSlop, listHeight / 4);
				scrollDownLimit = Math.max(y + touchSlop, 2 * listHeight / 4);
				// Super is not called for this down event.
				return false;
			} else {
				// A down outside the handle or on a header removes any leftover overlays.
				clearDragViews();
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final GestureDetector gestureDetector = this.gestureDetector;
		if(gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}

		boolean rv = false;
		// While a drag copy exists, every event is consumed here and the list's own touch handling
		// is skipped.
		if(draggable && dragView != null) {
			rv = true;
			int action = ev.getAction(); 
			switch (action) { 
				case MotionEvent.ACTION_MOVE: 
				case MotionEvent.ACTION_DOWN: { 
					int x = (int)ev.getX();
					int y = (int)ev.getY();

					// Alpha falls linearly from 1 at half width to 0 at the right edge: width 400
					// and x 300 give 100 / 200 = 0.5.
					if(fadeMode == 1) {
						int right = dragView.getWidth();
						final float alpha;
						if(x > right / 2) {
							alpha = ((float) (right - x)) / ((float) (right / 2));
						} else {
							alpha = 1;
						}
						final WindowManager.LayoutParams dragLayoutParams = this.dragLayoutParams;
						dragLayoutParams.alpha = alpha;
					}

					if(fadeMode == 0 || fadeMode == 2) {
						this.dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
					} else {
						this.dragLayoutParams.x = 0;
					}

					// y keeps the same offset from the finger that it had at grab time.
					dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
					windowManager.updateViewLayout(dragView, dragLayoutParams);

					// If no row is hit, a point above the list targets position 0 and any other
					// point targets the last visible row.
					int position = hitTestPosition(0, y);
					if(position < 0) {
						if(y < 0) {
							position = 0;
						} else {
							position = getLastVisiblePosition();
						}
					}
					if(position >= 0) {
						// Only a new target row (or the first down) rehides the children and moves
						// the indicator.
						if(action == MotionEvent.ACTION_DOWN || position != dragPosition) {
							final DragListener dragListener = this.dragListener;
							if(dragListener != null) {
								// DragListener declares no callbacks
							}
							dragPosition = position;
							hideDraggedChild();
						}

						// Once the finger reaches the middle third, the limits reset to thirds:
						// listHeight 900 gives 300 and 600. Below 600 the step is 24 past
						// (900+600)/2 = 750 and 12 otherwise, or 8 at the list end. Above 300 it
						// is -24 under 150 and -12 otherwise, or none when the list is already at
						// its top.
						int scroll = 0;
						if(y >= listHeight / 3) {
							scrollUpLimit = listHeight / 3;
						}
						if(y <= 2 * listHeight / 3) {
							scrollDownLimit = 2 * listHeight / 3;
						}

						if(y > scrollDownLimit) {
							if(getLastVisiblePosition() < getCount() - 1) {
								scroll = y > (listHeight + scrollDownLimit) / 2 ? 24 : 12;
							} else {
								scroll = 8;
							}
						} else if(y < scrollUpLimit) {
							scroll = y < (scrollUpLimit / 2) ? -24 : -12;
							if(getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop()) {
								scroll = 0;
							}
							
						}
						if(scroll != 0) {
							// NOTE: smoothScrollBy is API 8
							if(Build.VERSION.SDK_INT >= 8) {
								// The step is in dp, converted to pixels and run over 30 ms.
								smoothScrollBy((int) (scroll * Application.density + 0.5f), 30);
							} else {
								// Pre-API 8: shift the item at the middle of the list by the scroll amount.
								// If the middle hits no item, look 64px further down.
								int topPosition = pointToPosition(0, listHeight / 2);
								if(topPosition == INVALID_POSITION) {
									topPosition = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
								}
								View topView = getChildAt(topPosition - getFirstVisiblePosition());
								if(topView != null) {
									setSelectionFromTop(topPosition, topView.getTop() - scroll);
								}
							}
						}
					}
					break;
				}
				
				case MotionEvent.ACTION_UP: 
				case MotionEvent.ACTION_CANCEL: { 
					Rect r = tmpRect;
					dragView.getDrawingRect(r);
					// Overlays are removed before the listener is called.
					clearDragViews();

					final DropListener dropListener = this.dropListener;
					// Only a dragPosition inside the adapter range is reported; the other branch
					// alone re-shows the children.
					if(dropListener != null && dragPosition >= 0 && dragPosition < getCount()) {
						dropListener.onDrop(startPosition, dragPosition);
					} else {
						showAllChildren();
						invalidateViews();
					}
					break;
				}
			}
		} else try {
			// Exceptions thrown by the list while handling the touch are ignored.
			rv = super.onTouchEvent(ev);
		} catch (Exception e) {
		}

		return rv; 
	}

	/**
	 * Only the child currently showing startPosition is invisible and all others are visible; if
	 * that row has scrolled off, firstView is null and all are shown.
	 */
	private void hideDraggedChild() {
		int i = 0;
		
		View firstView = getChildAt(startPosition - getFirstVisiblePosition());
		View v;
		// The loop ends at the first null child, which is after the last child.
		while ((v = getChildAt(i)) != null) {
			v.setVisibility(v.equals(firstView) ? INVISIBLE : VISIBLE);
			i++;
		}

		updateDragViewPosition();
	}

	@Override
	public final void showAllChildren() {
		int i = 0;
		View v;
		while ((v = getChildAt(i)) != null) {
			v.setVisibility(View.VISIBLE);
			i++;
		}
	}

	/**
	 * Destroys the drag image and the drop indicator (before drop, whether dropped or not).
	 * Does NOT re-show the individual child views.
	 */
	private void clearDragViews() {
		// Each overlay is hidden, removed from the window manager set during drag setup, and
		// detached from its image.
		if (indicatorView != null) {
			indicatorView.setVisibility(GONE);
			windowManager.removeView(indicatorView);
			indicatorView.setImageDrawable(null);
			indicatorView = null;
		}
		if (dragView != null) {
			dragView.setVisibility(GONE);
			windowManager.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
		if (dragBitmap != null) {
			dragBitmap = null;
		}
	}

	/**
	 * @return The adapter position of the child under (x, y), or INVALID_POSITION if no child is hit.
	 * 			Note that, this could be in a divider.
	 */
	private int hitTestPosition(int x, int y) {
		// For a point above the list, the search retries 53dp lower. A hit at position p > 0
		// returns p - 1: with slop 106, y -20 tests y 86, and a hit on 5 gives 4.
		if(y < 0) {
			// try to lookup into top divider
			int pos = hitTestPosition(x, y + hitSlopPx);
			if(pos > 0) {
				return pos - 1;
			}
		}

		Rect frame = tmpRect;
		int count = getChildCount();

		// Testing y + 2 as well lets a point just above a row, such as in a divider, count for
		// that row.
		for (int i = count - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			child.getHitRect(frame);
			if(frame.contains(x, y) || frame.contains(x, y + 2)) {
				return i + getFirstVisiblePosition();
			}
		}
		return INVALID_POSITION;
	}

	private void updateDragViewPosition() {
		if(indicatorView != null) {
			// A target row off screen leaves the indicator where it was.
			View child = getChildAt(dragPosition - getFirstVisiblePosition());
			if(child != null) {
				int pos[] = new int[2];
				getLocationInWindow(pos);

				WindowManager.LayoutParams lp = indicatorLayoutParams;
				// Centers the indicator on the target row's bottom edge: list top 100, row top
				// 200, height 60 and a drawable 20 high give 100 + 200 + 60 - 10 = 350.
				lp.y = pos[1] + child.getTop() + child.getHeight() - (indicatorView.getDrawable().getIntrinsicHeight() / 2);

				windowManager.updateViewLayout(indicatorView, indicatorLayoutParams);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		try {
			super.onLayout(changed, l, t, r, b);
			if(indicatorView != null) {
				// Layout during a drag can rebind rows, so hiding and indicator placement are
				// applied again.
				hideDraggedChild();
			}

			// E.g. width 1080 at density 3 puts the handle at 1080 - 144 = 936.
			handleStartX = r - l - (int) (48f * Application.density + 0.5f);
		} catch (Exception e) {
			// Layout exceptions are logged, not rethrown.
			Log.e("RestWrappersListView", "", e);
		}
	}

	@Override
	public final ViewGroup asViewGroup() {
		return this;
	}

	@Override
	public void setCheckedInternal(View view, int position) {
	}
	
	@Override
	public final void notifyActivity() {
		Context context = getContext();

		// Only a BaseActivity host is notified.
		if(context instanceof BaseActivity) {
			((BaseActivity) context).onListNotify();
		}
	}

	@Override
	public final float getScrollSpeed() {
		return scrollSpeedMeter.scrollSpeed;
	}

	@Override
	protected final void onScrolled(int firstVisibleItem) {
		// Keeps the indicator on its target row while the list scrolls under it.
		updateDragViewPosition();


		// sample only on API 12+
		if(hasHoneycombMr1 && scrollSpeedMeter != null)	{
			scrollSpeedMeter.recordScrollSample(firstVisibleItem, quickWrapper, scrollState);
		}
	}

	@Override
	protected final void onScrollStateChanged(int scrollState) {
		final QuickWrapper quickWrapper = this.quickWrapper;

		// Stored before dispatch, so later onScrolled samples see the current state.
		this.scrollState = scrollState;
		if(quickWrapper != null) {
			switch (scrollState)
			{
				case OnScrollListener.SCROLL_STATE_IDLE:
					if(hasHoneycombMr1 && scrollSpeedMeter != null) {
						scrollSpeedMeter.resetMeter();
					}
					quickWrapper.onScrollIdle();
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					//detect fast scrolling only on honeycomb+
					if(hasHoneycombMr1 && scrollSpeedMeter != null)	{
						// Touch scrolling marks the meter fast, so a later slow fling can end fast
						// scrolling.
						scrollSpeedMeter.startFastScrolling();
					}
					quickWrapper.onScrollStarted();
					quickWrapper.onTouchScroll();
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					quickWrapper.onFling();
					break;
			}
		}
	}

	/**
	 * Measures fling speed in rows per second from the first-visible position seen in successive
	 * onScrolled calls.
	 */
	public static final class ScrollSpeedMeter {
		private int lastPosition;
		private int sampleCount;
		private long sampleStartTime;

		protected float scrollSpeed;

		private boolean fastScrolling;

		public final void recordScrollSample(final int position, final QuickWrapper quickWrapper, final int scrollState) {
			if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
				// The timer starts at the first position change of each pair.
				if(sampleCount == 0) {
					sampleStartTime = System.currentTimeMillis();
				}
				if(lastPosition != position) {
					sampleCount++;
					// Speed is computed on every second change: 25 ms gives 1000 / 25 = 40, marked
					// fast. 50 ms gives 20, which clears fast mode and stops a FastScrollHandler
					// if it was fast and slower than before.
					if(sampleCount == 2) {
						long duration = (System.currentTimeMillis() - sampleStartTime);
						float fps = 1000f * ((float) (sampleCount - 1f)) / (float) duration;
						if(fps >= 30f) {
							fastScrolling = true;
							scrollSpeed = fps;
						} else if(fastScrolling && fps < scrollSpeed && fps < 30f) {
							fastScrolling = false;
							scrollSpeed = fps;
							if(quickWrapper != null && quickWrapper.scrollHandler instanceof FastScrollHandler) {
								((FastScrollHandler) quickWrapper.scrollHandler).stopFastScrolling();
							}
						}
						sampleCount = 0;
					}
					lastPosition = position;
				}
			}
		}

		public final void startFastScrolling() {
			fastScrolling = true;
		}

		/**
		 * Clears the count and speed, and leaves fastScrolling set as startFastScrolling does.
		 */
		public final void resetMeter() {
			sampleCount = 0;
			scrollSpeed = 0;
			fastScrolling = true;
		}
	}
}

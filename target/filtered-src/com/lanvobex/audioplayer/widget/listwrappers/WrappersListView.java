package com.lanvobex.audioplayer.widget.listwrappers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.widget.CustomListViewWithQM;

/**
 * List view with drag-and-drop reordering of items. A drag starts when an item
 * is touched inside the handle zone at the left edge of the list.
 */
public class WrappersListView extends CustomListViewWithQM {

	private static final String TAG = "WrappersListView";
	
	// Width of the drag handle zone at the left edge, in dp
	private static final float HANDLE_WIDTH_DP = 48;
	
	// Offset in dp added to a negative Y when probing for the item under the finger
	private static final float PROBE_OFFSET_DP = 53;
	
	/** The drag view follows the finger horizontally */
	private static final int MODE_FOLLOW_X = 0;
	/** Fade-out the view as you drag it to the right edge; the view stays at the left edge */
	private static final int MODE_FADE = 1;
	/** The drag view follows the finger horizontally, same as MODE_FOLLOW_X */
	private static final int MODE_FOLLOW_X_ALT = 2;
	
	private WindowManager.LayoutParams dragParams;
	private WindowManager windowManager;
	private WindowManager.LayoutParams cursorParams;
	private ImageView dragView;
	// The insert cursor shown at the drop position
	private ImageView cursorView;
	
	private DropListener dropListener;
	private DragListener dragListener;
	
	private GestureDetector gestureDetector;
	private ListEventListener listener;
	
	/** The default drag mode */
	private int dragMode = -1;

	private Rect hitRect = new Rect();

	private Bitmap dragBitmap;
	
	/** During drag: the original position of the dragged list item */
	private int dragPosition;
	
	private int touchOffsetY;
	private int touchOffsetX;
	
	private int windowOffsetX;
	private int windowOffsetY;
	
	/** During drag: the position the dragged list item will end up at, if dropped (insert) now */ 
	private int targetPosition;
	
	/** During drag: the height of the ListView in pixels, used for auto scrolling */
	private int listHeight;
	
	private final int touchSlop;
	
	/** During drag: top and bottom drag "autoscroll" zones (in pixels from list top) */
	private int scrollUpEdge, scrollDownEdge;
	
	private boolean dragEnabled;
	
	/** Width of the drag handle zone on the left edge */
	private int handleWidth;

	/** Probe offset in pixels to lookup item at actual finger position */
	private int probeOffset;
	
	public WrappersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
    	
    	touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    	
    	// Round to the nearest pixel. For example, density 1.5 gives 53 * 1.5 + 0.5 = 80 px and 48
    	// * 1.5 + 0.5 = 72 px.
    	probeOffset = (int) (PROBE_OFFSET_DP * Application.density + 0.5f);
    	handleWidth = (int) (HANDLE_WIDTH_DP * Application.density + 0.5f);
    }
	
	//////////////////////////////////Simple listener proxy

	final void setListener(ListEventListener listener) {
		this.listener = listener;
	}
	
	final void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}
	
	@Override
	protected final void onItemClick(View v, int position, long id) {
		if(listener != null) listener.onItemClick(v, position, id);
	}

	@Override
	protected final void onItemSelectedChanged(View v, int position, long id, boolean selected) {
		if(listener != null) listener.onItemSelectedChanged(v, position, id, selected);
	}

	@Override
	protected final void onItemDown(View v, int position) {
		if(listener != null) listener.onItemDown(v, position);
	}

	@Override
	protected final int onItemDragged(View v, int position, long id) {
		// Without a listener, returns 0.
		return listener != null ? listener.onItemDragged(v, position, id) : 0;
	}

	@Override
	protected final boolean onItemLongClick(View v, long id) {
		return listener != null ? listener.onItemLongClick(v, id) : false;
	}

	@Override
	protected final void onItemDoubleTap(View v, long sid) {
		if(listener != null) listener.onItemDoubleTap(v, sid);
	}

	@Override
	protected final boolean onItemPreLongClick(View v, long id) {
		// Without a listener, falls back to the base class.
		return listener != null ? listener.onItemPreLongClick(v, id) : super.onItemPreLongClick(v, id);
	}
	
	/** Set the interface to be notified when an item is grabbed for dragging */ 
	private void setDragListener(DragListener l) {
		this.dragListener = l;
	}

	/**
	 * Set the interface to be notified when an item is dropped into the new position.
	 */
	public final void setDropListener(DropListener l) {
		this.dropListener = l;
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(dragEnabled && ev.getAction() == MotionEvent.ACTION_DOWN){
			int x = (int)ev.getX();
			int y = (int)ev.getY();
			
			int pos = pointToPosition(x, y);
			// Only non-header rows touched inside the handle zone start a drag. Any other down
			// removes leftover drag windows.
			if(pos != ListView.INVALID_POSITION && pos >= getHeaderViewsCount() && x < handleWidth){
				final ViewGroup vg = (ViewGroup)getChildAt(pos - getFirstVisiblePosition());
				touchOffsetX = x - vg.getLeft();
				touchOffsetY = y - vg.getTop();

				// These offsets map view coordinates to screen coordinates for the overlay
				// windows. For example, rawY 300 and y 100 give 200.
				windowOffsetX = (int)ev.getRawX() - x;
				windowOffsetY = (int)ev.getRawY() - y;

				int cacheBackgroundColor = vg.getDrawingCacheBackgroundColor();
				vg.setDrawingCacheEnabled(true); // this is expensive!
				vg.setDrawingCacheBackgroundColor(0);
				// The row must have a background, or this throws. The level is reset before the
				// row is captured.
				vg.getBackground().setLevel(0);
				
				Bitmap b = Bitmap.createBitmap(vg.getDrawingCache());

				// Removes the previous drag's windows and recycles its bitmap before new ones are
				// added. b is already a separate object.
				removeDragViews();

				cursorParams = new WindowManager.LayoutParams();
				cursorParams.gravity = Gravity.TOP | Gravity.LEFT;
				cursorParams.x = windowOffsetX;
				cursorParams.y = windowOffsetY;
				cursorParams.height = LayoutParams.WRAP_CONTENT;
				cursorParams.width = LayoutParams.FILL_PARENT;
				cursorParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				cursorParams.format = PixelFormat.TRANSLUCENT;
				cursorParams.windowAnimations = 0;

				final Context context = getContext();
				ImageView insertView = new ImageView(context);
				insertView.setPadding(0, 0, 0, 0);
				insertView.setScaleType(ScaleType.FIT_XY);
				insertView.setImageResource(R.drawable.matte_insert_cursor);
				windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(insertView, cursorParams);
				cursorView = insertView;

				
				dragParams = new WindowManager.LayoutParams();
				dragParams.gravity = Gravity.TOP | Gravity.LEFT;
				dragParams.x = x - touchOffsetX + windowOffsetX;
				dragParams.y = y - touchOffsetY + windowOffsetY;

				dragParams.height = LayoutParams.WRAP_CONTENT;
				dragParams.width = LayoutParams.WRAP_CONTENT;
				dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

				dragParams.format = PixelFormat.TRANSLUCENT;

				dragParams.windowAnimations = 0;

				ImageView v = new ImageView(context);
				v.setBackgroundColor(0xaa080808); // transparent black
				v.setPadding(0, 0, 0, 0);
				v.setImageBitmap(b);
				// dragBitmap now owns b, and removeDragViews recycles it.
				dragBitmap = b;
				
				windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(v, dragParams);
				dragView = v;

				// Restores the row's own cache background once the capture is done.
				vg.setDrawingCacheBackgroundColor(cacheBackgroundColor);

				targetPosition = pos;
				dragPosition = pos;

				listHeight = getHeight();
				int touchSlopLoc = this.touchSlop;
				// The first autoscroll edges are pushed past the touch point by the touch slop, so
				// a drag that starts inside a scroll zone does not scroll at once. For example,
				// with listHeight 900, y 100 and slop 16, scrollUpEdge = min(84, 300) = 84. Once
				// the finger leaves the zone, onTouchEvent resets the edges to the thirds.
				scrollUpEdge = Math.min(y - touchSlopLoc, listHeight / 3);
				scrollDownEdge = Math.max(y + touchSlopLoc, listHeight * 2 / 3);
				// The down is not intercepted. Drag handling happens in onTouchEvent while
				// dragView is non-null.
				return false;
			} else {
				removeDragViews();
			}
		}
		
		return super.onInterceptTouchEvent(ev);
	}
	
    
    private void startDrag(MotionEvent ev, int x, int y, int pos) {
		final ViewGroup vg = (ViewGroup)getChildAt(pos - getFirstVisiblePosition());
		touchOffsetX = x - vg.getLeft();
		touchOffsetY = y - vg.getTop();

		windowOffsetX = (int)ev.getRawX() - x;
		windowOffsetY = (int)ev.getRawY() - y;

		int cacheBackgroundColor = vg.getDrawingCacheBackgroundColor();
		vg.setDrawingCacheEnabled(true); // this is expensive!
		vg.setDrawingCacheBackgroundColor(0);
		vg.getBackground().setLevel(0);
		
		Bitmap b = Bitmap.createBitmap(vg.getDrawingCache()); // make a copy

		removeDragViews();

		cursorParams = new WindowManager.LayoutParams();
		cursorParams.gravity = Gravity.TOP | Gravity.LEFT;
		cursorParams.x = windowOffsetX;
		cursorParams.y = windowOffsetY;
		cursorParams.height = LayoutParams.WRAP_CONTENT;
		cursorParams.width = LayoutParams.FILL_PARENT;
		cursorParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		cursorParams.format = PixelFormat.TRANSLUCENT;
		cursorParams.windowAnimations = 0;

		final Context context = getContext();
		ImageView insertView = new ImageView(context);
		insertView.setPadding(0, 0, 0, 0);
		insertView.setScaleType(ScaleType.FIT_XY);
		insertView.setImageResource(R.drawable.matte_insert_cursor);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(insertView, cursorParams);
		cursorView = insertView;

		
		dragParams = new WindowManager.LayoutParams();
		dragParams.gravity = Gravity.TOP | Gravity.LEFT;
		dragParams.x = x - touchOffsetX + windowOffsetX;
		dragParams.y = y - touchOffsetY + windowOffsetY;

		dragParams.height = LayoutParams.WRAP_CONTENT;
		dragParams.width = LayoutParams.WRAP_CONTENT;
		dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		dragParams.format = PixelFormat.TRANSLUCENT;

		dragParams.windowAnimations = 0;

		ImageView v = new ImageView(context);
		v.setBackgroundColor(0xaa080808);
		v.setPadding(0, 0, 0, 0);
		v.setImageBitmap(b);
		dragBitmap = b;
		
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(v, dragParams);
		dragView = v;

		vg.setDrawingCacheBackgroundColor(cacheBackgroundColor);

		targetPosition = pos;
		dragPosition = pos;

		listHeight = getHeight();
		int touchSlopLoc = this.touchSlop;
		scrollUpEdge = Math.min(y - touchSlopLoc, listHeight / 3);
		scrollDownEdge = Math.max(y + touchSlopLoc, listHeight * 2 / 3);
    }
	
    
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		
		// Without an active drag view, touches go through normal list handling.
		if (!dragEnabled || dragView == null) {
			return super.onTouchEvent(ev);
		}
		
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Rect r = hitRect;
			dragView.getDrawingRect(r);
			
			// The overlays are removed before onDrop is called. onDrop fires only for a target
			// inside the adapter range. Otherwise all rows are made visible again so the hidden
			// row returns.
			removeDragViews();

			if (dropListener != null && targetPosition >= 0 && targetPosition < getCount()) {
				dropListener.onDrop(dragPosition, targetPosition);
			} else {
				showAllItems();
				invalidateViews();
			}
			break;

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE: 
			int x = (int)ev.getX();
			int y = (int)ev.getY();
			
			// In fade mode alpha stays 1 over the left half and falls linearly to 0 at x == width.
			// For example, width 400 and x 300 give 100 / 200 = 0.5.
			if (dragMode == MODE_FADE) {
				int width = dragView.getWidth();
				float alpha = 1f;
				if (x > width / 2) {
					alpha = ((float)(width - x)) / (width / 2);
				}
				dragParams.alpha = alpha;
			}
			
			// Any other mode, including the default -1, pins the drag view to the left edge.
			if (dragMode == MODE_FOLLOW_X || dragMode == MODE_FOLLOW_X_ALT) {
				dragParams.x = x - touchOffsetX + windowOffsetX;
			} else {
				dragParams.x = 0;
			}
			dragParams.y = y - touchOffsetY + windowOffsetY;
			windowManager.updateViewLayout(dragView, dragParams);
			
			// x is 0 because rows span the full width, so the left edge is enough to find the row.
			int pos = findPositionAt(0, y);
			if (pos < 0) {
				if (y < 0) {
					pos = 0;
				} else {
					pos = getLastVisiblePosition(); // If you don't catch this, you'll not be able to drag down to the bottom of the list if there
								// are fewer items than occupy the screen.
				}
			}
			
			if (pos >= 0) {
				// ACTION_DOWN always refreshes. Moves refresh only when the target row changes, to
				// avoid reapplying visibility on every event.
				if (action == MotionEvent.ACTION_DOWN || pos != targetPosition) {
					targetPosition = pos;
					updateItemVisibility();
				}
				
				if (y >= listHeight / 3) scrollUpEdge = listHeight / 3;
				if (y <= listHeight * 2 / 3) scrollDownEdge = listHeight * 2 / 3;
				
				int speed = 0;
				// The scroll step is 24 px in the outer half of the zone and 8 px in the inner
				// half. For example, listHeight 900 and scrollDownEdge 600 put the split at 750.
				// Once the last item is visible, a 2 px nudge still lets the bottom of the list
				// show.
				if (y > scrollDownEdge) {
					if (getLastVisiblePosition() < getCount() - 1) {
						speed = y > (listHeight + scrollDownEdge) / 2 ? 24 : 8;
					} else {
						speed = 2;
					}
				} else if (y < scrollUpEdge) {
					speed = y < scrollUpEdge / 2 ? -24 : -8;
					// Stops scrolling up once the first row is fully shown below the top padding.
					// This needs at least one child.
					if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop()) {
						speed = 0;
					}
				}

				
				if (speed != 0) {
					// smoothScrollBy exists from Froyo on. Older versions shift a reference row
					// near the middle by speed pixels instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						smoothScrollBy(speed, 30);
					} else {
						int ref = pointToPosition(0, listHeight / 2);
						if (ref == ListView.INVALID_POSITION) {
							//we hit a divider or an invisible view, check somewhere else
							ref = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
						}
						View v = getChildAt(ref - getFirstVisiblePosition());
						if (v != null) {
							int pos2 = v.getTop();
							setSelectionFromTop(ref, pos2 - speed);
						}
					}
				}
					
			}
			break;
		}
		return true;
	}

	private void updateItemVisibility() {
		// Every other child is made VISIBLE because rows are recycled, and a row hidden earlier
		// may now show a different item. If dragPosition is off screen, v is null and nothing is
		// hidden.
		View v = getChildAt(dragPosition - getFirstVisiblePosition());
		for (int i = 0;;i++) {
			View vv = getChildAt(i);
			if (vv == null) {
				break;
			}
			int visibility = View.VISIBLE;
			if (vv.equals(v)) {
				visibility = View.INVISIBLE;
			}
			vv.setVisibility(visibility);
		}
		
		updateCursorPosition();
	}
	
	private void updateDragPosition(int x, int y) {
		if (dragMode == MODE_FADE) {
			int width = dragView.getWidth();
			float alpha = 1f;
			if (x > width / 2) {
				alpha = ((float)(width - x)) / (width / 2);
			}
			dragParams.alpha = alpha;
		}
		
		if (dragMode == MODE_FOLLOW_X || dragMode == MODE_FOLLOW_X_ALT) {
			dragParams.x = x - touchOffsetX + windowOffsetX;
		} else {
			dragParams.x = 0;
		}
		dragParams.y = y - touchOffsetY + windowOffsetY;
		windowManager.updateViewLayout(dragView, dragParams);
	}
	
	public final void showAllItems() {
		for (int i = 0;; i++) {
			View v = getChildAt(i);
			if (v == null) {
				return;
			}
			v.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Create and insert the drag view for the given bitmap.
	 * <p>
	 * The bitmap is saved in dragBitmap and will be recycled by removeDragViews().
	 */
	private void createDragViews(Bitmap bm, int x, int y) {
		removeDragViews();

		cursorParams = new WindowManager.LayoutParams();
		cursorParams.gravity = Gravity.TOP | Gravity.LEFT;
		cursorParams.x = windowOffsetX;
		cursorParams.y = windowOffsetY;
		cursorParams.height = LayoutParams.WRAP_CONTENT;
		cursorParams.width = LayoutParams.FILL_PARENT;
		cursorParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		cursorParams.format = PixelFormat.TRANSLUCENT;
		cursorParams.windowAnimations = 0;

		final Context context = getContext();
		ImageView insertView = new ImageView(context);
		insertView.setPadding(0, 0, 0, 0);
		insertView.setScaleType(ScaleType.FIT_XY);
		insertView.setImageResource(R.drawable.matte_insert_cursor);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(insertView, cursorParams);
		cursorView = insertView;

		
		dragParams = new WindowManager.LayoutParams();
		dragParams.gravity = Gravity.TOP | Gravity.LEFT;
		dragParams.x = x - touchOffsetX + windowOffsetX;
		dragParams.y = y - touchOffsetY + windowOffsetY;

		dragParams.height = LayoutParams.WRAP_CONTENT;
		dragParams.width = LayoutParams.WRAP_CONTENT;
		dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		dragParams.format = PixelFormat.TRANSLUCENT;

		dragParams.windowAnimations = 0;

		ImageView v = new ImageView(context);
		v.setBackgroundColor(0xaa080808); // transparent black
		v.setPadding(0, 0, 0, 0);
		v.setImageBitmap(bm);
		dragBitmap = bm;
		
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(v, dragParams);
		dragView = v;
	}
	
	private void removeDragViews() {
		// The image is cleared only after the window is removed, and the bitmap is recycled last,
		// so no view still shown can draw a recycled bitmap.
		if (cursorView != null) {
			cursorView.setVisibility(View.GONE);
			windowManager.removeView(cursorView);
			cursorView.setImageDrawable(null);
			cursorView = null;
		}
				
		if (dragView != null) {
			dragView.setVisibility(View.GONE);
			windowManager.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
	}
	
	/**
	 * get the position to which the item should be dropped
	 */
	private int getPositionForY(int y) {
		int pos = findPositionAt(0, y);
		if (pos < 0) {
			if (y < 0) {
				pos = 0;
			} else {
				pos = getLastVisiblePosition();
			}
		}
		
		return pos;
	}
	
	/** 
	 * Returns the list position at given coordinates
	 * 
	 * @param x
	 * @param y
	 * 
	 * @return position or -1 if at that coordinates is no view
	 */
	private int findPositionAt(int x, int y) {
		// For a finger above the list, probe probeOffset pixels lower and take the row before the
		// one found there. If that probe hits row 0 or nothing, the scan below runs on the
		// negative y and usually returns -1.
		if (y < 0) { // probe below the finger
			int probe = findPositionAt(x, y + probeOffset);
			if (probe > 0) {
				return probe - 1;
			}
		}
		
		int pos = -1;
		Rect r = hitRect;
		for(int i = getChildCount() - 1; i >= 0; i--){
			View v = getChildAt(i);
			
			v.getHitRect(r);
			// Also testing y + 2 lets a touch that lands just above a row, such as on a thin
			// divider, still map to that row. Scanning from the last child means the lowest
			// matching row wins.
			if (r.contains(x, y) || (r.contains(x, y + 2))) {
				pos = getFirstVisiblePosition() + i;
				break;
			}
		}
		
		return pos;
	}
	
	private void updateScrollZones(int y) {
		if (y >= listHeight / 3) {
			scrollUpEdge = listHeight / 3;
		}
		if (y <= listHeight * 2 / 3) {
			scrollDownEdge = listHeight * 2 / 3;
		}
	}
	
	/** 
	 * Update the position of cursor view: align it with the bottom of the list item at the target position.
	 */
	private void updateCursorPosition() {
		ImageView insertView = cursorView;
		if (insertView != null) {
			View v = getChildAt(targetPosition - getFirstVisiblePosition());
			if (v != null) {
				int[] windowXY = new int[2];
				getLocationInWindow(windowXY);
				WindowManager.LayoutParams params = cursorParams;
				// Centers the cursor drawable on the bottom edge of the target row. For example,
				// window y 50, row top 100, height 80 and a 10 px drawable give 50 + 100 + 80 - 5
				// = 225.
				params.y = windowXY[1] + v.getTop() + v.getHeight() - (insertView.getDrawable().getIntrinsicHeight() / 2);
				windowManager.updateViewLayout(cursorView, cursorParams);
			}
		}
	}
	
	/**
	 * Overrides to update cursor position, if drag is active.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// cursorView is non-null only during a drag. A layout pass may rebind rows, so the hidden
		// row and the cursor are reapplied.
		if (cursorView != null) {
			// Only while a drag is active
			updateItemVisibility();
		}
	}
	
	@Override
	protected final void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
		// Keeps the cursor on the target row while the list scrolls. It does nothing if that row
		// is off screen.
		updateCursorPosition();
	}

	//////////////////////////////////
	
   /**
     * This isn't used yet.
     */
   public interface DragListener {

	   /** Notified when item drag starts */
	   void onDragStart();
   }

    /**
     * This is called when item is dropped via drag.
     */
    public interface DropListener{
    	/**
    	 * Sent when the item at the <code>from</code> position has been moved
    	 * to the <code>to</code> position.
    	 * 
    	 * @param from the dragged item postion
    	 * @param to the target position
    	 */
    	void onDrop(int from, int to);
    }
}

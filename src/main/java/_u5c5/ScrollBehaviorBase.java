package _u5c5;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.widget.ListScrollerView;
import com.lanvobex.widget.base.FastLayout;

import common.ScrollController;

/**
 * The scrolling of a FastLayout along one axis (scrollAxis 0 horizontal, 4096 vertical, the
 * values of View.SCROLL_AXIS_*'s bits as the layout compares them); scrollDelta is the overscroll
 * that is being pulled, which shrinks the scrollbar thumb.
 * With a ScrollController it is also the host's touch, layout and scroll handler: a drag scrolls
 * the host within its range, a release flings it, and a pull past an end is drawn as a bar in
 * outlineColor at that end.
 */
public class ScrollBehaviorBase implements View.OnTouchListener, View.OnLayoutChangeListener, ScrollListener, TouchInterceptor, Runnable {
	public final FastLayout host;
	public int scrollAxis;
	public int scrollDelta;
	public ScrollController controller;
	/** 0 idle, 1 dragging, 2 flinging */
	public int state;
	public boolean scrollEnabled = true;
	/** The content is fitted to the host's width: it never scrolls sideways. */
	public boolean fitToWidth;
	public int outlineColor;
	public ListScrollerView scrollerView;
	private final Paint outlinePaint = new Paint();

	public ScrollBehaviorBase(FastLayout host, boolean horizontal) {
		this.host = host;
		this.scrollAxis = horizontal ? 0 : 4096;
	}

	public ScrollBehaviorBase(FastLayout host, boolean horizontal, ScrollController controller) {
		this(host, horizontal);
		this.controller = controller;
	}

	/** Reads the scrollbar size at index of a, when given. */
	public void applyScrollbarAttrs(TypedArray a, int index) {
		if(a.hasValue(index)) host.setScrollBarSize(a.getDimensionPixelSize(index, host.getScrollBarSize()));
	}

	/** Fading edges along the scroll axis. */
	public void setModernFadingEdge(boolean on) {
		if(scrollAxis == 0) host.setHorizontalFadingEdgeEnabled(on);
		else host.setVerticalFadingEdgeEnabled(on);
	}

	public boolean getModernFadingEdge() {
		return scrollAxis == 0 ? host.isHorizontalFadingEdgeEnabled() : host.isVerticalFadingEdgeEnabled();
	}

	/** Scrollbars drawn over the content instead of beside it. */
	public void setScrollbarOverlay(boolean on) {
		host.setScrollBarStyle(on ? View.SCROLLBARS_INSIDE_OVERLAY : View.SCROLLBARS_INSIDE_INSET);
	}

	public boolean getScrollbarOverlay() {
		return host.getScrollBarStyle() == View.SCROLLBARS_INSIDE_OVERLAY;
	}

	public void setState(int state) {
		this.state = state;
		if(state != 1 && scrollDelta != 0) {
			scrollDelta = 0;
			host.invalidate();
		}
	}

	/** Links the scroller view that shows this host's position; null unlinks it. */
	public void setScrollerView(ListScrollerView scrollerView) {
		this.scrollerView = scrollerView;
	}

	private int scrollPos() {
		return scrollAxis == 0 ? host.getScrollX() : host.getScrollY();
	}

	private int maxScroll() {
		final int size = scrollAxis == 0 ? host.getWidth() - host.getPaddingLeft() - host.getPaddingRight()
				: host.getHeight() - host.getPaddingTop() - host.getPaddingBottom();
		final int max = (scrollAxis == 0 ? host.horizontalScrollRange : host.verticalScrollRange) - size;
		return max < 0 ? 0 : max;
	}

	private void scrollToPos(int pos) {
		if(scrollAxis == 0) host.scrollTo(pos, host.getScrollY());
		else host.scrollTo(fitToWidth ? 0 : host.getScrollX(), pos);
	}

	/** Scrolls by delta within [0, max]; what is pulled past an end goes to scrollDelta. */
	public void scrollByClamped(int delta) {
		final int max = maxScroll();
		int target = scrollPos() + delta;
		if(target < 0 || target > max) {
			scrollDelta += target < 0 ? target : target - max;
			target = target < 0 ? 0 : max;
			host.invalidate();
		}
		scrollToPos(target);
	}

	@Override public boolean onInterceptTouch(MotionEvent ev) {
		if(!scrollEnabled || controller == null) return false;
		controller.onTouch(ev);
		return controller.dragging;
	}

	@Override public boolean onTouch(View v, MotionEvent ev) {
		if(!scrollEnabled || controller == null) return false;
		final int action = ev.getActionMasked();
		if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			controller.onTouch(ev);
			if(controller.release(ev, scrollPos(), maxScroll())) {
				setState(2);
				host.postOnAnimation(this);
			} else {
				setState(0);
			}
			return true;
		}
		final int delta = controller.onTouch(ev);
		if(controller.dragging) {
			if(state != 1) {
				setState(1);
				host.getParent().requestDisallowInterceptTouchEvent(true);
			}
			if(delta != 0) scrollByClamped(delta);
		}
		return true;
	}

	/** One frame of a fling. */
	@Override public void run() {
		if(state != 2) return;
		if(controller.computeOffset()) {
			scrollToPos(controller.currentPosition());
			host.postOnAnimation(this);
		} else {
			setState(0);
		}
	}

	/** A new layout keeps the scroll inside the new range. */
	@Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		final int pos = scrollPos();
		final int max = maxScroll();
		if(pos > max || (fitToWidth && host.getScrollX() != 0)) scrollToPos(pos > max ? max : pos);
	}

	/** Shows the linked scroller's bar while the host moves. */
	@Override public void onScrolled(View view, int l, int t, int oldl, int oldt) {
		final ListScrollerView s = scrollerView;
		if(s != null) s.awakenScrollBars();
	}

	/** Draws the pull past an end as a bar of its length in outlineColor. */
	public void drawDecoration(Canvas canvas) {
		final int d = scrollDelta;
		if(d == 0) return;
		final Paint p = outlinePaint;
		p.setColor(outlineColor);
		final int x = host.getScrollX(), y = host.getScrollY();
		final int w = host.getWidth(), h = host.getHeight();
		final int len = Math.min(Math.abs(d), (scrollAxis == 0 ? w : h) / 4);
		if(scrollAxis == 0) {
			if(d < 0) canvas.drawRect(x, y, x + len, y + h, p);
			else canvas.drawRect(x + w - len, y, x + w, y + h, p);
		} else {
			if(d < 0) canvas.drawRect(x, y, x + w, y + len, p);
			else canvas.drawRect(x, y + h - len, x + w, y + h, p);
		}
	}

	/** Scrolls the host along its axis so that rect of child is inside the visible area. */
	public boolean onRequestChildRectangle(View child, Rect rect, boolean immediate) {
		final FastLayout host = this.host;
		final boolean horizontal = scrollAxis == 0;
		final int size = horizontal ? host.getWidth() - host.getPaddingLeft() - host.getPaddingRight()
				: host.getHeight() - host.getPaddingTop() - host.getPaddingBottom();
		final int scroll = horizontal ? host.getScrollX() : host.getScrollY();
		final int start = (horizontal ? child.getLeft() + rect.left : child.getTop() + rect.top) - scroll;
		final int end = (horizontal ? child.getLeft() + rect.right : child.getTop() + rect.bottom) - scroll;
		int delta = 0;
		if(start < 0) delta = start;
		else if(end > size) delta = Math.min(end - size, start);
		final int range = (horizontal ? host.horizontalScrollRange : host.verticalScrollRange) - size;
		int target = scroll + delta;
		if(target > range) target = range;
		if(target < 0) target = 0;
		if(target == scroll) return false;
		if(horizontal) host.scrollTo(target, host.getScrollY());
		else host.scrollTo(host.getScrollX(), target);
		return true;
	}
}

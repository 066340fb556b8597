package _u5c5;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.lanvobex.widget.base.FastLayout;

/**
 * The scrolling of a FastLayout along one axis (scrollAxis 0 horizontal, 4096 vertical, the
 * values of View.SCROLL_AXIS_*'s bits as the layout compares them); scrollDelta is the overscroll
 * that is being pulled, which shrinks the scrollbar thumb.
 */
public class ScrollBehaviorBase {
	public final FastLayout host;
	public int scrollAxis;
	public int scrollDelta;

	public ScrollBehaviorBase(FastLayout host, boolean horizontal) {
		this.host = host;
		this.scrollAxis = horizontal ? 0 : 4096;
	}

	/** Draws over the host's children; the base draws nothing. */
	public void drawDecoration(Canvas canvas) {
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

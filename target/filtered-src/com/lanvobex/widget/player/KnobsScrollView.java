package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that reports its scroll x and its own width to one listener.
 */
@SuppressWarnings("javadoc")
public class KnobsScrollView extends HorizontalScrollView {

	private OnKnobsScrollListener scrollListener;

	public KnobsScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// The child is stretched to the viewport width when it is narrower.
		setFillViewport(true);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (scrollListener != null) scrollListener.onScrolled(l);
	}

	public KnobsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		// Reported after every layout, changed or not. The width is this view's own, not the
		// child's.
		if (scrollListener != null) {
			int width = getWidth();
			getHeight();
			scrollListener.onContentWidthChanged(this, width);
		}
	}

	public interface OnKnobsScrollListener {
		void onContentWidthChanged(KnobsScrollView knobsScrollView, int newWidth);
		void onScrolled(int scrollTo);
	}

	public void setOnKnobsScrollViewChanged(OnKnobsScrollListener l) {
		scrollListener = l;
	}
}

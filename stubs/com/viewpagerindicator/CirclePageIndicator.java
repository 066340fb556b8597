/*
 * Stand-in for ViewPagerIndicator's CirclePageIndicator (served only as an apklib): a plain view
 * that follows its pager and draws one dot per page, the current one filled.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements PageIndicator {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFFFFFFFF);
	}

	@Override public void setViewPager(ViewPager view) {
		viewPager = view;
		view.setOnPageChangeListener(this);
		invalidate();
	}

	@Override public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		view.setCurrentItem(initialPosition);
		currentPage = initialPosition;
	}

	@Override public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override public void notifyDataSetChanged() {
		invalidate();
	}

	@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) listener.onPageSelected(position);
	}

	@Override public void onPageScrollStateChanged(int state) {
		if (listener != null) listener.onPageScrollStateChanged(state);
	}

	@Override protected void onDraw(Canvas canvas) {
		final int count = viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
		final float radius = getHeight() / 4f;
		for (int i = 0; i < count; i++) {
			paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(radius * 2 + i * radius * 4, getHeight() / 2f, radius, paint);
		}
	}
}

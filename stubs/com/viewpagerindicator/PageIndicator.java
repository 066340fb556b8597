/*
 * Stand-in for ViewPagerIndicator's PageIndicator (the library is served only as an apklib, which
 * Maven cannot put on a class path). Only the members the widget configure screen calls.
 */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	void setViewPager(ViewPager view);

	void setViewPager(ViewPager view, int initialPosition);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void notifyDataSetChanged();
}

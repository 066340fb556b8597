/*
 * Supplies pageCount style pages to a ViewPager, building each one as a WidgetStyleFragment for
 * its position. instantiateItem records whatever fragment the base adapter returns in fragments,
 * keyed by position. The base adapter may return a fragment already held by the FragmentManager
 * instead of calling getItem, so that map holds the live page objects rather than only newly built
 * ones.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import android.support.v4.app.FragmentManager;

/**
 * A pager adapter that provides WidgetStyleFragment pages, in
 * sequence.
 */
public class WidgetStylePagerAdapter extends FragmentPagerAdapter {
	SparseArray fragments;
	int pageCount;

	public WidgetStylePagerAdapter(final FragmentManager fm, final int pageCount) {
		super(fm);
		fragments = new SparseArray();
		this.pageCount = pageCount;
	}

	@Override
	public final int getCount() {
		return pageCount;
	}

	@Override
	public final Fragment getItem(final int position) {
		return WidgetStyleFragment.newInstance(position);
	}


	@Override
	public final Object instantiateItem(final ViewGroup container, final int position) {
		Object fragment = super.instantiateItem(container, position);
		// The cast assumes every page is a WidgetStyleFragment, which getItem guarantees; a later
		// call for the same position replaces the stored entry.
		fragments.put(position, (WidgetStyleFragment) fragment);
		return fragment;
	}

	@Override
	public final void destroyItem(final ViewGroup container, final int position, final Object object) {
		// Only delegates to the base adapter; the entry for this position in fragments stays until
		// instantiateItem stores a new one.
		super.destroyItem(container, position, object);
	}
}

package com.lanvobex.audioplayer.widgetpackcommon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment representing a single widget style page
 */
public class WidgetStyleFragment extends Fragment {
	private int pageIndex;
	ViewGroup pageView;

	static WidgetStyleFragment newInstance(final int index) {
		final WidgetStyleFragment fragment = new WidgetStyleFragment();
		Bundle args = new Bundle(1);
		args.putInt("index", index);
		fragment.l1ll(args);
		return fragment;
	}

	@Override
	public final void null__8(final Bundle savedInstanceState) {
		// The index comes from the arguments set in newInstance. It is 0 when there are none.
		pageIndex = iIiI != null ? iIiI.getInt("index") : 0;
		super.null__8(savedInstanceState);
	}


	@Override
	public final View null__9(final LayoutInflater inflater, final ViewGroup container) {
		// The view is not attached here, since the pager attaches the returned view.
		pageView = (ViewGroup) inflater.inflate(R.layout.P, container, false);
		return pageView;
	}


	@Override
	public final void l11l() {
		super.l11l();
		// The host activity must be a BaseWidgetConfigure, or this cast throws.
		final BaseWidgetConfigure activity = (BaseWidgetConfigure) _ׅ();
		activity.refreshWidgetPreview(pageIndex, this, true);
	}
}

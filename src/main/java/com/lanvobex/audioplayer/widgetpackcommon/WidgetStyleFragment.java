/*
 * One page of the widget style pager, holding its page index and its inflated view. The index
 * comes from the "index" argument set in newInstance, and is 0 when no arguments exist. On each
 * resume the page asks its host activity, which must be a BaseWidgetConfigure, to refresh the
 * widget preview for that index.
 */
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
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// The index is read before super.onCreate so it is available to every later lifecycle
		// callback.
		pageIndex = getArguments() != null ? getArguments().getInt("index") : 0;
		super.onCreate(savedInstanceState);
	}


	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		pageView = (ViewGroup) inflater.inflate(R.layout.P, container, false);
		return pageView;
	}


	@Override
	public final void onResume() {
		super.onResume();
		final BaseWidgetConfigure activity = (BaseWidgetConfigure) getActivity();
		// Runs on every resume, not only the first, so returning to the page redraws its preview.
		activity.refreshWidgetPreview(pageIndex, this, true);
	}
}

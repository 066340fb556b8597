package com.lanvobex.audioplayer.widget;

import common.SearchEditTextBase;

import android.content.Context;
import android.util.AttributeSet;

public final class LocalListSearchEditText extends SearchEditTextBase {
	public LocalListSearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Mark attached and subscribe to the search bus before the first refresh.
		attached = true;
		this.searchBus.subscribe(this);
		refresh();
	}
}

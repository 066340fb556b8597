package com.lanvobex.widget.base;

import shared.NonSceneMarker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A FastLayout tagged with NonSceneMarker. It adds no behavior of its own.
 */
public class PrivateNonSceneFastLayout extends FastLayout implements NonSceneMarker {

	public PrivateNonSceneFastLayout(Context context) {
		super(context);
	}

	public PrivateNonSceneFastLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PrivateNonSceneFastLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}

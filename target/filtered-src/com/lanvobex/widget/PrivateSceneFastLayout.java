package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.Scene;

public class PrivateSceneFastLayout extends FastLayout implements Scene.SceneMarker {
	public PrivateSceneFastLayout(Context context) {
		super(context);
	}

	public PrivateSceneFastLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This constructor always passes 0 as the default style resource.
	 */
	public PrivateSceneFastLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, 0);
	}
}

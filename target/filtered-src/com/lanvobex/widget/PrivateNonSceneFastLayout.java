package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.Scene;

/**
 * Adds only the Scene.SceneMarker interface to FastLayout. Every constructor just forwards to the
 * superclass.
 */
public class PrivateNonSceneFastLayout extends FastLayout implements Scene.SceneMarker {
	public PrivateNonSceneFastLayout(Context context) {
		super(context);
	}

	public PrivateNonSceneFastLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PrivateNonSceneFastLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
}

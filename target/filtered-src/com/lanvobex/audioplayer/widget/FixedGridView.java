package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.GridView;

/**
 * A GridView that logs, instead of rethrowing, any Throwable raised while building accessibility
 * node info.
 */
public class FixedGridView extends GridView {
	public FixedGridView(Context context) {
		super(context);
	}

	public FixedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public FixedGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		// On failure, info keeps whatever super filled in before the throw.
		try {
			super.onInitializeAccessibilityNodeInfo(info);
		} catch (Throwable e) {
			Log.e("FixedGridView", "", e);
		}
	}
}

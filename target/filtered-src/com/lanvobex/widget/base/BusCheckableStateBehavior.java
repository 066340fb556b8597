package com.lanvobex.widget.base;

import shared.BusStateBehavior;
import shared.ViewBehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * State behavior which registers itself as the view's attach state and click listener.
 */
public class BusCheckableStateBehavior extends BusStateBehavior implements
		ViewBehavior, View.OnAttachStateChangeListener, View.OnClickListener {
	public BusCheckableStateBehavior(Context context, AttributeSet attrs,
			int defStyleatrr, int defStyleRes, View behaviorView) {
		super(context, attrs, defStyleatrr, defStyleRes, behaviorView);

		// The behavior hooks itself in as a listener, so the view needs no overrides;
		// setOnClickListener replaces any click listener the view already had.
		behaviorView.addOnAttachStateChangeListener(this);
		behaviorView.setOnClickListener(this);
	}
}

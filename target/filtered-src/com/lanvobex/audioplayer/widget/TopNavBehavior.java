package com.lanvobex.audioplayer.widget;

import common.BaseNavBehavior;
import common.Behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

@Deprecated
public final class TopNavBehavior extends BaseNavBehavior implements View.OnAttachStateChangeListener, Behavior {

	/**
	 * The cast throws unless the view is a ViewGroup. The behavior listens to that view's attach
	 * and detach events.
	 */
	public TopNavBehavior(Context context, AttributeSet attrs, View view) {
		super(context, attrs, (ViewGroup) view);
		view.addOnAttachStateChangeListener(this);
	}
}

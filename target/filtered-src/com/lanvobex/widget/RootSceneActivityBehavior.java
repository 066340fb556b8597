package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

import unnamed.RootViewSceneHelper;
import unnamed.UiUtils;

public class RootSceneActivityBehavior extends RootViewSceneHelper implements Behavior {
	public RootSceneActivityBehavior(Context context, AttributeSet attrs, View view) {
		super(UiUtils.findActivity(context));
		// Fails fast if the context does not resolve to an activity.
		if(activity == null){
			throw new RuntimeException("not an activity context=" + context);
		}
		registerListeners();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.al);
		boolean handle = a.getBoolean(0, false);
		// The attribute can only clear isFloating. When it is true, the value set by the
		// superclass is kept.
		if(!handle){
			isFloating = false;
		}
		a.recycle();
	}
}

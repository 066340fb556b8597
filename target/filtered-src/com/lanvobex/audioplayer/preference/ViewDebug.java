package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Logs constructor calls and window attach and detach under the "ViewDebug" tag at error level.
 * Otherwise it behaves as a plain View.
 */
public class ViewDebug extends View {
	public ViewDebug(Context context) {
		super(context);
		Log.e("ViewDebug", "ctor (Context context)");
	}

	public ViewDebug(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.e("ViewDebug", "ctor (Context context, AttributeSet attrs)");
	}

	public ViewDebug(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Log.e("ViewDebug", "ctor (Context context, AttributeSet attrs, int defStyleAttr)");
	}

	public ViewDebug(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		Log.e("ViewDebug", "ctor (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)");
	}
	
	public void jasi2169teamuret() {}

	@Override
	protected void onAttachedToWindow() {
		// Logged before super, so the entry precedes any work done by the base class.
		Log.e("ViewDebug", "onAttachedToWindow");
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.e("ViewDebug", "onDetachedFromWindow");
		super.onDetachedFromWindow();
	}
}

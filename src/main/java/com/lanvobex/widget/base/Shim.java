/*
 * Hardware-layered, non-focusable overlay. Touches go first to clickListener, and clicks are
 * offered to it as back presses. Clickability is turned off while the view is translucent, and the
 * gesture helper tracks window insets.
 */
package com.lanvobex.widget.base;

import shared.GestureHelper;
import shared.TouchListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowInsets;

import com.lanvobex.audioplayer.R;

/**
 * Overlay that hands its touches and clicks to the listener and reads as "close" to accessibility.
 */
public class Shim extends NonOverlappingView {
	public final GestureHelper gestureHelper = new GestureHelper();
	/**
	 * Null leaves touches and clicks to the default View handling.
	 */
	public TouchListener clickListener = null;

	public Shim(Context context) {
		super(context);
		setLayerType(LAYER_TYPE_HARDWARE, null);
		setFocusable(false);
	}

	@Override
	public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
		gestureHelper.applyInsets(insets);
		return super.onApplyWindowInsets(insets);
	}

	@Override
	public final CharSequence getContentDescription() {
		return getContext().getString(R.string.close);
	}

	/**
	 * Default handling runs when no listener is set, when handleTouch returns true for a non-up,
	 * non-cancel event, or when the listener declines. Otherwise the event is consumed here. Up
	 * and cancel events skip the gesture helper and go to the listener.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();

		if (clickListener == null || (
			(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
			&& gestureHelper.handleTouch(this, event)) ||
			!clickListener.onDialogTouch(event)) {
			return super.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * If the listener handles the click as a back press, the click ends there; otherwise the
	 * normal click listeners run.
	 */
	@Override
	public final boolean performClick() {
		final TouchListener clickListener = this.clickListener;
		if (clickListener != null && clickListener.handleBackPressed()) return true;
		return super.performClick();
	}

	/**
	 * Any alpha other than exactly 1, such as 0.5 during a fade, makes the view not clickable.
	 */
	@Override
	public final void setAlpha(float alpha) {
		super.setAlpha(alpha);
		if (alpha != 1f) {
			setClickable(false);
		} else {
			setClickable(true);
		}
	}

	public Shim(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_HARDWARE, null);
		setFocusable(false);
	}

	public Shim(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setLayerType(LAYER_TYPE_HARDWARE, null);
		setFocusable(false);
	}

	public Shim(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayerType(LAYER_TYPE_HARDWARE, null);
		setFocusable(false);
	}
}

package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that offers touches and clicks to an optional ShimController first, then falls back to
 * the default View handling.
 */
public class Shim extends View {
	private ShimController shimController;

	public Shim(Context context) {
		super(context);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	public Shim(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	public Shim(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	public Shim(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	@Override
	public boolean hasOverlappingRendering() {
		// Reporting no overlapping rendering lets alpha changes apply without an offscreen buffer.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final boolean handled;
		if (shimController != null && shimController.handleShimOnTouchEvent(event)) {
			handled = true;
		} else {
			handled = super.onTouchEvent(event);
		}
		return handled;
	}

	@Override
	public boolean performClick() {
		final boolean handled;
		if (shimController != null && shimController.handleShimOnClick(this)) {
			handled = true;
		} else {
			handled = super.performClick();
		}
		return handled;
	}

	@Override
	public void setAlpha(float alpha) {
		super.setAlpha(alpha);
		// The shim is clickable only at alpha exactly 1. Any fade value turns clickability off.
		if(alpha != 1) {
			setClickable(false);
		}else {
			setClickable(true);
		}
	}

	public interface ShimController {
		boolean handleShimOnClick(View shimView);
		boolean handleShimOnTouchEvent(MotionEvent event);
	}
	public void setShimController(ShimController controller) {
		this.shimController = controller;
	}

	/**
	 * Clears only if the given controller is still the current one, so an older owner cannot drop
	 * a newer controller.
	 */
	public final void clearShimController(ShimController controller) {
		if(this.shimController == controller) {
			this.shimController = null;
		}
	}

	@Override
	public CharSequence getContentDescription() {
		return getContext().getString(2131230902);
	}
}

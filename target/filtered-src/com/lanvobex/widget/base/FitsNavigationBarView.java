package com.lanvobex.widget.base;

import support.BusMessageTarget;
import support.FastLayoutParams;
import support.FeatureFlags;
import support.InsetAwareView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowInsets;

import com.lanvobex.audioplayer.R;

public class FitsNavigationBarView extends InsetAwareView {
	public int bottomInset, leftInset, rightInset;

	public FitsNavigationBarView(Context context) {
		this(context, null, 0, 0);
	}

	public FitsNavigationBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FitsNavigationBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public FitsNavigationBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setFitsSystemWindows(true);
	}

	/**
	 * Side and bottom insets are stored before super runs, for use by onMeasure.
	 */
	@Override public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
		bottomInset = insets.getSystemWindowInsetBottom();
		leftInset = insets.getSystemWindowInsetLeft();
		rightInset = insets.getSystemWindowInsetRight();
		return super.onApplyWindowInsets(insets);
	}

	@Override public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		if( FeatureFlags.isSceneVisibilityEnabled()) {
			BusMessageTarget bmt = (BusMessageTarget)getTag(R.id.scene_vis);
			if( bmt != null ) bmt.sendMessage(INVISIBLE);
		}
	}

	/**
	 * The layout params must be FastLayoutParams. resolveSizeAndState with spec 0 (UNSPECIFIED)
	 * returns the inset itself.
	 */
	@Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final FastLayoutParams lp = (FastLayoutParams) getLayoutParams();
		// A bottom inset means the bar lies along the bottom. The height equals the inset, pinned
		// to bottom-left.
		if( bottomInset > 0 ) { // Standard bottom nav bar
			setMeasuredDimension(widthMeasureSpec, resolveSizeAndState(bottomInset, 0, 0));
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			return;
		}
		final int desiredH = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		final int desiredW;
		// A side bar: the width equals that side's inset, and the view sticks to that side. With
		// no left inset, the view goes right.
		if( leftInset > 0 ) {
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			desiredW = resolveSizeAndState(leftInset, 0, 0);
		} else {
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			desiredW = resolveSizeAndState(rightInset, 0, 0);
		}
		setMeasuredDimension(desiredW, desiredH);
	}
}

package com.lanvobex.widget.base;

import support.BusMessageTarget;
import support.FastLayoutParams;
import support.FeatureFlags;
import support.InsetAwareView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;

import com.lanvobex.audioplayer.R;

public class FitsStatusBarView extends InsetAwareView {
	public int topInset, leftInset, rightInset;

	public FitsStatusBarView(Context context) {
		this(context, null, 0, 0);
	}

	public FitsStatusBarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FitsStatusBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public FitsStatusBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setFitsSystemWindows(true);
		// While the display state is hidden, the view starts out GONE.
		if(FeatureFlags.displayState.hidden) setVisibility(GONE);
	}

	/**
	 * A change in top inset alone does not force layout; only side inset changes do. Returns
	 * false, so the insets are not consumed.
	 */
	@Override public final boolean fitSystemWindows(Rect insets) {
		topInset = insets.top;
		if( leftInset != insets.left || rightInset != insets.right ) forceLayout();
		leftInset = insets.left;
		rightInset = insets.right;

		return false;
	}

	@Override public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		if( FeatureFlags.isSceneVisibilityEnabled()) {
			BusMessageTarget bmt = (BusMessageTarget)getTag(R.id.scene_vis);
			if( bmt != null ) bmt.sendMessage(FeatureFlags.displayState.hidden ? GONE : INVISIBLE);
		}
	}

	@Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height equals the top inset.
		final int desiredH = resolveSizeAndState(topInset, 0, 0);
		// Side insets move the view to the opposite edge
		if( leftInset > 0 ) {
			((FastLayoutParams)getLayoutParams()).gravity = Gravity.RIGHT | Gravity.TOP;
		} else if( rightInset > 0 ) {
			((FastLayoutParams)getLayoutParams()).gravity = Gravity.LEFT | Gravity.TOP;
		}
		// Both side insets are removed from the width. For example, 1080 with a left inset of 126
		// gives 954.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec) - leftInset - rightInset, desiredH);
	}
}

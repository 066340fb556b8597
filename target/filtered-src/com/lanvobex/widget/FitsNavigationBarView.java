package com.lanvobex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Fits the system navigation bar
 */
public class FitsNavigationBarView extends BgTransView {
	/**
	 * Bottom system window inset in pixels. It stays 0 until insets are applied.
	 */
	private int bottomInset;

	public FitsNavigationBarView(final @NonNull Context context) {
		this(context, null, 0, 0);
	}

	public FitsNavigationBarView(final @NonNull Context context, final @Nullable AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public FitsNavigationBarView(final @NonNull Context context, final @Nullable AttributeSet attrs, final int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public FitsNavigationBarView(final @NonNull Context context, final @Nullable AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setFitsSystemWindows(true);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	@TargetApi(21)
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// Height of this view follows the bottom system window inset
		bottomInset = insets.getSystemWindowInsetBottom();
		return super.onApplyWindowInsets(insets);
	}

	@Override
	@TargetApi(21)
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The height is exactly the bottom inset, whatever the height spec says, e.g. a 48px inset
		// gives 48px. The spec passed is UNSPECIFIED, so no measured-state bits are set.
		int height = resolveSizeAndState(bottomInset, 0, 0);
		// The width follows the parent's spec as usual.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}
}

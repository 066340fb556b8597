/*
 * Owns a PlayerPanelController built with this scene layout. Attach, detach, and the
 * LoadableBehavior merged-view-removed and layout-loaded callbacks are forwarded to it. It also
 * keeps the latest window insets for getLastWindowInsets. onViewInflated is empty, and saving
 * instance state throws AssertionError.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.LoadableBehavior;
import com.lanvobex.widget.SceneFastLayout;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.PlayerPanelController;

public class TopNavSceneFastLayout extends SceneFastLayout implements FastLayout.WindowInsetsProvider, LoadableBehavior.LayoutAware {

	@NonNull private final PlayerPanelController behavior;

	@Nullable private WindowInsets lastInsets;

	public TopNavSceneFastLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);
		behavior = new PlayerPanelController(context, attrs, this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		behavior.onViewAttachedToWindow(this);
	}

	@Override
	public void onDetachedFromWindow() {


		// The controller is detached before super, just as attach reaches it after super, so its
		// work stays inside the view's attached period.
		behavior.onViewDetachedFromWindow(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		throw new AssertionError();
	}

	@Override
	public final void onViewInflated(View view) {
	}

	@Override
	public final void onMergedViewRemoved(LoadableBehavior lb, View v, int removedViewId) {
		behavior.onMergedViewRemoved(lb, v, removedViewId);
	}

	@Override
	public final void onLayoutLoaded(LoadableBehavior lb, int layoutId, int viewId, int index) {
		behavior.onLayoutLoaded(lb, layoutId, viewId, index);
	}

	@Override
	public WindowInsets getLastWindowInsets() {
		return lastInsets;
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// Insets are stored and a layout requested before super, so the next layout pass can read
		// them through getLastWindowInsets.
		lastInsets = insets;
		requestLayout();
		return super.onApplyWindowInsets(insets);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

}

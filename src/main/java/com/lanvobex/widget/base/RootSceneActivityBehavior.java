/*
 * Scene handler bound to an activity's window decor view. The constructor registers it as the
 * inflater's scene owner, tags the decor view with it, and adds pre-draw, window-attach and
 * global-layout listeners to the decor view's tree observer. When the scene root is the whole
 * window, the handler measures and lays it out itself. A global layout during a non-zero state
 * cancels one following draw. collectScene also adds any scene target tagged on the window root.
 */
package com.lanvobex.widget.base;

import shared.BehaviorCallbacks;
import shared.BusMessageTarget;
import common.ErrorLog;
import shared.RippleStateHandler;
import shared.SettingsLayoutInflater;
import common.StyleableAttrs;
import common.WeakRefStack;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.AUtils;

public class RootSceneActivityBehavior extends RippleStateHandler implements BehaviorCallbacks, ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnWindowAttachListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnApplyWindowInsetsListener {
	public final Activity activity;
	public boolean isFloating;
	/**
	 * Draws still to cancel; onGlobalLayout sets it and onPreDraw counts it down.
	 */
	public int skipDraws;

	public RootSceneActivityBehavior(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, View view) {
		super((ViewGroup)AUtils.getActivity(context).getWindow().getDecorView(), null);

		activity = AUtils.getActivity(context);

		SettingsLayoutInflater inflater = (SettingsLayoutInflater)activity.getLayoutInflater();
		// Lets inflation through this activity's inflater use this handler as scene owner.
		inflater.sceneOwner = this;

		View decorView = rootView;
		// An already tagged decor view is logged and then re-tagged with this handler.
		if (decorView.getTag(R.id._tag_scene) != null) ErrorLog.log("RootViewSceneHelper", "");
		decorView.setTag(R.id._tag_scene, this);

		isFloating = activity.getWindow().isFloating();

		ViewTreeObserver observer = rootView.getViewTreeObserver();
		observer.addOnPreDrawListener(this);
		observer.addOnWindowAttachListener(this);
		observer.addOnGlobalLayoutListener(this);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.ROOT_SCENE_ACTIVITY, defStyleAttr, defStyleRes);
		// Floating sizing needs both a floating window and attribute index 0 set to true.
		isFloating = isFloating && a.getBoolean(0, false);
		a.recycle();
	}

	/**
	 * The window root is measured and laid out in place at 0,0; other roots go to the base
	 * handler. For example, a floating root 720 wide on a display 1600 high is measured exactly
	 * 720 wide and at most 1600 high.
	 */
	@Override
	public final void onMeasureScene(ViewGroup sceneRoot, int sceneId, int sceneVersion) {
		if (sceneRoot == sceneRoot.getRootView()) {
			final int left = sceneRoot.getLeft();
			final int top = sceneRoot.getTop();
			final int right = sceneRoot.getRight();
			final int bottom = sceneRoot.getBottom();

			if (isFloating) {
				int measuredHeight = sceneRoot.getResources().getDisplayMetrics().heightPixels;
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.AT_MOST);
				sceneRoot.measure(widthMeasureSpec, heightMeasureSpec);
			} else {
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY);
				int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY);
				sceneRoot.measure(widthMeasureSpec, heightMeasureSpec);
			}
			sceneRoot.layout(0, 0, sceneRoot.getMeasuredWidth(), sceneRoot.getMeasuredHeight());
		} else {
			super.onMeasureScene(sceneRoot, sceneId, sceneVersion);
		}
	}

	/**
	 * Returning false cancels the current draw; a count of 1 cancels exactly one.
	 */
	@Override
	public final boolean onPreDraw() {
		int skipDraws = this.skipDraws;
		if (skipDraws > 0) {
			this.skipDraws = skipDraws - 1;
			return false;
		}
		return true; // continue draw
	}

	@Override
	public final void onWindowAttached() {
		AUtils.enableDrawDuringWindowsAnimating((ViewGroup)activity.getWindow().getDecorView());
	}

	@Override
	public final void onWindowDetached() {
	}

	@Override
	public final void onGlobalLayout() {
		// The count is set to 1, not incremented, so several layouts before the next draw still
		// cancel only one draw.
		if (state != 0) skipDraws = 1; // skip the next draw
	}

	/**
	 * After the base collection, pushes the target tagged on the window root under the owner id,
	 * with owner 0 mapped to R.id._tag_scene_zero. Roots below the window add nothing extra.
	 */
	@Override
	public final WeakRefStack collectScene(int sceneOwner, ViewGroup sceneRoot, WeakRefStack out) {
		super.collectScene(sceneOwner, sceneRoot, out);
		final int sceneId = (sceneOwner != 0) ? sceneOwner : R.id._tag_scene_zero;

		if (sceneRoot == sceneRoot.getRootView()) {
			Object tag = sceneRoot.getTag(sceneId);
			if (tag != null) out.push((BusMessageTarget)tag);
		}
		return out;
	}

	/**
	 * Loads the current scene on an insets pass while the state is non-zero and insets are not yet
	 * applied, then hands the insets to the decor view.
	 */
	@Override
	public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		if (state != 0 && !insetsApplied) {
			loadScene(currentScene);
		}
		return rootView.onApplyWindowInsets(insets);
	}
}

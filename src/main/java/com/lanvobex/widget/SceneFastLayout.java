/*
 * A FastLayout that delegates its scene to a SceneViewGroupHelper built from the layout's
 * attributes. Layout requests and layout passes go through only while the helper reports that it
 * can animate. Attribute binding, the Scene lookup and the fling check are all forwarded to the
 * helper.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.IndexSource;
import unnamed.KeepMarker;
import unnamed.Scene;
import unnamed.SceneViewGroupHelper;
import unnamed.ViewBinder;

/**
 * FastLayout with SceneViewGroupHelper delegate
 */
public class SceneFastLayout extends FastLayout implements Scene.SceneHolder, ViewBinder {
	/**
	 * Assigned only after the FastLayout constructor returns, so it is null during any call the
	 * super constructor makes.
	 */
	@NonNull public SceneViewGroupHelper sceneHelper;

	public SceneFastLayout(Context context) {
		this(context, null, 0, 0);
	}

	public SceneFastLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public SceneFastLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		sceneHelper = new SceneViewGroupHelper(this, attrs);
	}

	@Override
	public void requestLayout() {
		// the helper is not yet created while the super constructor runs
		if(sceneHelper != null && sceneHelper.canAnimate()){
			// While canAnimate is false, layout requests are dropped rather than queued.
			super.requestLayout();
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// No null check is needed here, because layout runs only after construction has finished.
		if(sceneHelper.canAnimate()){
			super.onLayout(changed, l, t, r, b);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public final void bindAttributes(View v, KeepMarker keeper, IndexSource indexSource, AttributeSet attrs) {
		sceneHelper.bindAttributes(v, keeper, indexSource, attrs);
	}

	@Override
	public Scene getScene() {
		return sceneHelper;
	}

	@Override
	public final boolean canFling() {
		return sceneHelper.canFling();
	}
}

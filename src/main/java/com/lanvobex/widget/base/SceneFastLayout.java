/*
 * FastLayout that owns a RippleStateHandler as sceneDelegate and forwards scene attach and
 * creation to it. It holds back layout while the delegate is in a scene state or has suspends.
 * requestLayout only sets pendingLayout, and onLayout returns early unless layoutAllowed is set.
 * Focusables are offered only while the layout is shown.
 */
package com.lanvobex.widget.base;

import shared.BusMessageTarget;
import shared.RippleStateHandler;
import shared.SceneContainer;
import shared.SceneLayoutHost;
import shared.SceneParams;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.utils.AUtils;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

public class SceneFastLayout extends FastLayoutWithViewCacheOpt implements SceneContainer, SceneLayoutHost {

	public SceneFastLayout(Context context) {
		this(context, null);
	}

	public SceneFastLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public SceneFastLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Assigned after the base constructor returns, so requestLayout calls made during it see a
		// null delegate and go straight to the parent.
		sceneDelegate = new RippleStateHandler(this, attrs);
	}

	public final RippleStateHandler sceneDelegate;

	@Override
	public final boolean isSceneActive() {
		return sceneDelegate.active;
	}

	@Override
	public final void attachScene(View sceneView, SceneParams params, AttributeSet rippleAttrs, int rippleAttr) {
		sceneDelegate.attachScene(sceneView, params, rippleAttrs, rippleAttr);
	}

	/** Creates a scene target for the given view, lets the constructor set it up and attaches it to this container. */
	@Override
	public final BusMessageTarget createScene(View template, int viewOwner, View layoutOwner, Function1 sceneConstructor) {
		BusMessageTarget target = new BusMessageTarget(template, layoutOwner, -1, null, viewOwner, 0, false);
		sceneConstructor.invoke(target);
		attachScene(template, target, null, viewOwner);
		return target;
	}

	@Override
	public final void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
		// Hidden layouts add no focusables, so focus searches pass over them.
		if (AUtils.isViewShown(this, true)) super.addFocusables(views, direction, focusableMode);
	}

	@Override
	public final boolean hasFocusable() {
		return super.hasFocusable() && AUtils.isViewShown(this, true);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Skipped while the delegate's state is 1 or layout is suspended, unless layoutAllowed is set.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		final RippleStateHandler scene = sceneDelegate;
		if (!scene.layoutAllowed && (scene.state == 1 || scene.layoutSuspends != 0)) return;
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * During states 1 and 2, or while suspended, the request is only recorded in pendingLayout and
	 * does not reach the parent.
	 */
	@Override
	public final void requestLayout() {
		final RippleStateHandler scene = sceneDelegate;
		if (scene != null && (scene.state == 2 || scene.state == 1 || scene.layoutSuspends != 0)) {
			scene.pendingLayout = true;
		} else {
			super.requestLayout();
		}
	}

}

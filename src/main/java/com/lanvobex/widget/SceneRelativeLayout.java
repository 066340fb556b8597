/*
 * A RelativeLayout that hands scene transitions to a SceneViewGroupHelper built from its
 * attributes. Layout requests and layout passes go through only while the helper reports
 * canAnimate. requestLayout2 marks RelativeLayout's private dirty-hierarchy field through
 * reflection, so that the next layout rebuilds the hierarchy. Attribute binding, the scene and
 * fling checks are all delegated to the helper.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.IndexSource;
import unnamed.KeepMarker;
import unnamed.Scene;
import unnamed.SceneViewGroupHelper;

public class SceneRelativeLayout extends RelativeLayout implements Scene.SceneHolder, unnamed.ViewBinder, SceneViewGroupHelper.LayoutRequestListener {
	@NonNull protected final SceneViewGroupHelper	scene;

	public SceneRelativeLayout(Context context) {
		this(context, null, 0);
	}

	public SceneRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SceneRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scene = new SceneViewGroupHelper(this, attrs);
	}

	@Override
	public void requestLayout() {
		// scene is still null while the super constructor runs
		if(scene != null && scene.canAnimate()){
			super.requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Skipping super.onLayout leaves the children at their previous positions for this pass.
		if(scene.canAnimate()){
			super.onLayout(changed, l, t, r, b);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Null when the reflective lookup failed; requestLayout2 then does nothing.
	 */
	@Nullable static final Field		dirtyHierarchyField;

	static {
		Field dirtyHierarchyF = null;
		try {
			// The field is private in the platform class, so access must be forced; any failure is
			// only logged.
			dirtyHierarchyF = RelativeLayout.class.getDeclaredField("mDirtyHierarchy");
			dirtyHierarchyF.setAccessible(true);
		}catch(Throwable t){
			Log.e("TransRelativeLayout", "", t);
		}
		dirtyHierarchyField = dirtyHierarchyF;
	}

	/**
	 * Forces hierarchy to be re-layouted next time
	 */
	@Override
	public final void requestLayout2(){
		try {
			if(dirtyHierarchyField != null){
				dirtyHierarchyField.setBoolean(this, true);
			}
		} catch (Throwable e) {
			Log.e("TransRelativeLayout", "", e);
		}
	}

	@Override
	public final void bindAttributes(View childView, KeepMarker resultParams, IndexSource defStyleAttr, AttributeSet attrs){
		scene.bindAttributes(childView, resultParams, defStyleAttr, attrs);
	}

	@Override
	public Scene getScene() {
		return scene;
	}

	@Override
	public final boolean canFling() {
		return scene.canFling();
	}
}

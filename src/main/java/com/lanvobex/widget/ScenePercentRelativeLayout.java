/*
 * A PercentRelativeLayout that hands its scene work to a Scene object built from the layout's own
 * attributes. getScene, isSceneEnabled and addChildToScene forward to that object.
 * setSceneAttached sets a boolean on this view through the reflected field held statically by
 * SceneRelativeLayout. requestLayout is passed to the parent only when the scene allows it.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.support.percent.PercentRelativeLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.Scene;
import unnamed.SceneHost;
import unnamed.ViewParams;
import unnamed.ViewPosition;

public class ScenePercentRelativeLayout extends PercentRelativeLayout implements SceneHost.Callback, Scene.Listener, Scene.Owner {
	@NonNull
	protected final Scene scene;
	
	public ScenePercentRelativeLayout(Context context) {
		this(context, null, 0);
	}

	public ScenePercentRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScenePercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The scene is created only after super returns, so calls made during super construction
		// find it null and must be guarded.
		scene = new Scene(this, attrs);
	}

	@Override
	public SceneHost getScene() {
		return scene;
	}

	@Override
	public void noop() {
	}
	
	@Override
	public final boolean isSceneEnabled() {
		return scene.isSceneEnabled();
	}

	@Override
	public final void setSceneAttached() {
		try {
			// If the reflected field reference is null, nothing is set; any Throwable from
			// setBoolean is logged and swallowed, so attaching never throws.
			if (SceneRelativeLayout.dirtyHierarchyField != null) {
				SceneRelativeLayout.dirtyHierarchyField.setBoolean(this, true);
			}
		} catch (Throwable th) {
			Log.e("ScenePercentRelativeLayout", "", th);
		}
	}

	@Override
	public final void addChildToScene(View child, ViewParams viewParams, ViewPosition viewPosition, AttributeSet attrs) {
		scene.addChildToScene(child, viewParams, viewPosition, attrs);
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void requestLayout() {
		// scene is still null while the super constructor runs
		if (scene == null || scene.canRequestLayout()) {
			super.requestLayout();
		}
	}
}

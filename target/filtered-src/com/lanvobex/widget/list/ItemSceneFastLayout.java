package com.lanvobex.widget.list;

import internal.SceneItemHandler;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.widget.base.SceneFastLayout;

/**
 * List item layout that exposes its sceneDelegate through SceneItemHandler.
 */
public class ItemSceneFastLayout extends SceneFastLayout implements SceneItemHandler {
	public ItemSceneFastLayout(Context context) {
		super(context);
	}

	public ItemSceneFastLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ItemSceneFastLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
	}

	public ItemSceneFastLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override public void setSceneItemPosition(int sceneId, int itemLeft, int itemTop) {
		// Same call as updateSceneItem, but with the second flag false, the last flag false and
		// the result ignored.
		sceneDelegate.updateState(sceneId, false, false, itemLeft, itemTop, false);
	}

	@Override public final int getSceneItemIndex() {
		return sceneDelegate.currentIndex;
	}

	@Override public final boolean updateSceneItem(int sceneId, int itemLeft, int itemTop) {
		// Returns true only when updateState returns 1. The last flag is true only while
		// sceneDelegate.mode is non-zero.
		return sceneDelegate.updateState(sceneId, true, false, itemLeft, itemTop, sceneDelegate.mode != 0) == 1;
	}

	@Override public final void setSceneItemEnabled(boolean anchored) {
		sceneDelegate.setEnabledState(false, anchored);
	}

	@Override public final void setSceneItemProgress(float progress) {
		sceneDelegate.setProgress(progress, false, 0, 0);
	}
}

/*
 * Exposes the scene helper inherited from SceneFastLayout as a ListItem.ItemSceneListener. Every
 * callback forwards its arguments to sceneHelper and returns its result, so list items drive
 * transition, selection and scene id through that one helper.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.ListItem;

public class ItemSceneFastLayout extends SceneFastLayout implements ListItem.ItemSceneListener {

	public ItemSceneFastLayout(Context context) {
		super(context);
	}

	public ItemSceneFastLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Unlike the other constructors, this one passes an explicit defStyleRes of 0 to the
	 * four-argument super constructor.
	 */
	public ItemSceneFastLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
	}

	@Override
	public final boolean onSceneTransition(int curScene, int fromScene, int toScene) {
		return sceneHelper.onSceneTransition(curScene, fromScene, toScene);
	}

	@Override
	public final void onSceneChanged(int fromScene, int toScene, int flags) {
		sceneHelper.onSceneChanged(fromScene, toScene, flags);
	}

	@Override
	public void setItemSceneTransition(float p) {
		sceneHelper.setTransition(p);
	}

	@Override
	public final void setSceneSelected(boolean selected) {sceneHelper.setSelected(selected);}

	@Override
	public int getItemSceneId() {
		return sceneHelper.getSceneMode();
	}
}

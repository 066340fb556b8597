package common;

import android.util.AttributeSet;

/** A view that reads its scene node's params from the attributes of a scene. */
public interface SceneUpdater {
	void applyLayoutNode(SceneNode state, int id, AttributeSet attrs, int defStyle, int defStyleAttr, int index, SceneNode parentState);
}

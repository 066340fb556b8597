package common;

/** A view that takes its look from the scene nodes of its scene: applied, animated, finished. */
public interface SceneParamsAware {
	void applySceneNode(SceneNode state, int stateIndex, boolean isEnter);

	void setSceneProgress(SceneNode state, float progress);

	void onSceneFinished(SceneNode state, boolean applyState, int stateIndex, int directionIndex);
}

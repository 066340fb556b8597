package shared;

/** Hears a scene transition: its hide start, each requested scene as it starts and as it arrives, and which scene leads out. */
public interface SceneCallbacks {
	void onHideStart();

	void onSceneRequested(int sceneId, boolean starting, boolean running);

	int getOutSceneId(int showSceneId);
}

package unnamed;

/**
 * A view that collapses by its scenes and can be dragged shut by hand: its collapse scene, whether
 * it may collapse, the draggable size and the start and end of a manual collapse.
 */
public interface Animatable {
	int getCollapseSceneForManualTrans(int sceneId);

	boolean canCollapse(boolean manual);

	void onManualCollapseStarted();

	void onManualCollapseEnded(boolean triggerLabel);

	int getCollapsableDraggableSize();

	void collapseCollapsable(boolean manual);
}

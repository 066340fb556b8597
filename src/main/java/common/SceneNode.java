package common;

/**
 * A view's node in one scene: the params the view keeps for the scene (data), the node of its
 * content, the scene's mode and gravity.
 */
public class SceneNode {
	public Object data;
	public SceneNode child;
	public int mode;
	public int gravity;
}

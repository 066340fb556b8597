package shared;

import android.view.View;

/**
 * One view's part in the scenes of its container: the scene it shows in (0 for all) and the
 * visibility it was given, applied as the container's scene changes.
 */
public class BusMessageTarget implements SceneParams {
	public final View view;
	public final View layoutOwner;
	public final boolean keepLayout;
	public int sceneId;
	public int visibility = View.VISIBLE;

	public BusMessageTarget(View view, boolean keepLayout) {
		this(view, null, -1, null, 0, 0, keepLayout);
	}

	public BusMessageTarget(View view, View layoutOwner, int index, SceneParams parent, int viewOwner, int flags, boolean keepLayout) {
		this.view = view;
		this.layoutOwner = layoutOwner;
		this.keepLayout = keepLayout;
	}

	/** The visibility the view has while its scene is shown */
	public void setVisibility(int visibility) {
		this.visibility = visibility;
		view.setVisibility(visibility);
	}

	/** Shows the view as given while currentScene is its scene, else hides it. */
	public void applyScene(int currentScene) {
		view.setVisibility(sceneId == 0 || sceneId == currentScene ? visibility : keepLayout ? View.INVISIBLE : View.GONE);
	}
}

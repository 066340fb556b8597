package shared;

import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The scenes of a scene layout, without animation: a requested scene becomes current at once, an
 * animated one on the next main-loop turn, with the listener told as it starts and as it arrives;
 * the registered targets show or hide by the current scene. While a transition runs (state 2)
 * layout requests wait in pendingLayout.
 */
public class RippleStateHandler implements ViewAnimatorHolder {
	public final View host;
	public final ArrayList<BusMessageTarget> targets = new ArrayList<>();
	/** A scene view was attached */
	public boolean active;
	public boolean layoutAllowed;
	/** 0 idle, 2 while a transition runs */
	public int state;
	public int layoutSuspends;
	public boolean pendingLayout;
	/** The scene last asked for */
	public int currentScene;
	/** The scene the views are in */
	public int sceneId;
	public boolean busy;
	/** The float the last transition was asked to go to */
	public float targetAlpha;

	public RippleStateHandler(View host, AttributeSet attrs) {
		this.host = host;
	}

	public void attachScene(View sceneView, SceneParams params, AttributeSet rippleAttrs, int rippleAttr) {
		active = true;
		if(params instanceof BusMessageTarget) registerTarget((BusMessageTarget)params, 0, 0, null, null, 0, 0);
	}

	public void registerTarget(BusMessageTarget target, int sceneId, int index, Object a, Object b, int c, int d) {
		target.sceneId = sceneId;
		if(!targets.contains(target)) targets.add(target);
		if(sceneId != 0) target.view.setTag(sceneId, target);
		target.applyScene(this.sceneId);
	}

	/** Jumps to the scene; @return false when the views are already there and nothing runs */
	public boolean requestScene(int id) {
		if(id == sceneId && !busy) return false;
		currentScene = id;
		arrive(id);
		return true;
	}

	/** Goes to the scene, telling the listener as it starts and as it arrives. */
	public void animateTo(final int id, float alpha, boolean reverse, final SceneCallbacks listener) {
		start(id, alpha);
		if(listener != null) listener.onSceneRequested(id, true, true);
		host.post(new Runnable() {
			@Override public void run() {
				if(currentScene != id) return;
				arrive(id);
				if(listener != null) listener.onSceneRequested(id, false, false);
			}
		});
	}

	/** Goes to the scene and runs end once it arrives. */
	public void animate(final int id, float alpha, boolean reverse, final Runnable end) {
		start(id, alpha);
		host.post(new Runnable() {
			@Override public void run() {
				if(currentScene != id) return;
				arrive(id);
				if(end != null) end.run();
			}
		});
	}

	private void start(int id, float alpha) {
		currentScene = id;
		targetAlpha = alpha;
		busy = true;
		state = 2;
	}

	private void arrive(int id) {
		sceneId = id;
		busy = false;
		state = 0;
		for(int i = 0; i < targets.size(); i++) targets.get(i).applyScene(id);
		if(pendingLayout) {
			pendingLayout = false;
			host.requestLayout();
		}
	}
}

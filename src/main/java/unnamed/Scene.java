/*
 * Declares the contract for objects that manage the state, offset, scale and transitions of a view
 * tree, plus the listener types they notify. SceneFinder finds the Scene for a view by walking
 * parents up to the first SceneHolder. If there is none, it reads the R.id.scene tag of the
 * topmost ViewGroup, which RootViewSceneHelper sets on the decor view. requireScene turns a failed
 * lookup into an AssertionError. TMP_INT_ARRAY is one static buffer shared by every user, so any
 * write overwrites what another caller left there.
 */
package unnamed;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanvobex.widget.SceneParams;
import com.lanvobex.widget.StateAnimParams;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Manages state and transitions of a view tree */
public interface Scene extends Flingable, ViewBinder {

	/** Shared temporary buffer */
	public static final int[] TMP_INT_ARRAY = new int[8];

	public abstract float getOffset();

	public abstract int getSceneMode();

	public abstract void setOffset(float value);

	public abstract void addSceneTransitionListener(@NonNull SceneTransitionListener listener);

	public abstract void beginTransition();

	/** Get Scene's Root */
	public abstract @NonNull ViewGroup getRootView();

	public abstract void endTransition();

	public abstract float getScale();

	public abstract int getState();

	public abstract void setScale(float value);

	public abstract void attachView(@NonNull View v);

	public abstract void applySceneParams(@NonNull SceneParams.CapturedSceneParams sceneParams, int index, int state, @Nullable ViewGroup.LayoutParams lp, @Nullable AttributeSet attrs, int direction);

	public abstract void applyStateAnim(@NonNull StateAnimParams.CapturedStateAnimParams state, @Nullable int[] scrollOffsets);

	public abstract void removeSceneTransitionListener(@NonNull SceneTransitionListener listener);

	public abstract void startSceneTransition(boolean open, float focusXinPx, float focusYinPx, int direction, float offsetDrop, @Nullable SceneAnimListener aal);

	public abstract void startTransitionAnim(boolean open, float offset, SceneAnimListener aal);

	public abstract void applyScrollOffsets(@Nullable int[] pendingScrollOffsets, float primarySelectedIndexOrOffset);

	/**
	 * RootViewSceneHelper calls this when insets change and discards the boolean.
	 */
	public abstract boolean canHandleKey(int sceneMode);

	public abstract boolean startFling(int sceneMode, float offset, boolean animate, SceneAnimListener aal);

	/** @return false if the move can't be done currently */
	public abstract boolean tryScrollTo(int offset, boolean animate);

	public abstract boolean bindView(@NonNull View v, int index, float offset);

	public abstract boolean bindViewOffsets(@NonNull View v, @Nullable int[] offsets);

	public abstract boolean bindViewOffsets(@NonNull View v, @Nullable int[] offsets, float offset);

	public abstract boolean dispatchTouch(@NonNull ViewGroup vg, int sceneMode, boolean animate, @Nullable ObjectList params);

	public abstract boolean onBackPressed(boolean alt);

	public abstract boolean canStartTransition();

	public abstract boolean canAnimate();

	public abstract boolean isInTransition();

	public abstract boolean isScrolling();

	public static final class SceneFinder {

		public static @NonNull Scene requireScene(@Nullable View view) {
			final Scene scene = findScene(view);

			// Thrown for a null view too, since findScene returns null for it.
			if (scene == null) throw new AssertionError();

			return scene;
		}

		/** Searches the scene from the view up to a SceneHolder or the root view tag */
		public static @Nullable Scene findScene(@Nullable View view) {
			if (view == null) return null;

			final Scene scene;

			// A SceneHolder answers for itself, and a group starts the search at itself. A plain
			// view starts at its parent, so a leaf view without a ViewGroup parent yields null.
			if (view instanceof SceneHolder) {
				scene = ((SceneHolder)view).getScene();
			} else if (view instanceof ViewGroup) {
				scene = findSceneInGroup((ViewGroup)view);
			} else {
				final ViewParent vg = view.getParent();

				scene = vg instanceof ViewGroup ? findSceneInGroup((ViewGroup)vg) : null;
			}

			return scene;
		}

		/** Resolves Scene up to a SceneHolder, else from the topmost attached group's tag */
		public static @Nullable Scene findSceneInGroup(@Nullable ViewGroup parent) {
			if (parent == null) return null;

			ViewGroup vg = parent;
			ViewParent vp;

			// The loop climbs until it meets a SceneHolder or a parent that is not a ViewGroup. An
			// attached window root has a non-group parent, and a detached tree ends at null.
			for (;;) {
				if (vg instanceof SceneHolder) {
					return ((SceneHolder)vg).getScene();
				}
				vp = vg.getParent();

				if (!(vp instanceof ViewGroup)) {
					break;
				}
				vg = (ViewGroup)vp;
			}
			// The tag is read only when the top group still has some parent. A fully detached tree
			// returns null even if its top group carries the tag.
			return vp != null ? (Scene)vg.getTag(R.id.scene) : null;
		}

		/** Resolves to the default scene params tag id, if input is 0 */
		public static int resolveId(int tId) {
			// Only 0 is replaced, and every non-zero id passes through unchanged.
			return tId == 0 ? 2131558707 : tId;
		}
	}

	/** Marker interface */
	public static interface SceneMarker {
	}

	public static interface SceneTransitionListener {
		public void onBeginSceneTransition(Scene scene, int direction);
		public void onEndSceneTransition(Scene scene, boolean selected, int direction, int sceneMode);
	}

	public static interface SceneAnimListener {
		public void onSceneTransitionAnimEnded(int sceneMode, boolean forward, boolean selected);
	}

	public static interface Callback {
		public void invoke();
	}

	/** A view told when its scene animation has ended, after the final values are applied. */
	public static interface AnimEndListener {
		public void onAnimEnd();
	}

	/**
	 * Implementers also receive the state and position callbacks of CapturedParamsListener.
	 */
	public static interface ParamsAnimListener extends CapturedParamsListener {
		public void onParamsAnim(float offset);
	}

	public static interface CapturedParamsListener {
		public void onStateChanged(@NonNull SceneParams.CapturedSceneParams params, int source, boolean forward);
		public void onPositionChanged(@NonNull SceneParams.CapturedSceneParams params, boolean forward, int source, int state);
	}

	public static interface InflateListener {
		/** Inflated */
		public void onInflated(@NonNull SceneParams.CapturedSceneParams params, @Nullable AttributeSet attrs, int index, SceneParams.CapturedSceneParams source);
	}

	/**
	 * Views implementing this end the SceneFinder search at themselves, so an inner tree can carry
	 * its own Scene apart from the root tag. getScene is declared non-null.
	 */
	public static interface SceneHolder extends Flingable {

		public abstract @NonNull Scene getScene();

	}
}

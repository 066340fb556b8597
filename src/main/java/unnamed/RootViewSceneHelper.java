/*
 * Acts as the scene helper for an activity's window decor view. The constructor casts the
 * activity's layout inflater to SceneLayoutInflater, which throws if it is another type, and makes
 * this helper its fallback binder. It then stores itself in the decor view's R.id.scene tag, where
 * SceneFinder looks it up, and logs an error with a stack trace if a scene was already there.
 * registerListeners hooks pre-draw, window-attach and global-layout callbacks, and a global layout
 * while the state is non-zero makes the next pre-draw skip one frame. For the root view,
 * measureGroup measures and lays out the decor view itself instead of calling the superclass.
 */
package unnamed;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;

import com.lanvobex.widget.SceneParams;

public class RootViewSceneHelper extends SceneViewGroupHelper implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnWindowAttachListener
		, View.OnApplyWindowInsetsListener, ViewTreeObserver.OnPreDrawListener
{

	public Activity activity;

	protected int pendingSkipDraws;
	public boolean layoutDisabled;
	public boolean isFloating;

	public RootViewSceneHelper(Activity activity) {
		super((ViewGroup)NullChecks.assertNonNull((ViewGroup)activity.getWindow().getDecorView()), false);

		this.activity = activity;

		((SceneLayoutInflater)activity.getLayoutInflater()).sceneHost = this;

		final ViewGroup vg = viewGroup;

		// Report if a scene is already registered on this view
		if (vg.getTag(R.id.scene) != null) {
			Log.e("RootViewSceneHelper", "", new Exception());
		}

		vg.setTag(R.id.scene, this);
	}

	public final void registerListeners() {
		final ViewGroup vg = viewGroup;

		final Window window = activity.getWindow();

		// isFloating is read only here, so measureGroup treats the window as non-floating until
		// registerListeners has run.
		isFloating = window.isFloating();

		final ViewTreeObserver obs = vg.getViewTreeObserver();
		obs.addOnPreDrawListener(this);
		obs.addOnWindowAttachListener(this);
		obs.addOnGlobalLayoutListener(this);
	}

	@Override
	public void onWindowAttached() {
		MilkUtils.enableDrawDuringAnimation((ViewGroup)activity.getWindow().getDecorView());
	}

	@Override
	public void onWindowDetached() {
		// NOOP
	}

	@Override
	public void onGlobalLayout() {
		if (getState() != 0) {
			// Assigning 1 instead of incrementing means several layouts before one draw still skip
			// only a single frame.
			pendingSkipDraws = 1;
		}
	}

	@Override
	public boolean onPreDraw() {
		final boolean draw;

		// Returning false cancels this draw pass, and the counter drops back to 0, so the next
		// pre-draw draws.
		if (pendingSkipDraws > 0) {
			draw = false;
			pendingSkipDraws--;
		} else {
			draw = true;
		}

		return draw;
	}

	@Override
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		// While a scene state is active and no transition runs, this asks canHandleKey with the
		// current mode and ignores its answer. The decor view then applies the insets as usual.
		if (getState() != 0 && !inTransition) {
			canHandleKey(getSceneMode());
		}

		return viewGroup.onApplyWindowInsets(insets);
	}

	@Override
	protected final ChildList collectSceneParams(int sceneMode, ChildList params, ViewGroup vg) {
		final ChildList result = super.collectSceneParams(sceneMode, params, vg);

		// Mode 0 maps to the default params tag id, and any other mode is used as the tag id
		// unchanged.
		sceneMode = Scene.SceneFinder.resolveId(sceneMode);

		// Only the root view's own tag is read. Other groups get only what the superclass
		// collected.
		if (vg == vg.getRootView()) { // root view - check its tag
			final Object sceneParams = vg.getTag(sceneMode);

			if (sceneParams != null) {
				params.add((SceneParams.CapturedSceneParams)sceneParams);
			}
		}
		return result;
	}

	@Override
	protected final void measureGroup(ViewGroup vg, int state, int sceneMode) {
		if (vg == vg.getRootView()) {
			if (!layoutDisabled) {
				final int left = vg.getLeft();
				final int top = vg.getTop();
				final int right = vg.getRight();
				final int bottom = vg.getBottom();

				// A floating window keeps its current width but may shrink in height up to the
				// display height. For example, bounds 0..600 wide give EXACTLY 600 by AT_MOST
				// heightPixels.
				if (isFloating) { // wrap
					final DisplayMetrics m = vg.getResources().getDisplayMetrics();

					vg.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.AT_MOST));
				} else { // measure to the current bounds
					vg.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
				}

				// Layout is placed at 0,0 with the measured size, so any left or top offset the
				// root had is not kept.
				vg.layout(0, 0, vg.getMeasuredWidth(), vg.getMeasuredHeight());
			}
		} else {
			super.measureGroup(vg, state, sceneMode);
		}
	}

}

/*
 * Reads one styleable flag and, when it is set, listens for window insets on the given view group.
 * The top inset becomes its top margin and the bottom inset is kept as the keyboard height. A
 * height change posts a delayed runnable. The runnable writes that height as bottom margin into
 * captured scene params stored as view tags, under the idle mode and under the current scene mode.
 * It then starts a fling on the current scene toward its mode.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.Scene;

/**
 * A behavior on a top-level layout that applies the top window inset as top margin and moves
 * the current {@link Scene} so that it makes room for the soft keyboard.
 */
public class AdjustToSoftKeyboardBehavior implements View.OnApplyWindowInsetsListener, Behavior {
	protected ViewGroup mView;
	protected int mKeyboardHeight = 0;
	protected boolean mKeyboardActionEnabled;

	public AdjustToSoftKeyboardBehavior(final Context context, final AttributeSet attrs, final View view) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdjustToSoftKeyboardBehavior);
		// Index 0 of the styleable array, defaulting to true when the attribute is absent.
		mKeyboardActionEnabled = a.getBoolean(0, true);
		a.recycle();

		// When the flag is false, this constructor registers no listener and mView stays null.
		if (mKeyboardActionEnabled) {
			mView = (ViewGroup) view;
			view.setOnApplyWindowInsetsListener(this);
			view.setFitsSystemWindows(false);
		}
	}

	@Override
	public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets) {
		final int bottomInset = insets.getSystemWindowInsetBottom();
		final int topInset = insets.getSystemWindowInsetTop();
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) lp).topMargin = topInset;
			mView.requestLayout();
		}
		// Only a changed bottom inset reposts; removing the pending runnable first means several
		// inset changes within 50 ms lead to one scene update with the latest height.
		if (mKeyboardActionEnabled && bottomInset != mKeyboardHeight) {
			mKeyboardHeight = bottomInset;
			mView.removeCallbacks(toKeyboardOpen);
			mView.postDelayed(toKeyboardOpen, 50);
		}
		// Consuming the system window insets keeps them from being applied again by child views.
		return insets.consumeSystemWindowInsets();
	}

	/**
	 * Applies the keyboard height as bottom margin to the idle and the current scene params and restarts the current scene
	 */
	@NonNull
	protected final Runnable toKeyboardOpen = new Runnable() {
		@Override
		public final void run() {
			final Scene currentScene = Scene.SceneFinder.findSceneInGroup(mView);
			if (currentScene != null) {
				final int currentSceneMode = currentScene.getSceneMode();
				// Skipped for mode 0 and for the idle mode itself, since in the idle case the
				// lookup below already updates the same params.
				if (currentSceneMode != 0 && currentSceneMode != R.id.scene_idle_mode) {
					final SceneParams.CapturedSceneParams idleSceneParams = (SceneParams.CapturedSceneParams) mView.getTag(R.id.scene_idle_mode);
					if (idleSceneParams != null) {
						final ViewGroup.MarginLayoutParams toLp = (ViewGroup.MarginLayoutParams) idleSceneParams.toLayoutParams;
						if (toLp != null) {
							toLp.bottomMargin = mKeyboardHeight;
						}
					}
				}
				// The tag for the current mode holds that mode's captured params; without them no
				// margin is set and no fling starts.
				final SceneParams.CapturedSceneParams sceneParams = (SceneParams.CapturedSceneParams) mView.getTag(currentSceneMode);
				if (sceneParams != null) {
					final ViewGroup.MarginLayoutParams toLp = (ViewGroup.MarginLayoutParams) sceneParams.toLayoutParams;
					if (toLp != null) {
						toLp.bottomMargin = mKeyboardHeight;
					}
					currentScene.startFling(currentSceneMode, currentScene.getScale(), true, null);
				}
			}
		}
	};
}

/*
 * Measures a dialog's top content and switches the enclosing scene between a normal and a
 * scrollable layout when the content's fit changes. onMeasure measures once and picks the mode
 * from the inherited vertical scroll range or from the dialog_content child. It asks the scene to
 * switch through canHandleKey, then measures again only when the mode changed. The context must be
 * a Scene.SceneHolder, and layout requests are dropped while the scene reports it cannot animate.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.RootViewSceneHelper;
import unnamed.Scene;

public class DialogTopSceneFastLayout extends FastLayout {
	/**
	 * Current mode; it starts false, so the first eligible measure tests for overflow.
	 */
	private boolean scrollable;
	/**
	 * Re-entry guard: if the scene switch measures this view again, the nested call only measures
	 * and does not choose a mode.
	 */
	private boolean measuring;

	private final boolean initialized;

	public interface MeasureScrollable {
		/**
		 * @return true if the view still needs to stay in scrollable mode
		 */
		boolean isScrollableByMeasure();
	}

	public DialogTopSceneFastLayout(final @NonNull Context context) {
		super(context);
		initialized = false;
	}

	public DialogTopSceneFastLayout(final @NonNull Context context, @Nullable final AttributeSet attrs) {
		super(context, attrs);
		initialized = false;
	}

	public DialogTopSceneFastLayout(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
		initialized = false;
	}

	/**
	 * Throws ClassCastException if the context does not implement Scene.SceneHolder.
	 */
	private Scene getScene() {
		return ((Scene.SceneHolder )getContext()).getScene();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		boolean doubleMeasure = false; // we will double-measurement only if rules chosen were changed

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int height = MeasureSpec.getSize(heightMeasureSpec); // in pixels

		final Scene scene = getScene();

		// Choose the layout only when not re-entered and the scene state is 0
		if( !measuring && scene.getState() == 0 ){
			measuring = true;
			Log.w("DialogTopFastLayout", "doChooseLayout height=" + height);

			if( !scrollable ){
				//Not scrollable, check if we now need it
				final boolean checkVerticalScrollRange = verticalScrollRange > height - getPaddingTop() - getPaddingBottom();
				// Example: a spec height of 800 with 16 px top and bottom padding leaves 768, so a
				// scroll range of 900 switches to scrollable while 700 keeps normal mode. Under an
				// UNSPECIFIED spec the size may be 0, so any positive range switches.
				if( checkVerticalScrollRange ){
					Log.e("DialogTopFastLayout", "go to scrollable");
					scrollable = true;
					// layoutDisabled is held true only across the canHandleKey call and reset
					// right after it.
					if( scene instanceof RootViewSceneHelper ){
						((RootViewSceneHelper)scene).layoutDisabled = true;
					}
					getScene().canHandleKey(R.id.transition_to_scroll);
					if( scene instanceof RootViewSceneHelper ){
						((RootViewSceneHelper)scene).layoutDisabled = false;
					}
					doubleMeasure = true;
				} else {
					Log.w("DialogTopFastLayout", "doChooseLayout not overflown");
				}
			} else { // scrollable
				final View scroller = findViewById(R.id.dialog_content);
				if( scroller instanceof MeasureScrollable ){

					// Leaving scroll mode depends on the content reporting that it no longer needs
					// it; if dialog_content does not implement MeasureScrollable, the view stays
					// scrollable.
					if( !( (MeasureScrollable )scroller ).isScrollableByMeasure() ){
						Log.e("DialogTopFastLayout", "go to normal");
						scrollable = false;
						if( scene instanceof RootViewSceneHelper ){
							((RootViewSceneHelper)scene).layoutDisabled = true;
						}
						getScene().canHandleKey(0);
						if( scene instanceof RootViewSceneHelper ){
							((RootViewSceneHelper)scene).layoutDisabled = false;
						}
						doubleMeasure = true;
					} else {
						Log.w("DialogTopFastLayout", "doChooseLayout still isScrollableByMeasure");
					}
				}
			}
			measuring = false;
		}

		// Measured again because the first pass used the layout from before the switch.
		if( doubleMeasure ){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		Log.w("DialogTopFastLayout", "measured w=" + getMeasuredWidth() + " h=" + getMeasuredHeight());
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void requestLayout() {
		// The request is dropped, not deferred, while the scene cannot animate.
		if( getScene().canAnimate() ){
			super.requestLayout();
		}
	}

	@Override
	public void forceLayout() {
		if( getScene().canAnimate() ){
			super.forceLayout();
		}
	}
}

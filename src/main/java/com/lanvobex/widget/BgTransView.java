package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.Scene;
import unnamed.UiUtils;

/** A View that animates background transitions between SceneParams */
public class BgTransView extends NonOverlappingView implements Scene.ParamsAnimListener, Scene.InflateListener {
	/** Marker drawable meaning "no background transition". */
	protected final static Drawable noBackground = UiUtils.NO_OP_DRAWABLE;

	// Animating state
	@Nullable protected BackgroundState currentState;
	@Nullable protected Drawable backgroundDrawable;
	@Nullable protected Drawable incomingDrawable;
	protected float animProgress;
	protected boolean sizeChanged;

	protected boolean suppressInvalidate;
	protected boolean suppressLayout;


	public BgTransView(Context context) { super(context); }
	public BgTransView(Context context, AttributeSet attrs) { super(context, attrs); }
	public BgTransView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	public BgTransView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

	protected @NonNull BackgroundState newState() {
		return new BackgroundState();
	}

	/**
	 * Keep backgroundDrawable in sync with the View's background, because onDraw and the
	 * transition callbacks fade and replace this field rather than querying the View.
	 */
	@Override public void setBackground(Drawable background) {
		super.setBackgroundDrawable(background);
		backgroundDrawable = background;
	}

	/** Drawable invalidation is suppressed while the transition adjusts drawable alphas. */
	@Override public void invalidateDrawable(Drawable drawable) {
		if (!suppressInvalidate) {
			super.invalidateDrawable(drawable);
		}
	}

	/**
	 * Layout requests are dropped while onPositionChanged swaps the background and restores
	 * padding, so committing a transition does not force a layout pass.
	 */
	@Override public void requestLayout() {
		if (!suppressLayout) {
			super.requestLayout();
		}
	}

	/**
	 * Flags that the incoming drawable needs new bounds on the next draw.
	 */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		sizeChanged = true;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override protected void onDraw(Canvas canvas) {
		final int h = getHeight();
		final int w = getWidth();

		final BackgroundState cstate = currentState;
		if (cstate != null) {
			final float progress = animProgress;
			// Rounded to the nearest step: progress 0.5 gives alpha 128 and alphaRev 127, so the
			// two layers always sum to 255.
			final int alpha = (int) (255 * progress +.5f);
			final int alphaRev = 255 - alpha;

			final Drawable nextDrawable = incomingDrawable;
			final Drawable backgroundDrawable = this.backgroundDrawable;

			// No transition is pending, so the current background is kept fully opaque.
			if (nextDrawable == noBackground) {
				if (backgroundDrawable != null) {
					if (backgroundDrawable.getAlpha() != 255) {
						suppressInvalidate = true;
						backgroundDrawable.setAlpha(255);
						suppressInvalidate = false;
					}
				}
			} else {
				if (nextDrawable != null) {
					suppressInvalidate = true;
					nextDrawable.setAlpha(alpha);

					// Bounds are applied only after a size change or a new incoming drawable, and the flag is cleared so
					// later frames skip it.
					if (sizeChanged) {
						sizeChanged = false;
						nextDrawable.setBounds(0, 0, w, h);
					}
					suppressInvalidate = false;

					// The View draws its own background before onDraw, so the incoming layer is
					// painted over the fading current one.
					nextDrawable.draw(canvas);
				}
				if (backgroundDrawable != null) {
					// The current background is drawn by the View itself, only its alpha is set here
					suppressInvalidate = true;
					backgroundDrawable.setAlpha(alphaRev);
					suppressInvalidate = false;
				}
			}
		}
		super.onDraw(canvas);
	}

	/** To be overridden by subclasses */
	protected @NonNull BackgroundState captureCurrentState() {
		BackgroundState state = new BackgroundState();
		state.background = backgroundDrawable;
		return state;
	}

	protected void copyBackground(BackgroundState dst, BackgroundState src) {
		dst.background = src.background;
	}

	/** Initializes background view on inflate process. */
	@Override public void onInflated(final SceneParams.CapturedSceneParams params, AttributeSet attrs, int defStyle, SceneParams.CapturedSceneParams parentParams) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ResourceInts, 0, defStyle);
		resolveBackground(a, params, parentParams);
		a.recycle();
	}

	/** Gets and sets params.perViewParams, or instantiates one */
	protected final @NonNull BackgroundState resolveBackground(TypedArray a, SceneParams.CapturedSceneParams params, SceneParams.CapturedSceneParams parentParams) {
		SceneParams.CapturedSceneParams zeroParams = params.getZeroSceneParams();
		if (zeroParams.perViewParams == null) {
			zeroParams.perViewParams = captureCurrentState(); // capture view current state and use as initial state
		}

		final BackgroundState state = newState();

		// Inherit the background from the parent params, if any
		if (parentParams != null) {
			BackgroundState parentState = (BackgroundState) parentParams.perViewParams;
			if (parentState != null) {
				copyBackground(state, parentState);
			}
		}
		params.perViewParams = state;

		// Read by type, as an integer value of 0 marks "no background"
		int type = a.getType(0);
		if (type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT && a.getInteger(0, 0) == 0) {
			state.background = null;
		} else
			if (type != TypedValue.TYPE_NULL) {
			state.background = a.getDrawable(0);
		} else
			// type is NULL: an explicitly set empty value resets to no background
			if (Build.VERSION.SDK_INT >= 22 && a.hasValueOrEmpty(0)) {
			state.background = null;
		} else {
			if (state.background == null) {
				state.background = noBackground;
			}
		}
		return state;
	}

	/**
	 * Enters animation mode. A background that is the same object as the current one, or shares
	 * its constant state, gets noBackground so only the alpha is reset.
	 */
	@Override public void onStateChanged(SceneParams.CapturedSceneParams params, int toState, boolean toZeroState) {
		final BackgroundState state = (BackgroundState) params.perViewParams;
		if (state != null) {
			suppressInvalidate = true;
			currentState = state;

			final int[] drawableState = getDrawableState();

			final Drawable backgroundDrawable = this.backgroundDrawable;
			final Drawable stateBackgroundObject = state.background;
			final Drawable nextDrawable;

			if (stateBackgroundObject != noBackground && stateBackgroundObject != backgroundDrawable &&
					(stateBackgroundObject == null || backgroundDrawable == null || stateBackgroundObject.getConstantState() != backgroundDrawable.getConstantState()) // drawables sharing a constant state need no transition
			) {
				nextDrawable = stateBackgroundObject;

				if (nextDrawable != null) {
					nextDrawable.mutate(); // so we can animate
					nextDrawable.setState(drawableState);
					UiUtils.jumpToCurrentStateRecursive(nextDrawable);
					// Makes the drawable's invalidations reach this view through
					// invalidateDrawable.
					nextDrawable.setCallback(this);
					sizeChanged = true;
				}
			} else {
				nextDrawable = noBackground;
			}
			incomingDrawable = nextDrawable;

			// Return the current background to the opaque state
			if (backgroundDrawable != null) {
				if (backgroundDrawable.getAlpha() != 255) { // reset any alpha!
					// Mutated before changing alpha so drawables sharing its constant state are
					// not affected.
					backgroundDrawable.mutate().setAlpha(255);
				} else
					if (nextDrawable != UiUtils.NO_OP_DRAWABLE) {
					// Mutated up front because onDraw will change its alpha during the transition.
					backgroundDrawable.mutate();
				}
			}

			animProgress = 0;

			suppressInvalidate = false;
		}
	}

	/**
	 * Progress is clamped to 0..1, so 1.2 becomes 1 and -0.1 becomes 0.
	 */
	@Override public final void onParamsAnim(float progress) {
		if (currentState != null) {
			if (progress > 1f) {
				progress = 1f;
			} else
				if (progress < 0f) {
				progress = 0f;
			}
			animProgress = progress;
			invalidate();
		}
	}

	/**
	 * On enter, the incoming drawable becomes the real background; otherwise the current
	 * background is made opaque again and the incoming one is detached. Both paths leave animation
	 * mode.
	 */
	@Override public void onPositionChanged(SceneParams.CapturedSceneParams params, boolean enter, int pos, int to) {
		if (currentState != null) {
			suppressInvalidate = true;
			Drawable incomingDrawable = this.incomingDrawable;

			if (enter) {
				if (incomingDrawable != noBackground) {
					// Set the incoming drawable as the background, keeping the current padding
					suppressLayout = true;
					// Padding is saved and restored because replacing the background can reset the
					// View's padding to the drawable's.
					int paddingLeft = getPaddingLeft();
					int paddingTop = getPaddingTop();
					int paddingBottom = getPaddingBottom();
					int paddingRight = getPaddingRight();
					super.setBackground(incomingDrawable);
					backgroundDrawable = incomingDrawable;
					setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					suppressLayout = false;

					// A null incoming drawable means the background was removed, so there is no
					// alpha to reset.
					if (incomingDrawable != null) {
						int alpha = incomingDrawable.getAlpha();
						if (alpha != 255) {
							incomingDrawable.setAlpha(255);
						}
					}
				}
			} else {
				final Drawable backgroundDrawable = this.backgroundDrawable;
				if (backgroundDrawable != null) {
					backgroundDrawable.setAlpha(255);
				}
				if (incomingDrawable != null) {
					if (incomingDrawable != noBackground) {
						incomingDrawable.setCallback(null);
					}
				}
			}
			suppressInvalidate = false;

			this.incomingDrawable = null;
			currentState = null;
		}
	}

	/** Per-SceneParams background state. While "currentState" is not null, the view is in background animation mode. */
	public static class BackgroundState {
		public Drawable background;

		@Override public String toString() {
			return super.toString() + " background=" + background;
		}
	}
}

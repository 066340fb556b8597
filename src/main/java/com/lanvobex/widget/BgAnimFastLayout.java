/*
 * Layout that draws an extra line background drawable behind its content and slides its bounds
 * when the layout's left and right edges move. onLayout compares the new edges with lastLeft and
 * lastRight, sets the drawable to cover the old position, and starts a LineAnimator with
 * animDuration that interpolates the bounds back to the view's own rect. Scene state callbacks
 * mark a state change so layouts caused by it skip both the animation and the update of the
 * remembered edges, and onPositionChanged resets bounds and edges. Drawable callback, state,
 * hotspot, visibility and outline handling is forwarded to the line background.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.Flingable;
import unnamed.FrameAnimator;
import unnamed.Scene;
import unnamed.UiUtils;

/**
 * FastLayout with line background ({@link R.styleable#LineBackground}). Line background bounds are animated on position changes.
 */
public class BgAnimFastLayout extends FastLayout implements Flingable, Scene.ParamsAnimListener {

    /**
     * Installed only when there is no regular background; takes the outline from the line
     * background, or an invisible full-size rect when there is none.
     */
    private static final ViewOutlineProvider backgroundOutlineProvider = new ViewOutlineProvider() {
        @Override
        public final void getOutline(View view, Outline outline) {
            Drawable bg = ((BgAnimFastLayout)view).lineBackground;
            if (bg != null) {
                bg.getOutline(outline);
            } else {
                outline.setRect(0, 0, view.getWidth(), view.getHeight());
                outline.setAlpha(0.f);
            }
        }
    };

    /**
     * Drawn in onDraw before super.onDraw; its bounds are set by the layout code and the animator.
     */
    protected Drawable lineBackground;

	/**
	 * True between onStateChanged and onPositionChanged; while set, onLayout neither animates nor
	 * records edges.
	 */
	private boolean stateChanging;

	/**
	 * Edges from the last recorded layout; 0 means none yet, which disables animation.
	 */
	private int lastLeft;
	private int lastRight;

	private int animDuration;

	private boolean animateLineBackground;

	public BgAnimFastLayout(Context context) {
		this(context, null);
	}

	public BgAnimFastLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public BgAnimFastLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineBackground, defStyle, defStyleRes);
        
        // Indices into LineBackground: 0 the drawable, 1 the animate flag, 2 the duration with 150
        // as default.
        animDuration = a.getInteger(2, 150); 

        // Only read by canFling; onLayout does not check it.
        animateLineBackground = a.getBoolean(1, false);
        setLineBackground(a.getDrawable(0));

		a.recycle();
	}
	
	@Override
	public void onDetachedFromWindow() {
        if (animator != null) {
            animator.start();
        }

		super.onDetachedFromWindow();
	}
	
	@Override
	public boolean canFling() {
		return animateLineBackground;
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		if (visibility != VISIBLE && animator != null) {
			// TODO are we in UI thread here?
			animator.start();
		}
	}

	/** Sets line background drawable */
	public void setLineBackground(Drawable drawable) {
        Drawable previous = lineBackground;
		// Setting the same drawable does nothing; the old one is hidden and loses this view as
		// callback so it stops invalidating or scheduling here.
		if (previous != drawable) {
			if (previous != null) {
                if (animator != null) {
                    animator.start();
                }

                if (isAttachedToWindow()) {
					previous.setVisible(false, false);
				}
                previous.setCallback(null);
				unscheduleDrawable(previous);
			}
			lineBackground = drawable;
			if (drawable != null) {
				if (drawable instanceof RippleDrawable) {
					UiUtils.setRippleForceSoftware((RippleDrawable)drawable);
				}
				drawable.setCallback(this);
				// mutate keeps state changes made here from reaching other users of the same
				// drawable's shared state.
				drawable.mutate();
				if (drawable.isStateful()) {
					drawable.setState(getDrawableState());
				}
				if (isAttachedToWindow()) {
					drawable.setVisible(getWindowVisibility() == View.VISIBLE && isShown(), false);
				}
                // A custom outline provider or an existing regular background is left alone.
                if (getBackground() == null && getOutlineProvider() == ViewOutlineProvider.BACKGROUND) {
                    setOutlineProvider(backgroundOutlineProvider);
                }
				// Needed so onDraw runs for a layout that would otherwise skip drawing.
				setWillNotDraw(false);
			}

			invalidate();
		}
	}

	/**
	 * Calls setVisible() for line background drawable. View's visibility must be VISIBLE for this method to actually set Drawable visible.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// The drawable is shown only if both the changed view's visibility and this view's own are
		// VISIBLE.
		boolean isVisible = visibility == VISIBLE && getVisibility() == VISIBLE;
		if (lineBackground != null) {
			lineBackground.setVisible(isVisible, false);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable dr) {
		// Lets the line background invalidate and schedule itself through this view.
		return dr == lineBackground || super.verifyDrawable(dr);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (lineBackground != null) {
			if (lineBackground.isStateful()) {
				lineBackground.setState(getDrawableState());
			}
		}
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);

		if (lineBackground != null) {
			lineBackground.setHotspot(x, y);
		}
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (lineBackground != null) {
			UiUtils.jumpToCurrentStateRecursive(lineBackground);
		}
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	@Override
	public final void onStateChanged(SceneParams.CapturedSceneParams params, int state, boolean animated) {
		stateChanging = true;
	}

	@Override
	public final void onPositionChanged(SceneParams.CapturedSceneParams params, boolean stateChanged, int animOffset, int animRatio) {
		// Ends the state change; bounds reset to the full view and edges cleared, so the next
		// onLayout records edges instead of animating from a stale position.
		stateChanging = false;
		// initialize bounds so next onLayout() does correct animation
		Drawable bg = lineBackground;
		if (bg != null) {
			bg.setBounds(0, 0, getWidth(), getHeight());
			lastLeft = lastRight = 0;
		}
	}

	@Override
	public final void onParamsAnim(float ratioi) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		Drawable bg = lineBackground;
		if (bg != null) {
            if (animator != null) {
                animator.start();
            }
			bg.setBounds(0, 0, w, h); // Layout params will be updated in onLayout() below
		}
	}

    /**
     * Created on the first animated layout and reused, cancelled before each restart.
     */
    @Nullable private LineAnimator animator;

    /**
     * Holds values captured in onLayout; each frame sets bounds from -offset to width - endOffset,
     * with both offsets interpolated by t against 0.
     */
    public final class LineAnimator extends FrameAnimator {
        float startOffset;
        float endOffset;

        float width;
        int height;

        protected LineAnimator() {
        }

        @Override
        protected final void onUpdate(double t) {
            Drawable bg = lineBackground;
            if (bg != null) {
                float offset = UiUtils.lerp((float)t, startOffset, 0);
                float endOffset = UiUtils.lerp((float)t, this.endOffset, 0);
                bg.setBounds((int)-offset, 0, (int)(width - endOffset), height);
                BgAnimFastLayout.this.invalidate();
            }
        }

    }

	/** Animates line background bounds when the layout position changes */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example: last edges 100..300, new 150..350 gives lastWidth 200, newWidth 200, dx 50,
		// width 150, startOffset 50, endOffset 50, animator width 200. Bounds start at -50..150,
		// the old spot in new coordinates, and end at 0..200, the full view.
		super.onLayout(changed, l, t, r, b);

		Drawable bg = lineBackground;
		if(bg != null) {
            // Animation needs recorded edges, a real move, attachment and visibility; otherwise
            // bounds just match the view.
            if (lastLeft != 0 && lastRight != 0 && (lastLeft != l || lastRight != r)
                    && isAttachedToWindow() && getVisibility() == VISIBLE) {
                // animate line
                if (!stateChanging) { // only position change, not layout change due to scene state change
                    int lastWidth = lastRight - lastLeft;
                    int newWidth = r - l;
                    int dx = l - lastLeft;
                    final LineAnimator a;
                    if (animator != null) {
                        animator.cancel();
                        a = animator;
                    } else {
                        a = animator = new LineAnimator();
                    }
                    int width = lastWidth - dx;
                    a.startOffset = dx;
                    a.endOffset = newWidth - width;
                    a.width = width + a.endOffset;
                    a.height = b - t;
                    bg.setBounds(-dx, 0, width, b - t);

                    a.startDelayed(animDuration);
                } else {
                    // During a scene state change this returns early, leaving bounds and recorded
                    // edges untouched.
                    return;
                }
            } else {
                bg.setBounds(0, 0, r - l, b - t); // just init bounds, no anim
            }

			// NOTE: not setting lastLeft if stateChanging
			if (!stateChanging) {
				lastLeft = l;
				lastRight = r;
			}
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		Drawable lb = lineBackground;
		if (lb != null) {
			canvas.save();
			// Translating by the scroll keeps the line background fixed to the view rather than
			// moving with scrolled content.
			canvas.translate(getScrollX(), getScrollY());
			lb.draw(canvas);
			canvas.restore();
		}
		super.onDraw(canvas);
	}
}

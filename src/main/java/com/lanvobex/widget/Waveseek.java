/*
 * Draws a seek bar as a row of bars whose heights come from a float array, with an optional child
 * thumb view, and keeps a 0–1 position ratio in step with touch, scrolling and setRatio. In
 * MODE_SCROLLING the bars scroll under a fixed thumb: a PowerListTouchHandler feeds scrollBy, and
 * syncScroll turns scrollPos into ratio and overshoot state. In MODE_AUTOFILL the bars fill the
 * width and touches move the thumb through seekTo and moveThumb. onLayout must run before drawing
 * or scrolling, because it computes the bar geometry, totalBarsWidth and contentHeight that
 * onDraw, ratioToX and syncScroll read. setData blends old bar values into new ones through
 * dataAnimator and updateRunnable, which posts itself on each animation frame until the blend
 * finishes.
 */
package com.lanvobex.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanvobex.audioplayer.R;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.FlingController;
import unnamed.FloatArrays;
import unnamed.FrameAnimator;
import unnamed.OverscrollController;
import unnamed.PerfBoost;
import unnamed.PowerListTouchHandler;
import unnamed.Scrollable;
import unnamed.SimpleScroller;

/**
 * Seek bar drawn as a row of waveform bars with a thumb.
 */
@Deprecated
public class Waveseek extends ViewGroup implements FlingController.OvershootStatusProvider, Scrollable {
	/**
	 * Winding direction for every rectangle added to the bar paths.
	 */
	private static final Path.Direction pathDirection = Path.Direction.CW;
	/**
	 * Pixels scrolled past an edge, set by syncScroll: positive before the start, negative beyond
	 * the end, 0 inside the range.
	 */
	private int overshoot;
	/**
	 * Set on ACTION_CANCEL and cleared on the next accepted ACTION_DOWN.
	 */
	private boolean cancelled;
	/**
	 * True after setData(null) with no fixed value; getData then returns null, and further null
	 * calls return early.
	 */
	private boolean dataNulled;
	/**
	 * Scroll range in pixels, set in onLayout as ceil(pitch * numBars - gap); with 4px bars, 2px
	 * gaps and 100 bars this is 598.
	 */
	private float totalBarsWidth;
	private float contentHeight; // height of the content area (widget height - paddings)
	/**
	 * Stroke paths that collect outlines in DRAW_MODE_SCROLL_SPLIT until they are drawn and
	 * rewound.
	 */
	private Path blackStrokePath, whiteStrokePath;
	private Path darkGrayBarPath, blackBarPath, lightGrayBarPath;
	/**
	 * Blend weight between displayData and targetData, read from dataAnimator in updateRunnable.
	 */
	float progress; // 0f - using displayData; 1f - using only targetData
	/**
	 * displayData holds the values being shown; targetData is non-null only while a blend toward
	 * new values runs.
	 */
	float[] displayData, targetData; // anim
	SimpleScroller dataAnimator; 
	private SeekListener seekListener;
	/**
	 * True while ratioAnimator is carrying out a snap; startSnapAnimation reads it to retarget or
	 * cancel.
	 */
	protected boolean snapping;
	/** Target position of the running snap animation. */
	protected float animTarget;
	protected Path whiteBarPath;
	private View thumb;
	/**
	 * Current position as 0–1, written by seekTo, setRatio and syncScroll.
	 */
	private float ratio; // 0f-1f
	private FrameAnimator ratioAnimator; // anims ratio
	/**
	 * Thumb x in view pixels; setThumbX also applies it as the thumb's translation.
	 */
	private float thumbX; // thumb container
	/**
	 * True for the whole of onDraw, so invalidateDrawable can ignore callbacks raised while
	 * drawBar changes drawable bounds and alpha.
	 */
	private boolean drawing; // anti-invalidate
	/**
	 * True from an accepted, enabled ACTION_DOWN until UP or CANCEL; MOVE and UP events arriving
	 * without it are refused.
	 */
	private boolean touchDown;
	protected float animStart;
	/** Scroll position of the bars in MODE_SCROLLING. */
	protected PointF scrollPos = new PointF();
	/**
	 * Black and dark gray fill the bars left of the thumb; white and light gray fill the bars
	 * right of it; the dark and light gray paints draw the lower half when the bars are split.
	 */
	private Paint blackFill = new Paint();
	private Paint darkGrayFill = new Paint(); // lower half when split
	private Paint whiteFill = new Paint();
	private Paint lightGrayFill = new Paint(); // lower half when split
	private Paint spareBarPaint = new Paint();
	private Paint outlinePaint = new Paint();
	private int numBars = 100;
	/**
	 * Edge bit flags from updateOvershootStatus; 17 is 1 | 0x10, meaning at both the start and the
	 * end edge, which is the state of scroll 0 over a zero range.
	 */
	private int overshootStatus = 17; // at start edge (1) and at end edge (0x10)
	/**
	 * Runs once per animation frame: it reads the blend progress, posts itself again until the
	 * animator finishes, and then makes targetData the shown data.
	 */
	@NonNull private final Runnable updateRunnable = new Runnable() {
		@Override public final void run() {
			Waveseek.this.progress = Waveseek.this.dataAnimator.computeOffset();
			if (!Waveseek.this.dataAnimator.finished) {
				postUpdate();
			} else { // end
				Waveseek.this.displayData = Waveseek.this.targetData; // data anim end
				Waveseek.this.targetData = null;
				if (Waveseek.this.drawMode != DRAW_MODE_HORIZONTAL_CHOP) { // drawables mode stays
					Waveseek.this.drawMode = DRAW_MODE_SCROLL_WHIFF;
				}
			}
			invalidate();
		}
	};
	/**
	 * Color lists from the attributes; a null list leaves the matching paint at the color set in
	 * the constructor.
	 */
	private ColorStateList whiteColors, lightGrayColors, blackColors, darkGrayColors;
	private ColorStateList strokeBlackColors, strokeWhiteColors;
	private Paint blackStrokePaint;
	private Paint whiteStrokePaint;
	/**
	 * Height fraction where bars split into an upper and a lower half; the constructor clamps it
	 * to 1 and enables the split only when it is above 0.
	 */
	private float splitFraction; // -1f - don't split
	private boolean splitEnabled;
	/**
	 * Gap each half leaves on both sides of the split line in drawBar.
	 */
	private float halfStroke; // half of the outline stroke width around the split line
	protected int mode;
	/**
	 * Fraction of the content width where the thumb sits in MODE_SCROLLING; defaults to 0.5.
	 */
	private float dividerFraction;
	private int dividerOffset;
	private Animator pressAnimator;
	/**
	 * In MODE_AUTOFILL this is recomputed in onLayout from the width and numBars.
	 */
	private float barWidth; // in device pixels
	private float barGap; // in device pixels
	/**
	 * When true, each thumb move or snap frame invalidates, and onDraw splits the bars at the live
	 * thumbX instead of the ratio's position.
	 */
	protected boolean invalidateOnMove;
	private Drawable topDrawable, topPressedDrawable;
	private Drawable bottomDrawable, bottomPressedDrawable;
	/**
	 * Chooses how drawBar renders: straight onto the canvas, into paths that are drawn later, or
	 * through the top and bottom drawables.
	 */
	protected int drawMode;
	private float minBarHeight; // in device pixels
	/**
	 * When 0 or more, setData ignores the given values and fills every bar with this value,
	 * clamped to 1.
	 */
	private float fixedValue;
	private boolean fadeEdges; // if clipping a bar at an edge, draw it with ALPHA
	private int barCornerRadius; // in pixels
	/**
	 * Non-null only in MODE_SCROLLING; onTouchEvent uses its presence to choose scrolling over
	 * seeking.
	 */
	private PowerListTouchHandler scroller; // only for mode 0

	/**
	 * Acquired when a scroll starts and released when the scroll animation ends with no finger
	 * down.
	 */
	protected PerfBoost feedback;
	private float gapFraction; // 0-1
	private boolean gapIsFraction;

	@SuppressLint("NewApi")
	public Waveseek(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads every style attribute here; attributes that are missing fall back to
		// density-scaled defaults, for example 4dp bars, which come to (int)(2 * 4 + 0.5) = 8px at
		// density 2.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.aP, 0, 0);
		float f = context.getResources().getDisplayMetrics().density;
		whiteColors = a.getColorStateList(R.styleable.aP_barColorWhite_);
		lightGrayColors = a.getColorStateList(R.styleable.aP_barColorLightGray);
		blackColors = a.getColorStateList(R.styleable.aP_barColorBlack_);
		darkGrayColors = a.getColorStateList(R.styleable.aP_barColorDarkGray);
		whiteFill.setStyle(Paint.Style.FILL);
		lightGrayFill.setStyle(Paint.Style.FILL);
		blackFill.setStyle(Paint.Style.FILL);
		darkGrayFill.setStyle(Paint.Style.FILL);
		whiteFill.setColor(0xffffffff);
		lightGrayFill.setColor(0xffeeeeee);
		blackFill.setColor(0xff000000);
		darkGrayFill.setColor(0xff111111);
		// The default stroke width is 1px, so outlines exist unless the width is set to 0; with
		// outlines only the strokes are anti-aliased, and without them the fills are.
		int blackStrokeWidth = a.getDimensionPixelSize(R.styleable.aP_barStrokeWidth, 1);
		if (blackStrokeWidth > 0) {
			strokeBlackColors = a.getColorStateList(R.styleable.aP_barStrokeColorBlack);
			strokeWhiteColors = a.getColorStateList(R.styleable.aP_barStrokeColorWhite);
			blackStrokePaint = new Paint();
			blackStrokePaint.setStyle(Paint.Style.STROKE);
			blackStrokePaint.setStrokeWidth(blackStrokeWidth);
			blackStrokePaint.setColor(0xff000000);
			whiteStrokePaint = new Paint();
			whiteStrokePaint.setStyle(Paint.Style.STROKE);
			whiteStrokePaint.setStrokeWidth(blackStrokeWidth);
			whiteStrokePaint.setColor(0xffffffff);
			blackStrokePaint.setAntiAlias(true);
			whiteStrokePaint.setAntiAlias(true);
		} else {
			blackStrokePaint = null;
			whiteFill.setAntiAlias(true);
			lightGrayFill.setAntiAlias(true);
			blackFill.setAntiAlias(true);
			darkGrayFill.setAntiAlias(true);
		}
		// With base 1 and default -1, splitting stays off unless a positive fraction is given.
		splitFraction = a.getFraction(R.styleable.aP_barSplitOffset, 1, 1, -1);
		if (splitFraction > 0) {
			if (splitFraction > 1) {
				splitFraction = 1;
			}
			splitEnabled = true;
		}
		int strokeWidth = a.getDimensionPixelSize(R.styleable.aP_outlineStrokeWidth, 0);
		outlinePaint.setColor(0xff000000);
		outlinePaint.setStrokeWidth(strokeWidth);
		halfStroke = strokeWidth / 2f;
		mode = a.getInteger(R.styleable.aP_mode, MODE_SCROLLING);
		dividerFraction = a.getFraction(R.styleable.aP_divider, 1, 1, 0.5f);
		dividerOffset = a.getDimensionPixelOffset(R.styleable.aP_offset, 0);
		int animResId = a.getResourceId(R.styleable.aP_animator, 0);
		if (animResId != 0) {
			pressAnimator = AnimatorInflater.loadAnimator(getContext(), animResId);
		}
		// Kept at 1 or more, because numBars sizes the data arrays and divides widths in onLayout.
		numBars = a.getInteger(R.styleable.aP_numColumns, 100);
		if (numBars <= 0) {
			numBars = 1;
		}
		// Only MODE_SCROLLING reads a fixed bar width; MODE_AUTOFILL derives its width in
		// onLayout.
		if (mode != MODE_AUTOFILL) {
			if (mode == MODE_SCROLLING) {
				barWidth = a.getDimensionPixelSize(R.styleable.aP_columnWidth, (int) (f * 4 + 0.5f));
			}
		}
		// A dimension gap is used as given; a fraction gap is kept for onLayout to turn into
		// pixels; with no value the gap is 2dp. A value of any other type leaves barGap at 0.
		TypedValue gap = a.peekValue(R.styleable.aP_columnGap);
		if (gap != null) {
			if (gap.type == TypedValue.TYPE_DIMENSION) {
				barGap = a.getDimensionPixelSize(R.styleable.aP_columnGap, (int) (f * 2 + 0.5f));
			} else if (gap.type == TypedValue.TYPE_FRACTION) {
				gapFraction = a.getFraction(R.styleable.aP_columnGap, 1, 1, 0);
				gapIsFraction = true;
			} 
		} else {
			barGap = (int) (f * 2 + 0.5f);
		}
		invalidateOnMove = a.getBoolean(R.styleable.aP_invalidateOnMove, true);
		// --- drawable
		topDrawable = a.getDrawable(R.styleable.aP_topBarDrawable);
		if (topDrawable != null) {
			topDrawable.setCallback(this);
		}
		// When no pressed drawable is given, the normal drawable is reused, which is why later
		// code skips duplicates when it updates state.
		topPressedDrawable = a.getDrawable(R.styleable.aP_topPressedBarDrawable);
		if (topPressedDrawable != null) {
			topPressedDrawable.setCallback(this);
		} else {
			topPressedDrawable = topDrawable;
		}
		bottomDrawable = a.getDrawable(R.styleable.aP_bottomBarDrawable);
		if (bottomDrawable != null) {
			bottomDrawable.setCallback(this);
		}
		bottomPressedDrawable = a.getDrawable(R.styleable.aP_bottomPressedBarDrawable);
		if (bottomPressedDrawable != null) {
			bottomPressedDrawable.setCallback(this);
		} else {
			bottomPressedDrawable = bottomDrawable;
		}
		// The drawables mode needs both drawables, because drawBar draws through each of them
		// without null checks.
		if (topDrawable != null && bottomDrawable != null) {
			drawMode = DRAW_MODE_HORIZONTAL_CHOP;
		} else {
			drawMode = DRAW_MODE_SCROLL_WHIFF;
		}
		// ---- other
		minBarHeight = a.getDimensionPixelSize(R.styleable.aP_minBarHeight, (int) (f * 5 + 0.5f));
		fixedValue = a.getFloat(R.styleable.aP_fixedValue, -1);
		fadeEdges = a.getBoolean(R.styleable.aP_fadeEdges, true);
		barCornerRadius = a.getDimensionPixelSize(R.styleable.aP_columnCornerRadius, 0);
		a.recycle();
		// The scroller is told this view is its target in onAttachedToWindow and is reset on
		// detach.
		if (mode == MODE_SCROLLING) {
			scroller = new PowerListTouchHandler(getContext(), new OverscrollController(getContext(), 30000, 0, true));
		}
		setClickable(true);
		setWillNotDraw(false); // we draw
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setOutlineProvider(null); // disable "use shadow from background drawable" option
		}

		feedback = PerfBoost.get(getContext());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scroller != null) {
			scroller.setOverscroll(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (scroller != null) {
			scroller.onReset();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}


	/**
	 * Re-resolves every paint color for the new state, using the current color as the fallback,
	 * and passes the state to the bar drawables.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
        int[] state = getDrawableState();
        if (whiteColors != null) {
        	whiteFill.setColor(whiteColors.getColorForState(state, whiteFill.getColor()));
        }
        if (lightGrayColors!= null) {
        	lightGrayFill.setColor(lightGrayColors.getColorForState(state, lightGrayFill.getColor()));
        }
        if (blackColors != null) {
        	blackFill.setColor(blackColors.getColorForState(state, blackFill.getColor()));
        }
        if (darkGrayColors!= null) {
        	darkGrayFill.setColor(darkGrayColors.getColorForState(state, darkGrayFill.getColor()));
        }
        if (strokeBlackColors != null && blackStrokePaint != null) {
        	blackStrokePaint.setColor(strokeBlackColors.getColorForState(state, blackStrokePaint.getColor()));
        }
        if (strokeWhiteColors != null && whiteStrokePaint != null) {
        	whiteStrokePaint.setColor(strokeWhiteColors.getColorForState(state, whiteStrokePaint.getColor()));
        }
        if (topDrawable != null) {
        	topDrawable.setState(state);
        }
        // Skipped when the pressed drawable is the same object as the normal one, so the state is
        // not set twice.
        if (topPressedDrawable != null && topPressedDrawable != topDrawable) {
        	topPressedDrawable.setState(state);
        }
        if (bottomDrawable != null) {
        	bottomDrawable.setState(state);
        }
        if (bottomPressedDrawable != null && bottomPressedDrawable != bottomDrawable) {
        	bottomPressedDrawable.setState(state);
        }
        invalidate();
    }

	/**
	 * Accepting the bar drawables here lets their invalidation callbacks reach this view.
	 */
	@Override
	protected boolean verifyDrawable(Drawable dr) {
		return topDrawable == dr || topPressedDrawable == dr || bottomDrawable == dr || bottomPressedDrawable == dr 
		|| super.verifyDrawable(dr);
	}
	
	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (topDrawable != null) topDrawable.jumpToCurrentState();
		if (topPressedDrawable != null && topPressedDrawable != topDrawable) topPressedDrawable.jumpToCurrentState();
		if (bottomDrawable != null) bottomDrawable.jumpToCurrentState();
		if (bottomPressedDrawable != null && bottomPressedDrawable != bottomDrawable) bottomPressedDrawable.jumpToCurrentState();
	}
	
	/**
	 * Without this guard, setBounds and setAlpha calls inside onDraw would request another
	 * invalidation for every bar drawn.
	 */
	@Override
	public void invalidateDrawable(Drawable drawable) {
		if (!drawing) { // otherwise stack overflow when drawing drawables
			super.invalidateDrawable(drawable);
		}
	}

	/**
	 * A DOWN outside the padded content area returns false, so the rest of that gesture is not
	 * delivered here. In scrolling mode every accepted event goes to the scroller first; otherwise
	 * DOWN and MOVE seek to the finger x, and UP or CANCEL puts the thumb back at the ratio's
	 * position.
	 */
	@SuppressLint("ClickableViewAccessibility") @Override public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false; // did we dispatch event ourselves
		boolean enabled = isEnabled();
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			int x = (int) (event.getX() + 0.5f);
			int y = (int) (event.getY() + 0.5f);
			if (x < getPaddingLeft() || y < getPaddingTop() || x > getWidth() - getPaddingRight() 
					|| y > getHeight() - getPaddingBottom()) {
				return false;
			}
			cancelled = false;
			if (enabled) {
				touchDown = true;
			}
		} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			if (action == MotionEvent.ACTION_CANCEL) {
				cancelled = true;
			}
			if (!touchDown) { // we didn't handle down
				return false;
			}
			touchDown = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (!touchDown) {
				return false;
			}
		}
		if (scroller != null) {
			if (enabled) {
				scroller.onTouchMove(event); // let it mess with overscroll etc first
			}
			handled = true;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (enabled) {
					setPressed(true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// While the scroller is still animating, the view stays pressed; onScrollAnimEnded
				// clears the pressed state later.
				if (scroller != null && ((OverscrollController) scroller.getFlingController()).isScrolling()) {
					break; // keep pressed until the scroll animation ends
				}
				setPressed(false);
				break;
		}
		if (scroller == null) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (enabled) {
					float posX = event.getX();
					requestParentNoIntercept();
					// DOWN passes instant=true, so a jump of more than 50dp can animate; MOVE
					// passes false and follows the finger directly.
					seekTo(posX, true);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				updateThumbPosition();
				break;
			case MotionEvent.ACTION_MOVE:
				if (enabled) {
					float posX;
					posX = event.getX();
					requestParentNoIntercept();
					seekTo(posX, false);
				}
				break;
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * needsRefresh must be read before super.setPressed changes isPressed; the press animator runs
	 * forward on press and is reversed on release.
	 */
	@Override public void setPressed(boolean pressed) {
		final boolean needsRefresh = pressed != isPressed();
		super.setPressed(pressed);
		// Animate the thumb when the pressed state changes.
		if (pressAnimator != null && thumb != null && needsRefresh) {
			final Animator anim = pressAnimator;
			anim.setTarget(thumb);
			if (pressed) {
				anim.start();
			} else {
				reverseAnimator(anim);
			}
		}
	}
	/**
	 * Walks nested AnimatorSets and reverses each ValueAnimator leaf, so the thumb animates back
	 * from its current values.
	 */
	private void reverseAnimator(Animator animator) {
		if (animator instanceof AnimatorSet) {
			for (Animator a : ((AnimatorSet) animator).getChildAnimations()) {
				reverseAnimator(a);
			}
		} else if (animator instanceof ValueAnimator) {
			((ValueAnimator)animator).reverse();
		}
	}

    @Override
    public void onScrollStart() {
		if (feedback != null) feedback.acquire();

    }

    /**
     * Recomputes ratio and overshoot from the final scroll position; pressed state and the boost
     * end only if no finger is down.
     */
    @Override
    public void onScrollAnimEnded() {
		syncScroll();
		if (!touchDown) {
			setPressed(false);
			if (feedback != null) feedback.release();

		}
    }

    /**
     * Only meaningful in MODE_SCROLLING, the only mode where scroller is created.
     */
    @Override
    public FlingController getScroller() {
    	return scroller.getFlingController();
    }

	/**
	 * Maps a touch x to ratio, clamping to the padded edges. Example: width 300 with 10px padding
	 * on each side gives w 280, and x 150 gives ratio (150 - 10) / 280 = 0.5.
	 */
	private void seekTo(float x, boolean instant) {
		int width = getWidth();
		int w = width - getPaddingLeft() - getPaddingRight();
		if (w > 0) {
			int xi = (int) (x + 0.5f);
			final float ratio;
			if (xi <= getPaddingLeft()) { // min
				ratio = 0;
				x = getPaddingLeft();
			} else if (xi >= width - getPaddingRight()) { // max
				ratio = 1;
				x = width - getPaddingRight();
			} else { // regular ratio
				ratio = (x - getPaddingLeft()) / w;
			}
			this.ratio = ratio;
			// A snap animation is allowed only when the caller asks for one and the thumb has no
			// transient state.
			moveThumb(x, instant && (thumb == null || !thumb.hasTransientState()));
		}
	}

	/**
	 * Returns true when the animator owns the move, so the caller must not set the value itself. A
	 * new snap starts only for jumps over 50dp (100px at density 2), after a 150ms delay; a target
	 * within 50dp of the running target just retargets, as in a continued drag; any other call
	 * during a snap cancels it and returns false.
	 */
	private boolean startSnapAnimation(final float start, final float end, boolean enable) { // only for MODE_AUTOFILL (thumb) or MODE_SCROLLING (progress)
		final float maxSnapDiff = 50f * getResources().getDisplayMetrics().density;
		if (enable && !snapping && Math.abs(start - end) > maxSnapDiff) {
			snapping = true;
			animTarget = end;
			animStart = start;
			if (ratioAnimator == null) {
				ratioAnimator = new FrameAnimator() {
					// Linear blend from animStart to animTarget by t; the same animator moves the
					// thumb in MODE_AUTOFILL or the scroll in MODE_SCROLLING.
					@Override protected final void onUpdate(double t) {
						final float next = (float) t * (animTarget - animStart) + animStart;
						if (mode == MODE_AUTOFILL) {
							setThumbX(next);
							if (invalidateOnMove) {
								invalidate();
							}
						} else if (mode == MODE_SCROLLING) {
							setScrollX(next);
						}
					}
					// At the end the final position is recomputed from ratio, so a cancelled snap
					// still lands where the ratio says.
					@Override protected final void onEnd(boolean cancel) {
						if (mode == MODE_AUTOFILL) {
							updateThumbPosition();
						} else if (mode == MODE_SCROLLING) {
							applyRatio(); // resets ratio in case of cancelation
						}
						snapping = false;
					}
				};
			} else { // make sure onEnd gets called
				ratioAnimator.cancel();
			}
			ratioAnimator.startDelayed(150L); 
		} else if (enable && snapping && Math.abs(animTarget-end) < maxSnapDiff) { // continuous drag
			animTarget = end;
		} else if (snapping) { // invalid state, so cancel
			snapping = false;
			if (ratioAnimator != null) {
				ratioAnimator.cancel();
			}
			return false;
		} else {
			return false;
		} 
		return true;
	}

	/**
	 * If no snap animation takes the move, the thumb jumps to x right away.
	 */
	private void moveThumb(float x, boolean instant) {
		if (!startSnapAnimation(thumbX, x, instant)) {
			setThumbX(x);
		}
		if (invalidateOnMove) {
			invalidate();
		}
	}

	/**
	 * The thumb is laid out centered on x 0 in MODE_AUTOFILL, so a translation of x centers it on
	 * x.
	 */
	protected final void setThumbX(float x) {
		thumbX = x;
		if (thumb != null) {
			thumb.setTranslationX(x);
		}
	}

	/**
	 * @return position ratio, 0-1
	 */
	public float getRatio() {
		return ratio;
	}

	/**
	 * Clamps the input: NaN and negatives become 0, and anything above 1 becomes 1. An unchanged
	 * ratio does nothing. MODE_AUTOFILL moves the thumb; otherwise the ratio becomes a scroll x,
	 * which may be animated.
	 */
	public void setRatio(float ratio, boolean snapToCenter) {
		if (ratio < 0 || Float.isNaN(ratio)) {
			ratio = 0;
		} else if (ratio > 1 || Float.isInfinite(ratio)) {
			ratio = 1;
		}
		if (ratio != this.ratio) {
			this.ratio = ratio;
			if (mode == MODE_AUTOFILL) {
				moveThumb(getThumbPosition(), snapToCenter);
			} else {
				float scroll = ratioToX(ratio);
				if (!startSnapAnimation(scrollPos.x, scroll, snapToCenter)) {
					setScrollX(scroll);
				}
			}
		}
	}

	/**
	 * Example: with a content width of 280, left padding 10 and ratio 0.25, the thumb x is 280 *
	 * 0.25 + 10 = 80; with no content width it is 0.
	 */
	private float getThumbPosition() {
		int width = getWidth();
		int w = width - getPaddingLeft() - getPaddingRight();
		final float x;
		if (w <= 0) {
			x = 0;
		} else {
			x = w * ratio + getPaddingLeft();
		}
		return x;
	}

	/**
	 * In MODE_SCROLLING the thumb stays at the divider set in onLayout, so only MODE_AUTOFILL
	 * moves it.
	 */
	protected final void updateThumbPosition() {
		if (mode == MODE_AUTOFILL) {
			setThumbX(getThumbPosition());
		}
	}

	private void requestParentNoIntercept() {
		ViewParent parent = getParent(); // used for sliding regions
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}
	
	/**
	 * Bit 1 of flags becomes allowImageTransition.
	 */
	@Override
	public void scrollBy(float diffX, float diffY, int flags) {
		scrollBy(diffX, diffY, (flags & 1) != 0);
	}

	@Override
	public void scrollBy(float diffX, float diffY, boolean allowImageTransition) {
		if (scrollByNoCommit(diffX, diffY, allowImageTransition)) {
			commitScroll(diffX, diffY, allowImageTransition);
		}
	}

	/**
	 * The scroll moves opposite to the finger delta. It reports a change only when the rounded
	 * pixel changes, so sub-pixel steps add up without a redraw: 10.3 moved by 0.1 rounds to 10
	 * both times and returns false.
	 */
	@Override
	public boolean scrollByNoCommit(float diffX, float diffY, boolean allowImageTransition) {
		int x = (int) (scrollPos.x + 0.5f);
		scrollPos.offset(-diffX, -diffY);
		if ((int) (scrollPos.x + 0.5f) != x) {
			syncScroll();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void commitScroll(float diffX, float diffY, boolean allowImageTransition) {
		invalidate();
	}
	
	private float getTotalBarsWidth() { // without dividerOffset
		return totalBarsWidth;
	}

	/**
	 * Example: with totalBarsWidth 598 and ratio 0.5, the scroll x is 299.
	 */
	private float ratioToX(float ratio) {
		return getTotalBarsWidth() * ratio;
	}

	/** Sets absolute scroll X position from the ratio. Only makes sense for MODE_SCROLLING. */
	protected final void applyRatio() {
		setScrollX(ratioToX(ratio));
	}

	/**
	 * Sets the scroll directly and refreshes the edge flags; unlike syncScroll it leaves ratio and
	 * overshoot alone.
	 */
	protected final void setScrollX(float x) {
		scrollPos.x = x;
		updateOvershootStatus((int) (0.5f + x), (int) getTotalBarsWidth());
		invalidate();
	}

	/**
	 * Turns the rounded scroll x into ratio and overshoot with maxX 598: x -20 gives overshoot 20
	 * and ratio 0; x 620 gives overshoot -22 and ratio 1; x 299 gives ratio about 0.5.
	 */
	private void syncScroll() {
		int x = (int) (scrollPos.x + 0.5f);
		int maxX = (int) getTotalBarsWidth();
		updateOvershootStatus(x, maxX);
		final float ratio;
		if (x < 0) {
			overshoot = -x;
			ratio = 0; // won't overshoot
		} else if (x > maxX) {
			overshoot = maxX - x;
			ratio = 1; // won't overshoot
		} else {
			overshoot = 0;
			ratio = (float) x / maxX;
		}
		if (ratio != this.ratio) {
			this.ratio = ratio;
		}
	}
	
	/**
	 * Combines a start-edge flag (1 at, 2 before, 4 after) with an end-edge flag (0x10 at, 0x20
	 * beyond, 0x40 before); x 0 with maxX 598 gives 0x41.
	 */
	private void updateOvershootStatus(int x, int maxX) {
		int status;
		if (x == 0) {
			status = 1; // at start edge
		} else if (x < 0) {
			status = 2; // before start edge
		} else {
			status = 4; // after start edge
		}
		
		if (x == maxX) {
			status |= 0x10; // at end edge
		} else if (x > maxX) {
			status |= 0x20; // beyond end edge
		} else {
			status |= 0x40; // before end edge
		}
		overshootStatus = status;		
	}
	
	@Override
	public int getOvershootStatus() {
		return overshootStatus;
	}
	
	@Override
	public int getOvershoot() {
		return overshoot;
	}
	
	/**
	 * Fixed overscroll limit in pixels given to the fling controller.
	 */
	@Override
	public int getMaxOvershoot() {
		return 50;
	}

	@Override
	public boolean isTouchAllowed() {
		return true;
	}

	@Override
	public boolean isTouchMoveAllowed() {
		return true;
	}

	/**
	 * Translates the canvas so the thumb position lands on x = scroll, draws the bars left of it
	 * in the black paints and those right of it in the white paints, each side clipped at scroll,
	 * and fades bars cut by the edges.
	 */
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = canvas.save();
		drawing = true;
		final int pl = getPaddingLeft();
		final int pr = getPaddingRight();
		final int pb = getPaddingBottom();
		final int pt = getPaddingTop();
		final int width = getWidth();
		final float w = width - pl - pr;
		final int height = getHeight();
		final float barContainerShift; // counter divider pos
		final float containerShiftW;
		final float normalW; // for fade
		float scroll;
		if (mode == MODE_SCROLLING) {
			// Scroll is rounded to a whole pixel. The canvas shift puts content x = scroll at the
			// divider: with w 280, fraction 0.5, offset 0 and left padding 10, the shift is 150,
			// so scroll 299 shows at view x 150, under the thumb center set in onLayout.
			scroll = (float) Math.floor(scrollPos.x + 0.5f);
			float dividerX = dividerFraction * w;
			containerShiftW = dividerOffset + dividerX;
			barContainerShift = dividerFraction * w + dividerOffset + pl;
			// Content width to the right of the divider; the right edge fade and the last visible
			// bar are measured against it.
			normalW = w - containerShiftW;
		} else {
			scroll = 0;
			normalW = w;
			containerShiftW = 0;
			barContainerShift = pl;
		}
		if (pl != 0 || pr != 0 || pt != 0 || pb != 0) {
			canvas.clipRect(pl, pt, width - pr, height - pb);
		}
		canvas.translate(barContainerShift - scroll, pt); 
		// Bar pitch: each bar starts one width plus one gap after the previous one.
		float barOffset = barWidth + barGap;
		int firstBarIndex; // first (possibly clipped) bar
		int rightFade;
		int lastBarIndex;
		int leftFade;
		int thumbBarSpan; // bars between the first bar and the bar under the thumb
		if (mode == MODE_SCROLLING) {
			int thumbBarIndex = (int) (scroll / barOffset);
			// scroll - containerShiftW is the content x at the left edge; adding the gap skips a
			// bar whose visible part is only its gap. With pitch 6 and gap 2, a left edge of 5
			// falls in the gap after bar 0, and (5 + 2) / 6 gives first bar 1.
			firstBarIndex = (int) ((scroll - containerShiftW + barGap) / barOffset);
			if (firstBarIndex < 0) {
				firstBarIndex = 0;
			} else if (firstBarIndex >= numBars) {
				firstBarIndex = numBars - 1;
			}
			thumbBarSpan = thumbBarIndex - firstBarIndex;
			if (thumbBarSpan < 0) {
				thumbBarSpan = 0;
			}
			// Last bar that reaches into the visible right edge, clamped to the bar range.
			lastBarIndex = (int) Math.ceil((scroll + normalW) / barOffset) - 1;
			if (lastBarIndex >= numBars) {
				lastBarIndex = numBars - 1;
			} else if (lastBarIndex < 0) {
				lastBarIndex = 0;
			}
			if (fadeEdges) {
				// Visible width of the first bar; the alpha is proportional to it. Example:
				// barWidth 4, bar starting at 12, left edge 14 gives 2 visible pixels, so the
				// alpha is 2 / 4 * 255 = 127.
				float leftOffset = (firstBarIndex * barOffset) + barWidth - (scroll - containerShiftW);
				if (leftOffset >= barWidth) {
					leftFade = 255;
				} else {
					leftFade = (int) ((leftOffset / barWidth) * 255);
				}
				// How far the last bar reaches past the right edge. Example: a bar at 600 with
				// width 4 and edge 601 sticks out 3px, so the alpha is (1 - 3/4) * 255 = 63.
				float rightOffset = (lastBarIndex * barOffset) + barWidth - (scroll + normalW);
				if (rightOffset >= barWidth || rightOffset < 0) { // so that we ignore overscroll
					rightFade = 255;
				} else {
					rightFade = (int) ((1 - rightOffset / barWidth) * 255);
				}
			} else {
				rightFade = 255;
				leftFade = 255;
			}
		} else { // MODE_AUTOFILL
			// The split point is the thumb x relative to the content left, and every bar from 0
			// across the width is drawn.
			scroll = (invalidateOnMove ? thumbX : getThumbPosition()) - pl;
			firstBarIndex = 0;
			thumbBarSpan = (int) (scroll / barOffset);
			lastBarIndex = (int) Math.ceil(w / barOffset) - 1;
			rightFade = 255;
			leftFade = 255;
		}
		// In canvas coordinates x = scroll is the thumb position, so the clip rectangles below
		// separate the two colors exactly there.
		if (drawMode != DRAW_MODE_SPLIT) {
			final float halfStrokeW = blackStrokePaint != null ? (blackStrokePaint.getStrokeWidth() / 2) : 0;
			float barX = firstBarIndex * barOffset;
			// Counts the bars from the first visible one up to and including the bar under the
			// thumb.
			int leftBarCount = thumbBarSpan + 1;
			// bars left of the thumb
			if (leftBarCount > 0) {
				canvas.save();
				canvas.clipRect(0, 0, scroll, contentHeight, Region.Op.INTERSECT);
				int fromIndex;
				// partial alpha bar at the left edge
				if (leftFade != 255 && firstBarIndex < numBars) {
					barX = drawFadingBar(canvas, firstBarIndex, barX, halfStrokeW, blackFill, darkGrayFill, whiteStrokePaint, blackBarPath, darkGrayBarPath,
							whiteStrokePath, bottomDrawable, bottomPressedDrawable, leftFade);
					fromIndex = firstBarIndex + 1;
				} else {
					fromIndex = firstBarIndex;
				}
				int toIndex = firstBarIndex + leftBarCount - 1;
				float endX = drawBars(canvas, blackFill, darkGrayFill, whiteStrokePaint, blackBarPath, darkGrayBarPath, whiteStrokePath, bottomDrawable,
						bottomPressedDrawable, barX, halfStrokeW, fromIndex, toIndex);
				if (drawMode == DRAW_MODE_SCROLL_SPLIT) { // flush
					canvas.drawPath(blackBarPath, blackFill);
					blackBarPath.rewind();
					if (splitEnabled) {
						canvas.drawPath(darkGrayBarPath, darkGrayFill);
						darkGrayBarPath.rewind();
					}
					if (whiteStrokePaint != null) {
						canvas.drawPath(whiteStrokePath, whiteStrokePaint);
						whiteStrokePath.rewind();
					}
				}
				canvas.restore();
				// Steps back one pitch from the end of the left run, so the bar under the thumb is
				// drawn again at the same x in the right colors and its two clipped halves meet at
				// the thumb.
				barX = endX - (barWidth + barGap);
			}
			// A faded last bar is left out of the normal run and drawn separately with alpha.
			int lastFullBarIndex = rightFade != 255 ? lastBarIndex - 1 : lastBarIndex;
			// the bar under the thumb is drawn again, clipped, on the right side
			int thumbBarIndex = firstBarIndex + leftBarCount - 1;
			if (thumbBarIndex < numBars) {
				canvas.save();
				canvas.clipRect(scroll, 0, scroll + normalW, contentHeight, Region.Op.INTERSECT);
				float endX = drawBars(canvas, whiteFill, lightGrayFill, blackStrokePaint, whiteBarPath, lightGrayBarPath, blackStrokePath, topDrawable,
						topPressedDrawable, barX, halfStrokeW, thumbBarIndex, lastFullBarIndex);
				if (drawMode == DRAW_MODE_SCROLL_SPLIT) { // flush
					canvas.drawPath(whiteBarPath, whiteFill);
					whiteBarPath.rewind();
					if (splitEnabled) {
						canvas.drawPath(lightGrayBarPath, lightGrayFill);
						lightGrayBarPath.rewind();
					}
					if (blackStrokePaint != null) {
						canvas.drawPath(blackStrokePath, blackStrokePaint);
						blackStrokePath.rewind();
					}
				}
				// partial alpha bar at the right edge
				if (rightFade != 255 && lastBarIndex < numBars) {
					// endX is the x just after the last full bar, which is where the faded bar
					// starts.
					drawFadingBar(canvas, lastBarIndex, endX, halfStrokeW, whiteFill, lightGrayFill, blackStrokePaint, whiteBarPath
							, lightGrayBarPath, blackStrokePath, topDrawable, topPressedDrawable, rightFade);
				}
				canvas.restore();
			}
		} else { // DRAW_MODE_SPLIT. We draw prebuilt static bar paths
			// Builds the path of every bar once with no canvas; after that both sides draw the
			// same path under different clips and paints.
			if (whiteBarPath.isEmpty()) { // preload
				float strokeW = blackStrokePaint != null ? (blackStrokePaint.getStrokeWidth() / 2) : 0;
				drawBars(null, whiteFill, lightGrayFill, blackStrokePaint, whiteBarPath, lightGrayBarPath, blackStrokePath, null, null, 0, strokeW, 
						0, numBars);
			}

			final Path normal = whiteBarPath;
			final Path normalSplit = lightGrayBarPath;
			final Path normalStroke = blackStrokePath;
			canvas.save();
			canvas.clipRect(0, 0, scroll, contentHeight, Region.Op.INTERSECT);
			// A faded first bar is drawn alone with alpha inside its own clip, and the clip is
			// then narrowed to start after it so the bar is not painted twice.
			if (thumbBarSpan > 0 && leftFade != 255 && firstBarIndex < numBars) {
				final float cx = firstBarIndex * (barWidth + barGap); // clip
				canvas.save();
				canvas.clipRect(cx, 0, cx + barWidth, contentHeight, Region.Op.INTERSECT);
				drawBarAlpha(canvas, leftFade, blackFill, darkGrayFill, whiteStrokePaint, normal, normalSplit, normalStroke);
				canvas.restore();
				canvas.clipRect(cx + barWidth, 0, scroll, contentHeight, Region.Op.INTERSECT);
			}
			canvas.drawPath(normal, blackFill);
			if (splitEnabled) {
				canvas.drawPath(normalSplit, darkGrayFill);
			}
			if (blackStrokePaint != null) {
				canvas.drawPath(normalStroke, whiteStrokePaint);
			}
			canvas.restore();

			canvas.clipRect(scroll, 0, scroll + normalW, contentHeight, Region.Op.INTERSECT);
			if (rightFade != 255 && lastBarIndex < numBars) { // right
				final float ix = lastBarIndex * (barWidth + barGap);
				canvas.save();
				canvas.clipRect(ix, 0, ix + barWidth, contentHeight, Region.Op.INTERSECT);
				drawBarAlpha(canvas, rightFade, whiteFill, lightGrayFill, blackStrokePaint, whiteBarPath, lightGrayBarPath, blackStrokePath);
				canvas.restore();
				canvas.clipRect(scroll, 0, ix, contentHeight, Region.Op.INTERSECT);
			}
			canvas.drawPath(normal, whiteFill);
			if (splitEnabled) {
				canvas.drawPath(normalSplit, lightGrayFill);
			}
			if (blackStrokePaint != null) {
				canvas.drawPath(normalStroke, blackStrokePaint);
			}
		}
		// Restores every save made above and ends the drawing guard.
		canvas.restoreToCount(count);
		drawing = false;
	}
	
	/**
	 * Scales each paint's alpha by fade / 255 while drawing, then restores it; a paint alpha of
	 * 200 with fade 127 draws at 99.
	 */
	private void drawBarAlpha(final Canvas canvas, int leftFade, Paint fillPaint, Paint altFillPaint, Paint strokePaint, Path fillPath, Path altFillPath,
			Path strokePath) {
		final int oldFillAlpha;
		final int oldStrokeAlpha;
		final int oldAltFillAlpha;
		if (fillPaint != null) {
			oldFillAlpha = fillPaint.getAlpha();
			fillPaint.setAlpha(leftFade * oldFillAlpha / 255);
		} else {
			oldFillAlpha = 0;
		}
		if (altFillPaint != null) {
			oldAltFillAlpha = altFillPaint.getAlpha();
			altFillPaint.setAlpha(leftFade * oldAltFillAlpha / 255);
		} else {
			oldAltFillAlpha = 0;
		}
		if (strokePaint != null) {
			oldStrokeAlpha = strokePaint.getAlpha();
			strokePaint.setAlpha(leftFade * oldStrokeAlpha / 255);
		} else {
			oldStrokeAlpha = 0;
		}
		canvas.drawPath(fillPath, fillPaint);
		if (splitEnabled) {
			canvas.drawPath(altFillPath, altFillPaint);
		}
		if (strokePaint != null) {
			canvas.drawPath(strokePath, strokePaint);
		}
		// restore
		if (fillPaint != null) {
			fillPaint.setAlpha(oldFillAlpha);
		}
		if (altFillPaint != null) {
			altFillPaint.setAlpha(oldAltFillAlpha);
		}
		if (strokePaint != null) {
			strokePaint.setAlpha(oldStrokeAlpha);
		}
	}

	/** @return barX after the last drawn bar */
	private float drawBars(Canvas canvas, Paint fillPaint, Paint secondPaint, Paint strokePaint, Path path, Path secondPath, Path strokePath,
			Drawable bottomDrawable, Drawable topDrawable, float barX, float halfStrokeW, int fromIndex, int toIndex) {
		if (toIndex < 0) {
			toIndex = 0;
		} else if (toIndex >= numBars) {
			toIndex = numBars - 1;
		}
		for (int i = fromIndex; i <= toIndex; i++) {
			barX = drawBar(canvas, i, barX, halfStrokeW, fillPaint, secondPaint, strokePaint, path, secondPath, strokePath, bottomDrawable, topDrawable);
		}
		return barX;
	}
	/**
	 * Like drawBarAlpha, but it lays out one bar by index and also sets drawable alpha, which is
	 * put back to 255 afterwards. In DRAW_MODE_SCROLL_SPLIT it draws the paths at once, so the
	 * faded paint covers only this bar.
	 */
	@SuppressLint("NewApi") private float drawFadingBar(Canvas canvas, int index, float barX, float halfStrokeW, Paint fillPaint, Paint secondPaint,
			Paint strokePaint, Path path, Path secondPath, Path strokePath, Drawable bottomDrawable, Drawable topDrawable, int alpha) {
		final int oldFillAlpha;
		final int oldAltFillAlpha;
		final int oldStrokeAlpha;
		if (fillPaint != null) {
			oldFillAlpha = fillPaint.getAlpha();
			fillPaint.setAlpha(alpha * oldFillAlpha / 255);
		} else {
			oldFillAlpha = 0;
		}
		if (secondPaint != null) {
			oldAltFillAlpha = secondPaint.getAlpha();
			secondPaint.setAlpha(alpha * oldAltFillAlpha / 255);
		} else {
			oldAltFillAlpha = 0;
		}
		if (bottomDrawable != null) {
			bottomDrawable.setAlpha(alpha);
		}
		if (topDrawable != null) {
			topDrawable.setAlpha(alpha);
		}
		if (strokePaint != null) {
			oldStrokeAlpha = strokePaint.getAlpha();
			strokePaint.setAlpha(alpha * oldStrokeAlpha / 255);
		} else {
			oldStrokeAlpha = 0;
		}
		// do draw
		barX = drawBar(canvas, index, barX, halfStrokeW, fillPaint, secondPaint, strokePaint, path, secondPath, strokePath, bottomDrawable, topDrawable);
		if (drawMode == DRAW_MODE_SCROLL_SPLIT) { // flush
			canvas.drawPath(path, fillPaint);
			path.rewind();
			if (splitEnabled) {
				canvas.drawPath(secondPath, secondPaint);
				secondPath.rewind();
			}
			if (strokePaint != null) {
				canvas.drawPath(strokePath, strokePaint);
				strokePath.rewind();
			}
		}
		// restore
		if (fillPaint != null) {
			fillPaint.setAlpha(oldFillAlpha);
		}
		if (secondPaint != null) {
			secondPaint.setAlpha(oldAltFillAlpha);
		}
		if (bottomDrawable != null) {
			bottomDrawable.setAlpha(255);
		}
		if (topDrawable != null) {
			topDrawable.setAlpha(255);
		}
		if (strokePaint != null) {
			strokePaint.setAlpha(oldStrokeAlpha);
		}
		return barX;
	}

	/**
	 * Gets the bar height by blending the data (display 0.2, target 0.8, progress 0.25 gives
	 * 0.35), or 0 with no data, then adds one bar at barX; it returns the next bar's x.
	 */
	private float drawBar(Canvas canvas, int i, float barX, float halfStrokeW, Paint fillPaint, Paint secondPaint, Paint strokePaint, Path path,
			Path secondPath, Path strokePath, Drawable bottomDrawable, Drawable topDrawable) {
		final int mode = drawMode;
		float nextX = barX + barWidth;
		final float value;
		if (targetData != null) {
			value = displayData[i] * (1f - progress) + targetData[i] * progress; 
		} else if (displayData != null) {
			value = displayData[i]; 
		} else {
			value = 0; 
		}
		// Drawable bounds are whole pixels, so the edges are truncated.
		final int left2 = (int) barX; // rounded
		final int right2 = (int) nextX;
		if (splitEnabled) {
			// Example: with contentHeight 100, split 0.6, halfStroke 1 and value 0.5, the upper
			// half spans 29.5–59 and the lower half spans 61–80.5; each half keeps at least
			// minBarHeight.
			float split = contentHeight * splitFraction;
			float halfBottomStroke = halfStroke;
			float split2 = split - halfBottomStroke;
			float topTop = split2 - split2 * value;
			if (split2 - topTop < minBarHeight) {
				topTop = split2 - minBarHeight;
			}
			float bottomGrow = value * (contentHeight - split - halfBottomStroke);
			float bottomTop = split + halfBottomStroke;
			float bottomBottom = bottomGrow + bottomTop;
			if (bottomBottom - bottomTop < minBarHeight) {
				bottomBottom = minBarHeight + bottomTop;
			}
			int topTop2 = (int) topTop;
			int split2i = (int) split2;
			int bottomBottom2 = (int) bottomBottom;
			int bottomTop2 = (int) bottomTop;
			if (mode == DRAW_MODE_HORIZONTAL_CHOP) {
				bottomDrawable.setBounds(left2, topTop2, right2, split2i);
				bottomDrawable.draw(canvas);
				topDrawable.setBounds(left2, bottomTop2, right2, bottomBottom2);
				topDrawable.draw(canvas);
			} else {
				// Outline rectangles are inset by half the stroke width, less half a pixel, so the
				// stroke stays on the bar's own pixels.
				final float right3 = nextX - halfStrokeW + 0.5f;
				final float left3 = barX + halfStrokeW - 0.5f;
				final float split2Bottom = split2 - halfStrokeW + 0.5f;
				final float bottomBottom3 = bottomBottom - halfStrokeW + 0.5f;
				final float topTop3 = topTop + halfStrokeW - 0.5f;
				final float bottomTop3 = bottomTop + halfStrokeW - 0.5f;
				if (mode == DRAW_MODE_SCROLL_WHIFF) {
					if (barCornerRadius == 0) {
						canvas.drawRect(barX, topTop, nextX, split2, fillPaint);
						canvas.drawRect(barX, bottomTop, nextX, bottomBottom, secondPaint);
						if (strokePaint != null) {
							canvas.drawRect(left3, topTop3, right3, split2Bottom, strokePaint);
							canvas.drawRect(left3, bottomTop3, right3, bottomBottom3, strokePaint);
						}
					} else {
						canvas.drawRoundRect(barX, topTop, nextX, split2, barCornerRadius, barCornerRadius, fillPaint);
						canvas.drawRoundRect(barX, bottomTop, nextX, bottomBottom, barCornerRadius, barCornerRadius, secondPaint);
						if (strokePaint != null) {
							canvas.drawRoundRect(left3, topTop3, right3, split2Bottom, barCornerRadius, barCornerRadius, strokePaint);
							canvas.drawRoundRect(left3, bottomTop3, right3, bottomBottom3, barCornerRadius, barCornerRadius, strokePaint);
						}
					}
				} else {
					if (barCornerRadius == 0) {
						path.addRect(barX, topTop, nextX, split2, pathDirection);
						path.close();
						secondPath.addRect(barX, bottomTop, nextX, bottomBottom, pathDirection);
						secondPath.close();
						if (strokePaint != null) {
							strokePath.addRect(left3, topTop3, right3, split2Bottom, pathDirection);
							strokePath.close();						
							strokePath.addRect(left3, bottomTop3, right3, bottomBottom3, pathDirection);
							strokePath.close();
						}
					} else {
						path.addRoundRect(barX, topTop, nextX, split2, barCornerRadius, barCornerRadius, pathDirection);
						secondPath.addRoundRect(barX, bottomTop, nextX, bottomBottom, barCornerRadius, barCornerRadius, pathDirection);
						if (strokePaint != null) {
							strokePath.addRoundRect(left3, topTop3, right3, split2Bottom, barCornerRadius, barCornerRadius, pathDirection);
							strokePath.addRoundRect(left3, bottomTop3, right3, bottomBottom3, barCornerRadius, barCornerRadius, pathDirection);
						}
					}
				}
			}
		} else {
			// An unsplit bar is centered vertically: value 0.5 over a height of 100 spans 25–75. A
			// tiny value is raised to minBarHeight.
			float bottom = value * contentHeight;
			if (bottom < minBarHeight) {
				bottom = minBarHeight;
			}
			float top = (contentHeight - bottom) / 2;
			bottom = top + bottom;
			int top2 = (int) top;
			int bottom2 = (int) bottom;
			if (mode == DRAW_MODE_HORIZONTAL_CHOP) {
				bottomDrawable.setBounds(left2, top2, right2, bottom2);
				bottomDrawable.draw(canvas);
			} else {
				final float right3 = nextX - halfStrokeW + 0.5f;
				final float left3 = barX + halfStrokeW - 0.5f;
				final float bottom3 = bottom - halfStrokeW + 0.5f;
				final float top3 = top + halfStrokeW - 0.5f;
				if (mode == DRAW_MODE_SCROLL_WHIFF) {
					if (barCornerRadius == 0) {
						canvas.drawRect(barX, top, nextX, bottom, fillPaint);
					} else {
						canvas.drawRoundRect(barX, top, nextX, bottom, barCornerRadius, barCornerRadius, fillPaint);
					}
					if (strokePaint != null) {
						if (barCornerRadius == 0) {
							canvas.drawRect(left3, top3, right3, bottom3, strokePaint);
						} else {
							canvas.drawRoundRect(left3, top3, right3, bottom3, barCornerRadius, barCornerRadius, strokePaint);
						}
					}
				} else {
					if (barCornerRadius == 0) {
						path.addRect(barX, top, nextX, bottom, pathDirection);
						path.close();
						if (strokePaint != null) {
							strokePath.addRect(left3, top3, right3, bottom3, pathDirection);
							strokePath.close();
						}
					} else {
						path.addRoundRect(barX, top, nextX, bottom, barCornerRadius, barCornerRadius, pathDirection);
						if (strokePaint != null) {
							strokePath.addRoundRect(left3, top3, right3, bottom3, barCornerRadius, barCornerRadius, pathDirection);
						}
					}
				}
			}
		}
		// Adds the gap so the returned x is where the next bar starts.
		barX = barGap + nextX;
		return barX;
	}

	public int getNumBars() {
		return numBars;
	}
	
	/**
	 * Returns the values the bars are heading toward; this can be the caller's own array, since
	 * setData keeps it without copying when the length matches.
	 */
	public float[] getData() {
		if (dataNulled) {
			return null;
		}
		return targetData != null ? targetData : displayData;
	}
	
	/**
	 * Sizes the input to numBars, either by resampling or by using a fixed value or zeros, and
	 * then either blends toward it (valuesChanged) or shows it at once. A second null in a row
	 * returns early.
	 */
	public void setData(final float[] values, boolean valuesChanged) {
		if (values == null && dataNulled) {
			return;
		}

		final float[] nextTargetData;
		if (fixedValue >= 0) {
			if (fixedValue > 1) {
				fixedValue = 1;
			}
			dataNulled = false;
			nextTargetData = new float[numBars];
			Arrays.fill(nextTargetData, fixedValue);
		} else if (values == null) {
			dataNulled = true;
			nextTargetData = new float[numBars];
		} else if (values.length != numBars) {
			nextTargetData = FloatArrays.resample(values, numBars);
		} else {
			nextTargetData = values;
		}
		// The blend runs from progress 0, and it is only posted while the view is shown;
		// onVisibilityChanged posts it again later.
		if (valuesChanged) {
			removeCallbacks(updateRunnable);
			if (drawMode != DRAW_MODE_HORIZONTAL_CHOP) { // drawables mode stays
				drawMode = DRAW_MODE_SCROLL_WHIFF;
			}
			// Before retargeting, the blend reached so far is folded into displayData so the new
			// animation starts where the bars are now. Nothing is folded when no blend is in
			// progress.
			if (displayData == null) {
				displayData = new float[numBars];
			} else if (dataAnimator != null && !dataAnimator.finished && targetData != null) {
				for (int i = 0; i < numBars; i++) { // display current animation state
					displayData[i] = displayData[i] * (1 - progress) + targetData[i] * progress;
				}
			}
			targetData = nextTargetData;
			progress = 0;
			if (dataAnimator == null) {
				dataAnimator = new SimpleScroller();
			}
			dataAnimator.start(1, 1f / 4, 0, false);
			if (isShown()) {
				postUpdate(); // see updateRunnable
			}
		} else {
			// Showing the values at once also drops any running blend.
			removeCallbacks(updateRunnable);
			targetData = null;
			displayData = nextTargetData;
			if (drawMode != DRAW_MODE_HORIZONTAL_CHOP) { // drawables mode stays
				drawMode = DRAW_MODE_SCROLL_WHIFF;
			}
			invalidate();
		}
	}

	@Override protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// A blend that was not posted while hidden continues here.
		if (visibility == VISIBLE && targetData != null) { // resume data animation
			removeCallbacks(updateRunnable);
			postUpdate();
		}
	}

	/**
	 * Runs updateRunnable on the next animation frame.
	 */
	final void postUpdate() {
		postOnAnimation(updateRunnable);
	}
	
	/**
	 * The view's own size follows the default View measuring; children are measured with their
	 * margins.
	 */
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}
	
    /**
     * measureChildWithMargins needs MarginLayoutParams, which the generateLayoutParams overrides
     * below supply.
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec,
            int parentHeightMeasureSpec) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0);
    }
	
	/**
	 * Runs only when the bounds change: it recomputes the bar geometry and scroll range, then
	 * places the thumb.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			int height = bottom - top;
			final int contentHeight = height - getPaddingTop() - getPaddingBottom();
			this.contentHeight = contentHeight;
			final int paddingLeft = getPaddingLeft();
			int width = right - left - paddingLeft - getPaddingRight();
			if (width < 0) {
				width = 0;
			}
			if (mode == MODE_AUTOFILL) {
				// With a fraction gap, the width is split evenly: 280px over 100 bars gives a
				// pitch of 2.8, so a 0.25 gap fraction gives a 2.1px bar and a 0.7px gap.
				if (gapIsFraction) {
					float barW = width / (float) numBars;
					barWidth = (1 - gapFraction) * barW;
					barGap = barW * gapFraction;
				} else {
					// Here n bars and n - 1 gaps fill the width; 280px, a 4px gap and 100 bars
					// give a pitch of 2.84 and a bar of -1.16, so the bar is raised to 1 and the
					// gap shrinks to 1.84.
					float barW = (width + barGap) / numBars;
					barWidth = barW - barGap;
					if (barWidth < 1) {
						barWidth = 1;
						barGap = barW - barWidth;
					}
				}
			} else if (gapIsFraction) {
				barGap = barWidth * gapFraction;
			}
			// Rounded up, this becomes the scroll range used by ratioToX and syncScroll.
			totalBarsWidth = (float) Math.ceil((barGap + barWidth) * numBars - barGap);
			View thumb = this.thumb; 
			if (thumb == null) {
				// The thumb is looked up once and kept for later layouts.
				thumb = this.thumb = findViewById(R.id.p0);
			}
			if (thumb != null) {
				float thumbCenterX = 0;
				final float thumbW2;
				{
					thumbW2 = thumb.getMeasuredWidth() / 2f;
					if (mode == MODE_SCROLLING) {
						thumbCenterX = width * dividerFraction + dividerOffset + getPaddingLeft();
					}
				}
				// The thumb spans the content height and is centered on thumbCenterX: the divider
				// in MODE_SCROLLING, or 0 in MODE_AUTOFILL, where its translation moves it.
				thumb.layout((int)(thumbCenterX - thumbW2 - 0.5f), 0, (int) (thumbCenterX + thumbW2 + 0.5f), (int) (height - getPaddingTop() - getPaddingBottom() + 0.5f));
				updateThumbPosition();
			}
		}		
	}

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

	public void setOnSeekListener(SeekListener listener) {
		seekListener = listener;
	}

	@Override
	public int getBaseline() {
		return getHeight() / 2;
	}
	/**
	 * A plain view that fills its bounds in red.
	 */
	public static final class ChildBarView extends View {
		private Paint paint = new Paint();
		public ChildBarView(Context context) {
			super(context);
			paint.setColor(0xffff0000);
		}

		@Override
		public final boolean hasOverlappingRendering() {
			return false;
		}

		@Override protected final void onDraw(Canvas canvas) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}

	/**
	 * Has no methods; setOnSeekListener stores the listener.
	 */
	public interface SeekListener {
	}

	/**
	 * MODE values come from the mode attribute; DRAW_MODE values choose how drawBar renders.
	 */
	private static final int MODE_SCROLLING = 0;
	private static final int MODE_AUTOFILL = 1;
	private static final int DRAW_MODE_SCROLL_WHIFF = 0; // bars drawn directly on the canvas
	private static final int DRAW_MODE_SPLIT = 1; // prebuilt static bar paths
	private static final int DRAW_MODE_HORIZONTAL_CHOP = 2; // bars drawn with the top/bottom drawables
	private static final int DRAW_MODE_SCROLL_SPLIT = 3; // bars collected into paths and flushed
}

/*
 * Draws a row of vertical bars whose heights come from a per-bar data array, and lets the user
 * seek along it. In ratio mode the bars stay fixed and a child thumb is dragged across them; in
 * slider mode the bars scroll under a fixed thumb through a fling/overscroll touch helper. The
 * seek position is a ratio in [0, 1]. Touch, setRatio and scroll callbacks update it and move
 * either the thumb translation or scrollOffset, which onDraw reads to split the bars into a
 * foreground part left of the position and a background part right of it. setData can cross-fade
 * from the old array to the new one over frames posted to the view. onLayout fixes the content
 * height, split geometry, bar width and spacing and total bar width, and finds the thumb, so
 * drawing and ratio-to-pixel conversion depend on it having run.
 */
package com.lanvobex.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.FlingController;
import unnamed.FloatArrays;
import unnamed.Flags;
import unnamed.FrameAnimator;
import unnamed.OverscrollController;
import unnamed.PerfBoost;
import unnamed.PowerListTouchHandler;
import unnamed.Scrollable;
import unnamed.SimpleScroller;

public class DrawableWaveseek extends ViewGroup implements FlingController.OvershootStatusProvider, Scrollable {
	private OnSeekListener seekListener;

	/**
	 * Acquired when a scroll starts, and released in onScrollAnimEnded once no finger is left on
	 * the view.
	 */
	protected PerfBoost scrollCallback;
	/**
	 * Created only in slider mode, so it stays null in ratio mode; onTouchEvent tests for null to
	 * choose between direct seeking and helper-driven scrolling.
	 */
	private PowerListTouchHandler scrollHelper;

	/**
	 * Set on ACTION_CANCEL and cleared on the next ACTION_DOWN.
	 */
	private boolean touchCancelled;
	/**
	 * True from an enabled ACTION_DOWN inside the padded area until the next UP or CANCEL; it
	 * gates MOVE/UP handling and whether onScrollAnimEnded clears the pressed state.
	 */
	private boolean pressedInside;

	private boolean dataCleared; // user data set to null
	/**
	 * While pendingData is non-null a cross-fade is running, and drawBar blends currentData toward
	 * pendingData by animProgress; arrays set through setData have numBars entries.
	 */
	float[] currentData, pendingData; // [0.0 - 1.0]
	/**
	 * Keeps queueDataAnimFrame from posting dataFrameRunnable twice.
	 */
	protected boolean dataFrameQueued;
	/**
	 * Blend weight for the data cross-fade, read from dataAnimator on each frame.
	 */
	float animProgress;
	SimpleScroller dataAnimator;
	@NonNull
	private final Runnable dataFrameRunnable = new Runnable() {
		@Override
		public final void run() {
			animProgress = dataAnimator.computeOffset();
			final boolean finished = dataAnimator.finished;

			// Cleared before requeuing so that queueDataAnimFrame accepts the next post instead of
			// logging an error.
			dataFrameQueued = false;
			if (!finished) queueDataAnimFrame();
			else {
				// Undoes the software layer that setData sets when the animation starts.
				if (hardwareLayer) setLayerType(View.LAYER_TYPE_NONE, null);

				// The finished target becomes the current data, and the null pendingData stops
				// blending in drawBar.
				currentData = pendingData;
				pendingData = null;
			}
			invalidate();
		}
	};

	private float thumbFraction; // fraction of the content width at which the thumb is placed in BAR_MODE_SLIDER
	private int thumbOffset; // pixel offset added to the thumb position
	private View thumbView; // may be null during init because requires layout to find the view
	/**
	 * Aimed at thumbView on press; released by reversing each of its value animators.
	 */
	private Animator pressAnimator;
	/**
	 * In ratio mode onLayout recomputes both values to fill the width; in slider mode barWidth
	 * comes from attributes and spacing may be derived from it.
	 */
	private float barWidth, barSpacing;
	/**
	 * Spacing given as a fraction instead of a dimension; onLayout turns it into pixels.
	 */
	private float barRatio;
	private boolean useBarRatio;
	/**
	 * When true, ratio-mode drawing follows translationX (including animated moves) and each
	 * position change invalidates; when false, onDraw recomputes the position from ratio.
	 */
	protected boolean continuousDraw;
	private Drawable barDrawable;
	private Drawable altBarDrawable;
	/**
	 * These fall back to the same objects as barDrawable and altBarDrawable, so the state code
	 * compares identities to avoid updating a shared drawable twice.
	 */
	private Drawable topDrawable, bottomDrawable;
	private Paint paint = new Paint();
	private Paint strokePaint = new Paint();
	final static int BAR_MODE_SLIDER = 0;
	final static int BAR_MODE_RATIO = 1;
	protected int barMode;

	private float ratio; // [0f - 1f]

	/**
	 * Slider-mode scroll position in pixels; x normally spans 0 to totalBarsWidth and leaves that
	 * range during overscroll.
	 */
	protected PointF scrollOffset = new PointF();
	private float translationX = 0f; // thumb translation in BAR_MODE_RATIO

	private float minBarHeight;
	private float splitRatio; // [0.0f - 1.0f]
	/**
	 * Subtracted from each half at the split line, so the total gap equals the stroke width; zero
	 * when the split sits at an edge.
	 */
	private float splitGap;
	private float splitPosition; // y position of split in pixels
	private float topBarHeight;
	private float bottomBarHeight;
	private float contentHeight;
	/**
	 * In slider mode, a partly visible bar at either edge is drawn with alpha proportional to how
	 * much of it shows.
	 */
	private boolean fadeEdges;
	private int edgePadding;
	private boolean splitMode;
	private int numBars = 100;

	/**
	 * Computed in onLayout as the span from the first bar's left edge to the last bar's right
	 * edge, rounded up.
	 */
	private float totalBarsWidth;

	/**
	 * Set for the whole of onDraw so that invalidateDrawable ignores callbacks caused by setBounds
	 * and setAlpha on the drawables.
	 */
	private boolean isDrawing;

	/**
	 * Bit flags from updateOvershootStatus; the initial 17 is 0x01|0x10, the value it produces for
	 * position 0 with maximum 0.
	 */
	private int overshootStatus = 17;
	/**
	 * Pixels past either end in slider mode: positive before the start, and maxPixelPos minus
	 * position (a negative number) past the end.
	 */
	private int overshoot;
	protected final boolean hardwareLayer;

	public interface OnSeekListener {}

	@SuppressLint("NewApi")
	public DrawableWaveseek(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Styled attributes are read by index from this array, which must be recycled once all
		// reads are done.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.aP, 0, 0);

		final Resources r = context.getResources();
		final float density = r.getDisplayMetrics().density;

		// The default of -1 leaves split mode off when the attribute is absent; any value of 0 or
		// more turns it on, and values above 1 are clamped to 1.
		splitRatio = a.getFraction(6, 1, 1, -1);
		if (splitRatio >= 0) {
			if (splitRatio > 1) splitRatio = 1;
			splitMode = true;
		}
		final float strokeWidth = a.getDimensionPixelSize(7, 0);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(strokeWidth);
		// Half the stroke is taken from each side of the split line, leaving a gap as wide as the
		// stroke.
		splitGap = strokeWidth / 2f;

		barMode = a.getInteger(1, BAR_MODE_SLIDER);
		thumbFraction = a.getFraction(24, 1, 1, 0.5f);
		thumbOffset = a.getDimensionPixelOffset(25, 0);
		{
			final int resId = a.getResourceId(26, 0);
			if (resId != 0) pressAnimator = AnimatorInflater.loadAnimator(getContext(), resId);
		}
		numBars = a.getInteger(4, 100);
		// Keeps at least one bar, because onLayout divides by numBars and onDraw clamps indices to
		// numBars - 1.
		if (numBars <= 0) numBars = 1;

		if (barMode == BAR_MODE_RATIO) {
			// ignored
		} else if (barMode == BAR_MODE_SLIDER) {
			// Default of 4dp rounded to whole pixels, e.g. density 2.75 gives 11.5, which
			// truncates to 11.
			barWidth = a.getDimensionPixelSize(2, (int)(4f * density + 0.5f));
		}
		// The spacing attribute may be a dimension (pixels) or a fraction (relative spacing
		// resolved in onLayout); when it is absent, 2dp is used.
		final TypedValue tv = a.peekValue(3);
		if (tv != null) {
			if (tv.type == TypedValue.TYPE_DIMENSION) {
				barSpacing = a.getDimensionPixelSize(3, (int)(2f * density + 0.5f));
			} else if (tv.type == TypedValue.TYPE_FRACTION) {
				barRatio = a.getFraction(3, 1, 1, 0);
				useBarRatio = true;
			}
		} else {
			barSpacing = (int)(2f * density + 0.5f);
		}

		continuousDraw = a.getBoolean(27, true);

		barDrawable = a.getDrawable(15);
		altBarDrawable = a.getDrawable(16);
		// Colour fallbacks mean these two fields are never null, which the non-split path of
		// drawBar relies on.
		if (barDrawable == null) barDrawable = new ColorDrawable(0xffff0000);
		if (altBarDrawable == null) altBarDrawable = new ColorDrawable(0xff0000ff);
		if (barDrawable != null) barDrawable.setCallback(this);
		if (altBarDrawable != null) altBarDrawable.setCallback(this);

		topDrawable = a.getDrawable(17);
		if (topDrawable != null) topDrawable.setCallback(this);
		else topDrawable = barDrawable;

		bottomDrawable = a.getDrawable(18);
		if (bottomDrawable != null) bottomDrawable.setCallback(this);
		else bottomDrawable = altBarDrawable;

		minBarHeight = a.getDimensionPixelSize(5, (int)(5f * density + 0.5f));
		fadeEdges = a.getBoolean(29, true);
		edgePadding = a.getDimensionPixelSize(19, 0);

		a.recycle();

		// Only slider mode scrolls through the helper; ratio mode seeks straight from touch
		// positions.
		if (barMode == BAR_MODE_SLIDER) {
			scrollHelper = new PowerListTouchHandler(getContext(), new OverscrollController(getContext(), 30000, 0, true));
		}

		setClickable(true);
		// ViewGroup skips onDraw by default, and the bars are painted there.
		setWillNotDraw(false); // onDraw draws the bars

		// Removes the view's outline, so no elevation shadow is drawn for it.
		if (Build.VERSION.SDK_INT >= 21) setOutlineProvider(null);

		scrollCallback = PerfBoost.get(getContext());
		hardwareLayer = Flags.DATA_ANIM_LAYER;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Hands this view to the helper while attached; onDetachedFromWindow resets the helper.
		if (scrollHelper != null) scrollHelper.setOverscroll(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (scrollHelper != null) scrollHelper.onReset();

		super.onDetachedFromWindow();
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		final int[] state = getDrawableState();
		if (barDrawable != null) barDrawable.setState(state);
		// Skips the top and bottom drawables when they are the same objects as the bar drawables,
		// so each drawable is updated once.
		if (topDrawable != null && topDrawable != barDrawable) topDrawable.setState(state);
		if (altBarDrawable != null) altBarDrawable.setState(state);
		if (bottomDrawable != null && bottomDrawable != altBarDrawable) bottomDrawable.setState(state);
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Recognising every bar drawable lets their invalidation requests reach
		// invalidateDrawable.
		return (barDrawable == who || topDrawable == who || altBarDrawable == who || bottomDrawable == who) || super.verifyDrawable(who);
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (barDrawable != null) barDrawable.jumpToCurrentState();
		if (topDrawable != null && topDrawable != barDrawable) topDrawable.jumpToCurrentState();
		if (altBarDrawable != null) altBarDrawable.jumpToCurrentState();
		if (bottomDrawable != null && bottomDrawable != altBarDrawable) bottomDrawable.jumpToCurrentState();
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		if (!isDrawing) super.invalidateDrawable(drawable); // ignore drawables redraw requests if we're explicitly drawing them
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		final boolean enabled = isEnabled();
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Coordinates are rounded to whole pixels before the padding test; refusing a DOWN
				// outside the content area means the rest of that gesture is not delivered here.
				final int x = (int)(e.getX() + 0.5f);
				final int y = (int)(e.getY() + 0.5f);
				if (x < getPaddingLeft() || y < getPaddingTop() || x > getWidth() - getPaddingRight() || y > getHeight() - getPaddingBottom()) return false;
				touchCancelled = false;
				// A disabled view still takes the DOWN, but with pressedInside false its later
				// MOVE and UP events return false.
				if (enabled) pressedInside = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				// CANCEL falls through into the UP handling after marking the touch as cancelled.
				touchCancelled = true;
			case MotionEvent.ACTION_UP:
				if (!pressedInside) return false;
				pressedInside = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!pressedInside) return false;
				break;
		}
		boolean handled = false;
		// In slider mode every accepted event goes to the helper while enabled, and the event is
		// reported as handled even when the view is disabled.
		if (scrollHelper != null) {
			if (enabled) {
				scrollHelper.onTouchMove(e);
			}
			handled = true;
		}
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (enabled) setPressed(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// While the helper is still scrolling, the view stays pressed until
				// onScrollAnimEnded clears it.
				if (scrollHelper == null || !((OverscrollController)scrollHelper.getFlingController()).isScrolling()) setPressed(false);
				break;
		}

		// Ratio mode: DOWN passes isPosting true so a long jump may animate, MOVE follows the
		// finger directly, and release snaps the thumb to the exact ratio.
		if (scrollHelper == null) {
			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (enabled) {
						final float xx = e.getX();
						requestNoIntercept();
						seekToX(xx, true);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (enabled) {
						final float xx = e.getX();
						requestNoIntercept();
						seekToX(xx, false);
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					snapToRatio();
					break;
			}
			handled = true;
		}

		return handled;
	}

	@Override
	public void setPressed(boolean pressed) {
		// Computed before super changes the state, so the animator runs only on a real transition.
		boolean changed = pressed != isPressed();
		super.setPressed(pressed);
		final Animator pressAnimator = this.pressAnimator;
		if (pressAnimator != null && thumbView != null && changed) {
			pressAnimator.setTarget(thumbView);
			if (pressed) pressAnimator.start();
			else reverseAnimation(pressAnimator);
		}
	}

	/**
	 * Walks an AnimatorSet recursively and reverses each ValueAnimator leaf in place; other
	 * animator types are left as they are.
	 */
	private void reverseAnimation(final Animator pressAnimator) {
		if (pressAnimator instanceof AnimatorSet) {
			for (Animator a : ((AnimatorSet)pressAnimator).getChildAnimations()) reverseAnimation(a);
		} else if (pressAnimator instanceof ValueAnimator) {
			((ValueAnimator)pressAnimator).reverse();
		}
	}

	@Override
	public void onScrollStart() {
		if (scrollCallback != null) scrollCallback.acquire();
	}

	@Override
	public void onScrollAnimEnded() {
		// Re-derives ratio from the final scroll offset before the pressed state and the
		// performance boost are released.
		syncRatioFromScroll();
		if (!pressedInside) {
			setPressed(false); // only if no more fingers are on the view
			if (scrollCallback != null) scrollCallback.release();
		}
	}

	@Override
	public FlingController getScroller() {
		// Only valid in slider mode, where scrollHelper exists.
		return scrollHelper.getFlingController();
	}

	/**
	 * Converts a touch x into a ratio clamped at the padded edges, e.g. width 300 with padding 10
	 * on each side gives w 280, and x 150 gives (150 - 10) / 280 = 0.5.
	 */
	private void seekToX(float x, boolean isPosting) {
		final float ratio;
		final int width = getWidth();
		final int w = width - getPaddingLeft() - getPaddingRight();
		if (w > 0) {
			int xInt = (int)(x + 0.5f);
			if (xInt <= getPaddingLeft()) {
				x = getPaddingLeft();
				ratio = 0;
			} else if (xInt >= width - getPaddingRight()) {
				x = width - getPaddingRight();
				ratio = 1;
			} else {
				ratio = (x - getPaddingLeft()) / w;
			}

			this.ratio = ratio;
			// An animated move is allowed only when posting and the thumb has no transient state.
			updateScroll(x, isPosting && (thumbView == null || !thumbView.hasTransientState()));
		}
	}

	protected float animStartX, animEndX;
	protected boolean animating;
	private FrameAnimator flingAnimator;
	/**
	 * Returns true when the move is animated or redirected and the caller must not set the
	 * position itself; returns false after cancelling any running animation. The threshold is
	 * 50dp, e.g. 100px at density 2, so a jump from 20 to 200 animates.
	 */
	private boolean startAnimation(final float startX, final float endX, final boolean now) {
		final float MIN_ANIM_DISTANCE = 50f; // dip
		final float distance = MIN_ANIM_DISTANCE * getResources().getDisplayMetrics().density;
		if (now && !animating && Math.abs(startX - endX) > distance) {
			animating = true;
			animEndX = endX;
			animStartX = startX;
			if (flingAnimator == null) {
				flingAnimator = new FrameAnimator() {
					@Override
					protected final void onUpdate(double fraction) {
						// Linear interpolation between the start and end x, applied as a thumb
						// translation in ratio mode or as a scroll offset in slider mode.
						float x = animStartX + (float)fraction * (animEndX - animStartX);
						if (barMode == BAR_MODE_RATIO) {
							setTranslation(x);
							if (continuousDraw) invalidate();
						} else if (barMode == BAR_MODE_SLIDER) {
							setScrollX(x);
						}
					}

					@Override
					protected final void onEnd(boolean complete) {
						// At the end, ratio mode snaps to the exact ratio and slider mode snaps to
						// ratioToX(ratio), so input that arrived during the animation is honoured.
						if (barMode == BAR_MODE_RATIO) snapToRatio();
						else if (barMode == BAR_MODE_SLIDER) updatePosition();
						animating = false;
					}
				};
			} else {
				flingAnimator.cancel();
			}
			flingAnimator.startDelayed(150);
			return true;
		} else if (now && animating && Math.abs(animEndX - endX) < distance) {
			animEndX = endX;
			return true;
		} else {
			if (animating) {
				animating = false;
				if (flingAnimator != null) flingAnimator.cancel();
			}
			return false;
		}
	}

	private void updateScroll(float x, boolean now) {
		// Ratio-mode animations start from the current thumb translation.
		final boolean animating = startAnimation(translationX, x, now);
		if (!animating) setTranslation(x);
		if (continuousDraw) invalidate();
	}

	protected final void setTranslation(float x) {
		// Stored even without a thumb, because onDraw reads translationX directly.
		translationX = x;
		if (thumbView != null) thumbView.setTranslationX(x);
	}

	public float getRatio() {
		return ratio;
	}

	public void setRatio(float ratio, boolean isPosting) {
		// NaN and negative values (including negative infinity) become 0; values above 1 and
		// positive infinity become 1.
		if (ratio < 0 || Float.isNaN(ratio)) ratio = 0;
		else if (ratio > 1f || Float.isInfinite(ratio)) ratio = 1;

		// An unchanged ratio returns early, with no redraw and no animation.
		if (ratio == this.ratio) return;

		this.ratio = ratio;
		if (barMode == BAR_MODE_RATIO) {
			updateScroll(computeRatioX(), isPosting);
		} else {
			// Slider mode animates scrollOffset.x toward the pixel position for the ratio, or
			// jumps there.
			float x = ratioToX(ratio);
			boolean animating = startAnimation(scrollOffset.x, x, isPosting);
			if (!animating) setScrollX(x);
		}
	}

	/**
	 * For example, padding 10 and content width 280 with ratio 0.25 give 10 + 70 = 80; zero or
	 * negative content width gives 0.
	 */
	private float computeRatioX() {
		final int w = getWidth() - getPaddingLeft() - getPaddingRight();
		if (w <= 0) return 0;

		return getPaddingLeft() + w * ratio;
	}

	protected final void snapToRatio() {
		if (barMode == BAR_MODE_RATIO) setTranslation(computeRatioX());
	}

	private void requestNoIntercept() { // keep the parent from intercepting touches while seeking
		final ViewParent p = getParent();
		if (p != null) p.requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public void scrollBy(final float dx, final float dy, final int reason) {
		// Bit 1 of reason selects fullSizeScroll.
		scrollBy(dx, dy, (reason & 1) != 0);
	}

	@Override
	public void scrollBy(float dx, float dy, boolean fullSizeScroll) {
		if (scrollByNoCommit(dx, dy, fullSizeScroll)) commitScroll(dx, dy, fullSizeScroll);
	}

	@Override
	public boolean scrollByNoCommit(float dx, float dy, boolean initByUser) {
		// Deltas are subtracted, so content moves opposite to the drag. The result is true only
		// when the rounded pixel changes, e.g. 10.3 to 10.6 goes from 10 to 11 and is true, while
		// 10.1 to 10.4 is false.
		int curPixelPos = (int)(scrollOffset.x + 0.5f);
		scrollOffset.offset(-dx, -dy);

		if ((int)(scrollOffset.x + 0.5f) != curPixelPos) {
			syncRatioFromScroll();
			return true;
		}
		return false;
	}

	@Override
	public void commitScroll(float dx, float dy, boolean initByUser) {
		invalidate();
	}

	private float getTotalBarsWidth() {
		return totalBarsWidth;
	}

	/**
	 * Example: with totalBarsWidth 600, ratio 0.5 maps to 300.
	 */
	private float ratioToX(float ratio) {
		return getTotalBarsWidth() * ratio;
	}

	protected final void updatePosition() {
		setScrollX(ratioToX(ratio));
	}

	/**
	 * Refreshes the overshoot flags for the new position, without re-deriving ratio.
	 */
	protected final void setScrollX(final float x) {
		scrollOffset.x = x;
		updateOvershootStatus((int)(x + 0.5f), (int)getTotalBarsWidth());
		invalidate();
	}

	/**
	 * Maps the rounded scroll pixel back to a ratio and records overshoot, e.g. -20 gives
	 * overshoot 20 and ratio 0, and 300 of 600 gives 0.5.
	 */
	private void syncRatioFromScroll() {
		final int curPixelPos = (int)(scrollOffset.x + 0.5f);
		final int maxPixelPos = (int)getTotalBarsWidth();
		updateOvershootStatus(curPixelPos, maxPixelPos);

		final float newRatio;
		if (curPixelPos < 0) {
			overshoot = -curPixelPos;
			newRatio = 0;
		} else if (curPixelPos > maxPixelPos) {
			overshoot = maxPixelPos - curPixelPos;
			newRatio = 1;
		} else {
			overshoot = 0;
			newRatio = (float)curPixelPos / maxPixelPos;
		}

		if (newRatio != ratio) {
			ratio = newRatio;
		}
	}

	private void updateOvershootStatus(int pos, int maxPos) {
		// Low bits give the start edge (1 at, 2 before, 4 after) and high bits the end edge (0x10
		// at, 0x20 past, 0x40 before); e.g. position 30 of 100 gives 0x44.
		int overshootStatus = pos == 0 ? 1 : pos < 0 ? 2 : 4;
		overshootStatus |= pos == maxPos ? 0x10 : pos > maxPos ? 0x20 : 0x40;

		this.overshootStatus = overshootStatus;
	}

	@Override
	public int getOvershootStatus() {
		return overshootStatus;
	}

	@Override
	public int getOvershoot() {
		return overshoot;
	}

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

	private int drawCount;
	@Override
	protected void onDraw(Canvas canvas) {
		// Everything below runs inside this save and is undone by restoreToCount at the end.
		final int saveCount = canvas.save();

		isDrawing = true;

		final int pl = getPaddingLeft();
		final int pr = getPaddingRight();
		final int pb = getPaddingBottom();
		final int pt = getPaddingTop();

		final int width = getWidth();
		final float globalWidth = width - pl - pr;
		final int globalHeight = getHeight();

		float xx;
		final float w;
		final float skip, thumbX;
		// In slider mode skip is the width left of the thumb and w the width right of it; thumbX
		// is where the thumb sits. The bars scroll so that bar-space x equal to xx lands under the
		// thumb.
		if (barMode == BAR_MODE_SLIDER) {
			xx = (float)Math.floor(scrollOffset.x + 0.5f);

			float thumWidth = thumbFraction * globalWidth;
			skip = thumWidth + thumbOffset;

			thumbX = thumbFraction * globalWidth + thumbOffset + pl;

			w = globalWidth - skip;
		} else {
			xx = 0;
			w = globalWidth;
			skip = 0;
			thumbX = pl;
		}

		if (pl != 0 || pr != 0 || pt != 0 || pb != 0) {
			canvas.clipRect(pl, pt, width - pr, globalHeight - pb);
		}

		// Example: globalWidth 400, thumbFraction 0.5, no padding or offset, scroll 300 gives skip
		// 200 and a shift of -100, so bar space 100 to 500 is visible.
		canvas.translate(thumbX - xx, pt);

		final float stride = barWidth + barSpacing;

		int startBar, fgSpan, endBar;
		final int alphaL, alphaR;
		if (barMode == BAR_MODE_SLIDER) {
			final int scrollBar = (int)(xx / stride);
			// First bar whose right edge lies past the visible left edge xx - skip, clamped into
			// [0, numBars - 1]; fgSpan then counts the bars from it to the bar under the thumb.
			startBar = (int)((xx - skip + barSpacing) / stride);
			if (startBar < 0) startBar = 0;
			else if (startBar >= numBars) startBar = numBars - 1;
			fgSpan = scrollBar - startBar;
			if (fgSpan < 0) fgSpan = 0;
			// Last bar that starts before the visible right edge xx + w.
			endBar = (int)Math.ceil((xx + w) / stride) - 1;
			if (endBar >= numBars) endBar = numBars - 1;
			else if (endBar < 0) endBar = 0;

			if (fadeEdges) {
				// f is how much of the first bar is visible; e.g. barWidth 4 with f 1 gives alpha
				// 63.
				float f = (startBar * stride + barWidth) - (xx - skip);
				if (f >= barWidth) alphaL = 255;
				else alphaL = (int)(f / barWidth * 255f);

				// f is how far the last bar overhangs the right edge; with f 3 and barWidth 4,
				// alpha is (1 - 0.75) * 255, which truncates to 63.
				f = (endBar * stride + barWidth) - (xx + w);
				if (f >= barWidth || f < 0) alphaR = 255;
				else alphaR = (int)((1f - (f / barWidth)) * 255f);
			} else {
				alphaL = alphaR = 255;
			}
		} else {
			// Ratio mode: xx is the thumb position in content coordinates, bars left of it are
			// foreground, and there is no edge fading.
			xx = (continuousDraw ? translationX : computeRatioX()) - pl;
			startBar = 0;
			fgSpan = (int)(xx / stride);
			endBar = (int)Math.ceil(w / stride) - 1;
			alphaL = alphaR = 255;
		}

		drawCount = 0;

		// The count includes the bar that straddles xx; that bar is drawn again by the background
		// pass, clipped to the other side.
		final int fgCount = fgSpan + 1;
		float stackX = startBar * stride;

		boolean splitMode = this.splitMode;

		// draw left part - fg
		if (fgCount > 0) {
			canvas.save();
			// Foreground is clipped to the left of xx; in split mode the first pass covers only
			// the upper half.
			canvas.clipRect(0, 0, xx, splitMode ? splitPosition : contentHeight, Region.Op.INTERSECT);
			final int lastFgBar = startBar + fgCount - 1;
			final boolean fadeL = alphaL != 255 && startBar < numBars;
			float endX = stackX;

			// The upper half is skipped when the split sits at the very top, and the lower half
			// when it sits at the bottom.
			if (!splitMode || splitRatio > 0) {
				float x = fadeL ?
					drawBarsAlpha(canvas, startBar, stackX, altBarDrawable, null, alphaL) : stackX;
				// Foreground bars use altBarDrawable above and bottomDrawable below; background
				// bars use barDrawable above and topDrawable below.
				endX = drawBars(canvas, altBarDrawable, null, x, startBar + (fadeL ? 1 : 0), lastFgBar);
			}
			if (splitMode && splitRatio < 1f) {
				canvas.restore();
				canvas.save();
				canvas.clipRect(0, splitPosition, xx, contentHeight, Region.Op.INTERSECT);
				stackX = fadeL ?
					drawBarsAlpha(canvas, startBar, stackX, null, bottomDrawable, alphaL) : stackX;
				endX = drawBars(canvas, null, bottomDrawable, stackX, startBar + (fadeL ? 1 : 0), lastFgBar);
			}
			canvas.restore();
			// Steps back one stride to the start of the last foreground bar, so the background
			// pass begins with the straddling bar.
			stackX = endX - stride;
		}

		// draw right part - bg, starting again from the last fg bar which is clipped at xx
		final boolean fadeR = alphaR != 255;
		// A fading right edge is drawn apart from the rest, so its alpha is applied to that bar
		// only.
		final int lastBgBar = fadeR ? endBar - 1 : endBar;
		final int firstBgBar = startBar + fgCount - 1;
		if (firstBgBar < numBars) {
			canvas.save();
			canvas.clipRect(xx, 0, xx + w, splitMode ? splitPosition : contentHeight, Region.Op.INTERSECT);

			if (!splitMode || splitRatio > 0) {
				final float x = drawBars(canvas, barDrawable, null, stackX, firstBgBar, lastBgBar);
				if (fadeR && endBar < numBars) drawBarsAlpha(canvas, endBar, x, barDrawable, null, alphaR);
			}
			if (splitMode && splitRatio < 1f) {
				canvas.restore();
				canvas.save();
				canvas.clipRect(xx, splitPosition, xx + w, contentHeight, Region.Op.INTERSECT);
				final float x = drawBars(canvas, null, topDrawable, stackX, firstBgBar, lastBgBar);
				if (fadeR && endBar < numBars) drawBarsAlpha(canvas, endBar, x, null, topDrawable, alphaR);
			}
			canvas.restore();
		}

		canvas.restoreToCount(saveCount);

		isDrawing = false;
	}

	/**
	 * The end index is clamped into [0, numBars - 1]. Returns the x just past the last bar drawn,
	 * or stackX unchanged when startBar exceeds the limit.
	 */
	private float drawBars(Canvas canvas, Drawable topDrawable, Drawable bottomDrawable, float stackX, int startBar, int endBar) {
		int limitBar = endBar;
		if (limitBar < 0) limitBar = 0;
		else if (limitBar >= numBars) limitBar = numBars - 1;
		for (int i = startBar; i <= limitBar; i++) {
			stackX = drawBar(canvas, i, stackX, topDrawable, bottomDrawable);
		} return stackX;
	}

	@SuppressLint("NewApi")
	private float drawBarsAlpha(Canvas canvas, int position, float stackX, Drawable topDrawable, Drawable bottomDrawable, int alpha) {
		if (topDrawable != null) topDrawable.setAlpha(alpha);
		if (bottomDrawable != null) bottomDrawable.setAlpha(alpha);

		stackX = drawBar(canvas, position, stackX, topDrawable, bottomDrawable);

		if (topDrawable != null) topDrawable.setAlpha(255);
		if (bottomDrawable != null) bottomDrawable.setAlpha(255);

		return stackX;
	}

	private float drawBar(Canvas canvas, int position, float stackX, Drawable topDrawable, Drawable bottomDrawable) {
		float alignX = stackX + barWidth;

		// During a cross-fade the height fraction blends linearly, e.g. current 0.2 and pending
		// 0.8 at progress 0.5 give 0.5; with no data the fraction is 0 and the bar falls back to
		// minBarHeight.
		float f = pendingData != null ? currentData[position] * (1f - animProgress) + pendingData[position] * animProgress : currentData != null ? currentData[position] : 0;
		int l = (int)stackX;
		int r = (int)alignX;
		if (splitMode) {
			if (topDrawable != null) {
				// The top half grows upward from the split line, the bottom half grows downward
				// from below the gap, and minBarHeight keeps silent bars visible.
				float h = topBarHeight * f;
				float t = topBarHeight - h;
				float b = topBarHeight;
				if (b - t < minBarHeight) {
					t = b - minBarHeight;
				}
				topDrawable.setBounds(l, (int)t, r, (int)b);
				topDrawable.draw(canvas);
				drawCount++;
			}
			if (bottomDrawable != null) {
				float h = bottomBarHeight * f;
				float t = splitPosition + splitGap;
				float b = t + h;
				if (b - t < minBarHeight) {
					b = t + minBarHeight;
				}
				bottomDrawable.setBounds(l, (int)t, r, (int)b);
				bottomDrawable.draw(canvas);
				drawCount++;
			}
		} else {
			// Without split mode, bars are centred vertically, e.g. contentHeight 100 and f 0.3
			// give a bar from 35 to 65.
			float h = contentHeight * f;
			if (h < minBarHeight) {
				h = minBarHeight;
			}
			float t = (contentHeight - h) / 2;
			topDrawable.setBounds(l, (int)t, r, (int)(t + h));
			topDrawable.draw(canvas);
			drawCount++;
		}

		// The next bar starts one barSpacing past this bar's right edge.
		return alignX + barSpacing;
	}

	public int getNumBars() {
		return numBars;
	}

	public float[] getData() {
		// Returns null after the data was cleared; otherwise returns the animation target if one
		// is pending.
		return dataCleared ? null : pendingData != null ? pendingData : currentData;
	}

	public void setData(float[] data, boolean animate) {
		// A repeated clear is ignored, so the bars do not animate to zero a second time.
		if (data == null && dataCleared) return;

		if (data == null) {
			dataCleared = true;
			// Cleared data becomes an all-zero array, so bars shrink to minBarHeight instead of
			// vanishing at once.
			data = new float[numBars];
		} else if (data.length != numBars) {
			dataCleared = false;
			// Arrays of another length are resampled to exactly numBars entries, which drawBar
			// indexes without checks.
			data = FloatArrays.resample(data, numBars);
		} else {
			dataCleared = false;
		}

		if (animate) {
			removeCallbacks(dataFrameRunnable);
			removeCallbacks(dataFrameRunnable);
			removeCallbacks(dataFrameRunnable);
			dataFrameQueued = false;

			if (currentData == null) {
				currentData = new float[numBars];
			} else if (pendingData != null) {
				// When a fade is interrupted, the on-screen blend is written into currentData, so
				// the new fade starts from what is visible.
				for (int i = 0; i < numBars; i++) {
					currentData[i] = currentData[i] * (1f - animProgress) + pendingData[i] * animProgress;
				}
			}
			pendingData = data;
			animProgress = 0;

			if (dataAnimator == null) dataAnimator = new SimpleScroller();
			// Restarts the scroller whose offset becomes animProgress on each frame.
			dataAnimator.start(1, 0.25f, 0, false);

			// Frames are posted only while shown; onVisibilityChanged resumes a pending fade
			// later.
			if (isShown()) {
				if (hardwareLayer) setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				queueDataAnimFrame();
			}
		} else {
			// Setting data without animation drops any pending fade and shows the new data at
			// once.
			removeCallbacks(dataFrameRunnable);
			dataFrameQueued = false;
			pendingData = null;
			currentData = data;
			invalidate();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Resumes a cross-fade that was set up while the view was hidden or had its frames stop.
		if (visibility == VISIBLE && pendingData != null) {
			removeCallbacks(dataFrameRunnable);
			dataFrameQueued = false;
			queueDataAnimFrame();
		}
	}

	final void queueDataAnimFrame() {
		if (dataFrameQueued) {
			Log.e("DrawableWaveseek", "queueDataAnimFrame already queued!");
			return;
		}
		dataFrameQueued = true;

		postOnAnimation(dataFrameRunnable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Children are measured with their margins, using MarginLayoutParams from
		// generateLayoutParams.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// All geometry is recomputed only when the bounds change.
		if (!changed) return;

		final int height = b - t;
		final int bottom = getPaddingBottom();
		final int top = getPaddingTop();
		final int left = getPaddingLeft();
		contentHeight = height - top - bottom;

		if (splitMode) {
			if (splitRatio == 0 || splitRatio == 1) splitGap = 0;
			// Example: contentHeight 100, splitRatio 0.5 and gap 1 give a split at 50 and halves
			// of 49 each.
			float p = contentHeight * splitRatio;
			splitPosition = p;
			topBarHeight = splitPosition - splitGap;
			bottomBarHeight = contentHeight - splitPosition - splitGap;
		}

		int width;
		width = r - l - left - getPaddingRight();
		if (width < 0) width = 0;

		if (barMode == BAR_MODE_RATIO) {
			if (useBarRatio) {
				// Each slot of width / numBars is shared between bar and spacing, e.g. width 300,
				// 100 bars and ratio 0.25 give a 3px slot with bar 2.25 and spacing 0.75.
				float f = (float)width / numBars;
				barWidth = (1f - barRatio) * f;
				barSpacing = f * barRatio;
			} else {
				// numBars bars and numBars - 1 gaps fill the width, e.g. width 398, spacing 2 and
				// 100 bars give bar width 2. Below 1px the bar is forced to 1 and the spacing
				// shrinks.
				float f = (width + barSpacing) / numBars;
				barWidth = f - barSpacing;
				if (barWidth < 1f) {
					barWidth = 1f;
					barSpacing = f - barWidth;
				}
			}
		} else if (useBarRatio) {
			barSpacing = barWidth * barRatio;
		}
		// Example: bar 4, spacing 2 and 100 bars give 6 * 100 - 2 = 598.
		totalBarsWidth = (float)Math.ceil((barSpacing + barWidth) * numBars - barSpacing);

		View thumb = this.thumbView;
		if (thumb == null) {
			// The thumb is looked up by id on the first layout that finds it.
			thumb = this.thumbView = findViewById(R.id.osd_thumb);
		}
		if (thumb != null) {
			float centerX = thumb.getMeasuredWidth() / 2f;
			float thumbX;
			if (barMode == BAR_MODE_SLIDER) {
				// In slider mode the thumb is centred on the same x that onDraw uses; in ratio
				// mode it is laid out at 0 and moved by its translation.
				thumbX = width * thumbFraction + thumbOffset + getPaddingLeft();
			} else {
				thumbX = 0;
			}
			thumb.layout((int)(thumbX - centerX - 0.5f), 0, (int)(thumbX + centerX + 0.5f), (int)(height - top - bottom + 0.5f));
			snapToRatio();
		}
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// MarginLayoutParams are required so that measureChildWithMargins can read child margins.
		return new ViewGroup.MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof ViewGroup.MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new ViewGroup.MarginLayoutParams(p);
	}

	public void setOnSeekListener(final OnSeekListener l) {
		seekListener = l;
	}

	@Override
	public int getBaseline() {
		// Reports the vertical middle of the view as its baseline.
		return getHeight() / 2;
	}

}

/*
 * A horizontal bar graph drawn from stretched bitmaps that works either as a seek bar, where the
 * touch X maps straight to a ratio in [0, 1], or as a scroll bar, where a touch handler scrolls
 * the bar strip under a fixed marker. The constructor reads the mode, bar count, sizes and bitmaps
 * from attributes. onLayout then derives the bar heights and widths through layoutBars and applies
 * the stored ratio once laidOut is set, because a pixel position needs the view width. Touches,
 * setRatio and scroll callbacks all update ratio together with position or scrollPoint, and
 * notifyPositionChanged calls onSeek only when the rounded pixel position moves. Bar heights come
 * from setData and can animate by blending displayData toward targetData, with frameCallback
 * posted once per frame; onDraw draws elapsed bitmaps left of the current offset and normal ones
 * right of it.
 */
package com.lanvobex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AnimationTicker;
import unnamed.FloatArrays;
import unnamed.NullChecks;
import unnamed.OverscrollController;
import unnamed.PerfBoost;
import unnamed.PowerListTouchHandler;
import unnamed.Scene;
import unnamed.FlingController;
import unnamed.Scrollable;
import unnamed.SimpleScroller;

public class BitmapWaveseek extends ViewGroup implements FlingController.OvershootStatusProvider, Scrollable {
	/**
	 * Log tag, used by queueDataAnimFrame.
	 */
	static final String T = "BitmapWaveseek";

	/**
	 * Mode values read from attribute index 1: the scroll bar mode creates a
	 * PowerListTouchHandler, and the seek bar mode maps touch X to the ratio itself.
	 */
	public static final int MODE_SCROLLBAR = 0;
	public static final int MODE_SEEKBAR = 1;

	// Wait this much after touch start before actually animating
	static final int SEEK_ANIM_DELAY = 150;

	/**
	 * In scroll bar mode x is the scroll offset in pixels into the bar strip: 0 puts the first
	 * bar's left edge at the marker, and totalBarsWidth puts the strip's end there. Values outside
	 * that range are overscroll.
	 */
	protected final @NonNull PointF scrollPoint = new PointF();

	/**
	 * Actual number of bars
	 */
	private int numBars = 100;

	/**
	 * Default (desired) number of bars
	 */
	private int defaultNumBars = 100;

	/**
	 * A value in [0, 1]
	 */
	private float ratio;

	/**
	 * Pos of the thumb, pixels
	 */
	private float position;

	/**
	 * In seek bar mode layoutBars recomputes this from the view width; in scroll bar mode it comes
	 * from attribute 2 or the bar bitmap width.
	 */
	private float barWidth;

	private float barGap;

	/**
	 * Set when attribute 3 is a fraction; barFraction is then the share of each bar step given to
	 * the gap.
	 */
	private boolean fractionalGap;
	private float barFraction;
	/**
	 * Length of the strip from the first bar's left edge to the last bar's right edge, rounded up;
	 * it is the scroll bar's maximum offset.
	 */
	private float totalBarsWidth;

	/** Half of the vertical gap between 2 split bars */
	private float halfGap;

	/**
	 * Drawable heights of the lower and upper split areas, set in onLayout; without a split both
	 * equal barAreaHeight.
	 */
	private float secondaryBarSize;
	/** height of entire bar area */
	private float barAreaHeight;
	private float primaryDrawSize;
	/** Values in this array are actual bar heights [0, 1] */
	@Nullable float[] displayData;
	/** Data requested to animate to */
	@Nullable float[] targetData;

	/** Animation 0..1:  drawnBar[i]=data[i]+(tgtData[i]-data[i])*animProgress) */
	float animProgress;
	/**
	 * Seconds, converted from integer milliseconds in the constructor; emptyAnimDuration is used
	 * when the new data is empty.
	 */
	private float animDuration;
	private float emptyAnimDuration;

	/**
	 * Created on the first animated setData; frameCallback reads its computeOffset into
	 * animProgress each frame.
	 */
	@Nullable SimpleScroller dataScroller;

	/**
	 * Moves the thumb or scroll offset from animStart to animTarget; animating is true from start
	 * until onEnd or until updateDragState cancels it.
	 */
	private @Nullable AnimationTicker animator;
	protected float animTarget, animStart;
	protected boolean animating;
	/** Whether to fade partially visible edge bars or not. */
	private boolean animated;

	/**
	 * If != null, this view will be animated when state changes
	 */
	private @Nullable View thumbView;

	/**
	 * Non-null only in scroll bar mode; whether it exists decides how onTouchEvent routes events.
	 */
	private @Nullable PowerListTouchHandler scroller;

	/**
	 * Acquired when a scroll starts and released when the scroll animation ends with no finger
	 * down.
	 */
	protected @Nullable PerfBoost feedback;

	/**
	 * True from an ACTION_DOWN inside the padded content of an enabled view until UP or CANCEL;
	 * moves and ups without it are rejected.
	 */
	private boolean touchInside;

	/**
	 * Set on ACTION_CANCEL and handed to onPressUp so the hook can tell a cancel from a release.
	 */
	private boolean cancelled;

	/**
	 * Last rounded pixel position sent to onSeek; it starts at 0, so a move to pixel 0 before any
	 * other report raises no callback.
	 */
	private int lastPosition;

	protected int mode;

	public interface OnSeekListener {
	}

	/**
	 * Same bits as updateOvershoot writes for pos 0 with a maximum of 0: at start and at end.
	 */
	private int overshootStatus = 0x11;
	/**
	 * Overscroll distance in pixels: positive before the start, negative past the end, 0 inside
	 * the range.
	 */
	private int overshoot;

	private @Nullable OnSeekListener seekListener;

	/**
	 * @param ratio a value in [0,1]
	 */
	public void onSeek(float ratio, boolean animate) {}

	@SuppressLint("NewApi")
	public BitmapWaveseek(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read by index from this styled array, which is recycled at the end of the
		// constructor.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.aP, 0, 0);

		final float density = context.getResources().getDisplayMetrics().density;

		// A negative default means no split; any value of 0 or more turns on the split into a
		// primary top area and a secondary bottom area, clamped to at most 1.
		splitRatio = a.getFraction(6, 1, 1, -1);
		if (splitRatio >= 0) {
			if (splitRatio > 1) {
				splitRatio = 1;
			}
			split = true;
		}

		// Full gap in pixels between the two split areas; only half is stored, because each area
		// gives up halfGap.
		int and = a.getDimensionPixelSize(7, 0);
		halfGap = and / 2.0f;

		mode = a.getInteger(1, 0);

		// Horizontal place of the scroll bar marker as a share of the content width (0.5 is
		// centred), shifted by offset pixels.
		layoutFraction = a.getFraction(24, 1, 1, 0.5f);
		offset = a.getDimensionPixelOffset(25, 0);

		// Kept at 1 or more so layoutBars never divides by zero.
		numBars = a.getInteger(4, 100);
		if (numBars <= 0) {
			numBars = 1;
		}

		defaultNumBars = numBars;

		// Without an explicit bar width, the scrollbar takes it from the bar bitmap
		boolean needWidth = false;

		if (mode == MODE_SCROLLBAR) {
			// An explicit dimension wins; otherwise barWidth is taken from the bar bitmap width
			// once it is decoded.
			if (a.getType(2) == TypedValue.TYPE_DIMENSION) {
				barWidth = a.getDimensionPixelSize(2, (int)(4 * density + 0.5f));
			} else {
				needWidth = true;
			}
		}

		// A dimension gives a pixel gap, a fraction gives a proportional gap resolved in
		// layoutBars, and no value gives 2dp; for example, density 2 yields (int)(4 + 0.5) = 4 px.
		TypedValue tv = a.peekValue(3);
		if (tv != null) {
			if (tv.type == TypedValue.TYPE_DIMENSION) {
				barGap = a.getDimensionPixelSize(3, (int)(2 * density + 0.5f));
			} else if (tv.type == TypedValue.TYPE_FRACTION) {
				barFraction = a.getFraction(3, 1, 1, 0);
				fractionalGap = true;
			}
		} else {
			barGap = (int)(2 * density + 0.5f);
		}

		// Raised below to the widest bar bitmap, because drawBitmapSegments draws a top and a
		// bottom cap of width/2 rows each, and a shorter bar would make them overlap.
		minBarSize = a.getDimensionPixelSize(5, (int)(5 * density + 0.5f));

		animated = a.getBoolean(29, true);

		if (mode == MODE_SCROLLBAR) {
			float overscrollFlingSpeed = 30000;
			// The fling controller handles overscroll for the scroll bar; 30000 is its fling speed
			// argument.
			scroller = new PowerListTouchHandler(getContext(), new OverscrollController(getContext(), overscrollFlingSpeed, 0, true));
		}

		setClickable(true);
		// A ViewGroup skips onDraw unless this is cleared.
		setWillNotDraw(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setOutlineProvider(null);
		}

		srcRect = new Rect();
		dstRect = new RectF();
		paint = new Paint();
		paint.setFilterBitmap(true);

		final int barBitmapRes = a.getResourceId(20, 0);
		if (barBitmapRes == 0) {
			throw new RuntimeException("barBitmap attribute is required");
		}
		// Decoding is mandatory for the main bitmap. Each bitmap must be at least as tall as it is
		// wide, because both caps take width/2 rows and the middle slice needs what remains.
		barBitmap = NullChecks.assertNonNullWithMessage(BitmapFactory.decodeResource(getResources(), barBitmapRes), "barBitmap is required");
		int w = barBitmap.getWidth(), h = barBitmap.getHeight();
		if (h < w) {
			throw new RuntimeException("barBitmap height should be >= width");
		}
		if (w > minBarSize) {
			minBarSize = w;
		}
		if (needWidth) {
			this.barWidth = w;
		}

		final int barBitmap2Res = a.getResourceId(22, 0);
		if (barBitmap2Res != 0) {
			secondBarBitmap = NullChecks.assertNonNullWithMessage(BitmapFactory.decodeResource(getResources(), barBitmap2Res), "barBitmap2 is required");
			w = secondBarBitmap.getWidth();
			h = secondBarBitmap.getHeight();
			if (h < w) {
				throw new RuntimeException("mBarBitmap2 height should be >= width");
			}
			if (w > minBarSize) {
				minBarSize = w;
			}

		} else {
			// Missing bitmaps fall back in a chain: the secondary and elapsed bitmaps use the main
			// one, and the second elapsed bitmap uses the elapsed one.
			secondBarBitmap = barBitmap;
		}

		final int elapsedBarBitmapRes = a.getResourceId(21, 0);
		if (elapsedBarBitmapRes != 0) {
			elapsedBarBitmap = NullChecks.assertNonNullWithMessage(BitmapFactory.decodeResource(getResources(), elapsedBarBitmapRes), "elapsedBarBitmap is required");
			w = elapsedBarBitmap.getWidth();
			h = elapsedBarBitmap.getHeight();
			if (h < w) {
				throw new RuntimeException("mElapsedBarBitmap height should be >= width");
			}
			if (w > minBarSize) {
				minBarSize = w;
			}

		} else {
			elapsedBarBitmap = barBitmap;
		}

		final int elapsedBarBitmap2Res = a.getResourceId(23, 0);
		if (elapsedBarBitmap2Res != 0) {
			elapsedBarBitmap2 = NullChecks.assertNonNullWithMessage(BitmapFactory.decodeResource(getResources(), elapsedBarBitmap2Res), "elapsedBarBitmap2 is required");
			w = elapsedBarBitmap2.getWidth();
			h = elapsedBarBitmap2.getHeight();
			if (h < w) {
				throw new RuntimeException("mElapsedBarBitmap2 height should be >= width");
			}
			if (w > minBarSize) {
				minBarSize = w;
			}

		} else {
			elapsedBarBitmap2 = elapsedBarBitmap;
		}

		animDuration = a.getInteger(30, 400) / 1000f;
		emptyAnimDuration = a.getInteger(31, 150) / 1000f;

		if (!a.getBoolean(0, true)) {
			setEnabled(false);
		}

		a.recycle();

		feedback = PerfBoost.get(getContext());

		// Threshold in updateDragState: a jump larger than 50dp (seek bar) or 4dp (scroll bar)
		// animates, and smaller moves apply at once.
		touchSlop = (mode == MODE_SEEKBAR ? 50 : 4) * getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean hasOverlappingRendering() {
		// Bars never overlap, so the framework can apply view alpha without an offscreen layer.
		return false;
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		// Drawable invalidations raised during onDraw are dropped so drawing does not schedule
		// another frame.
		if (!drawing) { // no invalidation while drawing
			super.invalidateDrawable(drawable);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean enabled = isEnabled();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			int x = (int)(event.getX() + 0.5f);
			int y = (int)(event.getY() + 0.5f);
			// A down outside the padded content returns false and leaves touchInside false, so the
			// rest of that gesture is refused as well.
			if (x < getPaddingLeft() || y < getPaddingTop() || x > getWidth() - getPaddingRight() || y > getHeight() - getPaddingBottom()) {
				return false;
			}
			cancelled = false;
			// A disabled view still takes a down inside the content but never sets touchInside, so
			// the following moves return false.
			if (enabled) {
				touchInside = true;
			}
		} break;
		case MotionEvent.ACTION_MOVE: {
			if (!touchInside) {
				return false;
			}
		} break;
		// CANCEL records the cancel and then shares UP's handling.
		case MotionEvent.ACTION_CANCEL:
			cancelled = true;
			// fall through
		case MotionEvent.ACTION_UP:
			if (!touchInside) {
				return false;
			}
			touchInside = false;
			break;
		}

		final PowerListTouchHandler scroller = this.scroller;
		boolean handled = false;

		if (scroller != null) {
			if (enabled) {
				// With a scroll handler, events are consumed even when disabled; they just are not
				// forwarded.
				scroller.onTouchMove(event);
			}
			handled = true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (enabled) {
				setPressed(true);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// While a fling is still running the view stays pressed; onScrollAnimEnded clears the
			// state when the fling settles.
			if (scroller != null && ((OverscrollController)scroller.getFlingController()).isScrolling()) {
				break;
			}
			setPressed(false);
			break;
		}

		// Seek bar path: down and move jump the thumb to the finger, and up or cancel snaps it to
		// the exact ratio position.
		if (scroller == null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (enabled) {
					seekToTouchX(event.getX());
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				finishSeek();
				break;
			case MotionEvent.ACTION_MOVE:
				if (enabled) {
					seekToTouchX(event.getX());
				}
				break;
			}
			handled = true;
		}

		// Both branches above set handled, so every event that passes the early filters is
		// consumed here.
		switch (handled ? 1 : 0) {
		case 0: // continue
			break;
		case 1: // stop
			return true;
		default:
			return super.onTouchEvent(event);
		}

		return false;
	}

	/*** Press interface *************************************************************************************************************************************/

	@Override
	public void setPressed(boolean pressed) {
		// changed must be read before super.setPressed, which updates isPressed().
		boolean changed = pressed != isPressed();
		super.setPressed(pressed);

		View thumbView = this.thumbView;

		if (thumbView != null && changed) {
			// When a Scene is found above this view, the thumb gets press offsets bound while
			// pressed and unbound on release.
			Scene st = Scene.SceneFinder.findScene(this);
			if (st != null) {
				st.bindViewOffsets(thumbView, pressed ? new int[] {2131558443} : null, 0.25f);
			}
		}

		if (changed) {
			if (pressed) {
				onPressDown();
				if (seekListener != null) {
				}
			} else {
				onPressUp(cancelled);
			}
		}
	}

	public void onPressDown() {
	}

	public void onPressUp(boolean cancelled) {
	}

	/*** Scrollable interface ********************************************************************************************************************************/

	@Override
	public void onScrollStart() {
		// Paired with the release in onScrollAnimEnded.
		if (feedback != null) {
			feedback.acquire();
		}
	}

	@Override
	public void onScrollAnimEnded() {
		// Ratio is resynced from the final scroll offset; pressed state and feedback are kept
		// while a finger is still down.
		syncRatioWithScroll();
		if (!touchInside) {
			setPressed(false);
			if (feedback != null) {
				feedback.release();
			}
		}
	}

	@Override
	public FlingController getScroller() {
		// Null in seek bar mode, where no touch handler exists.
		return scroller != null ? (OverscrollController)scroller.getFlingController() : null;
	}

	/*** Seekbar stuff *********************************************************************************************************************************************************************************************/

	private void seekToTouchX(float posX) {
		// Example: width 210, left padding 10, right padding 0 gives contentW 200; x=110 gives
		// ratio 0.5, and x=5 is clamped to ratio 0 at posX 10.
		int width = getWidth();
		int contentW = width - getPaddingLeft() - getPaddingRight();

		if (contentW <= 0) {
			return;
		}

		if ((int)(posX + 0.5f) <= getPaddingLeft()) {
			ratio = 0;
			posX = getPaddingLeft();
		} else if ((int)(posX + 0.5f) >= width - getPaddingRight()) {
			ratio = 1;
			posX = width - getPaddingRight();
		} else {
			ratio = (posX - getPaddingLeft()) / contentW;
		}
		// With animate false, updateDragState cancels any running drag animation, so the thumb
		// follows the finger directly.
		seekTo(posX, false);
		notifyPositionChanged(ratio, true);
	}

	/**
	 * Returns true when the animation owns the move. A jump larger than touchSlop starts a delayed
	 * animation. A new target within touchSlop of a running animation's target only retargets it.
	 * Any other case cancels the animation and returns false so the caller applies the position.
	 * Example: touchSlop 100 px, start 20, target 400 starts an animation.
	 */
	private boolean updateDragState(float start, float target, boolean animate) {
		AnimationTicker animator = this.animator;
		if (animate && !animating && Math.abs(start - target) > touchSlop) {
			animating = true;
			this.animTarget = target;
			this.animStart = start;
			if (animator == null) {
				// Created lazily and reused; onUpdate interpolates linearly between animStart and
				// animTarget, which may be retargeted while it runs.
				animator = this.animator = new AnimationTicker() {
					@Override
					protected void onUpdate(double fraction) {
						final float pos =
							((float)fraction * (animTarget - animStart)) + animStart;

						if (mode == MODE_SEEKBAR) {
							applyPosition(pos);
						} else if (mode == MODE_SCROLLBAR) {
							scrollToOffset(pos);
						}
					}

					@Override
					protected void onEnd(boolean canceled) {
						if (mode == MODE_SEEKBAR) {
							finishSeek();
						} else if (mode == MODE_SCROLLBAR) {
							snapBars();
						}
						animating = false;
					}
				};
			} else {
				animator.cancel();
			}
			animator.startDelayed(SEEK_ANIM_DELAY);
			return true;

		} else {// can update anim's target?
			if (animate && animating && Math.abs(animTarget - target) < touchSlop) {
				this.animTarget = target;
				return true;
			}
			// else: stop any animation.
			if (animating) {
				this.animating = false;
				if (animator != null) {
					animator.cancel();
				}
			}
		}

		return false;
	}

	private void seekTo(float pos, boolean animate) {
		if (!updateDragState(this.position, pos, animate)) {
			applyPosition(pos);
		}
	}

	/**
	 * Redraws only when the rounded pixel changes; for example, 10.2 to 10.4 costs nothing. The
	 * seek bar lays the thumb out centred on x=0, so this translation centres it on pos.
	 */
	protected final void applyPosition(float pos) {
		int oldPos = Math.round(position);
		position = pos;
		if (Math.round(position) != oldPos) {
			if (thumbView != null) {
				thumbView.setTranslationX(pos);
			}
			invalidate();
		}
	}

	public float getRatio() {
		return ratio;
	}

	/**
	 * Sets a new seek position.
	 *
	 * @param ratio a value in [0, 1]
	 */
	public void setRatio(float ratio, boolean animate) {
		// NaN and negative values become 0, values above 1 become 1. Before the first layout the
		// ratio is only stored, and onLayout applies it.
		if (ratio < 0 || Float.isNaN(ratio)) {
			ratio = 0;
		} else if (ratio > 1 || Float.isInfinite(ratio)) {
			ratio = 1;
		}

		if (ratio == this.ratio) {
			return;
		}

		this.ratio = ratio;
		if (laidOut) {
			applyRatio(ratio, animate);
		}
	}

	private void applyRatio(float ratio, boolean animate) {
		// Seek bar: the thumb target comes from the new ratio via getCurrentOffset. Scroll bar:
		// the target offset is totalBarsWidth * ratio, animated from the current scroll.
		if (mode == MODE_SEEKBAR) {
			float pos = getCurrentOffset();
			seekTo(pos, animate);

		} else {
			float offset = ratioToOffset(ratio);
			if (!updateDragState(scrollPoint.x, offset, animate)) {
				scrollToOffset(offset);
			}
		}
		notifyPositionChanged(ratio, false);
	}

	private float getCurrentOffset() {
		int contentW = getWidth() - getPaddingLeft() - getPaddingRight();
		// Example: left padding 10, contentW 200, ratio 0.25 gives 60.
		return contentW <= 0 ? 0 : getPaddingLeft() + contentW * ratio;
	}

	/**
	 * Scroll bar mode does nothing here; its snapping is done by snapBars.
	 */
	protected final void finishSeek() {
		if (mode == MODE_SEEKBAR) {
			float offset = getCurrentOffset();
			applyPosition(offset);
			notifyPositionChanged(ratio, true);
		}
	}

	/*** Scrollbar stuff *********************************************************************************************************************************************************************************************/

	@Override
	public void scrollBy(float dx, float dy, int flags) {
		// bit 0 of flags requests animation
		scrollBy(dx, dy, (flags & 1) != 0);
	}

	@Override
	public void scrollBy(float dx, float dy, boolean animate) {
		// Only a move of at least one rounded pixel triggers a redraw.
		if (scrollByNoCommit(dx, dy, animate)) {
			commitScroll(dx, dy, animate);
		}
	}

	@Override
	public boolean scrollByNoCommit(float dx, float dy, boolean animate) {
		// The offset moves opposite to dx, so dragging content right (positive dx) lowers the
		// offset toward the strip start. The ratio is resynced, which may call onSeek.
		int oldOffset = (int)(0.5f + scrollPoint.x);
		scrollPoint.offset(-dx, -dy);
		int newOffset = (int)(0.5f + scrollPoint.x);

		if (newOffset != oldOffset) {
			syncRatioWithScroll();
			return true;
		}
		return false;
	}

	@Override
	public void commitScroll(float dx, float dy, boolean animate) {
		// The ratio is already synced in scrollByNoCommit, so committing is only a redraw.
		invalidate();
	}

	private float getTotalBarsWidth() {
		return totalBarsWidth;
	}

	private float ratioToOffset(float ratio) {
		final float totalWidthEndless = getTotalBarsWidth();
		// Example: totalBarsWidth 598 with ratio 0.5 gives offset 299.
		return totalWidthEndless * ratio;
	}

	protected final boolean snapBars() {
		final float offset = ratioToOffset(ratio);
		return scrollToOffset(offset);
	}

	/**
	 * @return true if changed the position
	 */
	protected final boolean scrollToOffset(float offset) {
		// Unlike syncRatioWithScroll, this updates only the status bits, not overshoot or ratio,
		// because the ratio is the source here.
		int oldOffset = Math.round(scrollPoint.x);
		scrollPoint.x = offset;
		int newOffset = Math.round(offset);

		if (newOffset != oldOffset) {
			updateOvershoot((int)(0.5f + offset), (int)getTotalBarsWidth());
			invalidate();
			return true;
		}
		return false;
	}

	private void syncRatioWithScroll() {
		// Examples with curMaxScroll 598: pos 299 gives ratio 0.5; pos -20 gives overshoot 20 and
		// ratio 0; pos 620 gives overshoot -22 and ratio 1.
		int curMaxScroll = (int)getTotalBarsWidth();

		int pos = Math.round(scrollPoint.x);
		float tgt;

		updateOvershoot(pos, curMaxScroll);

		if (pos < 0) {
			overshoot = -pos;
			tgt = 0;

		} else if (pos > curMaxScroll) {
			overshoot = curMaxScroll - pos;
			tgt = 1;

		} else {
			overshoot = 0;
			tgt = (float)pos / curMaxScroll;
		}

		if (tgt != ratio) {
			ratio = tgt;
			notifyPositionChanged(tgt, true);
		}
	}

	/**
	 * Low bits: 1 at start, 2 before start, 4 after start; high bits: 0x10 at end, 0x20 after end, 0x40 before end
	 */
	private void updateOvershoot(int pos, int curMaxScroll) {
		// Example: pos -5 with maximum 598 gives 2 | 0x40 = 0x42, before the start and before the
		// end.
		int status = pos == 0 ? 1 : pos < 0 ? 2 : 4;
		status |= pos == curMaxScroll ? 0x10 : pos > curMaxScroll ? 0x20 : 0x40;
		overshootStatus = status;
	}

	/*** OvershootHandle impl ********************************************************************************************************************************/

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

	/*** Draw stuff **************************************************************************************************************************************************************************************************/

	private int offset;

	/** Bitmap for the bars after the current position */
	private @NonNull final Bitmap barBitmap;

	/** Bitmap for the secondary split bars after the current position */
	private @NonNull final Bitmap secondBarBitmap;

	/** Bitmap for the bars before the current position */
	private @NonNull final Bitmap elapsedBarBitmap;

	/** Bitmap for the secondary split bars before the current position */
	private @NonNull final Bitmap elapsedBarBitmap2;

	/** height of the primary (top) bar area */
	private float primaryHeight;

	/**
	 * True only while onDraw runs; read by invalidateDrawable.
	 */
	private boolean drawing;

	@Override
	protected void onDraw(Canvas canvas) {
		// The strip is translated so strip X equals curOffset at the split point. Bars left of it
		// are drawn with elapsed bitmaps, and bars right of it with normal ones, each pass clipped
		// to its side.
		final int num = numBars;
		final boolean withAnim = animated;

		final Canvas c = canvas;
		final int count = c.save();
		drawing = true;

		final int paddLeft = getPaddingLeft();
		final int paddRight = getPaddingRight();
		final int paddBottom = getPaddingBottom();
		final int paddTop = getPaddingTop();

		final int w = getWidth();
		final float contentW = w - paddLeft - paddRight;
		final int h = getHeight();

		final float clipTop = 0;
		final float clipBottom = primaryDrawSize;

		// leftWidth/rightWidth: visible widths to the left and to the right of the current offset
		float curOffset, startX, leftWidth, rightWidth;

		if (mode == MODE_SCROLLBAR) {
			// Scroll bar: the marker sits leftWidth pixels into the content. Example: contentW
			// 400, layoutFraction 0.5, offset 0 give leftWidth 200 and rightWidth 200, and strip X
			// curOffset lands at the marker.
			curOffset = (float)Math.floor(scrollPoint.x + 0.5f);
			leftWidth = offset + layoutFraction * contentW;
			startX = layoutFraction * contentW + offset + paddLeft;
			rightWidth = contentW - leftWidth;

		} else {
			// Seek bar: the strip starts at the left padding and fills the content; curOffset is
			// reset to the thumb after the translation.
			curOffset = 0;
			rightWidth = contentW;
			startX = paddLeft;
			leftWidth = 0;
		}

		if (paddLeft != 0 || paddRight != 0 || paddTop != 0 || paddBottom != 0) {
			// Clipping to the padded content only when padding exists avoids a needless clip.
			c.clipRect(paddLeft, paddTop, w - paddRight, h - paddBottom);
		}

		c.translate(startX - curOffset, paddTop);

		final float fullStep = barWidth + barGap;

		int firstVisibleBar, lastVisibleBar, leftBars, alphaStart, alphaEnd;

		if (mode == MODE_SCROLLBAR) {
			// Example: barWidth 4, gap 2 (fullStep 6), curOffset 300, leftWidth 200, rightWidth
			// 200 give curBar 50, first visible bar (300-200+2)/6 = 17, leftBars 33, last visible
			// bar ceil(500/6)-1 = 83.
			final int curBar = (int)(curOffset / fullStep);

			firstVisibleBar = (int)((curOffset - leftWidth + barGap) / fullStep);
			if (firstVisibleBar >= num) {
				firstVisibleBar = num - 1;
			}
			if (firstVisibleBar < 0) {
				firstVisibleBar = 0;
			}

			leftBars = curBar - firstVisibleBar;
			if (leftBars < 0) {
				leftBars = 0;
			}

			lastVisibleBar = (int)Math.ceil((curOffset + rightWidth) / fullStep) - 1;
			if (lastVisibleBar >= num) {
				lastVisibleBar = num - 1;
			}
			if (lastVisibleBar < 0) {
				lastVisibleBar = 0;
			}

			if (withAnim) {
				// Fade the partially visible edge bars
				final float right = firstVisibleBar * fullStep + barWidth - (curOffset - leftWidth);
				alphaStart = right >= barWidth ? 255 : (int)(right / barWidth * 255);

				// left is how much of the last bar sticks out past the right edge; alpha falls as
				// more is hidden, and a negative value means the bar is fully inside.
				final float left = lastVisibleBar * fullStep + barWidth - (curOffset + rightWidth);
				alphaEnd = left >= barWidth || left < 0 ? 255 : (int)((1 - left / barWidth) * 255);
			} else {
				alphaEnd = 255;
				alphaStart = 255;
			}

		} else {
			// Seek bar: curOffset becomes the thumb X in strip coordinates, and all bars that fit
			// the content width are visible.
			curOffset = position - paddLeft;
			lastVisibleBar = (int)Math.ceil(contentW / fullStep) - 1;
			alphaEnd = 255;
			alphaStart = 255;
			firstVisibleBar = 0;
			leftBars = (int)(curOffset / fullStep);
		}

		// The bar under the split point (offsetBar) is drawn in both passes, each clipped to its
		// side, so elapsed and remaining bitmaps meet exactly at curOffset inside that bar.
		final int leftCount = leftBars + 1;
		// The bar under the current offset, drawn partially by both halves
		final int offsetBar = firstVisibleBar + leftCount - 1;

		float drawingLeftX = firstVisibleBar * fullStep;
		float x;

		// Left from pos
		if (leftCount > 0) {
			c.save();

			// The first pass clips to the primary (top) area; without a split, primaryDrawSize
			// equals barAreaHeight, so this is the whole bar area.
			c.clipRect(0, clipTop, curOffset, clipBottom);

			// With a split ratio of 0 the primary area is empty; x is set only so drawingLeftX can
			// be derived below.
			if (split && !(splitRatio > 0)) {
				x = drawingLeftX;
			} else {
				float barX;
				int i;
				if (alphaStart != 255 && firstVisibleBar < num) {
					barX = drawBarWithAlpha(c, firstVisibleBar, drawingLeftX, elapsedBarBitmap, null, alphaStart);
					i = firstVisibleBar + 1;
				} else {
					i = firstVisibleBar;
					barX = drawingLeftX;
				}
				x = drawBarRange(c, elapsedBarBitmap, null, barX, i, offsetBar);
			}
			// The secondary (bottom) area restarts from the same left X in its own clip, with the
			// second elapsed bitmap.
			if (split && splitRatio < 1) {
				c.restore();
				c.save();
				c.clipRect(0, clipBottom, curOffset, barAreaHeight);

				int i;
				if (alphaStart != 255 && firstVisibleBar < num) {
					drawingLeftX = drawBarWithAlpha(c, firstVisibleBar, drawingLeftX, null, elapsedBarBitmap2, alphaStart);
					i = firstVisibleBar + 1;
				} else {
					i = firstVisibleBar;
				}
				x = drawBarRange(c, null, elapsedBarBitmap2, drawingLeftX, i, offsetBar);
			}

			c.restore();

			// x points one step past offsetBar, so stepping back one fullStep makes the right pass
			// redraw offsetBar from the same X.
			drawingLeftX = x - fullStep;
		}

		// A faded last bar is excluded from the range and drawn separately with its alpha.
		final int correctedEnd = alphaEnd != 255 ? lastVisibleBar - 1 : lastVisibleBar;

		// Right from pos
		if (offsetBar >= 0 && offsetBar < num) {
			c.save();

			c.clipRect(curOffset, clipTop, curOffset + rightWidth, clipBottom);

			if (!split || splitRatio > 0) {
				x = drawBarRange(c, barBitmap, null, drawingLeftX, offsetBar, correctedEnd);

				if (alphaEnd != 255 && lastVisibleBar < num) {
					drawBarWithAlpha(c, lastVisibleBar, x, barBitmap, null, alphaEnd);
				}
			}
			if (split && splitRatio < 1) {
				c.restore();
				c.save();

				c.clipRect(curOffset, clipBottom, curOffset + rightWidth, barAreaHeight);
				x = drawBarRange(c, null, secondBarBitmap, drawingLeftX, offsetBar, correctedEnd);

				if (alphaEnd != 255 && lastVisibleBar < num) {
					drawBarWithAlpha(c, lastVisibleBar, x, null, secondBarBitmap, alphaEnd);
				}
			}
			c.restore();
		}
		c.restoreToCount(count);

		drawing = false;
	}

	/**
	 * Only end is clamped to [0, numBars-1]; a range with start past end draws nothing and returns
	 * x unchanged.
	 */
	private float drawBarRange(Canvas c, @Nullable Bitmap strokeBitmap, @Nullable Bitmap strokeBitmap2, float x, int start, int end) {
		if (end < 0) {
			end = 0;
		} else if (end >= numBars) {
			end = numBars - 1;
		}

		for (int i = start; i <= end; i++) {
			x = drawBar(c, i, x, strokeBitmap, strokeBitmap2);
		}
		return x;
	}

	@SuppressLint("NewApi")
	private float drawBarWithAlpha(Canvas c, int barIndex, float drawingLeftX, @Nullable Bitmap stroke, @Nullable Bitmap stroke2, final int alpha) {
		final Paint p = paint;

		p.setAlpha(alpha);
		float x = drawBar(c, barIndex, drawingLeftX, stroke, stroke2);
		p.setAlpha(0xff);
		return x;
	}

	/**
	 * @return x where the next bar should be drawn
	 */
	private float drawBar(Canvas c, final int barIndex, float drawingLeftX, final @Nullable Bitmap stroke, final @Nullable Bitmap stroke2) {
		final float left = drawingLeftX;
		final float right = drawingLeftX + barWidth;

		final float[] data = this.displayData;
		final float[] targetData = this.targetData;

		final float barHeight;
		if (targetData != null && data != null) {
			barHeight = data[barIndex] * (1f - animProgress) + targetData[barIndex] * (animProgress);
		} else if (data != null) {
			barHeight = data[barIndex];
		} else {
			barHeight = 0;
		}

		if (split) {
			if (stroke != null) {
				final float barSize = primaryDrawSize * barHeight;
				float barTop = Math.round(primaryDrawSize - barSize);
				final float barBottom = primaryDrawSize;
				if (barBottom - barTop < minBarSize) {
					barTop = barBottom - minBarSize;
				}

				drawBitmapSegments(c, stroke, left, barTop, right, barBottom);
			}
			if (stroke2 != null) {
				final float barSize = secondaryBarSize * barHeight;
				final float barTop = halfGap + primaryHeight;
				float barBottom = barTop + barSize;
				if (barBottom - barTop < minBarSize) {
					barBottom = barTop + minBarSize;
				}

				drawBitmapSegments(c, stroke2, left, barTop, right, barBottom);
			}

		} else {
			float barSize = barAreaHeight * barHeight;
			if (barSize < minBarSize) {
				barSize = minBarSize;
			}
			final float barTop = (barAreaHeight - barSize) / 2;
			final float barBottom = barTop + barSize;

			// Unsplit draws always receive the first bitmap argument from onDraw.
			drawBitmapSegments(c, stroke, left, barTop, right, barBottom);
		}

		// Left edge of the next bar.
		return barGap + right;
	}

	/**
	 * Draws a bitmap in three vertical slices: a top cap of width/2 rows, a stretched middle, and
	 * a bottom cap. Example: an 8x20 bitmap from 10 to 40 gives caps at 10–14 and 36–40, with
	 * source rows 4–16 stretched over 14–36.
	 */
	private void drawBitmapSegments(Canvas c, Bitmap bitmap, float left, float top, float right, float bottom) {
		final float roundedTop = Math.round(top);
		final float roundedBottom = Math.round(bottom);
		final int topH = bitmap.getWidth() / 2;
		final int totalH = bitmap.getHeight();

		final RectF d = this.dstRect;
		d.top = roundedTop;
		d.left = left;
		d.right = right;
		d.bottom = roundedTop + topH;

		final Rect src = this.srcRect;
		src.top = 0;
		src.left = 0;
		src.right = bitmap.getWidth();
		src.bottom = topH;

		final Paint p = this.paint;
		c.drawBitmap(bitmap, src, d, p);

		d.top = d.bottom;
		d.bottom = roundedBottom - topH;
		src.top = topH;
		src.bottom = totalH - topH;

		c.drawBitmap(bitmap, src, d, p);

		d.top = d.bottom;
		d.bottom = roundedBottom;
		src.top = src.bottom;
		src.bottom = totalH;

		c.drawBitmap(bitmap, src, d, p);
	}

	/*** Data handling ***************************************************************************************************************************************/

	/**
	 * Computes bar width, bar gap and totalBarsWidth
	 */
	private void layoutBars() {
		// Seek bar bars fill the content exactly. Fraction example: contentW 400, 100 bars,
		// fraction 0.25 give step 4, width 3, gap 1. Pixel-gap example: contentW 398, gap 2 give
		// step (398+2)/100 = 4 and width 2; a width below 1 is forced to 1 and the gap absorbs the
		// rest.
		if (mode == MODE_SEEKBAR) {
			int contentW = getWidth() - getPaddingLeft() - getPaddingRight();
			if (contentW < 0) {
				contentW = 0;
			}

			if (fractionalGap) {
				float x = contentW / (float)numBars;
				barWidth = x * (1 - barFraction);
				barGap = x * barFraction;
			} else {
				float x = (contentW + barGap) / numBars;
				barWidth = x - barGap;
				if (barWidth < 1) {
					barWidth = 1;
					barGap = x - barWidth;
				}
			}

		} else { // if (mode==MODE_SCROLLBAR)
			// Scroll bar widths are fixed, so only a fractional gap needs computing.
			if (fractionalGap) {
				barGap = barWidth * barFraction;
			}
		}

		// No trailing gap after the last bar: 100 steps of 4 with gap 2 give ceil(400-2) = 398.
		totalBarsWidth = (float)Math.ceil((barWidth + barGap) * numBars - barGap);
	}

	public int getNumBars() {
		return numBars;
	}

	public float[] getData() {
		// Null while the data is empty; during an animation it returns the requested target rather
		// than the blended heights.
		return dataEmpty ? null : (targetData != null ? targetData : displayData);
	}

	/**
	 * Set when setData receives null or an empty array; the bars then animate to zero heights.
	 */
	private boolean dataEmpty;

	public void setData(float[] data, boolean animate) {
		setData(data, animate, true);
	}

	/**
	 * Guards that at most one frameCallback is posted.
	 */
	protected boolean animFrameQueued;

	/**
	 * A null after empty data is ignored. A null or empty array becomes zero heights. A length
	 * mismatch is resampled, or it becomes the new bar count. When the length already matches, the
	 * caller's array is stored as it is.
	 */
	public void setData(float[] data, boolean animate, boolean resample) {
		if (data != null || !dataEmpty) {
			if (data == null || data.length == 0) {
				dataEmpty = true;
				data = new float[numBars];
			} else if (data.length != numBars) {
				dataEmpty = false;
				if (resample) {
					data = FloatArrays.resample(data, numBars);
				} else {
					numBars = data.length;
					layoutBars();
				}
			} else {
				dataEmpty = false;
			}

			if (animate && animDuration > 0) {
				if (animFrameQueued) {
					removeCallbacks(frameCallback);
					animFrameQueued = false;
				}
				// The heights on screen are frozen into displayData, grown with zeros if too
				// short, so the new animation starts from what is drawn rather than jumping.
				float[] displayData = this.displayData;
				if (displayData == null) {
					this.displayData = new float[numBars];
				} else {
					if (displayData.length < numBars) {
						final float[] arr = new float[numBars];
						System.arraycopy(displayData, 0, arr, 0, displayData.length);
						this.displayData = displayData = arr;
					}

					final float[] target = targetData;
					if (target != null) {
						for (int i = 0, length = Math.min(numBars, target.length); i < length; i++) {
							displayData[i] = displayData[i] * (1f - animProgress) + target[i] * (animProgress);
						}
					}
				}
				targetData = data;
				animProgress = 0;

				SimpleScroller scroller = this.dataScroller;
				if (scroller == null) {
					dataScroller = scroller = new SimpleScroller();
				}
				// The animation restarts at progress 0 with the short duration for empty data.
				scroller.start(1, dataEmpty ? emptyAnimDuration : animDuration, 0, false);

				// No frame is posted while hidden; onAttachedToWindow and onVisibilityChanged post
				// it later because targetData stays set.
				if (isShown()) {
					queueDataAnimFrame();
				}

			} else {
				// A non-animated set drops any pending target and frame.
				removeCallbacks(frameCallback);
				animFrameQueued = false;
				targetData = null;
				displayData = data;
				invalidate();
			}
		}
	}

	private final @NonNull Runnable frameCallback = new Runnable() {
		@Override
		public void run() {
			final SimpleScroller scroller = dataScroller;

			// Clearing animFrameQueued before re-queueing is required, because queueDataAnimFrame
			// refuses to post while it is true. On finish the target becomes the displayed data.
			if (scroller != null && animFrameQueued) {
				animProgress = scroller.computeOffset();
				final boolean finished = scroller.finished;

				animFrameQueued = false;

				if (!finished) {
					queueDataAnimFrame();
				} else {
					displayData = targetData;
					targetData = null;
				}
				invalidate();
			}
		}
	};

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scroller != null) {
			scroller.setOverscroll(this);
		}

		// Resumes an animation interrupted by detach or posted while hidden.
		if (targetData != null && !animFrameQueued && isAttachedToWindow() && isShown()) {
			queueDataAnimFrame();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		if (scroller != null) {
			scroller.onReset();
		}

		// targetData is kept, so the animation can resume after reattach.
		if (animFrameQueued) {
			removeCallbacks(frameCallback);
			animFrameQueued = false;
		}

		super.onDetachedFromWindow();
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (visibility == View.VISIBLE && targetData != null && !animFrameQueued && isAttachedToWindow() && isShown()) {
			queueDataAnimFrame();
		}
	}

	final void queueDataAnimFrame() {
		// Logs a stack trace instead of double-posting.
		if (animFrameQueued) {
			Log.e(T, "queueDataAnimFrame already queued!", new Exception());
			return;
		}
		animFrameQueued = true;
		postOnAnimation(frameCallback);
	}

	/*** Misc ***********************************************************************************************************************************************/

	private @NonNull final Rect srcRect;
	private @NonNull final RectF dstRect;
	private @NonNull final Paint paint;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The view's own size comes from super; children such as the thumb are measured with their
		// margins.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0);
	}

	/**
	 * Lays out the bars and offsets the thumb depending on bar pos
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example split: area 100, splitRatio 0.6, gap 8 (halfGap 4) give primaryHeight 60,
		// primaryDrawSize 56, secondaryBarSize 36, with the secondary bars starting at 64. A ratio
		// of 0 or 1 drops the gap so one area fills everything.
		if (changed) {
			final int h = b - t;
			final int paddingBottom = getPaddingBottom();
			final int paddingTop = getPaddingTop();
			final int paddingLeft = getPaddingLeft();

			barAreaHeight = h - paddingTop - paddingBottom;

			if (split) {
				if (splitRatio == 0 || splitRatio == 1) {
					halfGap = 0;
				}

				primaryHeight = Math.round(barAreaHeight * splitRatio);
				primaryDrawSize = primaryHeight - halfGap;
				secondaryBarSize = (barAreaHeight - primaryHeight) - halfGap;

			} else {
				primaryDrawSize = secondaryBarSize = barAreaHeight;
			}

			layoutBars();

			View thumbView = this.thumbView;
			if (thumbView == null) {
				// Looked up once by id and then cached.
				thumbView = this.thumbView = findViewById(R.id.thumb);
			}

			if (thumbView != null) {
				// The thumb spans the bar area height. It is centred on the marker in scroll bar
				// mode, or on x=0 in seek bar mode, where applyPosition moves it by translation;
				// finishSeek then puts it at the ratio.
				final float dx = thumbView.getMeasuredWidth() / 2f;

				float offset = 0;
				if (mode == MODE_SCROLLBAR) {
					int contentW = (r - l) - paddingLeft - getPaddingRight();
					contentW = contentW < 0 ? 0 : contentW;
					offset = getPaddingLeft() + (this.offset + contentW * layoutFraction);
				}

				thumbView.layout((int)(offset - dx - 0.5f), 0, (int)(offset + dx + 0.5f), (int)(h - paddingTop - paddingBottom + 0.5f));
				finishSeek();
			}

			// The first layout applies the ratio stored before a width existed, without animation.
			if (!laidOut) {
				laidOut = true;
				applyRatio(ratio, false);
			}
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams lp) {
		return lp instanceof MarginLayoutParams;
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams lp) {
		return new MarginLayoutParams(lp);
	}

	public void setOnSeekListener(OnSeekListener seekListener) {
		this.seekListener = seekListener;
	}

	private void notifyPositionChanged(float ratio, boolean animate) {
		// onSeek fires only when the rounded pixel position changes, so ratio steps smaller than a
		// pixel are not reported.
		int pos = mode == MODE_SCROLLBAR ? Math.round(scrollPoint.x) : Math.round(position);
		if (lastPosition != pos) {
			lastPosition = pos;
			onSeek(ratio, animate);
		}
	}

	@Override
	public int getBaseline() {
		return getHeight() / 2;
	}

	private boolean laidOut;

	private float layoutFraction;
	private float minBarSize;
	private float splitRatio;
	private boolean split;
	private float touchSlop;
}

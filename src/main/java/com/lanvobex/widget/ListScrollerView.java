/*
 * Draws a scrollbar thumb with an optional track, or a column of index letters, over a list, and
 * turns touches on it into scrolling of the target Scrollable. scrollingMode picks the behaviour,
 * and setScrollingMode starts fades between modes. The scroll figures come from the shared Margins
 * passed in through setSharedScrollbarOffsets. updateLayout computes the geometry for the current
 * mode, onDraw paints whichever part has a non-zero alpha, and onTouchEvent either drags the thumb
 * or maps a touch to a letter. Two lazily built FrameAnimators fade the alpha of thumb and track,
 * or of letters and background. skipInvalidate is shared state that mutes drawable callbacks while
 * the view changes its own drawables.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.FlingController;
import unnamed.FrameAnimator;
import unnamed.ItemProvider;
import unnamed.Margins;
import unnamed.PositionList;
import unnamed.Scene;
import unnamed.Scrollable;
import unnamed.TextStyleLoader;
import unnamed.UiUtils;

// Scrollbar thumb and A-Z indexer for PowerList
public class ListScrollerView extends View implements PowerList.ListScrollerView {
	/**
	 * True while either fade animator is running: each frame's shouldContinue sets it, and
	 * updateAnimatingFlag recomputes it when an animator ends. While it is set, onDraw still
	 * paints in modes -1 and 0 so a fade-out stays visible.
	 */
	protected boolean animating;
	/**
	 * Set around internal setAlpha, setBounds and setState calls so that invalidateDrawable
	 * ignores the callbacks those calls raise.
	 */
	protected boolean skipInvalidate;
	// -1 normal scrollbars, 0 hidden, 1 scroller, 2 A-Z indexer, 3 fancy scroller
	protected int scrollingMode = 0;
	// 0 none, 1 waiting for a move past touch slop, 2 dragging or indexer pressed
	protected int touchState = 0;
	protected @Nullable Scrollable targetScrollable;

	/**
	 * The drawing this View will use for the vertical scroll bar.
	 */
	protected @NonNull Drawable thumbDrawable;

	/**
	 * Drawable to draw behind thumbDrawable when scroller is active.
	 */
	protected @Nullable Drawable trackDrawable;

	/**
	 * Pivot point in the view where the scaling should originate from.
	 */
	private float pivotXFraction;
	/**
	 * onLayout multiplies both fractions by the laid-out size to place the scale pivot; the
	 * default of 0.5 gives the centre.
	 */
	private float pivotYFraction;

	/**
	 * Drawable to draw behind selected letter.
	 */
	private @Nullable Drawable selectedDrawable;

	/**
	 * Used only when the indexer has no fixed or fractional height: the letter column then starts
	 * at topMargin and ends bottomMargin above the bottom.
	 */
	private int topMargin;
	private int bottomMargin;

	/**
	 * Horizontal insets of the letter column; onDraw translates by startMargin, and the column is
	 * the width minus both insets.
	 */
	private int startMargin;
	private int endMargin;

	/**
	 * Drawable which will be stretched to let all letters fit.
	 */
	@Nullable Drawable azBackground;

	/**
	 * A scale factor for a letter text size. Scale factor is relative to an estimated size of the letter as if all text would fit.
	 */
	private float azTextScale;

	/**
	 * An azChars string. E.g. "ABCD...etc".
	 */
	private @NonNull String azChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

	/** Indexer height as a fraction of the view height, used when fixedHeight is Integer.MIN_VALUE */
	private float heightFraction;

	/**
	 * Indexer height in pixels: Integer.MIN_VALUE if heightFraction is used, Integer.MAX_VALUE if not set.
	 */
	private int fixedHeight;

	/**
	 * Not null if top image is present.
	 */
	protected @Nullable Drawable topDrawable;

	/**
	 * Cached size of the thumb. The constructor takes it from the intrinsic size, and
	 * invalidateDrawable refreshes it if that size changes.
	 */
	private int thumbWidth, thumbHeight;
	/**
	 * In scroller modes this is the top of the thumb in view pixels. In indexer mode it is the
	 * last touch y. notifyIndexerListener reports it in both cases.
	 */
	private float indicatorY = 0;
	@NonNull
	final Paint linePaint, textPaint;
	/**
	 * Computed shared scroll bar position and size.
	 */
	private @Nullable Margins sharedScrollbarOffsets;

	/**
	 * Y of the previous drag event; each move shifts the thumb by the difference from it.
	 */
	private float lastTouchY;
	/**
	 * Down position of a thumb touch. Once movement passes the touch slop, it is moved by one slop
	 * toward the touch.
	 */
	@NonNull
	private final PointF touchDownPoint = new PointF();

	/**
	 * Slot under the finger in indexer mode: -1 is the top drawable, Integer.MIN_VALUE means
	 * nothing is pressed, and other values are letter indexes used for highlighting.
	 */
	protected int pressedIndex = Integer.MIN_VALUE;

	private int indexerHeight;
	/**
	 * Set by updateLayout: itemHeight is one slot's height and textOffset is the baseline offset
	 * inside a slot.
	 */
	private float itemHeight, textOffset;
	private int indexerTop;
	/**
	 * Tracks whether topDrawable currently has the pressed state, so its state is only changed
	 * when this flag flips.
	 */
	protected boolean pressedHotspot;

	@Nullable
	private PowerList.ListIndexerView indexerListener;
	/**
	 * One-char buffer, reused by onDraw to draw each letter through drawText(char[]) without
	 * building a String.
	 */
	private final char[] charBuffer = new char[1];

	/**
	 * Colour of the pressed letter. It starts red, and drawableStateChanged replaces it from
	 * textColors for the current state.
	 */
	private int selectedColor;
	private @Nullable ColorStateList textColors;
	/**
	 * Created on first use by getThumbAnim and getAZAnim and reused afterwards, so a fade can be
	 * reversed from the alpha it has reached.
	 */
	private @Nullable FrameAnimator thumbAnim, azAnim;

	public ListScrollerView(final Context context) {
		this(context, null, 0);
	}

	public ListScrollerView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListScrollerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Needed because all painting happens in onDraw; without it the view could skip drawing.
		setWillNotDraw(false);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

		// Any Throwable from this call is logged and construction goes on.
		try {
			setOverScrollMode(OVER_SCROLL_ALWAYS);
		} catch (Throwable e) {
			Log.e("ListScrollerView", "", e);
		}

		final Resources.Theme theme = context.getTheme();
		final TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.ListScrollerView, defStyleAttr, 0);
		final Drawable scrollerDraw = a.getDrawable(0);
		trackDrawable = a.getDrawable(1);
		pivotXFraction = a.getFraction(2, 1, 1, 0.5f);
		pivotYFraction = a.getFraction(3, 1, 1, 0.5f);
		selectedDrawable = a.getDrawable(5);

		topMargin = a.getDimensionPixelSize(11, 0);
		bottomMargin = a.getDimensionPixelSize(12, 0);
		startMargin = a.getDimensionPixelSize(9, 0);
		endMargin = a.getDimensionPixelSize(10, 0);
		azBackground = a.getDrawable(4);
		azTextScale = a.getFloat(6, 1f);
		final String azChars = a.getString(8);
		this.azChars = azChars != null ? azChars : "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

		// Attribute 13 may hold either a fraction or a dimension. Its type is read with getType on
		// Lollipop and later, and through peekValue before that.
		final int hType;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			hType = a.getType(13);
		} else {
			final TypedValue v = a.peekValue(13);
			hType = v != null ? v.type : 0;
		}

		// A fraction sets heightFraction and marks fixedHeight with MIN_VALUE. A dimension stores
		// pixels. Anything else stores MAX_VALUE, which makes updateLayout fall back to the
		// margins.
		if (hType == TypedValue.TYPE_FRACTION) {
			heightFraction = a.getFraction(13, 1, 1, 1f);
			fixedHeight = Integer.MIN_VALUE;
		} else if (hType == TypedValue.TYPE_DIMENSION) {
			fixedHeight = a.getDimensionPixelSize(13, 0);
		} else {
			fixedHeight = Integer.MAX_VALUE;
		}

		// The top drawable is mutated so that the tint and pressed-state changes made here stay
		// off other users of the same drawable.
		final Drawable tmptopDrawable = a.getDrawable(7);
		if (tmptopDrawable != null) {
			topDrawable = tmptopDrawable.mutate();
			tmptopDrawable.setCallback(this);
		}

		a.recycle();
		// With no thumb attribute, a solid-colour thumb of 16 by 64 dp is used, rounded to pixels;
		// at density 2 that is 32 by 128.
		if (scrollerDraw == null) {
			// Creating a fallback scroller drawable.
			thumbDrawable = new ColorDrawable(0xFFFF00FF);

			final float density = context.getResources().getDisplayMetrics().density;
			thumbWidth = (int) (16 * density + 0.5f);
			thumbHeight = (int) (64 * density + 0.5f);
		} else {
			final Drawable scrollerDrawable = scrollerDraw.mutate();
			if (scrollerDrawable == null) {
				throw new AssertionError();
			}
			thumbDrawable = scrollerDrawable;
			thumbWidth = scrollerDrawable.getIntrinsicWidth();
			thumbHeight = scrollerDrawable.getIntrinsicHeight();
		}
		// The bounds sit at the origin because onDraw translates the canvas to the thumb's
		// position. Alpha 0 keeps the thumb invisible until fadeThumb(true) raises it.
		thumbDrawable.setBounds(0, 0, thumbWidth, thumbHeight);
		thumbDrawable.setAlpha(0);
		thumbDrawable.setCallback(this);

		// The track starts transparent too, and the thumb animator fades it together with the
		// thumb.
		if (trackDrawable != null) {
			trackDrawable = trackDrawable.mutate();
			trackDrawable.setAlpha(0);
			trackDrawable.setCallback(this);
		}

		if (azBackground != null) {
			azBackground = azBackground.mutate();
			azBackground.setCallback(this);
		}

		setClickable(true);

		// Now text & line
		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setAntiAlias(false);
		linePaint.setStrokeWidth(1);

		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// The text appearance sets up textPaint. Its colour list becomes the default letter
		// colour, drives selectedColor later, and tints the top drawable.
		final TypedArray appearance = theme.obtainStyledAttributes(attrs, R.styleable.ListScrollerTextAppearance, 0, 0);
		ColorStateList textColors = TextStyleLoader.readTextAppearance(context, textPaint, null, theme, appearance);
		this.textColors = textColors;
		appearance.recycle();

		selectedColor = Color.RED;

		if (textColors != null) {
			textPaint.setColor(textColors.getDefaultColor());
			if (tmptopDrawable != null) {
				tmptopDrawable.setTintList(textColors);
			}
		}

		// Letters start transparent; onDraw skips the indexer until fadeAZ(true) raises this
		// alpha.
		textPaint.setAlpha(0);
	}

	/**
	 * Posted after a finger lifts in indexer mode, with the pressed-state delay, so the highlight
	 * lingers briefly. It clears the pressed slot and the hotspot state and tells the target that
	 * scrolling ended. The next ACTION_DOWN removes it before it runs.
	 */
	protected Runnable hideRunnable = new Runnable() {
		@Override
		public final void run() {
			Scrollable ts = targetScrollable; // save in var in case it changes
			if (touchState == 2) {
				touchState = 0;
				if (pressedHotspot) {
					Drawable dr = topDrawable;
					if (dr != null) {
						dr.setState(ENABLED_STATE_SET);
					}
					pressedHotspot = false;
				}

				if (ts != null) {
					ts.onScrollAnimEnded();
				}

				pressedIndex = Integer.MIN_VALUE;
				setPressed(false);
				invalidate();
			}
		}
	};

	/**
	 * Modes 1 and 3 fade the thumb in only if content is longer than the viewport; true means a
	 * fade was started or is still running. Mode 2, or any running fade, returns false. Only mode
	 * -1 reaches the platform scrollbars.
	 */
	@Override
	public boolean awakenScrollBars() {
		final int mode = scrollingMode;
		if (mode == 0) { // hidden
			return false;
		} else if (mode == 1 || mode == 3) { // scroller
			if (fadeThumbIfScrollable()) {
				return true;
			}
			invalidate();
			return false;
		} else if (animating || mode == 2) { // fading or A-Z indexer
			return false;
		}
		return super.awakenScrollBars();
	}

	/**
	 * Same mode handling as the no-argument version; startDelay and invalidate reach only the
	 * platform call for mode -1.
	 */
	@Override
	public boolean awakenScrollBars(final int startDelay, final boolean invalidate) {
		final int mode = scrollingMode;
		if (mode == 0) { // hidden
			return false;
		} else if (mode == 1 || mode == 3) { // scroller
			if (fadeThumbIfScrollable()) {
				return true;
			}
			invalidate();
			return false;
		} else if (animating || mode == 2) { // fading or A-Z indexer
			return false;
		}
		return super.awakenScrollBars(startDelay, invalidate);
	}

	// Note: we do not use View.compute methods for AZ indexer
	@Override
	protected int computeVerticalScrollOffset() {
		return sharedScrollbarOffsets != null ? sharedScrollbarOffsets.right : 0;
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return sharedScrollbarOffsets != null ? sharedScrollbarOffsets.left : 0;
	}

	@Override
	protected int computeVerticalScrollRange() {
		return sharedScrollbarOffsets != null ? sharedScrollbarOffsets.gravity : 0;
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return sharedScrollbarOffsets != null ? sharedScrollbarOffsets.flags : 0;
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return sharedScrollbarOffsets != null ? sharedScrollbarOffsets.top : 0;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return sharedScrollbarOffsets != null ? sharedScrollbarOffsets.bottom : 0;
	}

	@Override
	public void setSharedScrollbarOffsets(Margins sharedOffsets) {
		this.sharedScrollbarOffsets = sharedOffsets;
	}

	@Override
	public void setTargetScrollable(Scrollable scrollable) {
		this.targetScrollable = scrollable;
	}

	/**
	 * Layout is recomputed only in mode 2, since the slot height there depends on the number of
	 * characters.
	 */
	public void setAZChars(@NonNull String chars) {
		if (!azChars.equals(chars)) {
			this.azChars = chars;
			if (scrollingMode == 2) {
				updateLayout();
			}
		}
	}

	@NonNull
	public String getAZChars() {
		return azChars;
	}

	/**
	 * Nothing happens when the mode is unchanged. Each mode fades the unwanted part out and the
	 * wanted part in, then updateLayout recomputes geometry for the new mode.
	 */
	@Override
	public void setScrollingMode(int scrollingMode) {
		if (this.scrollingMode != scrollingMode) {
			this.scrollingMode = scrollingMode;
			switch (scrollingMode) {
				case -1: // normal
					// Platform scrollbars are switched on here only if neither fade started nor is
					// running. Otherwise the animator's onEnd switches them on when the fade
					// finishes.
					if (!fadeAZ(false) && !fadeThumb(false)) { // fading out or in progress?
						setVerticalScrollBarEnabled(this.scrollingMode == -1);
					}
					break;
				case 0: // hidden
					fadeAZ(false);
					fadeThumb(false);
					break;
				case 1: // scroller
				case 3: // fancy scroller
					fadeAZ(false);
					fadeThumbIfScrollable();
					break;
				case 2: // A-Z indexer
					fadeAZ(true);
					fadeThumb(false);
					break;
				default:
					break;
			}
			updateLayout();
		}
	}

	protected final void updateAnimatingFlag() {
		animating = azAnim != null && azAnim.isRunning() || thumbAnim != null && thumbAnim.isRunning();
	}

	private boolean fadeAZ(boolean show) {
		return fadeAnim(getAZAnim(), show, textPaint.getAlpha());
	}

	private boolean fadeThumb(boolean show) {
		return fadeAnim(getThumbAnim(), show, thumbDrawable.getAlpha());
	}

	/**
	 * Extent below range means the content is taller than the viewport. For example, extent 1000
	 * and range 5000 fade the thumb in. Equal values, or no offsets at all, fade it out.
	 */
	private boolean fadeThumbIfScrollable() {
		final Margins m = sharedScrollbarOffsets;
		if (m != null && m.left < m.gravity) {
			return fadeThumb(true);
		}
		return fadeThumb(false);
	}

	/**
	 * A fade restarts when it runs in the opposite direction, or when it is idle with the alpha
	 * short of its target. It starts from the current alpha, so alpha 128 resumes at about 0.502.
	 * Returns true on a restart; otherwise it returns whether the fade is still running, so false
	 * means the alpha is idle at its target.
	 */
	private static boolean fadeAnim(FrameAnimator anim, boolean fadeIn, int curAlpha) {
		final boolean isRunning = anim.isRunning();
		if (isRunning && anim.isForward() != fadeIn || !isRunning && curAlpha != (fadeIn ? 255 : 0)) {
			anim.cancel();
			anim.startFrom(250L, fadeIn, curAlpha / 255.0d);
			return true;
		}
		return anim.isRunning();
	}

	/**
	 * The animator value runs from 0 to 1 and maps to a rounded alpha, so 0.5 becomes 128. The
	 * track follows the thumb. onEnd switches platform scrollbars on only in mode -1 and clears
	 * animating.
	 */
	private FrameAnimator getThumbAnim() {
		if (thumbAnim == null) {
			thumbAnim = new FrameAnimator() {
				@Override
				public final boolean shouldContinue() {
					animating = true;
					return true;
				}

				@Override
				protected final void onUpdate(double value) {
					// skipInvalidate mutes the callbacks from both setAlpha calls, and a single
					// invalidate follows them.
					int a = (int) (255 * value + 0.5);
					skipInvalidate = true;
					thumbDrawable.setAlpha(a);
					if (trackDrawable != null) {
						trackDrawable.setAlpha(a);
					}
					skipInvalidate = false;
					ListScrollerView.this.invalidate();
				}

				@Override
				protected final void onEnd(boolean isForward) {
					ListScrollerView.this.setVerticalScrollBarEnabled(scrollingMode == -1);
					ListScrollerView.this.updateAnimatingFlag();
				}
			};
		}
		return thumbAnim;
	}

	/**
	 * Same fade as the thumb animator, but applied to the letter paint and the indexer background.
	 */
	private FrameAnimator getAZAnim() {
		if (azAnim == null) {
			azAnim = new FrameAnimator() {
				@Override
				public final boolean shouldContinue() {
					animating = true;
					return true;
				}

				@Override
				protected final void onUpdate(double value) {
					int a = (int) (255 * value + 0.5);
					skipInvalidate = true;
					textPaint.setAlpha(a);
					if (azBackground != null) {
						azBackground.setAlpha(a);
					}
					skipInvalidate = false;
					ListScrollerView.this.invalidate();
				}

				@Override
				protected final void onEnd(boolean isForward) {
					ListScrollerView.this.setVerticalScrollBarEnabled(scrollingMode == -1);
					ListScrollerView.this.updateAnimatingFlag();
				}
			};
		}
		return azAnim;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// NOOP
	}

	/**
	 * In scroller modes, pressing binds view offsets through the scene with a one-element array,
	 * and releasing passes null. In modes 2 and 3 a press first reports -1 to the listener, then
	 * sets it active only in mode 2. A release, or any other mode, resets the listener.
	 */
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		final int sm = scrollingMode;

		if (sm == 1 || sm == 3) {
			Scene.SceneFinder.requireScene(this).bindViewOffsets(this,
					pressed ? new int[]{2131558726} : null, 0.25f);
		}

		PowerList.ListIndexerView listener = indexerListener;
		if (listener != null) {
			switch (sm) {
				case 2:
				case 3:
					if (pressed) {
						notifyIndexerListener(-1);
						listener.setActive(sm == 2);
					} else {
						listener.reset();
					}
					break;
				default:
					listener.reset();
					break;
			}
		}
	}

	/**
	 * Modes -1 and 0 return false so touches pass through. Modes 1 and 3 drag the thumb. Every
	 * other mode, including 2, runs the letter indexer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean res = false;
		switch (scrollingMode) {
			case -1: // normal
			case 0: // hidden
				break;
			case 1: // scroller
			case 3: { // fancy scroller
				float y = e.getY();
				PointF downPoint = touchDownPoint;
				float x = e.getX();
				Scrollable scrollable = targetScrollable;
				int action = e.getActionMasked();
				switch (action) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						setPressed(false);
						boolean active = touchState == 2;
						if (active) {
							touchState = 0;
							if (scrollable != null) {
								scrollable.onScrollAnimEnded();
							}
							res = true;
						}
					}
					break;
					case MotionEvent.ACTION_DOWN: {
						// A press counts only inside the thumb's vertical span. The parent is then
						// told not to intercept, so it cannot take the gesture while the thumb is
						// held.
						if (y >= indicatorY && y <= indicatorY + thumbHeight) {
							// Touched inside thumb
							touchDownPoint.set(e.getX(), e.getY());
							touchState = 1;
							getParent().requestDisallowInterceptTouchEvent(true);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								drawableHotspotChanged(e.getX(), y);
							}
							setPressed(true);

							res = true;
						}
					}
					break;
					case MotionEvent.ACTION_MOVE: {
						if (touchState != 0) {
							// State 1 waits for the slop. For example, with slop 8, a down at y
							// 100 and a move to y 115, downPoint.y becomes 108 and dragging starts
							// from there. If the target forbids touch moves, the state stays at 1.
							if (touchState == 1) {
								float diffX = x - downPoint.x;
								float diffY = y - downPoint.y;
								int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
								if (Math.abs(diffX) >= touchSlop || Math.abs(diffY) >= touchSlop) {
									// Shift the down point by touchSlop on each axis that exceeded it
									if (Math.abs(diffX) >= touchSlop) {
										if (diffX > 0) {
											downPoint.x = downPoint.x + touchSlop;
										} else {
											downPoint.x = downPoint.x - touchSlop;
										}
									}
									if (Math.abs(diffY) >= touchSlop) {
										if (diffY > 0) {
											downPoint.y += touchSlop;
										} else {
											downPoint.y -= touchSlop;
										}
									}
									if (scrollable != null && scrollable.isTouchMoveAllowed()) {
										touchState = 2;
										lastTouchY = downPoint.y;
										// Telling the scroller that scrolling finished stops any
										// running fling before the drag takes over.
										FlingController scroller = scrollable.getScroller();
										if (scroller instanceof FlingController.ScrollFinishListener) {
											((FlingController.ScrollFinishListener) scroller).onScrollFinished();
										}
									}
								}
								// Fancy mode reports 0 to the listener while it waits for the
								// slop.
								if (scrollingMode == 3) {
									notifyIndexerListener(0);
								}
								res = true;
								break;
							}

							if (touchState == 2) {
								float dy = y - lastTouchY;
								indicatorY += dy;
								lastTouchY = y;
								// The thumb is clamped to the padded track, and dy is cut by the
								// amount clamped. For example, with minY 0, indicatorY 5 and dy
								// -10, the thumb stops at 0 and only -5 is scrolled.
								float minY = getPaddingTop();
								float maxY = getHeight() - thumbHeight - getPaddingBottom();
								if (indicatorY < minY) {
									dy += minY - indicatorY;
									indicatorY = minY;
								} else if (indicatorY > maxY) {
									dy += maxY - indicatorY;
									indicatorY = maxY;
								}
								Margins m = sharedScrollbarOffsets;

								if (scrollable != null && m != null) {
									// Thumb pixels are converted to content pixels: scrollable
									// distance (range minus extent) over the thumb travel.
									// Example: range 5000, extent 1000, maxY 900 and no top
									// padding give about 4.44, so a 10 px drag scrolls about 44
									// px.
									float correctionFactor = (m.gravity - m.left) / (maxY - minY);
									scrollable.scrollBy(0, -dy * correctionFactor, false);
								}

								if (scrollingMode == 3) {
									notifyIndexerListener(0);
								}
								invalidate();
								res = true;
							}
						}
					}
					break;
					default:
						break;
				}
				break;
			}
			// Only active when a target is set. A press must fall strictly inside the letter
			// column, and the press is then handled again as a move.
			default: { // A-Z indexer
				float y = e.getY();
				int top = indexerTop;
				int bottom = indexerTop + indexerHeight;
				Scrollable scrollable = targetScrollable;
				if (scrollable != null) {
					switch (e.getActionMasked()) {
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL: {
							if (touchState == 2) {
								// The state stays at 2 until hideRunnable runs, so the pressed
								// slot stays highlighted for the pressed-state duration.
								postDelayed(hideRunnable, ViewConfiguration.getPressedStateDuration());
								res = true;
							}
						}
						break;
						case MotionEvent.ACTION_DOWN: {
							removeCallbacks(hideRunnable);
							if (y > top && y < bottom) {
								touchState = 2;
								FlingController scroller = scrollable.getScroller();
								if (scroller instanceof FlingController.ScrollFinishListener) {
									((FlingController.ScrollFinishListener) scroller).onScrollFinished();
								}
								getParent().requestDisallowInterceptTouchEvent(true);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									drawableHotspotChanged(e.getX(), y);
								}
								setPressed(true);

								invalidate();
							}
						}
						// fall through: the down position is handled like a move
						case MotionEvent.ACTION_MOVE: {
							if (touchState != 2) {
								break;
							}
							if (y > top && y < bottom) {
								int text = 0;
								// Slots are itemHeight tall from indexerTop. With a top drawable
								// the first slot is -1 and letters start one slot lower. For
								// example, with itemHeight 20, an offset of 10 gives -1 and an
								// offset of 30 gives letter 0.
								int index = (int) Math.floor((y - indexerTop) / itemHeight);

								Drawable backDrawable = this.topDrawable;

								if (backDrawable != null) {
									if (--index < -1) {
										index = -1;
									}
								} else if (index < 0) {
									index = 0;
								}

								Drawable topDrawable = this.topDrawable;

								// The top drawable's pressed state changes only when the slot
								// changes and pressedHotspot shows a flip is needed.
								if (index != pressedIndex && topDrawable != null) {
									if (index == -1) {
										if (!pressedHotspot) {
											topDrawable.setState(PRESSED_ENABLED_STATE_SET);
											pressedHotspot = true;
										}
									} else if (pressedHotspot) {
										topDrawable.setState(ENABLED_STATE_SET);
										pressedHotspot = false;
									}
								}

								indicatorY = y;
								pressedIndex = index; // copy, can be changed
								// The clamped copy is used only for charAt and the section lookup;
								// pressedIndex keeps the value used for highlighting.
								index = index >= azChars.length() ? azChars.length() - 1 : index;

								// The top slot jumps to position 0 and reports -1. A target that
								// is not a PositionList raises AssertionError here.
								if (index == -1) { // top of the list
									if (scrollable instanceof PositionList) {
										((PositionList) scrollable).setPos(0);
									} else {
										throw new AssertionError(scrollable);
									}
									text = -1;
								} else if (scrollable instanceof ItemProvider.IndexSupportHolder) {
									ItemProvider.TextIndexSupport indexSupport = ((ItemProvider.IndexSupportHolder) scrollable).getProviderIndexSupport();
									if (indexSupport != null) {
										int pos = indexSupport.getSectionFor(index);
										if (pos != -1) {
											if (scrollable instanceof PositionList) {
												((PositionList) scrollable).setPos(pos);
											} else {
												throw new AssertionError(scrollable);
											}
											text = azChars.charAt(index);
										}
									}
								}

								notifyIndexerListener(text);
								invalidate();
							}
							// Any move while pressed is consumed, even outside the column, so the
							// gesture stays with this view.
							res = true;
						}
						break;
						default:
							break;
					}
				}
				break;
			}
		}
		return res;
	}

	/**
	 * Does nothing without a listener. It reports the indicator's y in the parent, by adding the
	 * view's own y, plus the chosen text code. letterOnly is true only in mode 2.
	 */
	private void notifyIndexerListener(int text) {
		PowerList.ListIndexerView listener = indexerListener;
		if (listener == null) {
			return;
		}
		final int sm = scrollingMode;
		float curY = indicatorY + getY();
		float curX = getWidth();
		if (sm == 1 || sm == 3) {
			curX -= thumbDrawable.getIntrinsicWidth();
		}
		curX *= getScaleX();

		boolean letterOnly = sm == 2;
		listener.onScroll(curY, text, letterOnly);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return thumbHeight;
	}

	/**
	 * The larger of the minimum width and the thumb plus horizontal padding.
	 */
	@Override
	protected int getSuggestedMinimumWidth() {
		int w1 = getMinimumWidth();
		int w2 = thumbWidth + getPaddingLeft() + getPaddingRight();
		return w1 > w2 ? w1 : w2;
	}

	/**
	 * resolveSize can return less than the suggested width when the spec limits it. getDefaultSize
	 * takes the spec's height for AT_MOST and EXACTLY, so the view fills the height it is offered.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		setMeasuredDimension(
				resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			// For example, width 40 with fraction 0.5 gives pivot 20.5. The pivot is recomputed
			// only when the bounds changed, but updateLayout runs on every layout pass.
			setPivotX((r - l) * pivotXFraction + 0.5f);
			setPivotY((b - t) * pivotYFraction + 0.5f);
		}
		updateLayout();
	}

	private void updateLayout() {
		int mode = scrollingMode;
		if (mode == 1 || mode == 3) { // scroller
			skipInvalidate = true;
			// l holds the top padding, t the bottom padding and b the right padding. With width
			// 100, thumb 20 and all paddings 4, w is 28 and the track spans x 76 to 96, under the
			// thumb that onDraw places at 76.
			int l = getPaddingTop();
			int t = getPaddingBottom();
			int b = getPaddingRight();
			int w = getSuggestedMinimumWidth();
			int r = getWidth();
			int drawableLeft = r - w + getPaddingLeft();
			int drawableBottom = getHeight() - t;
			Drawable d = trackDrawable;
			if (d != null) {
				d.setBounds(drawableLeft, l, r - b, drawableBottom);
			}
			updateThumbPosition();
			skipInvalidate = false;
			setClickable(true);
		} else if (mode == 2) { // A-Z indexer
			setClickable(true);
			// The top drawable takes one extra slot, so 27 letters plus it give 28 slots.
			int charSize = azChars.length();
			Drawable topDrawable = this.topDrawable;
			if (topDrawable != null) {
				charSize++;
			}
			skipInvalidate = true;
			int top = topMargin;
			int height = getHeight();
			int indexerHeight = height - top - bottomMargin;
			// A fraction centres a rounded share of the height: 1000 tall at 0.6 gives 600
			// starting at 200. An unset or non-positive size uses the margins. A positive size is
			// centred.
			if (fixedHeight == Integer.MIN_VALUE) {
				indexerHeight = (int) (height * heightFraction + 0.5f);
				indexerTop = (height - indexerHeight) / 2;
			} else if (fixedHeight == Integer.MAX_VALUE || fixedHeight <= 0) {
				indexerTop = top;
			} else {
				indexerHeight = fixedHeight;
				indexerTop = (height - indexerHeight) / 2;
			}

			// For example, 540 pixels over 27 slots give 20 per slot, and the text size is that
			// times azTextScale. textOffset centres the glyph box vertically: with slot 20 and
			// text height 14, the baseline sits 17 down.
			float itemHeight = (float) indexerHeight / charSize;
			float textSize = azTextScale * itemHeight;
			Paint paint = textPaint;
			paint.setTextSize(textSize);
			float textHeight = -paint.ascent() - paint.descent();
			float textOffset = itemHeight - (itemHeight - textHeight) / 2;
			this.indexerHeight = indexerHeight;
			this.textOffset = textOffset;
			this.itemHeight = itemHeight;

			int w = getWidth() - endMargin - startMargin;
			Drawable bg = azBackground;
			if (bg != null) {
				// Bounds are relative to the column origin, because onDraw translates by
				// startMargin and indexerTop before drawing.
				bg.setBounds(0, 0, w, indexerHeight);
			}
			if (topDrawable != null) {
				// The icon is a square of the smaller of the column width and the rounded slot
				// height, centred in the first slot.
				int lItemHeight = (int) (itemHeight + 0.5f);
				// Center
				int iconMaxSize = w <= lItemHeight ? w : lItemHeight;
				int paddingX = (w - iconMaxSize) / 2;
				int paddingY = (lItemHeight - iconMaxSize) / 2;
				topDrawable.setBounds(paddingX, paddingY, paddingX + iconMaxSize, iconMaxSize + paddingY);
			}
			skipInvalidate = false;
		} else if (mode == -1) { // normal
			setClickable(true);
		} else if (mode == 0) { // hidden
			setClickable(false);
		}
	}

	/**
	 * Nothing is updated when offsets are missing or the range is not positive, so the previous
	 * position stays. Otherwise the offset over (range - extent) sets the position along the
	 * padded track. For example, offset 2000, range 5000 and extent 1000 give 0.5; with height
	 * 1000, thumb 100 and no padding, the thumb sits at 450.
	 */
	private void updateThumbPosition() {
		int scrollerHeight = getHeight();
		int l = getPaddingTop();
		int t = getPaddingBottom();
		final Margins m = sharedScrollbarOffsets;
		if (m != null && m.gravity > 0) {
			float scrollY = m.right;
			float range = m.gravity - m.left;
			float pos = scrollY / range;
			// values can be insane here, clamping them to [0, 1]
			pos = Float.isNaN(pos) ? 0 : pos < 0 ? 0 : Float.isInfinite(pos) || pos > 1 ? 1 : pos;

			indicatorY = pos * (scrollerHeight - thumbHeight - l - t) + l;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean anim = animating;
		final int sm = scrollingMode;
		// Modes -1 and 0 draw nothing of their own unless a fade-out is still running.
		if ((sm == -1 || sm == 0) && !anim) {
			return;
		}

		// Track & thumb
		if (thumbDrawable.getAlpha() != 0) {
			Drawable track = trackDrawable;
			if (track != null) {
				track.draw(canvas);
			}

			// While dragging, the touch owns indicatorY, so it is not recomputed from the offsets.
			if (touchState != 2) {
				updateThumbPosition();
			}

			int l = getPaddingRight();
			// The thumb is right-aligned inside the right padding and drawn at the rounded
			// indicator y.
			int drawLeft = getWidth() - thumbWidth - l;
			int translate = (int) (indicatorY + 0.5f);
			canvas.save();
			canvas.translate(drawLeft, translate);
			Drawable thumb = thumbDrawable;
			thumb.draw(canvas);
			canvas.restore();
		}

		// A-Z indexer
		if (textPaint.getAlpha() != 0) {
			float y = 0;
			int restore = canvas.save();
			// Translate to indexer area
			canvas.translate(startMargin, indexerTop);
			int w = getWidth() - startMargin - endMargin;
			float xEnd = w;

			int charsCount = azChars.length();

			Paint paint = textPaint;
			Paint linePaint = this.linePaint;
			float x = w / 2;
			float textOffset = this.textOffset;
			float itemHeight = this.itemHeight;
			int textColor = paint.getColor();
			int pressedIndex = this.pressedIndex;

			// Background
			Drawable background = azBackground;
			if (background != null) {
				background.draw(canvas);
			}

			// Callbacks raised while selectedDrawable is re-bounded during drawing are ignored by
			// invalidateDrawable.
			skipInvalidate = true;
			Drawable selectedDrawable = this.selectedDrawable;
			Drawable topDrawable = this.topDrawable;

			if (topDrawable != null) {
				// The top slot is highlighted when pressedIndex is -1; the letters then start one
				// slot lower.
				if (pressedIndex == -1 && selectedDrawable != null) {
					int ch = (int) (0 + itemHeight + 0.5f);
					selectedDrawable.setBounds(0, 0, w, ch);
					selectedDrawable.draw(canvas);
				}

				topDrawable.draw(canvas);
				y += itemHeight;
			}

			// Now lines
			for (int i = 0; i < charsCount; i++) {
				charBuffer[0] = azChars.charAt(i);
				// The pressed letter is drawn in selectedColor over the selected background, and
				// the paint colour is restored after it.
				if (i == pressedIndex) {
					paint.setColor(selectedColor);
					if (selectedDrawable != null) {
						selectedDrawable.setBounds(0, (int) (0.5f + y), w, (int) (y + itemHeight + 0.5f));
						selectedDrawable.draw(canvas);
					}
				}
				// A separator line is drawn at the top edge of each slot, except the very first
				// slot of the column.
				if (i != 0 || topDrawable != null) {
					canvas.drawLine(0, y, xEnd, y, linePaint);
				}
				canvas.drawText(charBuffer, 0, 1, x, y + textOffset, paint);
				if (i == pressedIndex) {
					paint.setColor(textColor);
				}
				y += itemHeight;
			}
			skipInvalidate = false;

			canvas.restoreToCount(restore);
		}
	}

	@Override
	public void onDrawForeground(Canvas canvas) {
		// Foreground drawing, including the platform scrollbars, runs only in mode -1.
		if (scrollingMode == -1) {
			super.onDrawForeground(canvas);
		}
	}

	@Override
	public boolean hasOverlappingRendering() {
		// we do fading on the whole view together, so it's better to avoiding leaving mark where overlap is
		return false;
	}

	/**
	 * Lets callbacks from the thumb, selected, background and top drawables reach this view.
	 */
	@Override
	protected boolean verifyDrawable(Drawable who) {
		return thumbDrawable == who || selectedDrawable == who || azBackground == who || topDrawable == who || super.verifyDrawable(who);
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		Drawable d;
		UiUtils.jumpToCurrentStateRecursive(thumbDrawable);
		if ((d = selectedDrawable) != null) {
			UiUtils.jumpToCurrentStateRecursive(d);
		}
		if ((d = topDrawable) != null) {
			UiUtils.jumpToCurrentStateRecursive(d);
		}
	}

	/**
	 * While skipInvalidate is set, every callback is dropped. A thumb callback redraws the whole
	 * view, and other drawables go to the platform handling.
	 */
	@Override
	public void invalidateDrawable(Drawable drawable) {
		if (!skipInvalidate) {
			if (drawable == thumbDrawable) {
				int intrinsicWidth = drawable.getIntrinsicWidth();
				int intrinsicHeight = drawable.getIntrinsicHeight();
				// A thumb with an intrinsic size that changes gets its bounds and cached size
				// updated; skipInvalidate stops the setBounds callback from coming back here.
				if (intrinsicWidth >= 0 && intrinsicHeight >= 0
						&& (intrinsicWidth != thumbWidth || intrinsicHeight != thumbHeight)) {
					thumbWidth = intrinsicWidth;
					thumbHeight = intrinsicHeight;
					skipInvalidate = true;
					drawable.setBounds(0, 0, thumbWidth, thumbHeight);
					skipInvalidate = false;
				}
				invalidate();
			} else {
				super.invalidateDrawable(drawable);
			}
		}
	}

	/**
	 * The thumb follows the view state only in scroller modes, and the background and selection
	 * only in mode 2. selectedColor follows textColors for the new state, with red as fallback.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		final int[] stateSet = getDrawableState();
		final int sm = scrollingMode;

		// trackDrawable state is not updated
		if (sm == 1 || sm == 3) {
			final Drawable thumbDrawable = this.thumbDrawable;
			if (thumbDrawable.isStateful()) {
				thumbDrawable.setState(stateSet);
			}
		}

		if (sm == 2) {
			final Drawable azBackground = this.azBackground;
			if (azBackground != null && azBackground.isStateful()) {
				azBackground.setState(stateSet);
			}
			final Drawable selectedDrawable = this.selectedDrawable;
			if (selectedDrawable != null && selectedDrawable.isStateful()) {
				selectedDrawable.setState(stateSet);
			}
		}

		final ColorStateList textColors = this.textColors;
		if (textColors != null) {
			selectedColor = textColors.getColorForState(stateSet, Color.RED);
		}
	}

	/**
	 * Forwards the touch point to the thumb and the selection drawable, so their state effects
	 * start where the finger is.
	 */
	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		thumbDrawable.setHotspot(x, y);
		Drawable selectedDrawable = this.selectedDrawable;
		if (selectedDrawable != null) {
			selectedDrawable.setHotspot(x, y);
		}
	}

	/**
	 * Drawable visibility follows the view's visibility, without restarting the drawables'
	 * animations.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		boolean visible = visibility == View.VISIBLE;
		thumbDrawable.setVisible(visible, false);

		Drawable selectedDrawable = this.selectedDrawable;
		if (selectedDrawable != null) {
			selectedDrawable.setVisible(visible, false);
		}
		if (topDrawable != null) {
			topDrawable.setVisible(visibility == View.VISIBLE, false);
		}
	}

	/**
	 * Visibility is re-synced on attach, and the drawables are marked invisible on detach below.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		int visibility = getVisibility();
		boolean visible = visibility == View.VISIBLE;
		thumbDrawable.setVisible(visible, false);

		Drawable selectedDrawable = this.selectedDrawable;
		if (selectedDrawable != null) {
			selectedDrawable.setVisible(visible, false);
		}
		if (topDrawable != null) {
			topDrawable.setVisible(visibility == View.VISIBLE, false);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		thumbDrawable.setVisible(false, false);

		Drawable selectedDrawable = this.selectedDrawable;
		if (selectedDrawable != null) {
			selectedDrawable.setVisible(false, false);
		}
		if (topDrawable != null) {
			topDrawable.setVisible(false, false);
		}
	}

	/**
	 * The listener receives the press, active, reset and scroll calls made by setPressed and
	 * notifyIndexerListener.
	 */
	@Override
	public void setListIndexerView(PowerList.ListIndexerView listener) {
		indexerListener = listener;
	}
}

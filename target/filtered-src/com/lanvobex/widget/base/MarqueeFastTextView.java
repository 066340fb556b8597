package com.lanvobex.widget.base;

import common.BusState;
import common.DelayedPostRunnable;
import common.ItemContainer;
import common.LayoutListener;
import common.MarqueeAnimator;
import common.MeasureListener;
import common.TextLine;
import common.TextStyle;
import common.VisibilityAnimator;
import common.VisibilityListener;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lanvobex.widget.player.list.AAItemView;

/**
 * Single-line text that scrolls when it doesn't fit. The phases cycle SLEEP, RESTART (scroll to
 * the end), DELAY, RESTART_R (scroll back), then SLEEP again.
 */
public class MarqueeFastTextView extends FastTextView implements LayoutListener, MeasureListener, VisibilityListener {
	public static final int DEFAULT_MODE = 0;

	// Values for marqueeState.
	static final int	MARQUEE_STOPPED = 0x0;
	/**
	 * STARTING means there is overflow, but the view is hidden or not allowed to scroll. It waits
	 * for updateMarquee to switch to RUNNING.
	 */
	static final int MARQUEE_STARTING = 0x1;
	static final int	MARQUEE_RUNNING = 0x2;

	// Values for phase.
	static final int MARQUEE_NOP = 0x0;
	static final int MARQUEE_SLEEP = 0x1;	// Sleep before scrolling
	static final int MARQUEE_RESTART = 0x2;	// Scroll to the end
	static final int MARQUEE_DELAY = 0x3;	// Sleep at the end
	static final int MARQUEE_RESTART_R = 0x4;	// Scroll back

	private static final int MARQUEE_RESOLUTION = 10;
	private static final int MARQUEE_DELAY_1 = 2000;
	private static final int MARQUEE_DELAY_2 = 3000;

	public final DelayedPostRunnable restartMarquee = new DelayedPostRunnable(MARQUEE_RESOLUTION, this);

	public int marqueeState = MARQUEE_STOPPED;
	public int phase = MARQUEE_NOP;

	public boolean marqueeEnabled = true;

	public int overflowWidth, scrollOffset;

	public MarqueeAnimator marqueeAnimator;

	public boolean parentAllowsMarquee;
	public boolean visible;
	public AccelerateDecelerateInterpolator interpolator;

	public final int maxMarqueeWidth;

	public MarqueeFastTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MarqueeFastTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0, 0);

		maxLines = 1;
		
		// 3000 dp in pixels; density 2 gives 6000 px. Text is measured no wider than this.
		maxMarqueeWidth = (int)(context.getResources().getDisplayMetrics().density * 3000f + 0.5f);
	}

	@Override public final void setTextBuffer(CharArrayBuffer textBuffer, int flags) {
		CharArrayBuffer oldBuffer = this.textBuffer;
		// Only a null buffer or a change in length resets. Same-length text keeps its scroll
		// position.
		if(textBuffer == null || oldBuffer != null && oldBuffer.sizeCopied != textBuffer.sizeCopied) resetMarquee();

		super.setTextBuffer(textBuffer, flags);
	}

	public final void scheduleMarquee(final boolean afterModeChange) {
		if(marqueeState != MARQUEE_RUNNING) return;

		int phase = this.phase;
		boolean restart = false;

		switch(phase) {
			case MARQUEE_RESTART: restart = true; //$FALL-THROUGH$
			case MARQUEE_RESTART_R: {
				MarqueeAnimator marqueeAnimator = this.marqueeAnimator;
				if(marqueeAnimator == null) this.marqueeAnimator = marqueeAnimator = new MarqueeAnimator(this);
				marqueeAnimator.cancel();
				// Scroll speed in px per second
				final int unit = (int)(getResources().getDisplayMetrics().density * 42.5f + 0.5f);
				// scrollOffset is 0 or negative. Forward distance is overflowWidth + scrollOffset;
				// backward distance is -scrollOffset. For example, overflow 170 at 85 px/s from
				// offset 0 takes 2000 ms.
				final float d = restart ? (overflowWidth - (-scrollOffset)) : -scrollOffset;
				final float s = d / unit;

				marqueeAnimator.startX = scrollOffset;
				marqueeAnimator.endX = restart ? -overflowWidth : 0;
				marqueeAnimator.travel = restart ? -d : d;

				// Short overflows of 50 px or less scroll linearly.
				if(overflowWidth > 50) {
					if(interpolator == null) interpolator = new AccelerateDecelerateInterpolator();
					marqueeAnimator.interpolator = interpolator;
				} else {
					marqueeAnimator.interpolator = null;
				}

				marqueeAnimator.start((long)(s * 1000 + 0.5f), true);
				break;
			}
			case MARQUEE_SLEEP:
			case MARQUEE_DELAY: {
				Handler handler = getHandler();
				if(handler != null) {
					DelayedPostRunnable restartMarquee = this.restartMarquee;
					handler.removeCallbacks(restartMarquee);
					// Waits 2 s after a new layout and 3 s between scroll passes.
					handler.postDelayed(restartMarquee, afterModeChange ? MARQUEE_DELAY_1 : MARQUEE_DELAY_2);
				}
				break;
			}
		}
	}

	/** Stop any current marquee animation and abort any pending animations. */
	public final void resetMarquee() {
		if(marqueeState != MARQUEE_STOPPED) {
			if(marqueeState == MARQUEE_RUNNING) stopMarquee();
			phase = MARQUEE_NOP;
			marqueeState = MARQUEE_STOPPED;
			scrollOffset = 0;
		}
	}

	@Override public final void onStateChanged(BusState bs, int stateId, boolean immediate) {
		super.onStateChanged(bs, stateId, immediate);
		
		TextStyle currentStyle = this.currentStyle;
		if(currentStyle != null && !immediate) {
			int mode = currentStyle.mode;
			// Switches to mode 4 only on non-immediate changes whose bus flags have low three bits
			// equal to 2. forceLayout makes layoutLines run again.
			if(mode == 4 && ellipsizeMode != mode && (bs.flags & 7) == 2) {
				ellipsizeMode = mode;
				forceLayout();
			}
		}
		
	}

	/**
	 * Toggles between RUNNING and STARTING as visibility changes. The phase is kept, so scrolling
	 * resumes from the same phase and current offset.
	 */
	public final void updateMarquee() {
		if(visible && parentAllowsMarquee && getBaseAlpha() != 0) {
			if(marqueeState == MARQUEE_STARTING) {
				marqueeState = MARQUEE_RUNNING;
				scheduleMarquee(false);
			}
		} else {
			if(marqueeState == MARQUEE_RUNNING) {
				stopMarquee();
				marqueeState = MARQUEE_STARTING;
			}
		}
	}

	public final void advanceMarquee() {
		if(marqueeState != MARQUEE_RUNNING) return;

		switch(phase) {
			case MARQUEE_RESTART: phase = MARQUEE_DELAY; break;
			case MARQUEE_RESTART_R: phase = MARQUEE_SLEEP; break;
			case MARQUEE_DELAY: phase = MARQUEE_RESTART_R; break;
			case MARQUEE_SLEEP: phase = MARQUEE_RESTART; break;
		}
		scheduleMarquee(false);
	}

	/**
	 * Cancels only the pending work of the current phase. State, phase and offset are left
	 * unchanged.
	 */
	public final void stopMarquee() {
		switch(phase) {
			case MARQUEE_DELAY:
			case MARQUEE_SLEEP: {
				Handler handler = getHandler();
				if(handler != null) handler.removeCallbacks(restartMarquee);
				break;
			}
			case MARQUEE_RESTART_R:
			case MARQUEE_RESTART: {
				VisibilityAnimator marqueeAnimator = this.marqueeAnimator;
				if(marqueeAnimator != null) marqueeAnimator.cancel();
				break;
			}
		}
	}

	public final void updateScrollTarget(boolean start) {
		TextStyle currentStyle = this.currentStyle;
		if(currentStyle != null) {
			int mode = currentStyle.mode;
			// A style mode of -1 leaves ellipsizeMode untouched. start applies the style mode;
			// otherwise savedEllipsizeMode is restored.
			if(mode != -1) {
				if(start) {
					if(ellipsizeMode != mode) {
						ellipsizeMode = mode;
						forceLayout();
					}
				} else {
					if(ellipsizeMode != savedEllipsizeMode) {
						ellipsizeMode = savedEllipsizeMode;
						forceLayout();
					}
				}
			}
		}
	}

	@Override public final void applyAlpha(float alpha) {
		super.applyAlpha(alpha);
		updateMarquee();
	}

	@Override public final void onAttachedToWindow() {
		super.onAttachedToWindow();

		ViewParent parent = getParent();
		// Scrolling is blocked only under an ItemContainer with hideContent set. Such parents must
		// be AAItemView for this cast.
		parentAllowsMarquee = !(parent instanceof ItemContainer) || !((AAItemView)parent).hideContent;
	}

	@Override public final void onDetachedFromWindow() {
		// Reset before super, while the view is still attached, so getHandler can still reach
		// pending callbacks.
		resetMarquee();

		super.onDetachedFromWindow();
	}

	@Override public final void onVisibilityAggregated(boolean isVisible) {
		visible = isVisible;
		updateMarquee();
		super.onVisibilityAggregated(isVisible);
	}

	/** onVisibilityAggregated is not available before API 24, so visibility is tracked here. */
	@Override public final void onVisibilityChanged(View changedView, int visibility) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			visible = visibility == View.VISIBLE && isShown();
			updateMarquee();
		}
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override public final void layoutLines(int width) {
		boolean marqueeEnabled = this.marqueeEnabled;
		// Marquee layout applies only to one line with ellipsizeMode 4.
		if(marqueeEnabled && (maxLines == 1) && (ellipsizeMode == 4)) {
			// First layout with effectively unlimited width (though still restricted by maxMarqueeWidth)
			// to see if we even need to marquee (if text is longer than view width).
			super.layoutLines(maxMarqueeWidth);

			TextLine[] lines = this.lines;
			if(lines != null && lineCount == 1) {
				TextLine line = lines[0];
				// For example, a 400 px line in a 300 px view gives overflow 100.
				int overflow = line.originX - width;
				if(overflow > 0) {
					// Single line is too long, enable scrolling. The line is clipped to the view width and
					// the scroll offset is applied in canvas during drawing (translate).
					maxLineWidth = width;
					line.originX = width;
					line.right = line.left + width;
					if(overflow > 10) {
						this.overflowWidth = overflow;
						int scrollOffset = this.scrollOffset;
						// Clamp the scroll position to the new overflow
						if(scrollOffset < 0 && -scrollOffset > overflow) this.scrollOffset = -overflow;

						// Each new overflow restarts the cycle from SLEEP. It runs now if the view
						// is shown, otherwise it waits in STARTING.
						stopMarquee();
						phase = MARQUEE_SLEEP;
						if(visible && parentAllowsMarquee && getBaseAlpha() != 0) {
							marqueeState = MARQUEE_RUNNING;
							scheduleMarquee(true);
							return;
						}
						marqueeState = MARQUEE_STARTING;
						return;
					} else {
						// Overflow too small (within 10px), do not scroll.
						this.overflowWidth = 0;
						scrollOffset = 0;
					}
				}
			}
		} else {
			// With marquee disabled, any positive ellipsize mode is forced to 3.
			if(!marqueeEnabled && ellipsizeMode > 0) ellipsizeMode = 3;
			super.layoutLines(width);
		}

		// layoutLines can be called by our own code
		resetMarquee();
	}

	@Override public final void drawLines(final Canvas canvas, final TextLine[] lines, final int lineCount, final CharArrayBuffer text, Paint paint) {
		// overflowWidth is non-zero only after the marquee layout path, which clips the line to
		// the view width.
		if(overflowWidth != 0) {
			if(lineCount == 1) {
				final TextLine line = lines[0];
				if(line.textLength > 0) {
					if(strokePaint != null) {
						canvas.drawRect(line.left, line.top + ascentOffset, line.right-1, line.bottom + ascentOffset -1, strokePaint);
					}
					// Restrict drawing horizontally to the line bounds
					canvas.clipRect(line.left, Integer.MIN_VALUE/2, line.right, Integer.MAX_VALUE/2);
					canvas.translate(scrollOffset, 0);

					canvas.drawText(text.data, line.textStart, line.textLength, line.left, line.baseline, paint);
				}

				if(line.ellipsized) {
					canvas.drawText("\u2026", 0, 1, line.ellipsisX, line.baseline, paint);
				}
			}
		} else {
			super.drawLines(canvas, lines, lineCount, text, paint);
		}
	}
}

/*
 * Single-line text view that scrolls overflowing text back and forth. setScrollPosition lays the
 * line out at a wide width, cuts it to the visible width and records the overflow. A four-step
 * cycle then runs: pause, scroll to the end, pause, scroll back. Pauses use a posted Runnable and
 * scrolls use a MarqueeAnimator, and each finished step calls onStepTick to start the next.
 * drawLines shifts the text by scrollOffset. Visibility callbacks and host visibility decide
 * whether the cycle runs, while a text change, detaching or a line that fits resets it.
 */
package com.lanvobex.widget;

import support.TimedAnimator;
import support.HostVisibilityListener;
import support.Scene;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

public class MarqueeFastTextView extends FastTextView implements HostVisibilityListener, Scene.Listener{
	private static final float STANDARD_OPTIMAL_WIDTH = 3000f;

	/**
	 * Holds one of MarqueeMode's three states; only ENABLED_ACTIVE lets steps advance or
	 * animations start.
	 */
	protected int marqueeState = MarqueeMode.DISABLED;
	/**
	 * Horizontal text shift in pixels used by drawLines; while scrolling it runs from 0 down to
	 * minus the rounded overflow.
	 */
	protected int scrollOffset;
	/**
	 * 0 means no cycle; 1 and 3 are pauses, 2 scrolls forward and 4 scrolls back.
	 */
	private int marqueeStep = 0;
	protected boolean marqueeEnabled = true;
	private final int maxScrollWidth;

    /**
     * Posted with a delay for the pause steps; removeCallbacks runs before every post, so at most
     * one is pending on the handler.
     */
    protected Runnable stepRunnable = new Runnable(){
        @Override public final void run(){
        	MarqueeFastTextView.this.onStepTick();
        }
    };
	/**
	 * Pixels by which the measured line exceeded the visible width, recorded in setScrollPosition.
	 */
	private float overflowWidth;
	/**
	 * marqueeActive is the last decision made by updateMarquee; parentVisible tracks the host's
	 * visibility.
	 */
	private boolean marqueeActive, parentVisible;

	public MarqueeFastTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
		// Turns on the marquee branch of setScrollPosition.
		enableScrollFix = 1;
		// Rounded to the nearest pixel, so a density of 2.75 gives 8250.5, which becomes 8250.
		maxScrollWidth = (int)(context.getResources().getDisplayMetrics().density * STANDARD_OPTIMAL_WIDTH + .5f); // 3000dp in pixels
	}

	public MarqueeFastTextView(Context context){
		this(context, null, 0, 0);
	}

	public MarqueeFastTextView(Context context, AttributeSet attrs){
		this(context, attrs, 0, 0);
	}

	/**
	 * @see com.lanvobex.widget.FastTextView#setScrollPosition(int)
	 */
	@Override protected final void setScrollPosition(int position){
		// The marquee branch needs the marquee allowed, the scroll fix on and mode 4; in every
		// other case the base class takes the position as given.
		if(marqueeEnabled && enableScrollFix == 1 && mode == 4){
			super.setScrollPosition(maxScrollWidth);
			Line[] ds = this.ds;
			if(dsCount == 1 && ds != null){
				Line d = ds[0];
				// Example: a line measured at 800 px with position 500 gives an overflow of 300,
				// so the line is cut to 500 px and the text can scroll 300 px.
				float overflow = d.width - position;
				if(overflow > 10){
					this.scrollPosition = position;
					d.width = position;
					d.right = position + d.left;

					overflowWidth = overflow;

					// A cycle is set up only when leaving DISABLED; later calls with a cycle
					// already set up just cut the line again and keep it running.
					if(marqueeState == MarqueeMode.DISABLED){
						stopMarquee();
						marqueeStep = 1;
						// The cycle starts at step 1, the start pause; it runs at once if the view
						// is visible, otherwise it waits for updateMarquee.
						if(marqueeActive){
							marqueeState = MarqueeMode.ENABLED_ACTIVE;
							startMarquee(true);
						} else{
							marqueeState = MarqueeMode.ENABLED_NOT_ACTIVE;
						}
					}
					// Returning here skips resetMarquee, so a running cycle is kept.
					return;
				}
			}
		} else{
			if(!marqueeEnabled && mode > 0){
				mode = 3; // marquee is disabled, leave the marquee mode
			}
			super.setScrollPosition(position);
		}
		// Reached when no marquee applies (the base path, more than one line, or an overflow of 10
		// px or less), so any cycle is cleared.
		resetMarquee();
	}

	/**
	 * Draws only when there is exactly one line. It clips to that line's bounds and translates by
	 * scrollOffset, so a negative offset slides the text left inside the line's box.
	 */
	@Override protected final void drawLines(Canvas canvas, Line[] ds, int count, CharArrayBuffer charBuffer, Paint paint){
		if(count == 1){
			Line d = ds[0];
			if(d.textLength > 0){
				canvas.clipRect(d.left, d.top, d.right, d.bottom);
				canvas.translate(scrollOffset, 0);
				canvas.drawText(charBuffer.data, d.textStart, d.textLength, d.left, d.baseline, paint);
			}
			if(d.ellipsized){
				canvas.drawText("\u2026", 0, 1, d.ellipsisX, d.baseline, paint);
			}
		}
	}

	/**
	 * @see android.view.View#onAttachedToWindow()
	 */
	@Override protected void onAttachedToWindow(){
		super.onAttachedToWindow();

		final ViewParent parent = getParent();
		// A parent that isn't a visibility host counts as visible.
		parentVisible = !(parent instanceof HostVisibilityListener.Host)
												|| ((HostVisibilityListener.Host)parent).isHostVisible();
	}

	/**
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override protected void onDetachedFromWindow(){
		// Cancels any pending step before the base detach runs.
		resetMarquee();

		super.onDetachedFromWindow();
	}

	@Override public final void onHostVisibilityChanged(boolean attached){
		parentVisible = attached;

		updateMarquee(attached && isShown(), getMarqueeProgress());
	}

	/**
	 * @see android.view.View#onVisibilityChanged(android.view.View, int)
	 */
	@Override protected void onVisibilityChanged(View changedView, int visibility){
		// From API 24 onVisibilityAggregated handles visibility, so this path serves only older
		// levels.
		if(Build.VERSION.SDK_INT < 24){
			updateMarquee(visibility == VISIBLE && isShown(), getMarqueeProgress());
		}
		super.onVisibilityChanged(changedView, visibility);
	}

	/**
	 * @see android.view.View#onVisibilityAggregated(boolean)
	 */
	@Override public void onVisibilityAggregated(boolean isVisible){
		updateMarquee(isVisible, getMarqueeProgress());
		super.onVisibilityAggregated(isVisible);
	}

	/**
	 * @see com.lanvobex.widget.FastTextView#onMarqueeProgress(float)
	 */
	@Override protected final void onMarqueeProgress(float progress){
		super.onMarqueeProgress(progress);
		updateMarquee(isShown(), progress);
	}

	private void updateMarquee(boolean active, float progress){
		// Zero progress or a hidden host forces the marquee inactive. Only a change in the
		// combined flag starts or stops the cycle, and only from the matching state.
		if(progress == 0 || !parentVisible){
			active = false;
		}
		if(active != marqueeActive){
			marqueeActive = active;
			if(active){
				if(marqueeState == MarqueeMode.ENABLED_NOT_ACTIVE){
					marqueeState = MarqueeMode.ENABLED_ACTIVE;
					// Resumes at the current step, with the normal pause length rather than the
					// start pause.
					startMarquee(false);
				}
			} else{
				if(marqueeState == MarqueeMode.ENABLED_ACTIVE){
					stopMarquee();
					marqueeState = MarqueeMode.ENABLED_NOT_ACTIVE;
				}
			}
		}
	}

	private void resetMarquee(){
		if(marqueeState != MarqueeMode.DISABLED){
			if(marqueeState == MarqueeMode.ENABLED_ACTIVE){
				stopMarquee();
			}
			marqueeStep = 0;
			marqueeState = MarqueeMode.DISABLED;
			// With the offset cleared, the text is drawn unshifted again.
			scrollOffset = 0;
		}
	}

	/**
	 * @see com.lanvobex.widget.FastTextView#setCharBuffer(CharArrayBuffer, int)
	 */
	@Override public final void setCharBuffer(CharArrayBuffer charBuffer, int charsCount){
		CharArrayBuffer oldBuffer = textBuffer; // we want to detect change of scrolling need
		// A null buffer or a different copied size drops the cycle, so the old overflow and offset
		// aren't carried over to the new text.
		if(charBuffer == null || oldBuffer != null && oldBuffer.sizeCopied != charBuffer.sizeCopied){
			resetMarquee();
		}

		super.setCharBuffer(charBuffer, charsCount);
	}

	private void stopMarquee(){
		// Cancels whatever the current step is using; step 0 has nothing pending.
		switch(marqueeStep){
			case 1:
			case 3:
				Handler handler = getHandler();
				if(handler != null){
					handler.removeCallbacks(stepRunnable);
				}
				break;
			case 2:
			case 4:
				if(marqueeAnimator != null){
					marqueeAnimator.cancel();
				}
				break;
		}
	}

	private void startMarquee(boolean start){
		if(marqueeState == MarqueeMode.ENABLED_ACTIVE){
			final boolean forward; // true - scroll to the text end, false - scroll back to the start
			switch(marqueeStep){
				case 1:
				case 3:// pause
					Handler handler = getHandler();
					if(handler != null){
						handler.removeCallbacks(stepRunnable);
						// Only the first pause of a new cycle waits STEP_PAUSE_START (2000 ms);
						// later pauses wait STEP_PAUSE (3000 ms).
						handler.postDelayed(stepRunnable, start ? MarqueeMode.STEP_PAUSE_START : MarqueeMode.STEP_PAUSE);
					}
					return;
				case 2:// scroll to the text end
					forward = true;
					break;
				case 4:// scroll back to the start
					forward = false;
					break;
				default:
					return;
			}

			// start animation
			MarqueeAnimator animator = this.marqueeAnimator;
			if(animator == null){
				animator = new MarqueeAnimator();
				this.marqueeAnimator = animator;
			}
			animator.cancel();
			// Example: a density of 2 gives (int)(85 + .5) = 85 px/s.
			final int marqueeSpeedNotches = (int)(getResources().getDisplayMetrics().density * MarqueeMode.SPEED + .5f); // animation speed in pixels per second
			// Distance still to cover: forward it is the overflow plus the offset (which is
			// negative), back it is the size of the offset. An overflow of 300 with an offset of
			// -100 gives 200 forward.
			final float totalStepScrollWidth = (forward ? overflowWidth - -scrollOffset : -scrollOffset);
            // Example: 300 px at 85 px/s lasts about 3.53 s, so the animator is started with 3529
            // ms.
            final float duration = totalStepScrollWidth / marqueeSpeedNotches;

            // The animator maps progress p to round(p * scale + offsetBase): forward from 0 with
            // scale -300 runs from 0 to -300, and back from -300 with scale 300 runs to 0.
            animator.offsetBase = scrollOffset;
            animator.endOffset = forward ? -Math.round(overflowWidth) : 0;
            animator.scale = forward ? -totalStepScrollWidth : totalStepScrollWidth;
            animator.start((long)(duration * 1000L + .5f), true);
		}
	}

	private MarqueeAnimator marqueeAnimator;

	public final class MarqueeAnimator extends TimedAnimator{
		public double offsetBase;
		public int endOffset;
		public double scale;

		/**
		 * Snaps to the exact end offset, then advances to the next step.
		 */
		@Override public final void onEnd(boolean cancelled){
			super.onEnd(cancelled);
			if(endOffset != MarqueeFastTextView.this.scrollOffset){
				MarqueeFastTextView.this.scrollOffset = endOffset;
				MarqueeFastTextView.this.invalidate();
			}
			MarqueeFastTextView.this.onStepTick(); // let the step happen
		}

		@Override public final void onProgress(double progress){
			int offset = (int)Math.round(progress * scale + offsetBase);
			if(offset != MarqueeFastTextView.this.scrollOffset){
				MarqueeFastTextView.this.scrollOffset = offset;
				MarqueeFastTextView.this.invalidate();
			}
		}

		protected MarqueeAnimator(){
		}
	}

	protected final void onStepTick(){
		// Only a running marquee advances; steps loop 1→2→3→4→1 and each new step is started at
		// once.
		if(marqueeState == MarqueeMode.ENABLED_ACTIVE){
			switch(marqueeStep){
				case 1: // start pause done -> scroll to the end
					marqueeStep = 2;
					break;
				case 2: // scrolled to the end -> end pause
					marqueeStep = 3;
					break;
				case 3: // end pause done -> scroll back
					marqueeStep = 4;
					break;
				case 4: // scrolled back -> start pause
					marqueeStep = 1;
					break;
			}
			startMarquee(false);
		}
	}

	/**
	 * @see com.lanvobex.widget.FastTextView#onActiveGroupChanged(SceneParams.Entry, int, boolean)
	 */
	@Override public final void onActiveGroupChanged(SceneParams.Entry c, int activeGroupId, boolean arg){
		super.onActiveGroupChanged(c, activeGroupId, arg);
	}

	@Override public final void onClickStateChanged(SceneParams.Entry c, boolean clickState){
		// Switches to the group's pressed mode while pressed and back to defaultMode on release.
		// Nothing changes without a pressed mode, or when the entry's low three flag bits equal 1.
		if(animGroup != null && animGroup.pressedMode != -1 && (c.flags & 7) != 1) {
			if(clickState) {
				if(mode != animGroup.pressedMode) {
					mode = animGroup.pressedMode;
				}
			} else {
				if(mode != defaultMode){
					mode = defaultMode; // restore previous mode
				}
			}
		}
	}

	/**
	 * @see com.lanvobex.widget.FastTextView#onCheckedStateChanged(SceneParams.Entry, boolean, int, int)
	 */
	@Override public final void onCheckedStateChanged(SceneParams.Entry c, boolean checked, int x, int y){
		super.onCheckedStateChanged(c, checked, x, y);
	}

	public static interface MarqueeMode{
		public static final float SPEED = 42.5f; // in dp/sec

		public static final int DISABLED = 0;                    // no marquee
		public static final int ENABLED_NOT_ACTIVE = 1;            // marquee needed, but not running
		public static final int ENABLED_ACTIVE = 2;                // marquee running

		public static final int STEP_PAUSE_START = 2000;        // in ms
		public static final int STEP_PAUSE = 3000;
	}
}

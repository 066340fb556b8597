/*
 * Drives a Scrollable target through several kinds of motion: touch drag with logarithmically
 * damped overscroll, fling, spring back from a top or bottom overshoot, continuous settling at a
 * fixed velocity, and an animated scroll to a requested item. Each motion is a Runnable that
 * re-posts itself on the next animation frame through the target's postOnAnimation, and the shared
 * state field decides which one may still act, so a stale callback returns without moving
 * anything. A fling that runs into an overshoot hands over to the edge spring, and a fling or edge
 * spring that finishes with overshoot left hands over to the decay spring back. Overshoot amounts
 * and flags are read from the target when it is an OvershootStatusProvider, and feedback goes to
 * it when it is an OvershootListener; setListener must supply the target before anything moves.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Overscroll controller handling drag, fling, overshoot spring back,
 * continuous settling and scrolling to a requested item.
 *
 * Output:
 * 	Scrollable.scrollBy()
 * 	OvershootListener.indicateOvershoot()
 *
 */
public final class OverscrollController implements FlingController, FlingController.ScrollFinishListener, FlingController.ItemRequester, FlingController.Settler {

	/** Scrollable to take care of */
	@Nullable
	protected Scrollable target;
	/**
	 * Horizontal or vertical scroll.
	 */
	boolean horizontal;

	/**
	 * Default is 9000
	 */
	protected float scrollDistance;
	/**
	 * Default is 0.75f
	 */
	protected final float flingFriction;

	/**
	 * Scaled minimum fling velocity from ViewConfiguration; onDragMove compares the drag values
	 * against it to decide whether a fling starts.
	 */
	private float minFlingVelocity;

	/** Typical duration of spring back */
	protected final float springDuration;
	/**
	 * Default is 5000000
	 */
	protected float springStrength = 5000 * 1000;

	/**
	 * Fling and decay use the same Bezier curve and the spring back a linear one; each keeps its
	 * own progress, so they can be restarted independently.
	 */
	protected TimedScroller flingScroller;
	protected TimedScroller springBackScroller;
	protected DecayScroller decayScroller;

	/**
	 * Shared with the request animator: scrollRange is the total distance to travel and
	 * lastScrollPos the part already applied, so each frame scrolls only the difference.
	 */
	protected int lastScrollPos;
	protected int scrollRange;

	/** Velocity to use when moving */
	float velocity;

	/**
	 * Each runnable checks for its own state before acting, so switching state is what stops a
	 * loop even when a callback is still queued.
	 */
	protected static final int IN_NOTHING = 0;
	protected static final int IN_DRAG = 1;
	protected static final int IN_CONTINUOUS_MOVE = 2;
	protected static final int IN_TOP_SPRINGBACK = 8;
	protected static final int IN_BOTTOM_SPRINGBACK = 9;
	protected static final int IN_REQUEST = 10;
	protected int state;

	/**
	 * Summed drag distance inside the current overshoot; it is reset to the overshoot itself
	 * whenever the masked status changes, and feeds the damping formula in onTouchEvent.
	 */
	private float accumulatedOvershoot;
	private int lastOvershootStatus = 0;

	/**
	 * Created on the first request and reused afterwards; a running one is cancelled before it is
	 * restarted.
	 */
	private FrameAnimator scrollAnimation;

	/**
	 * Records whether the current edge spring began at the top (true) or bottom (false), so the
	 * edge loop can notice the content crossing from a bottom into a top overshoot.
	 */
	protected boolean overshootAtStart;

	public OverscrollController(Context context, boolean horizontal) {
		// Defaults: overscroll distance 9000 and fling friction 0.75.
		this(context,  9000, 0.75f, horizontal);
	}
	public OverscrollController(Context context, float overscrollDistance, final float flingFriction, boolean horizontal) {
		this.scrollDistance = overscrollDistance;
		this.springDuration = 1500;
		this.flingFriction = flingFriction;
		this.flingScroller = new TimedScroller(new CubicBezier(0.103f, 0.389f, 0.307f, 0.966f));
		this.springBackScroller = new TimedScroller(new CubicBezier(0, 0, 1, 1));
		this.decayScroller = new DecayScroller(new CubicBezier(0.103f, 0.389f, 0.307f, 0.966f));
		this.horizontal = horizontal;

		// Taken in pixels per second as scaled for the display density.
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();

		state = IN_NOTHING;
	}

	/**
	 * Cancels all animations and drops the target
	 */
	@Override
	public final void release() {
		// Cancellations run before the target is cleared because each of them needs the target to
		// remove its posted callbacks; with a null target they would leave runnables queued.
		cancelSpring(true);
		onScrollFinished();
		stop();
		resetState();
		target = null;
	}

	/**
	 * Set the target
	 */
	@Override
	public final void setListener(@NonNull TouchTarget listener) {
		// The listener must be a Scrollable, otherwise the cast throws ClassCastException.
		this.target = (Scrollable) listener;
	}

	/**
	 * Starts a fling if the velocity is enough and springs back an existing overshoot
	 */
	@Override
	public final void onDragMove(float dx, float dy) {
		final Scrollable target = this.target;
		if (target instanceof OvershootStatusProvider) {
			final int status = ((OvershootStatusProvider) target).getOvershootStatus();
			// Only the component along the controller's axis counts toward the fling.
			final float v = horizontal? dx: dy;
			// see if drag speed is enough for fling - and if it is allowed by the status
			if (Math.abs(v) >= minFlingVelocity && (status & 2) == 0 && (status & 0x20) == 0) {
				// if we pull down
				if (v > 0) {
					// A positive value flings only when bit 4 is set, a negative one only when bit
					// 0x40 is set; both also need the two overshoot bits clear.
					if ((status & 4) != 0) {
						startFling(v);
					}
				} else // if pull up
				if ((status & 0x40) != 0) {
					startFling(v);
				}
			}
			// if we're in the top overscroll state - commence spring back
			if ((status & 2) != 0) {
				releaseTopOvershoot(false);
			} else // if we're in the bottom overscroll state - commence spring back
			if ((status & 0x20) != 0) {
				releaseBottomOvershoot();
			}
		}

		// Called on every drag end, whether or not a fling or spring back was started.
		if (target instanceof OvershootListener) {
			((OvershootListener) target).releaseOvershoot();
		}
	}


	/**
	 * This method initiates fling event
	 */
	private void startFling(float velocity) {
		final Scrollable target = this.target;
		if (target != null) {
			// Running springs and flings are stopped without notifying, since a new animation
			// begins at once and no idle state is reported in between.
			cancelSpring(false);
			cancelFling(false);
			this.flingScroller.start(velocity, this.scrollDistance, this.flingFriction);
			this.state = IN_DRAG;
			target.onScrollStart();
			// Passing true drops any queued fling frame first, so only one instance of the
			// runnable is ever pending.
			postFling(true);
		}
	}
	@NonNull
	final Runnable flingRunnable = new Runnable() {
		@Override
		public void run() {
			// Each frame applies the fling delta along the axis, then reads the overshoot to
			// choose the next step.
			final Scrollable target = OverscrollController.this.target;
			if ( target != null && OverscrollController.this.state == IN_DRAG ) {
				float dx = 0, dy;
				dy = OverscrollController.this.flingScroller.computeDelta();
				if (OverscrollController.this.horizontal) {
					dx = dy;
					dy = 0;
				}
				target.scrollBy(dx, dy, false);
				int overshoot = 0;
				int status = 0;
				if (target instanceof OvershootStatusProvider) {
					overshoot = ((OvershootStatusProvider) target).getOvershoot();
					status = ((OvershootStatusProvider) target).getOvershootStatus();
				}
				// Finished: spring back from whichever edge holds overshoot, or go idle and notify
				// when there is none.
				if (OverscrollController. this . flingScroller.finished) {
					if (overshoot > 0 ) {
						OverscrollController. this . releaseTopOvershoot(false);
					} else
					if (overshoot < 0) {
						OverscrollController. this . releaseBottomOvershoot();
					} else {
						OverscrollController. this . state = IN_NOTHING;
						OverscrollController. this . notifyAnimEnded();
					}
				} else {
					if (overshoot != 0) {
						// Still flinging but already past an edge: hand the remaining velocity to
						// the edge spring; the fling runnable is not re-posted, while state stays
						// IN_DRAG so the edge runnable accepts the handover.
						OverscrollController. this . startOvershootSpring(overshoot, status, OverscrollController. this . flingScroller.lastVelocity);
					} else {
						OverscrollController. this . postFling ( false);
					}
				}
			}
		}
	};


	/** Cancel fling event - when we want to interrupt fling IMMEDIATELY */
	private void cancelFling(boolean notify) {
		// Removes both the edge runnable and the fling runnable; the state and the optional
		// notification change only when a fling was actually running.
		Scrollable ar = this.target;
		if (ar != null) {
			cancelFlingCallbacks();
			ar.removeCallbacks(flingRunnable);
			if (this.state == IN_DRAG) {
				this.state = IN_NOTHING;
				if (notify) {
					notifyAnimEnded();
				}
			}
		}
	}
	/**
	 * Called with true to start a loop and with false from inside the loop to queue the next
	 * frame.
	 */
	final void postFling( boolean cancel) {
		Scrollable ar = this.target;
		if (ar != null) {
			if (cancel) {
				ar.removeCallbacks(this.flingRunnable);
			}
			ar.postOnAnimation(this.flingRunnable);
		}
	}
	/**
	 * Commence spring back action after the fling reached the edge
	 *
	 * @param overshoot top or bottom dragged
	 * @param overshootStatus status of overshoot activity
	 * @param velocity current velocity during spring
	 */
	final void startOvershootSpring(int overshoot, int overshootStatus, float velocity) {
		// cancel edge callbacks before restarting them
		cancelFlingCallbacks();
		// Zero overshoot leaves the flag as it was, which the edge runnable relies on when it
		// restarts the spring with 0.
		if (overshoot > 0) { // Top overshoot
			this.overshootAtStart = true;
		} else if (overshoot < 0) { // Bottom overshoot
			this.overshootAtStart = false;
		}
		if (target instanceof OvershootListener) {
			((OvershootListener) target).indicateFlingOvershoot(overshoot, overshootStatus, velocity);
		}
		// The spring starts from the fling's last velocity with springStrength, so the content
		// decelerates past the edge instead of stopping dead.
		this.springBackScroller.start(velocity, this.springStrength, 0);
		postEdgeRunnable(true);
	}

	@NonNull
	final Runnable edgeRunnable = new Runnable() {
		@Override
		public void run() {
			final Scrollable target = OverscrollController.this.target;
			// Runs only in IN_DRAG, the same state as the fling, since the edge spring continues
			// the same gesture.
			if (target != null && OverscrollController.this.state == IN_DRAG) {
				float dx = 0, dy;
				dy = OverscrollController.this.springBackScroller.computeDelta();
				if (OverscrollController.this.horizontal) {
					dx = dy;
					dy = 0;
				}
				target.scrollBy(dx, dy, false);
				int overshoot = 0;
				int status = 0;
				if (target instanceof OvershootStatusProvider) {
					overshoot = ((OvershootStatusProvider) target).getOvershoot();
					status = ((OvershootStatusProvider) target).getOvershootStatus();
				}
				// Crossed into the top overshoot while the spring started from the bottom
				if ( !OverscrollController.this.overshootAtStart && overshoot > 0 ) {
					// The flag is set before the restart because startOvershootSpring with an
					// overshoot of 0 does not change it; the spring restarts from the current
					// velocity.
					OverscrollController. this . overshootAtStart = true;
					OverscrollController. this . startOvershootSpring ( 0, status, OverscrollController. this . springBackScroller.lastVelocity);
				} else if ( OverscrollController. this . springBackScroller.finished ) {
					if (overshoot > 0 ) {
						OverscrollController. this . releaseTopOvershoot(false);
					} else
					if (overshoot < 0) {
						OverscrollController. this . releaseBottomOvershoot();
					} else {
						OverscrollController. this . state = IN_NOTHING;
						OverscrollController. this . notifyAnimEnded();
					}
				} else {
					OverscrollController. this . postEdgeRunnable ( false);
				}
			}
		}
	};
	/**
	 * Removes only the edge runnable; cancelFling removes the fling runnable itself.
	 */
	private void cancelFlingCallbacks() {
		if (this.target != null) {
			this.target.removeCallbacks(this.edgeRunnable);
		}
	}
	final void postEdgeRunnable( boolean removePrevious) {
		Scrollable ar = this.target;
		if (ar != null) {
			if (removePrevious) {
				ar.removeCallbacks(this.edgeRunnable);
			}
			ar.postOnAnimation(this.edgeRunnable);
		}
	}

	@NonNull
	final Runnable springRunnable = new Runnable() {
		@Override
		public void run() {
			final Scrollable target = OverscrollController.this.target;
			// Drives the decay spring back for either edge; the scroller's velocity field acts as
			// the total distance and startOffset as the last applied position.
			if (target != null && (OverscrollController.this.state == IN_BOTTOM_SPRINGBACK ||
					OverscrollController.this.state == IN_TOP_SPRINGBACK)) {
				DecayScroller scroller = OverscrollController.this.decayScroller;
				// Elapsed milliseconds are converted to seconds and divided by the duration, then
				// clamped to 1.
				float progress = Math.min(1.0f,
						(AnimationUtils.currentAnimationTimeMillis() - scroller.startTime) / 1000.0f / scroller.duration);
				float value = scroller.interpolator.evaluate(progress, scroller.invDuration);
				if (value >= 1.0f) {
					scroller.done = true;
					value = 1.0f;
				}
				// Reversed scrollers run from full distance down to zero, others from zero up.
				float position = (scroller.reversed ? 1.0f - value : value) * scroller.velocity;
				// Snap to the end when closer than half a pixel
				if (!scroller.reversed && position >= scroller.velocity - 0.5f || scroller.reversed && position <= 0.5f) {
					scroller.done = true;
					if (!scroller.reversed) {
						position = scroller.velocity;
					} else {
						position = 0.0f;
					}
				}
				// Only the change since the last frame is scrolled; for example position 70 after
				// a previous 80 scrolls by -10 and stores 70.
				float delta = position - scroller.startOffset;
				scroller.startOffset = position;
				float dx = 0, dy = delta;
				if (OverscrollController.this.horizontal) {
					dx = dy;
					dy = 0;
				}
				target.scrollBy(dx, dy, false);
				int overshoot = 0;
				if (target instanceof OvershootStatusProvider) {
					overshoot = ((OvershootStatusProvider) target).getOvershoot();
				}
				// A bottom spring back that carries the content into a top overshoot switches to a
				// top spring back with the faster bounce.
				if (OverscrollController.this.state == IN_BOTTOM_SPRINGBACK && overshoot > 0) {
					OverscrollController.this.releaseTopOvershoot(true);
				} else if (!OverscrollController.this.decayScroller.done) {
					OverscrollController.this.postSpringBack(false);
				} else  {
					OverscrollController. this . state = IN_NOTHING;
					OverscrollController. this . notifyAnimEnded();
				}
			}
		}
	};

	/**
	 * Same pattern as postFling: true clears a queued frame before posting, false only queues the
	 * next frame.
	 */
	final void postSpringBack( boolean remove) {
		Scrollable ar = this.target;
		if (ar != null) {
			if (remove) {
				ar.removeCallbacks(this.springRunnable);
			}
			ar.postOnAnimation(this.springRunnable);
		}
	}

	/** Cancels spring back IMMEDIATELY */
	@Override
	public final void reset() {
		// Unlike cancel(), which starts a spring back, this stops one.
		cancelSpring(true); // true - notify
	}
	/**
	 * Only springback states are changed; the callback is removed in every state.
	 */
	private void cancelSpring(boolean notify) {
		if (this.target != null) {
			this.target.removeCallbacks(this.springRunnable);
			if (this.state == IN_BOTTOM_SPRINGBACK || this.state == IN_TOP_SPRINGBACK) {
				this.state = IN_NOTHING;
				if (notify) {
					notifyAnimEnded();
				}
			}
		}
	}

	/**
	 * Springs back the current overshoot, if any
	 */
	@Override
	public final void cancel() {
		// Top overshoot is checked first; bottom overshoot is released only when bit 1 is also
		// clear.
		if (this.target instanceof OvershootStatusProvider) {
			final OvershootStatusProvider ar = (OvershootStatusProvider) this.target;
			int overshoot = ar.getOvershoot();
			int overshootStatus = ar.getOvershootStatus();
			if (overshoot != 0) {
				if ((overshootStatus & 2) != 0) {
					releaseTopOvershoot(false);
				} else
				if ((overshootStatus & 0x20) != 0 && ( overshootStatus & 1) == 0) {
					releaseBottomOvershoot();
				}
			}
		}
	}

	/**
	 * Cancels fling and spring quietly, then starts a reversed decay over the current positive
	 * overshoot; fastBounce passes 0.25 instead of 0.5 as the second argument.
	 */
	protected final void releaseTopOvershoot(boolean fastBounce) {
		final Scrollable target = this.target;
		if (target != null) {
			cancelSpring(false);
			cancelFling(false);
			if (target instanceof OvershootStatusProvider) {
				OvershootStatusProvider ovr = (OvershootStatusProvider) target;
				int ovVal = ovr.getOvershoot();
				int status = ovr.getOvershootStatus();
				// Nothing starts unless the overshoot is positive and bit 2 is set, so the state
				// is left as the cancellations set it.
				if (ovVal > 0 && (status & 2) != 0) {
					this.decayScroller.start(ovVal, 0 + (fastBounce ? 0.25f : 0.5f), this.springDuration, true);
					this.state = IN_TOP_SPRINGBACK;
					postSpringBack(true);
				}
			}
		}
	}

	/**
	 * Mirror of releaseTopOvershoot for a negative overshoot with bit 0x20: the distance is passed
	 * as -ovVal so it is positive, and the scroller is not reversed.
	 */
	public final void releaseBottomOvershoot() {
		final Scrollable target = this.target;
		if (target != null) {
			cancelSpring(false);
			cancelFling(false);
			if (target instanceof OvershootStatusProvider) {
				int ovVal = ((OvershootStatusProvider) target).getOvershoot();
				int status = ((OvershootStatusProvider) target).getOvershootStatus();
				if (ovVal < 0 && (status & 0x20) != 0) {
					this.decayScroller.start(-ovVal, 0.5f, this.springDuration, false);
					this.state = IN_BOTTOM_SPRINGBACK;
					postSpringBack(true);
				}
			}
		}
	}

	/**
	 * Decides if the touch is a scroll along this controller's axis
	 */
	@Override
	public final boolean handleTouch(MotionEvent ev, PointF lastEventPxy, float lastNotifiedX, float lastNotifiedY) {
		// A new touch sequence restarts overshoot accumulation.
		this.lastOvershootStatus = 0;
		// True only when the move along the controller's axis is strictly larger; for example a
		// horizontal controller with X -30 and Y 10 accepts, while equal values are rejected.
		return this.horizontal && Math.abs(lastNotifiedX) > Math.abs(lastNotifiedY) || !this.horizontal && Math.abs(lastNotifiedY) > Math.abs(lastNotifiedX);
	}

	/** Performs touch scroll handling */
	@Override
	public final void onTouchEvent(MotionEvent ev, float x, float y, PointF lastEventPxy) {
		final Scrollable target = this.target;
		if (target != null) {
			float dy = 0, dx = 0;
			if (this.horizontal) {
				dx = x - lastEventPxy.x;
			} else {
				dy = y - lastEventPxy.y;
			}
			// The move is applied tentatively first, so the overshoot it produces can be read and
			// damped before commitScroll makes it final.
			if (target.scrollByNoCommit(dx, dy, true)) { // no commit yet
				// So if we drag over the edge - apply overshoot transformations
				if (target instanceof OvershootStatusProvider) {
					OvershootStatusProvider ovr = (OvershootStatusProvider) target;
					final int ov = ovr.getOvershoot();
					int status = ovr.getOvershootStatus();
					// When bit 0x1000 is set the damped movement is dy, otherwise dx.
					boolean swipeToRefresh = (status & 0x1000) != 0;
					float mv = swipeToRefresh ? dy : dx;
					// Drop the bottom overshoot flag while a top flag is set
					if ((status & 0x20) != 0 && (status & 3) != 0) {
						status &= ~0x20;
					}
					if (ov != 0) {
						// Only bits 2 and 0x20 decide whether the overshoot status changed.
						final int statusToTest = status & 0x22;
						float nov;
						// On a change the listener receives the whole overshoot as nov and the
						// accumulation restarts from it; otherwise it receives just this move and
						// the move is added.
						if (this.lastOvershootStatus != statusToTest) { // status has changed
							this.lastOvershootStatus = statusToTest;
							this.accumulatedOvershoot = ov;
							nov = ov;
						} else {
							this.accumulatedOvershoot += mv;
							nov = mv;
						}
						if (target instanceof OvershootListener) {
							((OvershootListener) target).indicateOvershoot(ov, status, x , y, nov);
						}
					} else {// ov is 0
						this.lastOvershootStatus = 0; // reset
					}

					// If we're dragging further into the top/bottom overshoot - do overscroll
					if ((ov > 0 && mv > 0) || (ov < 0 && mv < 0)) {
						float oDx = Math.abs(this.accumulatedOvershoot);
						float cOv = Math.abs(ov);
						// Skipped when the target reports a negative or Integer.MAX_VALUE maximum,
						// so the move then stays undamped.
						int m = ovr.getMaxOvershoot();
						if (m >= 0 && m != Integer.MAX_VALUE ) {
							float divider = m / 4f;
							// Example with maximum 400: divider 100; accumulated 100 and overshoot
							// 80 give v = 80 - 100·ln 2 ≈ 10.7, so a move of 20 is limited to
							// 10.7.
							float v = cOv - divider * (float) Math.log((oDx / divider) + 1);
							// Flattening - overscroll is slow
							if (v < Math.abs(mv)) {
								mv = ov < 0 ? -v : v;
							}
							float correctionX;
							float correctionY;
							if (swipeToRefresh) {
								correctionX = 0;
								correctionY = -mv;
							} else {
								correctionX = -mv;
								correctionY = 0;
							}
							// The correction is folded into dx and dy so the committed move
							// matches what scrollByNoCommit applied; in the example dx 20 becomes
							// 9.3.
							dx += correctionX;
							dy += correctionY;
							target.scrollByNoCommit(correctionX, correctionY, true);
						}
					}
				}

				// Commit final transform
				target.commitScroll(dx, dy, true);
			}
		}
	}

	/**
	 * True in any active state, including a request animation.
	 */
	public final boolean isScrolling() {
		return this.state != IN_NOTHING;
	}

	/** Finish scrolling action - to cancel all animations */
	@Override
	public final void onScrollFinished() {
		// Notifies only if a fling was running; resetState also unpins and cancels a request
		// animation.
		cancelFling(true);
		resetState();
	}

	protected final void notifyAnimEnded() {
		if (this.target != null) {
			this.target.onScrollAnimEnded();
		}
	}

	/**
	 * Settle content via continuous scrolling.
	 *
	 * @param reverse - if false, the velocity is negated
	 * @param velocity - scroll velocity in pixels per second
	 * @param listener - listens to each particular move, may be null
	 */
	@Override
	public final void settle(boolean reverse, float velocity, ProgressListener listener) {
		// A request is dropped and the controller's own fling ended before settling, while a
		// running spring back keeps control and the call is ignored.
		if (this.state == IN_REQUEST) {
			resetState();
		} else
		if (this.state == IN_DRAG) {
			// our own fling - finish it
			onScrollFinished();
		} else
		if (this.state == IN_BOTTOM_SPRINGBACK || this.state == IN_TOP_SPRINGBACK) {
			// spring back in progress
			return;
		}
		// For example 600 with reverse false moves at -600 pixels per second.
		this.velocity = reverse ? velocity : -velocity;
		this.endCallback = listener;
		// When already settling only velocity and listener are replaced; the frame clock is not
		// reset and no second loop is posted.
		if (this.state != IN_CONTINUOUS_MOVE) {
			this.lastFrameTime = AnimationUtils.currentAnimationTimeMillis();
			this.state = IN_CONTINUOUS_MOVE;
			postContinuousScroll(true);
		}
	}

	final void postContinuousScroll(boolean cancel) {
		Scrollable target = this.target;
		if ( target != null ) {
			if (cancel) {
				target.removeCallbacks(this.continuousScrollRunnable);
			}
			target.postOnAnimation(this.continuousScrollRunnable);
		}
	}

	/**
	 * Time of the previous continuous frame, used to scale each step by real elapsed time.
	 */
	long lastFrameTime;
	ProgressListener endCallback;

	@NonNull
	final Runnable continuousScrollRunnable = new Runnable() {
		@Override
		public void run() {
			final Scrollable target = OverscrollController.this.target;
			if (target != null && OverscrollController.this.state == IN_CONTINUOUS_MOVE) {
				final long now = AnimationUtils.currentAnimationTimeMillis();
				final long frameDt = now - OverscrollController.this.lastFrameTime;
				OverscrollController.this.lastFrameTime = now;
				float dx = 0, dy;
				// Pixels moved this frame: 600 pixels per second over 16 ms gives 9.6.
				dy = OverscrollController.this.velocity * frameDt / 1000f;
				if ( target instanceof OvershootStatusProvider ) {
					int ov = ( (OvershootStatusProvider) target ).getOvershoot();
					// stop when moving further into the overshoot
					if ( ov > 0 && OverscrollController.this.velocity > 0 || ov < 0 && OverscrollController.this.velocity < 0 ) {
						OverscrollController. this . stop ();
						return;
					}
				}
				if (OverscrollController.this.horizontal) {
					throw new RuntimeException("TODO");
				}
				// The listener hears of the step only when the target accepts the move, and before
				// it is committed.
				if ( target.scrollByNoCommit(dx, dy, false)) {
					if ( OverscrollController. this . endCallback != null ) {
						OverscrollController. this . endCallback.onProgress(dy);
					}
					target.commitScroll(dx, dy, false);
				}
				// State is checked again because stop() may have been called during this frame;
				// then the loop ends.
				if (OverscrollController.this.state == IN_CONTINUOUS_MOVE) {
					OverscrollController. this . postContinuousScroll(false);
				}
			}
		}
	};

	/** Cancel settling action immediately */
	@Override
	public final void stop() {
		// The callback is removed in any state, but listener and state are cleared only when
		// settling.
		if (this.target != null) {
			this.target.removeCallbacks(this.continuousScrollRunnable);
		}
		if (this.state == OverscrollController.IN_CONTINUOUS_MOVE) {
			this.endCallback = null;
			this.state = IN_NOTHING;
		}
	}

	@Override
	public final void onRequest(int item, ScrollPositionable scroller) {
		// Requests act only for a PositionList target that allows touch moves and a SectionLayout
		// scroller.
		if (this.target instanceof PositionList && scroller instanceof SectionLayout) {
			PositionList pl = (PositionList) this.target;
			if (pl == null || !pl . isTouchMoveAllowed ()) {
				return;
			}
			SectionLayout g = (SectionLayout)scroller;
			// Every other motion is cancelled before measuring, so nothing else scrolls the list
			// during the request.
			cancelSpring(true); // true - notify
			onScrollFinished();
			cancelFlingCallbacks();
			// clamp item
			int count = pl.getCount();
			// Example with 10 items: 12 becomes 9, -3 becomes 0; an empty list always uses 0.
			if (item < 0 || count == 0) {
				item = 0;
			} else if (item >= count) {
				item = count - 1;
			}
			int topIndex = g.startIndex;
			int endIndex = g.endIndex;
			int itemHeight = g.section != null ? g.section.getItemCount() : 0;
			int visibleRange = g.getViewSize();
			int contentFieldSize = g.scrollOffset;
			int contentPaddingFrontward = g.contentRect.top;
			int layoutStart = g.roundedPosition.y;
			int visibleCount = g.visibleCount;
			if (topIndex >= 0 && endIndex >= 0 && visibleRange > 0) {
				int[] items = {item, topIndex, endIndex};
				int posDiff = 0;
				int itemInLine;
				int foregroundRow;
				int topRow;
				int endRow;
				int rowsAhead;
				int animDuration;
				itemInLine = g.columns;
				// Rows come from dividing by the column count: with 3 columns item 7 is in row 2.
				foregroundRow = item / itemInLine;
				topRow = topIndex / itemInLine;
				endRow = endIndex / itemInLine;
				// With a scroll offset of 50 and 20 visible items this gives ceil(2.5) = 3 rows
				// kept clear before the end.
				rowsAhead = (int) Math.ceil((float) contentFieldSize / visibleCount);
				// The request ends here when the item already lies strictly inside the visible
				// range.
				if (item > topIndex && item < endIndex - rowsAhead && (itemInLine == 1 || foregroundRow > topRow && foregroundRow < endRow - rowsAhead)) {
					// item is already on screen
					return;
				}
				// Items in the first or last visible row get the shorter 200, others 300.
				animDuration = (foregroundRow == topRow || foregroundRow == endRow ? 200 : 300);
				if (foregroundRow <= topRow) {
					// At the very top of the list with the first row already shown, no scroll
					// happens and posDiff stays 0.
					if (topRow != 0 || foregroundRow != 0 || ( - layoutStart) >= itemHeight ) { // don't scroll if we're on the top of list
						// measureItems rewrites the array in place; the values read afterwards are
						// its results, not the original indices.
						g.measureItems(items, false);
						posDiff = -(items[0] - items[1]) - (itemHeight + layoutStart) + contentPaddingFrontward;
					}
				} else {
					if (foregroundRow >= endRow - rowsAhead ) {
						g.measureItems(items, true);
						int backgroundRange = items[0];
						int rangeStart = items[1];
						int rangeEnd = items[2];
						posDiff = visibleRange - (rangeEnd - rangeStart) - (itemHeight + layoutStart) - contentFieldSize - (backgroundRange - rangeEnd + visibleCount);
						// Scrolling toward the end is cancelled when the whole range fits the
						// view, and a positive result is dropped, so this branch only yields zero
						// or a negative distance.
						if (backgroundRange <= visibleRange) {
							posDiff = 0;
						} else if (posDiff > 0 ) {
							posDiff = 0;
						}
					}
				}

				// A zero distance leaves state and animator untouched.
				if (posDiff != 0) {
					this.scrollRange = posDiff;
					this.lastScrollPos = 0;
					FrameAnimator sa = this.scrollAnimation;
					if ( sa == null ) {
						sa = new FrameAnimator() {
							@Override
							protected final void onUpdate(double progress) {
								final PositionList pl = (PositionList) OverscrollController.this.target;
								if ( pl == null ) {
									// The animation cancels itself once the target is gone, touch
									// moves are no longer allowed, or another motion has left
									// IN_REQUEST.
									cancel();
								} else if (!pl.isTouchMoveAllowed()) {
									cancel();
								} else if (OverscrollController.this.state != IN_REQUEST) {
									cancel();
								} else {
									// Example: scrollRange 300 at progress 0.5 gives pos 150, and
									// only the part not yet applied is scrolled.
									int pos = (int) Math.round(OverscrollController.this.scrollRange * progress);
									int diff = pos - OverscrollController.this.lastScrollPos;
									OverscrollController.this.lastScrollPos = pos;
									pl.scrollBy(0, diff, false);
								}
							}
						};
						this.scrollAnimation = sa;
					} else {
						sa.cancel();
					}
					// The deceleration factor grows with distance and is capped: 2000 pixels give
					// 1.002, and a million or more give 2.
					float f = Math.min(1000_000, Math.abs(posDiff)) / 1000_000f + 1;
					sa.interpolator = new DecelerateInterpolator(f);
					// Pinning happens only on entering IN_REQUEST; resetState undoes it when the
					// state leaves IN_REQUEST.
					if (this.state != IN_REQUEST) {
						this.state = IN_REQUEST;
						if (pl instanceof PowerList) {
							((PowerList) pl).setMoveableAbPinned(true);
						}
					}
					// Starts the reused animator with the 200 or 300 chosen above.
					sa  . startDelayed (animDuration);
				}
			}
		}
	}

	private void resetState() {
		// Unpinning only follows a request, the only state that pins.
		if (this.state == IN_REQUEST ) {
			if (this.target instanceof PowerList ) {
				((PowerList) this.target).setMoveableAbPinned(false);
			}
		}
		this.state = IN_NOTHING;
		// Cancelling the animator here also stops a request that was still running.
		if (this.scrollAnimation != null ) {
			this.scrollAnimation.cancel();
		}
	}

}

/*
 * Turns a stream of MotionEvents into a tap, a one-finger drag or a two-finger zoom that can end
 * in a fling. A state field moves from STATE_READY to STATE_TOUCHED when a touch is accepted, then
 * to STATE_DRAG or STATE_ZOOMING after touch slop, and from zooming to STATE_FLINGING when a
 * finger lifts. Primary and secondary pointer ids, a reference point and a VelocityTracker are
 * shared across calls. A drag hands its moves and final velocity to the TouchCallback from
 * startDrag; a zoom sends scale changes and a separation speed to the delegate found through
 * ViewResolver. onTouchDown is the outer entry and forwards every action except ACTION_DOWN to
 * onTouchMove.
 */
package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class TouchGestureController implements TouchEventHandler, TouchEventHandler.FlingControllerProvider, TouchEventHandler.ScrollStateCheck {
	@NonNull
	public final FlingController host;
	private final float maxFlingVelocity;
	private final int touchSlop;

	@Nullable
	protected VelocityTracker velocityTracker;

	@NonNull
	private final PointF firstPoint = new PointF();
	@NonNull
	private final PointF pointerPoint = new PointF();

	/**
	 * Holds one of the STATE_ constants; isReady compares it with 0, the value of STATE_READY.
	 */
	protected int state;
 	/**
 	 * -1 means no pointer is tracked in that role.
 	 */
 	private int primaryPointerId = -1;
	private int secondaryPointerId = -1;

	@Nullable
	protected TouchTarget touchHandler;

	protected ScrollDelegate activeListener;

	private float startAngle;

	/**
	 * Finger separation when the second pointer went down, reset to the separation at which
	 * zooming began; it is kept at least 1 because it divides the scale.
	 */
	private float startDistance;

	/**
	 * Last reported ratio of the current separation to startDistance; it is set to 1 when a zoom
	 * begins.
	 */
	private float scale;

	private TouchCallback activeDrag;

	public TouchGestureController(Context context, @NonNull FlingController host) {
		final ViewConfiguration vc = ViewConfiguration.get(context);
		this.host = host;
		this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		this.touchSlop = vc.getScaledTouchSlop();
	}

	/** Shortcut to set both this.touchHandler and this.host.setListener(). */
	@Override
	public final void setOverscroll(@NonNull TouchTarget touchTarget) {
		touchHandler = touchTarget;
		host.setListener(touchTarget);
	}

	/**
	 * Returns the tracker to the pool, releases the fling controller and forgets all pointers and
	 * the listener, so the next touch starts from STATE_READY.
	 */
	@Override
	public final void onReset() {
		final VelocityTracker velocityTracker = this.velocityTracker;
		if (velocityTracker != null) {
			velocityTracker.clear();
			velocityTracker.recycle();
			this.velocityTracker = null;
		}
		host.release();
		secondaryPointerId = primaryPointerId = -1;
		state = STATE_READY;
		activeListener = null;
	}

	@Override
	@NonNull
	public final FlingController getFlingController() {
		return host;
	}

	@Override
	public final boolean isReady() {
		return state == 0;
	}

	@Override
	public final int onTouchMove(MotionEvent event) {
		// Without a touch target every event is ignored and 0 is returned.
		final TouchTarget touchHandler = this.touchHandler;
		if (touchHandler == null) return 0;
		final PointF firstPoint = this.firstPoint;
		final PointF pointerPoint = this.pointerPoint;
		final VelocityTracker velocityTracker = this.velocityTracker;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				beginTouch(event);
				return 0;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				// A pointer-down with no primary pointer starts the gesture as ACTION_DOWN would.
				if (primaryPointerId == -1) {
					beginTouch(event);
				}
				if (state != 0) {
					if (velocityTracker != null) {
						addVelocityMovement(velocityTracker, event);
					}
					// Only the first extra pointer becomes secondary. Its distance from
					// firstPoint, at least 1, is the zoom baseline.
					if (secondaryPointerId == -1) {
						final int secondaryIndex = event.getActionIndex();
						final int secondaryPointerId = event.getPointerId(secondaryIndex);
						this.secondaryPointerId = secondaryPointerId;
						pointerPoint.set(event.getX(secondaryIndex), event.getY(secondaryIndex));
						float dx = pointerPoint.x - firstPoint.x;
						float dy = pointerPoint.y - firstPoint.y;
						startDistance = Math.max(1, (float)Math.sqrt(dx * dx + dy * dy));
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Moves are ignored before a touch is accepted and after a zoom has turned into a
				// fling.
				if (state == STATE_READY || state == STATE_FLINGING) return 1;

				final int primaryIndex = event.findPointerIndex(primaryPointerId);
				if (primaryIndex == -1) return 1;

				if (velocityTracker != null) {
					addVelocityMovement(velocityTracker, event);
				}

				final float x = event.getX(primaryIndex);
				final float y = event.getY(primaryIndex);

				if (secondaryPointerId != -1) {
					final int secondaryIndex = event.findPointerIndex(secondaryPointerId);
					if (secondaryIndex != -1) {
						final float x2 = event.getX(secondaryIndex);
						final float y2 = event.getY(secondaryIndex);

						firstPoint.set(x, y);
						pointerPoint.set(x2, y2);

						float dx = x2 - x;
						float dy = y2 - y;

						final float dist = (float)Math.sqrt(dx * dx + dy * dy);
						final float startDist = Math.max(1, startDistance);

						// Example: with a 200 px baseline and fingers now 300 px apart, scale is
						// 1.5. If the last scale was 1.2, deltaScale is -0.3, so notifyTransform
						// calls scrollBy(0.3, -0.5).
						if (state == STATE_ZOOMING) {
							angle(dx, dy);
							final float scale = dist / startDist;
							final float deltaScale = this.scale - scale;
							this.scale = scale;

							notifyTransform(scale, deltaScale);
						} else if (touchHandler instanceof ViewResolver && touchHandler.isTouchMoveAllowed()) {
							final float delta = dist - startDist;
							if (Math.abs(delta) >= touchSlop) {
								final boolean forward = delta > 0;
								final ScrollDelegate zoomHandler = ((ViewResolver)touchHandler).resolve(FlingTarget.class, forward);

								if (zoomHandler != null) {
									state = STATE_ZOOMING;
									startAngle = angle(dx, dy);
									startDistance = Math.max(1, dist);
									scale = 1;
									activeListener = zoomHandler;
								}
							}
						}
					}
				} else {
					// During a drag the callback gets each move together with the previous point,
					// and then firstPoint advances to the current one.
					if (state == STATE_DRAG) {
						activeDrag.onTouchEvent(event, x, y, firstPoint);
						firstPoint.set(x, y);
					} else {
						final float dx = x - firstPoint.x;
						final float dy = y - firstPoint.y;

						// wait for touchSlop
						if (Math.abs(dx) >= touchSlop || Math.abs(dy) >= touchSlop) {
							// firstPoint moves touchSlop toward the finger on each axis that
							// crossed it, so the drag begins from the slop edge. With start x 100,
							// slop 8 and the finger at 120, firstPoint.x becomes 108.
							if (Math.abs(dx) >= touchSlop) {
								firstPoint.x += (dx > 0) ? touchSlop : -touchSlop;
							}
							if (Math.abs(dy) >= touchSlop) {
								firstPoint.y += (dy > 0) ? touchSlop : -touchSlop;
							}

							if (touchHandler.isTouchMoveAllowed()) {
								activeDrag = startDrag(event, firstPoint, dx, dy);
								if (activeDrag != null) {
									state = STATE_DRAG;
								} else {
									// If nothing takes the drag, the reference point jumps to the
									// finger and slop is measured afresh.
									firstPoint.set(x, y);
								}
							}
						}
					}
				}
				// Returns 1 once the gesture is more than a plain touch, and 0 while it is still
				// only touched.
				return state != STATE_TOUCHED ? 1 : 0;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if (state == STATE_READY) {
					return 0;
				}
				// Velocity is computed in pixels per second, capped at the system's maximum fling
				// velocity.
				if (state != STATE_FLINGING && velocityTracker != null) {
					addVelocityMovement(velocityTracker, event);
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				}

				if (state == STATE_DRAG) {
					final float velocityX, velocityY;
					if (velocityTracker != null) {
						velocityX = velocityTracker.getXVelocity(primaryPointerId);
						velocityY = velocityTracker.getYVelocity(primaryPointerId);
					} else {
						velocityX = velocityY = 0f;
					}
					// A drag ends by handing the primary pointer's lift-off velocity to its
					// callback.
					activeDrag.onDragMove(velocityX, velocityY);
				}
				activeDrag = null;
				endGesture();
				// Taken before state is reset, so a tap, still STATE_TOUCHED, reports 0 and any
				// other gesture reports 1.
				final int result = state == STATE_TOUCHED ? 0 : 1;

				if (state != STATE_READY) {
					if (velocityTracker != null) {
						velocityTracker.recycle();
					}
					this.velocityTracker = null;

					primaryPointerId = secondaryPointerId = -1;
					state = STATE_READY;
					activeListener = null;
				}
				return result;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				if (velocityTracker != null) {
					addVelocityMovement(velocityTracker, event);
				}

				final int index = event.getActionIndex();
				if (secondaryPointerId != -1) {
					// Lifting a finger mid-zoom turns the relative pointer velocity into a
					// separation speed. At 200 px apart with a relative x velocity of 500 px/s,
					// the gap 0.01 s later is 205, so sx = 5 / 0.01 = 500. flingBy gets sx and sx
					// divided by the baseline, here 500 / 200 = 2.5, and the state becomes
					// STATE_FLINGING.
					if (state == STATE_ZOOMING) {
						float sx = 0;
						if (velocityTracker != null) {
							final float interval = 0.01f;

							velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
							float v1dx = velocityTracker.getXVelocity(primaryPointerId);
							float v1dy = velocityTracker.getYVelocity(primaryPointerId);

							float v2dx = velocityTracker.getXVelocity(secondaryPointerId);
							float v2dy = velocityTracker.getYVelocity(secondaryPointerId);

							if (event.getPointerCount() >= 2) {
                                final float x1 = event.getX(0);
                                final float y1 = event.getY(0);
								final float x2 = event.getX(1);
                                final float y2 = event.getY(1);

								final float dxCurrent = x2 - x1;
								final float dyCurrent = y2 - y1;

								final float distanceCurrent = (float)Math.sqrt(dxCurrent * dxCurrent + dyCurrent * dyCurrent);

								// pointer distance after a short interval at the current velocities
								final float dxFuture = dxCurrent + (v2dx - v1dx) * interval;
								final float dyFuture = (v2dy - v1dy) * interval + dyCurrent;

								final float distanceFuture = (float)Math.sqrt(dxFuture * dxFuture + dyFuture * dyFuture);

								sx = (distanceFuture - distanceCurrent) / interval;
							}
							velocityTracker.clear();
						}

						final float referenceVelocity = Math.max(1, startDistance);

						if (activeListener instanceof FlingTarget) {
							activeListener.flingBy(sx, sx / referenceVelocity);
						}
						state = STATE_FLINGING;
					}
					// The pointer that stays becomes primary and firstPoint moves to it, so later
					// single-finger moves are measured from there.
					final int remainingPointerId;
					if (event.getPointerId(index) == primaryPointerId) {
						remainingPointerId = secondaryPointerId;
					} else {
						remainingPointerId = primaryPointerId;
					}
					if (remainingPointerId != -1) {
						final int remainingIndex = event.findPointerIndex(remainingPointerId);
						if (remainingIndex != -1) {
							firstPoint.set(event.getX(remainingIndex), event.getY(remainingIndex));
						}
						primaryPointerId = remainingPointerId;
					}
					secondaryPointerId = -1;
				}
				return 1;
			}
			default: {
				break;
			}
		}
		return -1;
	}

	protected static final int
			STATE_READY = 0,
			STATE_TOUCHED = 1,
			STATE_DRAG = 2,
			STATE_ZOOMING = 3,
			STATE_FLINGING = 4;

	public abstract void endGesture();

	public abstract void onReset2();

	/**
	 * Asks the fling controller to take the touch and, if it does, uses it as the drag callback.
	 * Returning null leaves the gesture undecided.
	 */
	protected TouchCallback startDrag(@NonNull MotionEvent event, @NonNull PointF from, float dx, float dy) {
		return host.handleTouch(event, from, dx, dy) ? host : null;
	}

	/**
	 * Runs only when the touch target allows touches; otherwise state is left as it was. Pointer
	 * index 0 becomes primary and a fresh VelocityTracker is obtained. The fling controller is
	 * reset before the onReset2 hook runs.
	 */
	private void beginTouch(@NonNull MotionEvent event) {
		if (touchHandler != null && touchHandler.isTouchAllowed()) {
			state = STATE_TOUCHED;
			primaryPointerId = event.getPointerId(0);
			firstPoint.set(event.getX(), event.getY());
			velocityTracker = VelocityTracker.obtain();
			final VelocityTracker velocityTracker = this.velocityTracker;
			if (velocityTracker != null) {
				addVelocityMovement(velocityTracker, event);
			}
			host.reset();
			onReset2();
			if (touchHandler instanceof Scrollable.NestedScrollCallback) {
				((Scrollable.NestedScrollCallback)touchHandler).onNestedScrollFinished();
			}
		}
	}

	public void addVelocityMovement(@NonNull VelocityTracker velocityTracker, @NonNull MotionEvent event) {
		velocityTracker.addMovement(event);
	}

	/** Reference direction (x, y) the angle is measured from. */
	private static final float REFERENCE_X = 0, REFERENCE_Y = 1;

	/**
	 * Takes atan2 of the cross and dot products of the reference direction with (dx, dy), giving
	 * the signed angle between them in radians, from -π to π.
	 */
	private static float angle(float dx, float dy) {
		return (float)Math.atan2(REFERENCE_X * dy - REFERENCE_Y * dx, REFERENCE_X * dx + REFERENCE_Y * dy);
	}

	protected void notifyTransform(float scale, float deltaScale) {
		if (activeListener instanceof FlingTarget) {
			activeListener.scrollBy(-deltaScale, 1f - scale);
		}
	}

	/**
	 * ACTION_DOWN is not passed on here; it only tells a nested-scroll target that a gesture left
	 * in STATE_TOUCHED is over. Every other action goes to onTouchMove, and up or cancel also
	 * stops nested scrolling. The result is always true.
	 */
	@Override
	public final boolean onTouchDown(MotionEvent event) {
		final TouchTarget touchHandler = this.touchHandler;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (state == STATE_TOUCHED && touchHandler instanceof Scrollable.NestedScrollCallback) {
					((Scrollable.NestedScrollCallback)touchHandler).onNestedScrollFinished();
				}
				break;
			}
			default: {
				onTouchMove(event);
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						if (touchHandler instanceof Scrollable.NestedScrollCallback) {
							((Scrollable.NestedScrollCallback)touchHandler).stopNestedScroll();
						}
						break;
					}
				}
				break;
			}
		}
		return true;
	}
}

package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Draws the glow shown at the edge of a scrollable view when it is pulled past its content bounds.
 * Feed it with {@link #onPull(float, float)}, {@link #onRelease()} and {@link #onAbsorb(int)} and draw it
 * with {@link #drawEffect(Canvas)} while that returns true.
 */
public final class EdgeGlow {
	private final Rect bounds = new Rect();
	private final Paint paint	= new Paint(); // Params for the edge drawables
	private float scaleFactor;
	private float radius;
	public EdgeGlow(int glowColor) {
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(glowColor);
		interpolator = new DecelerateInterpolator();
	}

	private final Interpolator interpolator;

	// Time it will take the effect to fully recede in ms
	private static final int RECEDE_TIME = 600;
	// Time a pull animates before the glow starts decaying in ms
	private static final int PULL_TIME	= 167;
	// Minimum velocity that will be absorbed
	private static final int MIN_VELOCITY = 100;
	/** Max velocity that will be absorbed */
	private static final int MAX_VELOCITY = 10000;
	private float totalPull;
	private float targetX = 0.5f;

	/** Current glow displacement (vertical scale) */
	private float displacement;

	/** Central position offset */
	private float xOffset = 0.5f;
	
	// Current state of the effect
	private int state = STATE_IDLE;
	private static final int STATE_IDLE    = 0;
	private static final int STATE_PULL    = 1;
	private static final int STATE_ABSORB = 2;
	private static final int STATE_RECEDE = 3;
	private static final int STATE_PULL_DECAY = 4;
	
	// Time the current animation was started
	private long startTime;
	// Duration of the current animation in ms
	private float duration;

	/** Controls how much the absorb duration depends on the absorb velocity */
	private static final float ABSORB_VELOCITY_TIME = 0.02f;

	/**
	 * The glow is a circle segment spanning 60 degrees, so the radius is 2 * width * displacement.
	 */
	private static final float SIN_30_DEG = (float) Math.sin(Math.PI / 6);
	private static final float COS_30_DEG = (float) Math.cos(Math.PI / 6);

	public final void setSize(int width, int height, float displacement) {
		// For example, width 400 and displacement 0.5 give r 400 and glowHeight 400 * (1 - 0.866)
		// = 53.6.
		final float r = width * displacement / SIN_30_DEG; // glow radius
		final float glowHeight = r - COS_30_DEG * r; // height of the circle segment above the edge
		// Caps the visible height at the segment built from 0.75 of the view height, e.g. 100
		// gives 150 and then 20.1.
		final float maxDistanceToEdge2 = height * 0.75f / SIN_30_DEG;
		final float distanceToEdge = maxDistanceToEdge2 - COS_30_DEG * maxDistanceToEdge2;
		radius = r;
		// At most 1, e.g. 20.1 / 53.6 = 0.375. A zero glowHeight gives 1 to avoid dividing by
		// zero.
		scaleFactor = glowHeight > 0 ? Math.min(distanceToEdge / glowHeight, 1.f) : 1.f;
		// Keeps left and top. The height is never more than the view height.
		bounds.set(bounds.left, bounds.top, width, (int) Math.min(height, glowHeight));
	}

	public final boolean isFinished() {
		return state == STATE_IDLE;
	}
	
	// Current glow alpha
	private float distance;
	private float targetDistance;

	private float targetDisplacement;
	// Displacement at the start of the current animation
	private float startDistance;
	// Alpha at the start of the current animation
	private float pullDistance;
	
	/**
	 * Pulls the edge effect.
	 *
	 * @param delta Change in pull distance since the last call, as a fraction of the view size. May be 0 or negative.
	 * @param gravity Target horizontal position of the glow, from 0 to 1
	 */
	public final void onPull(float delta, float gravity) {
		final long now = AnimationUtils.currentAnimationTimeMillis();

		targetX = gravity;

		// During a running pull decay, new pulls only update the horizontal target.
		if(state == STATE_PULL_DECAY && now - startTime < duration) {
			return;
		}else {
			if(state != STATE_PULL) {
				// Negative displacement is cleared when a pull starts from another state.
				displacement = Math.max(0f, displacement);
			}

			state = STATE_PULL;
			startTime = now;
			duration = PULL_TIME;
		}

		totalPull += delta;
		// Alpha grows by 0.8 * |delta| per call, capped at 0.5, e.g. 0.1 + 0.8 * 0.2 = 0.26.
		distance = pullDistance = Math.min(0.5f, Math.abs(delta) * 0.8f + distance);
		// Pulling back to or past zero resets the accumulated pull.
		if(totalPull <= 0) {
			totalPull = 0;
			startDistance = 0f;
			displacement = 0f;
		} else {
			// For example, totalPull 0.1 and height 100 give 1 - 0.316 - 0.3 = 0.384, then / 0.7 =
			// 0.548. Below about 2.04 for totalPull * height, the result is 0.
			displacement = startDistance = (float) (Math.max(0.0, 1.0 - 1.0 / Math.sqrt(Math.abs(totalPull) * bounds.height()) - 0.3) / 0.7);
		}

		targetDistance = distance;
		targetDisplacement = displacement;
	}
	
	/**
	 * Release the edge effect. Call this if the user releases their grip on the
	 * widget.
	 */
	public final void onRelease() {
		totalPull = 0;
		// Only pull states recede here. A running absorb keeps animating.
		if(state == STATE_PULL || state == STATE_PULL_DECAY) {
			state = STATE_RECEDE;

			pullDistance = distance;
			startDistance = displacement;

			targetDistance = 0;
			targetDisplacement = 0;
			
			startTime = AnimationUtils.currentAnimationTimeMillis();
			duration = RECEDE_TIME;
		}
	}
	
	/**
	 * Call when the object hits the edge with some velocity.
	 * @param velocity Velocity at which to absorb the motion.
	 */
	public final void onAbsorb(int velocity) {
		state = STATE_ABSORB;
		// Clamped to 100..10000 regardless of sign.
		velocity = Math.min(Math.max(MIN_VELOCITY, Math.abs(velocity)), MAX_VELOCITY);

		startTime = AnimationUtils.currentAnimationTimeMillis();
		// Duration is in ms, e.g. velocity 1000 gives 0.15 + 20 = 20.15.
		duration = 0.15f + (velocity * ABSORB_VELOCITY_TIME);

		pullDistance = 0.3f;
		startDistance = Math.max(displacement, 0f);

		// velocity / 100 is integer division, e.g. 1000 gives 10 * 1000 * 0.000075 + 0.025 =
		// 0.775. The result is capped at 1.
		targetDisplacement = Math.min(0.025f + (velocity / 100 * velocity) * 0.00015f / 2f, 1f);
		// Alpha target stays between 0.3 and 0.5, e.g. 1000 gives 0.06, which is raised to 0.3.
		targetDistance = Math.max(pullDistance, Math.min(velocity * 6 * 1e-05f, 0.5f));
		targetX = 0.5f;
	}

	/**
	 * @param canvas Canvas to draw into
	 * @return true if drawing should continue on the next frame, false otherwise.
	 */
	public final boolean drawEffect(Canvas canvas) {
		long time = AnimationUtils.currentAnimationTimeMillis();
		float quad = Math.min((time - startTime) / duration, 1f);
		
		float interpol = interpolator.getInterpolation(quad);
		distance = pullDistance + (targetDistance - pullDistance) * interpol;
		displacement = startDistance + (targetDisplacement - startDistance) * interpol;
		// Moves halfway to the target each frame, e.g. 0.5 toward 1 gives 0.75 and then 0.875.
		xOffset = (xOffset + targetX) / 2f;
		// Progress of 0.999 counts as finished to absorb float rounding.
		if(quad >= 0.999f) {
			switch(state) {
				case STATE_PULL: {
					// Pull complete, start decaying
					state = STATE_PULL_DECAY;
					startTime = AnimationUtils.currentAnimationTimeMillis();
					duration = 2000;

					pullDistance = distance;
					startDistance = displacement;

					targetDistance = 0;
					targetDisplacement = 0;
					break;
				}
				case STATE_ABSORB: {
					// Absorb complete, start receding
					state = STATE_RECEDE;
					startTime = AnimationUtils.currentAnimationTimeMillis();
					duration = RECEDE_TIME;

					pullDistance = distance;
					startDistance = displacement;

					targetDistance = 0;
					targetDisplacement = 0;
					break;
				}
				case STATE_RECEDE:
					state = STATE_IDLE;
					break;
				// startTime is not reset here, so the next frame already counts as complete and
				// goes idle.
				case STATE_PULL_DECAY:
					state = STATE_RECEDE;
					break;
				default:
					break;
			}
		}
		
		final float centerX = bounds.centerX(), bc = bounds.height() - radius;
		// Displacement above 1 is clamped. The scale pivots on the top edge.
		canvas.scale(1f, Math.min(this.displacement, 1f) * scaleFactor, centerX, 0);

		boolean t = false;
		// Shift of up to a quarter of the width, e.g. xOffset 1 on width 400 gives +100.
		float offs = (Math.max(0, Math.min(xOffset, 1f)) - 0.5f) * bounds.width() / 2f;
		// Alpha 0.5 maps to 127.
		paint.setAlpha((int) (distance * (float) 255));
		canvas.drawCircle(centerX + offs, bc, radius, paint);

		// Returns true for the frame that ends a recede here, so that frame is still redrawn.
		if(state == STATE_RECEDE && displacement == 0) { state = STATE_IDLE; t = true; }
		
		return state != STATE_IDLE || t;
	}
	
	/**
	 * @return The maximum height this edge glow will be drawn at
	 */
	public final int getMaxHeight() {
		// Twice the bounds height, rounded, e.g. 53.6 in int bounds gives 53 and then 106.
		return (int) (bounds.height() * 2f + 0.5f);
	}
}

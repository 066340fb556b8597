/*
 * Moves an animation position by its own clock when given a usable fling, and otherwise runs the
 * base class's timed animation. fling checks the request, starts the base animator, stores the
 * velocity and start time, and sets finishing. updateFrame reads finishing on each frame: when it
 * is set, the position is computed as velocity·t + startValue + acceleration·t²/2; when it is
 * clear, the frame goes to super.updateFrame. startWithOptions clears finishing, so a plain start
 * always uses the base animation.
 */
package unnamed;

abstract public class FlingAnimator extends FrameAnimator {
    /**
     * Change in position per second; updateFrame multiplies it by the elapsed seconds.
     */
    private double velocity;
    
    /**
     * Quadratic term of the motion; fling sets it to 0, so fling motion is linear.
     */
    private double acceleration;
    private double currentPosition;
    
    /**
     * Time of the previous frame in milliseconds, used only to spot frames where no time has
     * passed.
     */
    private long lastTime;

    /**
     * True while the fling path in updateFrame is active instead of the base animation.
     */
    private boolean finishing;

    public FlingAnimator() {
        setFraction(0.0001f);
    }

    @Override
    public final FrameAnimator startWithOptions(long durationMs, boolean inversion, boolean recalculateDuration, double reqTargetValue, long delayMs) {
        // Cleared before the base start so that a fling still running falls back to
        // super.updateFrame.
        finishing = false;
        
        super.startWithOptions(durationMs, inversion, recalculateDuration, reqTargetValue, delayMs);
        
        return this;
    }
    
    /**
     * @param velocity
     * @param duration in seconds
     * @param requestedEndOffset
     * @param inversion direction of the fling
     * @return This animator
     */
    public final FrameAnimator fling(float velocity, float duration, float requestedEndOffset, boolean inversion) {
        // Rounds seconds to the nearest millisecond, for example 0.3006 s gives 300.6 + 0.5, which
        // truncates to 301.
        long durationMs = (long) (duration * 1000f + 0.5f);

        boolean res;
        
        // The fling is accepted only if the velocity is not near zero and its sign matches the
        // direction (positive with inversion, negative without), the duration is positive, and the
        // end offset is not already at the far end. For example, inversion with velocity 2,
        // duration 0.3 and offset 0.4 passes.
        if (Math.abs(velocity) > 0.0001f
                && ((inversion && velocity > 0) || (!inversion && velocity < 0))
                && duration > 0.0001f
                && ((inversion && requestedEndOffset < 1) || (!inversion && requestedEndOffset > 0))) {
            
            res = true;

            super.startWithOptions(durationMs, inversion, true, requestedEndOffset, 0);
            
            this.velocity = velocity;
            // Millisecond timestamp from nanoTime; updateFrame subtracts it from now and divides
            // by 1000 to get seconds.
            startTime = lastTime = System.nanoTime() / 1000000;

            double timeLeft = Math.abs(inversion ? .005 : -.005);
            double a = Math.abs(velocity);
            
            acceleration = 0;
            
            currentPosition = requestedEndOffset;
            
        } else {
            res = false;
        }

        // With acceleration set to 0 above, every accepted fling takes the kinematic path.
        finishing = res && acceleration <= 0.0001f;
        
        // fallback
        if (!res) {
            // A rejected fling still animates, through the base class, from the requested offset.
            super.startFromValue(durationMs, inversion, requestedEndOffset);
        }
        
        return this;
    }

    @Override
    final protected void updateFrame(long now) {
        if (finishing) {
            // Frames advance only while bit 4 of stateFlags is set; bit 1 picks the end the motion
            // heads for.
            if ((stateFlags & 4) != 0) {
                
                boolean forward = (stateFlags & 1) != 0;
                
                long deltaTimeMs = now - lastTime;
                lastTime = now;
                // A frame in the same millisecond reschedules without moving.
                if (deltaTimeMs <= 0) {
                    // no progress yet
                    scheduleFrame();

                } else {
                    // Time is measured from startTime, not lastTime, so each position is absolute
                    // and no per-frame error builds up; for example, velocity 2 and startValue 0.4
                    // give 0.6 after 0.1 s.
                    double deltaTime = (now - startTime) / 1000d;
                    
                    currentPosition = deltaTime * velocity + startValue + acceleration * deltaTime * deltaTime / 2;
                    
                    if (forward) {
                        // Forward motion ends within 0.0001 of 1, or on NaN, by finishing instead
                        // of reporting the value.
                        if (currentPosition > 1.0 - 0.0001f || Double.isNaN(currentPosition)) {
                            finish(true, false);
                            
                        } else {
                            onUpdate(currentPosition);
                            
                            scheduleFrame();
                        }
                    } else {
                        // Backward motion ends once the position drops below 0.0001, or on NaN.
                        if (currentPosition < 0.0001f || Double.isNaN(currentPosition)) {
                            finish(true, false);
                            
                        } else {
                            onUpdate(currentPosition);
                            
                            scheduleFrame();
                        }
                    }
                }
            }
        } else {
            super.updateFrame(now);
        }
    }
}

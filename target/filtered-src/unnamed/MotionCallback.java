package unnamed;

import android.graphics.PointF;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Listener added through ScrollTargetListener; onCancel ends a motion without another touch point.
 */
public interface MotionCallback {
    /**
     * Called on motion.
     * 
     * @param scrollTarget
     * @param screenX
     * @param screenY
     * @param outTouchPoint
     */
    void onTouchPoint(@NonNull TouchTarget scrollTarget, float screenX, float screenY, @NonNull PointF outTouchPoint);

    /**
     * Called when the motion is cancelled. 
     */
    void onCancel();
}

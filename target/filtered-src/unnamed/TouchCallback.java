package unnamed;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Receives raw motion events with screen coordinates, and drag deltas; event and outTouchPoint are
 * non-null.
 */
public interface TouchCallback {
    /**
     * Called on motion.
     * 
     * @param event not-null
     * @param screenX
     * @param screenY
     * @param outTouchPoint
     */
    void onTouchEvent(@NonNull MotionEvent event, float screenX, float screenY, @NonNull PointF outTouchPoint);

    /**
     * Called on drag move.
     * 
     * @param offsetX
     * @param offsetY
     */
    void onDragMove(float offsetX, float offsetY);
}

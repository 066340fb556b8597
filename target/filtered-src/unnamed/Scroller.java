package unnamed;

import android.graphics.PointF;

/**
 * getDelta returns the movement since its previous call, not an absolute offset.
 */
public interface Scroller {
    PointF getDelta();
    void start(float dx, float dy, float speed, boolean reverseX, boolean reverseY);
    boolean isFinished();
}

package unnamed;

import android.content.Context;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Touch gesture controller that drives a swipe controller and reports a page change at the end of a
 * gesture.
 */
public final class TouchPager extends TouchGestureController {

    private int savedPos;

    /**
     * Constructor.
     * 
     * @param context a context
     * @param controller a controller
     */
    public TouchPager(@NonNull Context context, @NonNull SwipeController controller) {
        super(context, controller);
    }

    @Override
    public final void onReset2() {
        PositionList l = (PositionList) touchHandler;
        if (l != null) {
            // The position at gesture start, compared against in endGesture.
            savedPos = l.getPos();
        }
        ((SwipeController) host).notifyScrollEnd();
    }

    @Override
    public final void endGesture() {
        ((SwipeController) host).onRelease();
        PositionList l = (PositionList) touchHandler;
        // Reports a user page change once per gesture, after the release handling.
        if (l != null && l.getPos() != savedPos) {
            l.doOnPosChanged(true, 0);
        }
    }
}

package _u5c5;

import android.view.MotionEvent;

/** Gets the first look at a layout's touch events; true takes the gesture from the children. */
public interface TouchInterceptor {
	boolean onInterceptTouch(MotionEvent ev);
}

package unnamed;

import android.view.MotionEvent;
import android.view.ViewGroup;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Lets a listener claim touch events before the ViewGroup's children receive them.
 */
public interface OnInterceptTouchListener
{
	public boolean onInterceptTouchEvent(ViewGroup view, MotionEvent event);

	/**
	 * For views that accept such a listener; null is allowed.
	 */
	public interface HasOnInterceptTouchListener
	{
		@Nullable
		public OnInterceptTouchListener getOnInterceptTouchListener();
		public void setOnInterceptTouchListener(@Nullable OnInterceptTouchListener l);
	}
}

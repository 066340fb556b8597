package shared;

/** Hears the flings and swipes of a drag gesture. */
public interface GestureCallbacks {
	/** @return true when the fling was taken */
	boolean onFling(float velocityX, float velocityY, boolean waitForDrop);

	void onFlingEvent(float velocityX, float velocityY, boolean waitForDrop);

	void onSwipeEnd(float velocityX, float velocityY);
}

package misc;

/** Runs the app's delayed tasks on the main thread. */
public final class AppDelayer {
	public static final AppDelayer instance = new AppDelayer();

	public final Object handler = new DelayedHandler();

	public void postDelayed(Runnable task, long delayMs) {
		((DelayedHandler)handler).postDelayed(task, delayMs);
	}
}

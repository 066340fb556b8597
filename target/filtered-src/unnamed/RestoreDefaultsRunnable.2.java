package unnamed;

/**
 * Callback handed to resetToDefaults; its run() does nothing.
 */
final class RestoreDefaultsRunnable implements Runnable {
	final RestoreDefaultsClickListener listener;
	RestoreDefaultsRunnable(RestoreDefaultsClickListener restoreDefaultsClickListener) {
		listener = restoreDefaultsClickListener;
	}
	@Override public final void run() {}
}

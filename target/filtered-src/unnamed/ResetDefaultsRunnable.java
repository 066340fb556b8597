package unnamed;

/**
 * Reset callback that posts nothing, unlike the album art and blur callbacks.
 */
final class ResetDefaultsRunnable implements Runnable {
	final ResetDefaultsListener listener;

	ResetDefaultsRunnable(ResetDefaultsListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
	}
}

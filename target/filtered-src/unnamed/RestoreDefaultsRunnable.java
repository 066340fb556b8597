package unnamed;

/**
 * Callback given to resetToDefaults. It posts the same bus message as the album art toggles.
 */
final class RestoreDefaultsRunnable implements Runnable {
	final RestoreDefaultsListener listener;

	RestoreDefaultsRunnable(RestoreDefaultsListener s) {
		this.listener = s;
	}

	@Override
	public final void run() {
		MessageBus.Helper.getBus(this.listener.helper.settingsActivity, 2131558748).postAsync(2131558460, 0, 0, null);
	}
}

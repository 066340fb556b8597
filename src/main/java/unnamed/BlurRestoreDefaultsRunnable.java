package unnamed;

/**
 * Callback given to resetToDefaults. It repeats the blur change message.
 */
final class BlurRestoreDefaultsRunnable implements Runnable {
	final BlurRestoreDefaultsListener listener;

	BlurRestoreDefaultsRunnable(BlurRestoreDefaultsListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		MessageBus.MessageBusHelper.getBus(this.listener.helper.settingsActivity, 2131558749).postAsync(2131558492, 0, 0, null);
	}
}

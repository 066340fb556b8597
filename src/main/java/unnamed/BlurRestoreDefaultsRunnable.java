/*
 * Callback for the blur restore-defaults action; it posts the same main-bus message that the blur
 * value listener posts on every change.
 */
package unnamed;

final class BlurRestoreDefaultsRunnable implements Runnable {
	final BlurRestoreDefaultsListener listener;

	BlurRestoreDefaultsRunnable(BlurRestoreDefaultsListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		MessageBus.MessageBusHelper.getBus(this.listener.helper.settingsActivity, R.id.bus_main).postAsync(2131558492, 0, 0, null);
	}
}

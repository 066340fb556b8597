package unnamed;

/**
 * Callback given to resetToDefaults. For the album art screen (listener) it posts the same bus
 * message as the album art toggles; for the library options screen it rescans joined albums; for
 * the headset controls screen it does nothing.
 */
final class RestoreDefaultsRunnable implements Runnable {
	final RestoreDefaultsListener listener;
	final RestoreDefaultsClickListener outer;

	RestoreDefaultsRunnable(RestoreDefaultsListener s) {
		this.listener = s;
		this.outer = null;
	}

	RestoreDefaultsRunnable(RestoreDefaultsClickListener outer) {
		this.listener = null;
		this.outer = outer;
	}

	@Override
	public final void run() {
		if(listener != null) {
			MessageBus.MessageBusHelper.getBus(this.listener.helper.settingsActivity, 2131558748).postAsync(2131558460, 0, 0, null);
		} else if(outer.outer != null) {
			// Rescans unconditionally, without checking what join_albums was restored to.
			outer.outer.rescanJoinedAlbums();
		}
	}
}

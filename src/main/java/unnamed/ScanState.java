package unnamed;

import android.os.Looper;

/**
 * Checks that the scan request handler and the preset screens make: main-thread checks, a null
 * check and a one-argument message format.
 */
public final class ScanState {
	private ScanState() {
	}

	/** Throws when not called on the main thread */
	public static void check() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("not on the main thread");
		}
	}

	/** Before a screen hands a command to the player: the same main-thread check */
	public static void prepare() {
		check();
	}

	public static <T> T checkNotNull(T t) {
		if (t == null) throw new NullPointerException();
		return t;
	}

	public static String formatMessage(String fmt, Object arg) {
		return UiUtils.formatOne(fmt, arg);
	}
}

package shared;

import android.util.Log;

/** The log of failures that a component meets and goes on from. */
public final class Logger {
	private Logger() {
	}

	public static void logFailure(String tag, String msg) {
		Log.e(tag, msg);
	}
}

package common;

import android.util.Log;

/**
 * Log lines and the labelled values they are built from: a label comes before its value.
 */
public final class ErrorLog {
	private ErrorLog() {
	}

	/** The library node of a media id's path segments: its content uri and the entity that serves it; null for none */
	public static _u5c5.NodePath resolve(_u5c5.RestLibrary library, java.util.List<String> segments) {
		android.net.Uri.Builder b = library.root.buildUpon();
		for (String segment : segments) {
			b.appendPath(segment);
		}
		android.net.Uri uri = b.build();
		unnamed.LibraryEntity entity = library.library.findEntity(uri);
		return entity != null ? new _u5c5.NodePath(library, uri, entity) : null;
	}

	public static void log(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String msg, Object arg, String tag) {
		Log.e(tag, msg + arg);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logError(String msg, Object arg, String tag) {
		Log.e(tag, msg + arg);
	}

	public static void logConcat(String msg, Object arg, String tag) {
		Log.e(tag, msg + arg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	/**
	 * Logs msg with the stack trace of the caller.
	 */
	public static void report(String tag, String msg) {
		Log.e(tag, msg, new Exception());
	}

	public static StringBuilder join(Object... parts) {
		return StringUtils.buildMessage(parts);
	}

	public static String join(int value, String label) {
		return format(value, label);
	}

	public static StringBuilder buildMessage(Object... parts) {
		return StringUtils.buildMessage(parts);
	}

	public static String format(int value, String label) {
		return label + value;
	}

	public static String formatCount(int count, String label) {
		return format(count, label);
	}

	public static String indexedKey(int index, String prefix) {
		return format(index, prefix);
	}

	public static void append(int value, String label, StringBuilder sb) {
		sb.append(label).append(Integer.toHexString(value));
	}

	public static void appendHex(int value, String label, StringBuilder sb) {
		sb.append(label).append("0x").append(Integer.toHexString(value));
	}

	/**
	 * @return the index that s holds, or -1 when s is no number
	 */
	public static int parseIndex(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}

package common;

import android.database.CharArrayBuffer;

/** Text held in a reusable CharArrayBuffer. */
public final class BufferUtils {
	/** Copies text into buf, growing its array when needed. */
	public static void copyInto(CharArrayBuffer buf, String text) {
		final int n = text.length();
		if(buf.data == null || buf.data.length < n) buf.data = new char[n];
		text.getChars(0, n, buf.data, 0);
		buf.sizeCopied = n;
	}

	/** The builder's text in buf (or a new buffer); null for a null builder */
	public static CharArrayBuffer fromBuilder(StringBuilder text, CharArrayBuffer buf) {
		if(text == null) return null;
		if(buf == null) buf = new CharArrayBuffer(text.length());
		final int n = text.length();
		if(buf.data == null || buf.data.length < n) buf.data = new char[n];
		text.getChars(0, n, buf.data, 0);
		buf.sizeCopied = n;
		return buf;
	}

	public static String toStringOrNull(CharArrayBuffer buf) {
		return buf != null && buf.data != null ? new String(buf.data, 0, buf.sizeCopied) : null;
	}

	public static boolean isEmpty(CharArrayBuffer buf) {
		return buf.sizeCopied == 0;
	}
}

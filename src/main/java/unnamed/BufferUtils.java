package unnamed;

import android.database.CharArrayBuffer;

/**
 * Text held in a reused CharArrayBuffer: sizeCopied is the text length, data may be longer.
 */
public final class BufferUtils {

	/** A new buffer holding text. */
	public static CharArrayBuffer wrap(String text) {
		CharArrayBuffer buffer = new CharArrayBuffer(text.length());
		fill(text, buffer);
		return buffer;
	}

	/** Copies text into buffer, growing its array only when text is longer. */
	public static void fill(String text, CharArrayBuffer buffer) {
		int len = text.length();
		if (buffer.data == null || buffer.data.length < len) {
			buffer.data = new char[len];
		}
		text.getChars(0, len, buffer.data, 0);
		buffer.sizeCopied = len;
	}

	/** Copies sb into buffer, growing its array only when sb is longer. */
	public static void copyToBuffer(StringBuilder sb, CharArrayBuffer buffer) {
		int len = sb.length();
		if (buffer.data == null || buffer.data.length < len) {
			buffer.data = new char[len];
		}
		sb.getChars(0, len, buffer.data, 0);
		buffer.sizeCopied = len;
	}

	public static boolean isEmpty(CharArrayBuffer buffer) {
		return buffer == null || buffer.sizeCopied == 0;
	}

	/** The buffer's text; null for a null buffer. */
	public static String asString(CharArrayBuffer buffer) {
		return buffer == null ? null : new String(buffer.data, 0, buffer.sizeCopied);
	}
}

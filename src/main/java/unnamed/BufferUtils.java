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

	/** Keeps the first length chars (0 empties the buffer). */
	public static void setLength(CharArrayBuffer buffer, int length) {
		buffer.sizeCopied = length;
	}

	/** Grows the array to hold at least capacity chars, keeping the text. */
	public static void ensureCapacity(CharArrayBuffer buffer, int capacity) {
		if (buffer.data == null) {
			buffer.data = new char[capacity];
		} else if (buffer.data.length < capacity) {
			char[] data = new char[Math.max(capacity, buffer.data.length * 2)];
			System.arraycopy(buffer.data, 0, data, 0, buffer.sizeCopied);
			buffer.data = data;
		}
	}

	public static void append(CharArrayBuffer buffer, String text) {
		int end = buffer.sizeCopied + text.length();
		ensureCapacity(buffer, end);
		text.getChars(0, text.length(), buffer.data, buffer.sizeCopied);
		buffer.sizeCopied = end;
	}

	/** Adds '/' unless the text already ends with one. */
	public static void appendSlash(CharArrayBuffer buffer) {
		if (buffer.sizeCopied == 0 || buffer.data[buffer.sizeCopied - 1] != '/') append(buffer, "/");
	}

	/** Writes a '\0' after the text for native readers; sizeCopied stays, so the next append overwrites it. */
	public static void nullTerminate(CharArrayBuffer buffer) {
		ensureCapacity(buffer, buffer.sizeCopied + 1);
		buffer.data[buffer.sizeCopied] = '\0';
	}
}

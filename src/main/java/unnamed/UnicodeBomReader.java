/*
 * Reads up to four leading bytes and looks for a Unicode byte order mark. It picks the matching
 * charset, or the given default when no mark is found. Any bytes that are not part of the mark are
 * pushed back, and every read then goes to an InputStreamReader over that stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;

public final class UnicodeBomReader extends Reader {
	private static final Charset UTF8 = Charsets.UTF8;
	private static final Charset UTF16BE = Charset.forName("UTF-16BE");
	private static final Charset UTF16LE = Charset.forName("UTF-16LE");
	private static final Charset UTF32BE = Charset.forName("UTF-32BE");
	private static final Charset UTF32LE = Charset.forName("UTF-32LE");

	private final Charset charset;
	private final InputStreamReader delegate;

	public UnicodeBomReader(final InputStream stream, final Charset defaultCharset) throws IOException {
		this.charset = defaultCharset;

		int read;
		final byte[] bom = new byte[4];
		// A capacity of four is enough to push back every byte that was read.
		final PushbackInputStream pushbackStream = new PushbackInputStream(stream, 4);
		read = pushbackStream.read(bom, 0, 4);
		final InputStream out;
		Charset charset = defaultCharset;
		// Bytes after the BOM are pushed back; without a BOM all read bytes are
		int unread = read;

		// Example: EF BB BF 41 gives read 4 and unread 1, so UTF-8 is chosen and only 41 is pushed
		// back.
		if ((bom[0] == (byte)0xef) && (bom[1] == (byte)0xbb) && (bom[2] == (byte)0xbf)) {
			charset = UTF8;
			unread = read - 3;
		} else if ((bom[0] == (byte)0xfe) && (bom[1] == (byte)0xff)) {
			charset = UTF16BE;
			unread = read - 2;
		} else if ((bom[0] == (byte)0xff) && (bom[1] == (byte)0xfe) && ((bom[2] != 0) || (bom[3] != 0))) {
			charset = UTF16LE;
			unread = read - 2;
		} else if ((bom[0] == 0) && (bom[1] == 0) && (bom[2] == (byte)0xfe) && (bom[3] == (byte)0xff)) {
			charset = UTF32BE;
			unread = read - 4;
		} else if ((bom[0] == (byte)0xff) && (bom[1] == (byte)0xfe) && (bom[2] == 0) && (bom[3] == 0)) {
			charset = UTF32LE;
			unread = read - 4;
		}
		// On an empty stream read is -1, so unread is -1 and nothing is pushed back; a two-byte
		// stream FE FF gives unread 0.
		if (unread > 0) {
			pushbackStream.unread(bom, read - unread, unread);
		} else if (unread < -1) {
			pushbackStream.unread(bom, 0, 0);
		}

		if (charset == null) {
			out = pushbackStream;
			delegate = new InputStreamReader(out);
		} else {
			out = pushbackStream;
			delegate = new InputStreamReader(out, charset);
		}
	}

	@Override
	public final void close() throws IOException {
		// Closing the delegate also closes the pushback stream and the stream passed in.
		delegate.close();
	}

	@Override
	public final int read(final char[] cbuf, final int off, final int len) throws IOException {
		return delegate.read(cbuf, off, len);
	}
}

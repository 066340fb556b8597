package shared;

import java.io.IOException;
import java.io.InputStream;

public final class BufferUtils {
	private BufferUtils() {
	}

	/** Reads a one-byte flag (nonzero is true) and closes the stream; an empty stream is false. */
	public static boolean readFlag(InputStream in) throws IOException {
		try {
			return in.read() > 0;
		} finally {
			in.close();
		}
	}
}

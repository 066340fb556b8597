package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads a response text in chunks of up to the buffer's length into one reused StringBuilder;
 * every chunk is also added to debugBuilder when one is given.
 */
final class ChunkedTextReader {
	private final Reader reader;
	private final char[] buffer;
	@Nullable private final StringBuilder debugBuilder;
	private final StringBuilder chunk = new StringBuilder();

	ChunkedTextReader(Reader reader, char[] buffer, @Nullable StringBuilder debugBuilder) {
		this.reader = reader;
		this.buffer = buffer;
		this.debugBuilder = debugBuilder;
	}

	/** The next chunk, or null at the end of the text. */
	@Nullable StringBuilder readChunk() throws IOException {
		int len = 0;
		int n;
		while (len < buffer.length && (n = reader.read(buffer, len, buffer.length - len)) != -1) {
			len += n;
		}
		if (len == 0) return null;
		chunk.setLength(0);
		chunk.append(buffer, 0, len);
		if (debugBuilder != null) debugBuilder.append(buffer, 0, len);
		return chunk;
	}

	void close() throws IOException {
		reader.close();
	}
}

package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Pull reader of the JSON that widget styles are saved in. peek reads the next token into
 * currentToken (with currentName or currentValue) and advance consumes it. Lenient reading also
 * takes unquoted strings.
 */
public class PrefsReader implements Closeable {
	public boolean lenient;
	public JsonToken currentToken;
	public String currentName;
	public String currentValue;

	private final Reader in;
	private int pushedBack = -2;
	// true after a value inside an object, so the next token must be a name
	private final java.util.ArrayDeque<Boolean> objects = new java.util.ArrayDeque<Boolean>();
	private boolean expectName;

	public PrefsReader(Reader in) {
		this.in = in;
	}

	private int read() throws IOException {
		if (pushedBack != -2) {
			final int c = pushedBack;
			pushedBack = -2;
			return c;
		}
		return in.read();
	}

	private int nextNonSpace() throws IOException {
		int c;
		do {
			c = read();
		} while (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == ',' || c == ':');
		return c;
	}

	public JsonToken peek() throws IOException {
		if (currentToken != null) {
			return currentToken;
		}
		final int c = nextNonSpace();
		currentName = currentValue = null;
		switch (c) {
			case -1:
				return currentToken = JsonToken.END_DOCUMENT;
			case '[':
				return currentToken = JsonToken.BEGIN_ARRAY;
			case ']':
				return currentToken = JsonToken.END_ARRAY;
			case '{':
				return currentToken = JsonToken.BEGIN_OBJECT;
			case '}':
				return currentToken = JsonToken.END_OBJECT;
			case '"':
			case '\'':
				final String s = readQuoted((char) c);
				if (expectName) {
					currentName = s;
					return currentToken = JsonToken.NAME;
				}
				currentValue = s;
				return currentToken = JsonToken.STRING;
			default:
				final String literal = readLiteral((char) c);
				if (expectName) {
					currentName = literal;
					return currentToken = JsonToken.NAME;
				}
				if ("true".equals(literal) || "false".equals(literal)) {
					// interned literals, so callers may compare by reference
					currentValue = literal.equals("true") ? "true" : "false";
					return currentToken = JsonToken.BOOLEAN;
				}
				if ("null".equals(literal)) {
					return currentToken = JsonToken.NULL;
				}
				currentValue = literal;
				if (isNumber(literal)) {
					return currentToken = JsonToken.NUMBER;
				}
				if (!lenient) {
					throw new IOException("Unquoted string " + literal);
				}
				return currentToken = JsonToken.STRING;
		}
	}

	private static boolean isNumber(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private String readQuoted(char quote) throws IOException {
		final StringBuilder sb = new StringBuilder();
		int c;
		while ((c = read()) != quote) {
			if (c == -1) {
				throw new IOException("Unterminated string");
			}
			if (c == '\\') {
				c = read();
				switch (c) {
					case 'n': c = '\n'; break;
					case 't': c = '\t'; break;
					case 'r': c = '\r'; break;
					case 'u':
						final char[] hex = new char[4];
						for (int i = 0; i < 4; i++) hex[i] = (char) read();
						c = Integer.parseInt(new String(hex), 16);
						break;
					default: break;
				}
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	private String readLiteral(char first) throws IOException {
		final StringBuilder sb = new StringBuilder().append(first);
		int c;
		while ((c = read()) != -1 && ",:]} \t\r\n".indexOf(c) < 0) {
			sb.append((char) c);
		}
		pushedBack = c;
		return sb.toString();
	}

	/** Consumes the current token. */
	public void advance() throws IOException {
		final JsonToken token = peek();
		currentToken = null;
		switch (token) {
			case BEGIN_OBJECT:
				objects.push(Boolean.TRUE);
				expectName = true;
				break;
			case BEGIN_ARRAY:
				objects.push(Boolean.FALSE);
				expectName = false;
				break;
			case END_OBJECT:
			case END_ARRAY:
				objects.pop();
				expectName = objects.peek() == Boolean.TRUE;
				break;
			case NAME:
				expectName = false;
				break;
			default:
				expectName = objects.peek() == Boolean.TRUE;
				break;
		}
	}

	public void expect(JsonToken expected) throws IOException {
		if (peek() != expected) {
			throw new IllegalStateException("Expected " + expected + " but was " + currentToken);
		}
		advance();
	}

	public boolean hasNext() throws IOException {
		final JsonToken token = peek();
		return token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY && token != JsonToken.END_DOCUMENT;
	}

	public String nextString() throws IOException {
		final JsonToken token = peek();
		if (token != JsonToken.STRING && token != JsonToken.NUMBER) {
			throw new IllegalStateException("Expected a string but was " + token);
		}
		final String value = currentValue;
		advance();
		return value;
	}

	public long nextLong() throws IOException {
		return (long) Double.parseDouble(nextString());
	}

	public int readInt() throws IOException {
		return (int) nextLong();
	}

	/** Skips the next value, with everything nested in it. */
	public void skipValue() throws IOException {
		int depth = 0;
		do {
			final JsonToken token = peek();
			if (token == JsonToken.BEGIN_ARRAY || token == JsonToken.BEGIN_OBJECT) {
				depth++;
			} else if (token == JsonToken.END_ARRAY || token == JsonToken.END_OBJECT) {
				depth--;
			} else if (token == JsonToken.END_DOCUMENT) {
				return;
			}
			advance();
		} while (depth > 0);
	}

	@Override public void close() throws IOException {
		in.close();
	}
}

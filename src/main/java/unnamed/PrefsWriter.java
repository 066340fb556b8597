package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Writes the JSON that widget styles are saved in. A null indent writes everything on one line.
 */
public class PrefsWriter implements Closeable {
	public final Writer out;
	public boolean lenient;
	public String indent;
	public String separator = ":";

	private final ArrayList<JsonScope> stack = new ArrayList<JsonScope>();

	public PrefsWriter(Writer out) {
		this.out = out;
		stack.add(JsonScope.EMPTY_DOCUMENT);
	}

	private JsonScope top() {
		return stack.get(stack.size() - 1);
	}

	private void replaceTop(JsonScope scope) {
		stack.set(stack.size() - 1, scope);
	}

	public PrefsWriter open(JsonScope empty, String openBracket) throws IOException {
		beforeValue(true);
		stack.add(empty);
		out.write(openBracket);
		return this;
	}

	public PrefsWriter closeScope(JsonScope empty, JsonScope nonempty, String closeBracket) throws IOException {
		final JsonScope context = top();
		if (context != nonempty && context != empty) {
			throw new IllegalStateException("Nesting problem");
		}
		stack.remove(stack.size() - 1);
		if (context == nonempty) {
			newline();
		}
		out.write(closeBracket);
		return this;
	}

	private void newline() throws IOException {
		if (indent == null) {
			return;
		}
		out.write("\n");
		for (int i = 1; i < stack.size(); i++) {
			out.write(indent);
		}
	}

	public PrefsWriter name(String name) throws IOException {
		final JsonScope context = top();
		if (context == JsonScope.NONEMPTY_OBJECT) {
			out.write(',');
		} else if (context != JsonScope.EMPTY_OBJECT) {
			throw new IllegalStateException("Nesting problem");
		}
		newline();
		replaceTop(JsonScope.DANGLING_NAME);
		string(name);
		return this;
	}

	/** Writes what goes before a value: a comma, a separator or a line break. */
	public void beforeValue(boolean root) throws IOException {
		switch (top()) {
			case EMPTY_DOCUMENT:
				replaceTop(JsonScope.NONEMPTY_DOCUMENT);
				break;
			case NONEMPTY_DOCUMENT:
				if (!lenient) {
					throw new IllegalStateException("JSON must have only one top-level value.");
				}
				break;
			case EMPTY_ARRAY:
				replaceTop(JsonScope.NONEMPTY_ARRAY);
				newline();
				break;
			case NONEMPTY_ARRAY:
				out.write(',');
				newline();
				break;
			case DANGLING_NAME:
				out.write(separator);
				replaceTop(JsonScope.NONEMPTY_OBJECT);
				break;
			default:
				throw new IllegalStateException("Nesting problem");
		}
	}

	public PrefsWriter value(String value) throws IOException {
		beforeValue(false);
		if (value == null) {
			out.write("null");
		} else {
			string(value);
		}
		return this;
	}

	public PrefsWriter value(long value) throws IOException {
		beforeValue(false);
		out.write(Long.toString(value));
		return this;
	}

	public PrefsWriter valueInt(int value) throws IOException {
		return value((long) value);
	}

	private void string(String value) throws IOException {
		out.write('"');
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				out.write('\\');
				out.write(c);
			} else if (c == '\n') {
				out.write("\\n");
			} else if (c < 0x20) {
				out.write(String.format("\\u%04x", (int) c));
			} else {
				out.write(c);
			}
		}
		out.write('"');
	}

	@Override public void close() throws IOException {
		out.close();
	}
}

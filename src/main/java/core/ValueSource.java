package core;

/**
 * The plain tests an intent filter starts from: 0 accepts any non-empty text, 1 any value; 2 (text), 3 (Uri) and
 * 4 (component) accept nothing until widened with wrap.
 */
public final class ValueSource extends SourceChain {
	private final int kind;

	public ValueSource(int kind) {
		this.kind = kind;
	}

	@Override public boolean accepts(Object value) {
		switch (kind) {
			case 0: return value != null && value.toString().length() > 0;
			case 1: return value != null;
			default: return false;
		}
	}
}

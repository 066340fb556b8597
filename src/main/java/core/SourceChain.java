package core;

/**
 * A test that can be widened: wrap gives a test that accepts what this one or the other accepts.
 */
public abstract class SourceChain implements Source {
	public SourceChain wrap(final Source other) {
		final SourceChain self = this;
		return new SourceChain() {
			@Override public boolean accepts(Object value) {
				return self.accepts(value) || other.accepts(value);
			}
		};
	}
}

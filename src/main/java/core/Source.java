package core;

/**
 * A test of one part of an intent (an action, a type, a Uri, a component...).
 */
public interface Source {
	boolean accepts(Object value);
}

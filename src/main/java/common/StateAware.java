package common;

/** A view that can tell it shows nothing. */
public interface StateAware {
	boolean isEmptyState();
}

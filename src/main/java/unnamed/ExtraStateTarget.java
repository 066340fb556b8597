package unnamed;

/**
 * A view with extra drawable states that are switched by id.
 */
public interface ExtraStateTarget {
	void setExtraState(int extraState, boolean value);

	void propagateExtraState(int state, boolean value);
}

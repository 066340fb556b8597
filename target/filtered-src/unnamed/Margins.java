package unnamed;

/**
 * Mutable holder of four edges plus gravity and flags, with no validation.
 */
public final class Margins {

	public int left;
	public int top;
	public int right;
	public int bottom;
	public int gravity;
	public int flags;

}

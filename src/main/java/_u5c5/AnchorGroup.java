package _u5c5;

/**
 * One of FastLayout's four anchor groups: the children that share an anchor group index are
 * placed together, as one block of width x height, by the gravity of its first member within
 * bounds; cursorX/cursorY advance over the members as they are placed.
 */
public final class AnchorGroup {
	/** 0 until the group's first member gives it a gravity */
	public int gravity;
	public int width;
	public int height;
	public int cursorX;
	public int cursorY;
	/** The android.graphics.Rect the group is placed within */
	public Object bounds;
	public boolean boundsSet;
}

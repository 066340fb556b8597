package _u5c5;

/**
 * The sizes a scene layout works out in its measure pass for the list config that shares this
 * object: the whole size, the layout height, the ratio-scaled height, the content bottom and the
 * overlay size.
 */
public final class MeasureState {
	public int width;
	public int height;
	public boolean hasSize;
	public int layoutWidth;
	public int layoutHeight;
	public int scaledHeight;
	public int contentBottom;
	public float overlaySize;
}

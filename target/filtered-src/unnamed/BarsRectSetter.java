package unnamed;

public interface BarsRectSetter {
	/**
	 * Takes four edge coordinates, not a width and height.
	 */
	void setBarsRect( int left, int top, int right, int bottom );
}

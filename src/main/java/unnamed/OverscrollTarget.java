package unnamed;

/**
 * Gives a view's scroll extents, adjusted while it is scrolled past an end.
 */
public interface OverscrollTarget {
	int computeVerticalScrollExtent(int originExtent);

	int computeHorizontalScrollExtent(int originExtent);
}

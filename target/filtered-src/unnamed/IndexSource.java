package unnamed;

/**
 * Supplies an int index, as taken by ViewBinder.bindAttributes.
 */
public interface IndexSource {
	int getIndex();
}

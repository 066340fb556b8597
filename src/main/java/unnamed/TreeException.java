package unnamed;

/**
 * Thrown when a {@link FolderTree} is asked about an item it doesn't hold.
 */
public class TreeException extends RuntimeException {
	public TreeException(Object item) {
		super("not in tree: " + item);
	}
}

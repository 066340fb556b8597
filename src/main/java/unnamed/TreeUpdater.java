package unnamed;

/**
 * Adds items to a {@link FolderTree} in list order: each item goes below the nearest item before it that
 * is one level up.
 */
public final class TreeUpdater {
	private final FolderTree tree;
	private Object last;

	public TreeUpdater(FolderTree tree) {
		this.tree = tree;
	}

	/** The item the next items are added after (null: start at the top level) */
	public void setInsertionPoint(Object item) {
		last = item;
	}

	/** Adds the item at the given level (0 is the top level) */
	public void updateNode(Object item, int level) {
		TreeNode parent = tree.nodeFor(last);
		while (parent.depth >= level) {
			parent = parent.parent;
		}
		tree.add(parent, item);
		last = item;
	}
}

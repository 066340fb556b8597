package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One node of a {@link FolderTree}: the item it holds, its place in the tree and whether it is shown.
 */
public final class TreeNode implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Object info;
	public final TreeNode parent;
	/** 0 for top-level nodes, -1 for the root that holds them */
	public final int depth;
	public final ArrayList<TreeNode> children = new ArrayList<TreeNode>();
	/** Shown in the list: set when the parent is expanded, cleared when it collapses */
	public boolean expanded;
	/** Has children, as last asked through {@link FolderTree#stateOf} */
	public boolean expandable;

	TreeNode(Object info, TreeNode parent, boolean expanded) {
		this.info = info;
		this.parent = parent;
		this.depth = parent == null ? -1 : parent.depth + 1;
		this.expanded = expanded;
	}
}

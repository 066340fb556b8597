package unnamed;

import android.database.DataSetObserver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The folder picker's tree: every item (looked up by equals/hashCode) with its parent and children, and
 * which nodes are shown. A null item stands for the root. It is kept in the activity's saved state.
 */
public class FolderTree implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Item to its {@link TreeNode} */
	public final HashMap nodes = new HashMap();
	/** Whether nodes added below the top level are shown at once, before their parent is expanded */
	public boolean useTree = true;
	private final TreeNode root = new TreeNode(null, null, true);
	private transient ArrayList<DataSetObserver> observers;

	public final TreeNode nodeFor(Object item) {
		if (item == null) return root;
		final TreeNode node = (TreeNode) nodes.get(item);
		if (node == null) throw new TreeException(item);
		return node;
	}

	/** The parent item, null for a top-level item or one not in the tree */
	public final Object getParent(Object item) {
		final TreeNode node = item == null ? null : (TreeNode) nodes.get(item);
		return node == null ? null : node.parent.info;
	}

	public final TreeNode stateOf(Object item) {
		final TreeNode node = nodeFor(item);
		node.expandable = !node.children.isEmpty();
		return node;
	}

	/** The child nodes ({@link TreeNode}) of the item */
	public final Iterator childrenOf(Object item) {
		return nodeFor(item).children.iterator();
	}

	/** The child items of the item */
	public final List getChildren(Object item) {
		final ArrayList items = new ArrayList();
		for (TreeNode child : nodeFor(item).children) {
			items.add(child.info);
		}
		return items;
	}

	public final int size() {
		return nodes.size();
	}

	/** Expands the item: its children are shown */
	public final void insertNode(Object item) {
		for (TreeNode child : nodeFor(item).children) {
			child.expanded = true;
		}
		notifyChanged();
	}

	/** Collapses the item (null: the whole tree, its top-level items stay shown): all below it is hidden */
	public final void removeNode(Object item) {
		hide(nodeFor(item));
		notifyChanged();
	}

	private void hide(TreeNode node) {
		for (TreeNode child : node.children) {
			child.expanded = node == root;
			hide(child);
		}
	}

	/** Takes the item and all below it out of the tree */
	public final void detachNode(Object item) {
		final TreeNode node = nodeFor(item);
		node.parent.children.remove(node);
		forget(node);
		notifyChanged();
	}

	private void forget(TreeNode node) {
		nodes.remove(node.info);
		for (TreeNode child : node.children) {
			forget(child);
		}
	}

	/** Adds the item as the last child of parent; an item already in the tree moves there */
	final void add(TreeNode parent, Object item) {
		if (nodes.containsKey(item)) {
			detachNode(item);
		}
		final TreeNode node = new TreeNode(item, parent, parent == root || useTree);
		parent.children.add(node);
		nodes.put(item, node);
		notifyChanged();
	}

	/** The shown items, in list order */
	public final ArrayList visibleItems() {
		final ArrayList items = new ArrayList();
		addVisible(root, items);
		return items;
	}

	private static void addVisible(TreeNode node, ArrayList items) {
		for (TreeNode child : node.children) {
			if (child.expanded) {
				items.add(child.info);
				addVisible(child, items);
			}
		}
	}

	public final void registerObserver(DataSetObserver observer) {
		if (observers == null) observers = new ArrayList<DataSetObserver>();
		observers.add(observer);
	}

	public final void notifyChanged() {
		if (observers != null) {
			for (DataSetObserver observer : observers) {
				observer.onChanged();
			}
		}
	}
}

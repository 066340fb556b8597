package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import unnamed.BaseFolderAdapter;

/**
 * Stand-in for the tree-view library's list (not served by a registry): a ListView that hands row clicks
 * to its tree adapter, which expands and collapses rows while the tree is collapsible.
 */
public class TreeViewList extends ListView {
	private boolean collapsible = true;

	public TreeViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ListAdapter adapter = getAdapter();
				if (collapsible && adapter instanceof BaseFolderAdapter) {
					((BaseFolderAdapter) adapter).onRowClick(view, view.getTag());
				}
			}
		});
	}

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		if (getAdapter() instanceof BaseFolderAdapter) {
			((BaseFolderAdapter) getAdapter()).showArrows = collapsible;
		}
	}
}

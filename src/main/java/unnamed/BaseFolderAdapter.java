package unnamed;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * List adapter over the shown items of a {@link FolderTree}; a click on a row expands or collapses it.
 */
public abstract class BaseFolderAdapter extends BaseAdapter {
	protected final FolderTree tree;
	private final Activity activity;
	protected View.OnClickListener rowClickListener;
	/** Drawn where a row has no expand arrow */
	protected Drawable placeholderDrawable = new ColorDrawable(Color.TRANSPARENT);
	/** Rows show their expand arrow; set by the list (collapsible tree) */
	public boolean showArrows = true;

	public BaseFolderAdapter(Activity activity, FolderTree tree) {
		this.activity = activity;
		this.tree = tree;
		tree.registerObserver(new DataSetObserver() {
			@Override public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public final Activity getActivity() {
		return activity;
	}

	@Override public int getCount() {
		return tree.visibleItems().size();
	}

	@Override public Object getItem(int position) {
		return tree.visibleItems().get(position);
	}

	@Override public long getItemId(int position) {
		return position;
	}

	/** Expands the item, or collapses it when its children are shown */
	protected void bindItem(Object item) {
		final TreeNode node = tree.nodeFor(item);
		if (!node.children.isEmpty() && node.children.get(0).expanded) {
			tree.removeNode(item);
		} else {
			tree.insertNode(item);
		}
	}

	public void onRowClick(View v, Object item) {
		bindItem(item);
	}
}

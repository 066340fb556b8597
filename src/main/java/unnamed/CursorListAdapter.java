package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The rows of a provider's list (contentUri, the subclass's projection), each made from one layout;
 * the chosen row shows activated, and a filter text is passed to the provider as "flt".
 */
public abstract class CursorListAdapter extends CursorAdapter {
	/** A preset row's views, kept in its tag: headerText shows the preset's name. */
	public static class PresetCursorViewHolderBase {
		public TextView headerText;
		public ImageView subIcon;
	}

	/** A row's views, kept in its tag. */
	public static class ViewHolder extends PresetCursorViewHolderBase {
		public TextView text;
		public ImageView menuButton;
	}

	protected final Context context;
	private final int layoutResId;
	private final Uri contentUri;
	private ListView listView;
	private long selectedItemId;
	private boolean selectionEnabled = true;
	/** The filter text of the loaded rows; null before any. */
	public CharSequence constraint;

	public CursorListAdapter(Context context, int layoutResId, Uri contentUri) {
		super(context, null, 0);
		this.context = context;
		this.layoutResId = layoutResId;
		this.contentUri = contentUri;
	}

	public void jasi2169teamuret() {}

	protected abstract String[] getProjection();

	@Override public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(layoutResId, parent, false);
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		view.setActivated(selectionEnabled && selectedItemId != 0 && getItemId(position) == selectedItemId);
		return view;
	}

	protected final ViewHolder getViewHolder(View view, Cursor cursor) {
		return (ViewHolder)view.getTag();
	}

	protected final PresetCursorViewHolderBase bindHolder(View view, Cursor cursor) {
		return (PresetCursorViewHolderBase)view.getTag();
	}

	/** Loads the rows for the list that shows them. */
	public final void setListView(ListView listView) {
		this.listView = listView;
		refresh();
	}

	public final void setSelectionEnabled(boolean enabled) {
		selectionEnabled = enabled;
	}

	/** Marks the row of this id chosen and shows it; 0 or -1 marks none. */
	public final void setSelectedItemId(long id) {
		selectedItemId = id;
		notifyDataSetChanged();
		if (listView != null && id > 0) {
			for (int i = 0; i < getCount(); i++) {
				if (getItemId(i) == id) {
					listView.setSelection(i + listView.getHeaderViewsCount());
					break;
				}
			}
		}
	}

	public final long getSelectedItemId() {
		return selectedItemId;
	}

	private Cursor query(CharSequence constraint) {
		Uri uri = contentUri;
		if (!TextUtils.isEmpty(constraint)) uri = uri.buildUpon().appendQueryParameter("flt", constraint.toString()).build();
		return context.getContentResolver().query(uri, getProjection(), null, null, null);
	}

	@Override public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		this.constraint = constraint;
		return query(constraint);
	}

	/** Reloads the rows with the current filter. */
	public final void refresh() {
		changeCursor(query(constraint));
	}

	public final void requery() {
		refresh();
	}
}

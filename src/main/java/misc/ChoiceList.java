package misc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list of a dialog's choices, one row of layoutId per item (its text in android.R.id.text1,
 * the hint in text2, the hint icon in android.R.id.icon). checkedState holds the multi-choice
 * checks; while it is null the list is single-choice and checkedIndex is the checked row. A click
 * updates these first, then tells the host.
 */
public class ChoiceList extends ListView implements AdapterView.OnItemClickListener {
	public final int layoutId;
	public final List<CharSequence> items = new ArrayList<>();
	public CharSequence[] hintItems;
	public int[] hintIcons;
	public int[] itemIds;
	public boolean[] checkedState;
	public int checkedIndex = -1;
	public ItemClickListener host;
	public final ListStateManager stateManager = new ListStateManager(this);

	public ChoiceList(Context context, int layoutId) {
		super(context);
		this.layoutId = layoutId;
		setAdapter(new Rows());
		setOnItemClickListener(this);
	}

	public void setData(CharSequence[] items, CharSequence[] hintItems, int[] hintIcons, int[] itemIds) {
		this.items.clear();
		if(items != null) this.items.addAll(Arrays.asList(items));
		this.hintItems = hintItems;
		this.hintIcons = hintIcons;
		this.itemIds = itemIds;
		((BaseAdapter)getAdapter()).notifyDataSetChanged();
	}

	public boolean isItemChecked(int position) {
		final boolean[] state = checkedState;
		return state != null ? position < state.length && state[position] : position == checkedIndex;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final boolean[] state = checkedState;
		if(state != null) {
			if(position < state.length) state[position] = !state[position];
		} else {
			checkedIndex = position;
		}
		invalidateViews();
		final ItemClickListener host = this.host;
		if(host != null) host.onItemClick(new ItemHolder(position));
	}

	final class Rows extends BaseAdapter {
		@Override public int getCount() {
			return items.size();
		}

		@Override public Object getItem(int position) {
			return items.get(position);
		}

		@Override public long getItemId(int position) {
			final int[] ids = itemIds;
			return ids != null && position < ids.length ? ids[position] : position;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			final View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
			final View text = row instanceof TextView ? row : row.findViewById(android.R.id.text1);
			if(text instanceof TextView) ((TextView)text).setText(items.get(position));
			final View hint = row.findViewById(android.R.id.text2);
			if(hint instanceof TextView) {
				final CharSequence h = hintItems != null && position < hintItems.length ? hintItems[position] : null;
				((TextView)hint).setText(h);
				hint.setVisibility(h != null ? View.VISIBLE : View.GONE);
			}
			final View icon = row.findViewById(android.R.id.icon);
			if(icon instanceof ImageView) {
				final int res = hintIcons != null && position < hintIcons.length ? hintIcons[position] : 0;
				((ImageView)icon).setImageResource(res);
				icon.setVisibility(res != 0 ? View.VISIBLE : View.GONE);
			}
			row.setActivated(isItemChecked(position));
			return row;
		}
	}
}

/*
 * Shows a popup list of genre names loaded from a string array resource, and reports the clicked
 * genre's text to a listener. createListAdapter supplies a GenresAdapter with one row per array
 * entry. bindRow fills each row through the row view's TrackItemListener interface and marks the
 * row at selectedIndex as activated. onItemClicked maps the clicked position back into the same
 * array before it hands the click to the base class. selectedIndex is read only when a row is
 * bound, so setSelectedIndex does not restyle rows already on screen.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BasePopupListLayout;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.list.AAItemView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.PooledItemAdapter;
import unnamed.ListItem;
import unnamed.LayoutTypeAdapter;
import unnamed.ViewRecycler;
import unnamed.UiUtils;

public class GenresPopupListLayout extends BasePopupListLayout {

	/**
	 * -1 matches no row position, so no row is activated until setSelectedIndex is called.
	 */
	protected int selectedIndex = -1;
	
	public GenresPopupListLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
		// These base-class flags are assigned after super, so they override whatever the base
		// constructor chose.
		forwardItemClicks = false;
		dismissOnSelect = true;
	}

	public GenresPopupListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	/**
	 * The list argument is not used. The method is final so the adapter is always a GenresAdapter,
	 * which onItemClicked relies on when it casts listAdapter.
	 */
	@Override
	public final LayoutTypeAdapter createListAdapter(Context context, ViewRecycler listSource, @NonNull PowerList list) {
		return new GenresAdapter(context, listSource);
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setOnItemIndexSelectedListener(OnItemIndexSelectedListener l) {
		itemSelectedListener = l;
	}

	@Nullable
	private OnItemIndexSelectedListener itemSelectedListener;

	/**
	 * This is an inner class so it can reach the outer view's resources and selectedIndex.
	 */
	public final class GenresAdapter extends LayoutTypeAdapter {

		@NonNull
		final String[] genres;

		public GenresAdapter(@NonNull Context context, @NonNull ViewRecycler listSource) {
			super(context, listSource);

			genres = (String[]) UiUtils.assertNonNull(GenresPopupListLayout.this.getResources().getStringArray(R.array.__genres));
			// Setting count from the array length gives exactly one row per genre, and
			// onItemClicked checks positions against this same count.
			count = genres.length;
		}

		@Override
		public final int getItemLayoutRes(int position) {
			// Non-negative positions are genre rows; negative positions fall through to the base
			// layout choice.
			if (position >= 0) return R.layout.player__list_item_text_acc;
			return super.getItemLayoutRes(position);
		}

		@Override
		protected final void bindRow(View view, ListItem itemView, int flags, int position) {
			// Views that don't implement TrackItemListener, and negative positions, are left
			// unbound.
			if ((view instanceof PooledItemAdapter.TrackItemListener) == false) return;
			if (position < 0) return;

			PooledItemAdapter.TrackItemListener listener = (PooledItemAdapter.TrackItemListener) view;

			if (view instanceof AAItemView) ((AAItemView) view).setAnimOnClick(true);
			// The track-row callback is reused for plain text: the position goes in as both index
			// arguments and the genre name as the third, with null and 0 for the rest.
			listener.onPlay(position, position, genres[position], null, 0);
			// Activated marks the selected genre, and jumpDrawablesToCurrentState skips the state
			// transition, so a recycled row changes highlight at once rather than animating.
			view.setActivated(position == selectedIndex);
			view.jumpDrawablesToCurrentState();
		}
	}
	
	public interface OnItemIndexSelectedListener {
		void onItemIndexSelected(String genre);
	}

	/**
	 * The listener is told only when an adapter exists and the position lies in [0, count); the
	 * base handler runs in every case afterwards.
	 */
	@Override
	public final void onItemClicked(ListItem itemView) {
		final int position = itemView.position;
		GenresAdapter adapter = (GenresAdapter) listAdapter;
		if (adapter != null && position >= 0 && position < adapter.count) {
			if (itemSelectedListener != null) itemSelectedListener.onItemIndexSelected(position >= 0 && position < adapter.count ? adapter.genres[position] : null);
		}

		super.onItemClicked(itemView);
	}


}

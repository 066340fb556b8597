/*
 * Shows reverb presets from the reverb preset content provider as a popup list and lets the user
 * pick one. The nested cursor adapter queries the provider with the shared projection and reads
 * columns by index. It marks the row whose id equals currentId as activated. The status bus in
 * presetSource is looked up on the first createListAdapter call and feeds the adapter's computeId.
 * A click builds a Snapshot from the clicked row, makes it current and posts it on the secondary
 * message bus.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.list.AAItemView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.CursorPowerList;
import unnamed.CursorQueries;
import unnamed.LayoutTypeAdapter;
import unnamed.ListItem;
import unnamed.PooledItemAdapter;
import unnamed.ViewRecycler;
import unnamed.MessageBus;
import unnamed.AbstractVolumeControl;
import unnamed.RestLibrary;
import unnamed.ReverbPresetProvider;
import unnamed.StateBus;
import unnamed.UiUtils;
import unnamed.UriHandler;

public class ReverbPresetPopupListLayout extends BasePresetPopupLayout {
	public ReverbPresetPopupListLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		selectedItemId = 2130968725;
		dismissOnSelect = false;
		helpOnceFlag = 2;
	}

	public ReverbPresetPopupListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	@Nullable
	@Override
	protected Uri getEntityUri() {
		return RestLibrary.get(getContext()).reverbPresetProvider.getContentUri();
	}

	/**
	 * Starts as the NULL sentinel and is replaced the first time createListAdapter runs; computeId
	 * reads from whatever this holds at that moment.
	 */
	@NonNull protected StateBus presetSource = StateBus.NULL;

	@Override
	protected final boolean isEntityAccepted(@NonNull UriHandler entity) {
		// Only reverb preset providers are accepted; any other entity type is rejected.
		return entity instanceof ReverbPresetProvider;
	}

	@Override
	public final LayoutTypeAdapter createListAdapter(Context context, ViewRecycler source, @NonNull PowerList list) {
		// The lookup runs once, and later adapters reuse the same bus.
		if(presetSource == StateBus.NULL) {
			presetSource = StateBus.StateBusLookup.requireBus(getContext(), R.id.bus_primary);
		}
		return new ReverbPresetAdapter(context, source, list);
	}

	@Override
	public final void onItemClicked(ListItem li) {
		// Nothing is posted unless a popup list exists and its modal state is 0, but
		// super.onItemClicked runs in every case.
		if(popupList != null && popupList.getModalState() == 0) {
			ReverbPresetAdapter adapter = (ReverbPresetAdapter) listAdapter;
			if(adapter != null) {
				// A row that is missing or has a null settings column gives null, so the click
				// posts nothing.
				AbstractVolumeControl.Snapshot preset = adapter.getPresetAt(li.position);
				if(preset != null) {
					// Records the pick so that bindRow activates the matching row when rows are
					// rebound.
					adapter.currentId = preset.timeMillis;
					MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_secondary).postNow(
							this, 2131558656, 1, 0, preset
					);
				}
			}
		}
		super.onItemClicked(li);
	}

	public final class ReverbPresetAdapter extends CursorPowerList {
		public ReverbPresetAdapter(@NonNull Context context, @NonNull ViewRecycler source, @NonNull PowerList list) {
			super(context, source, list, R.attr.plt_simple);
			// The constructor starts loading at once, so the query runs as soon as the adapter
			// exists.
			load();
		}

		@Override
		public final CursorQueries.QueryArgs createRequest() {
			return new CursorQueries.QueryArgs(projection, getContentUri(), true, null, -1);
		}

		@Override
		public final long computeId() {
			// Reads the id from the status bus set in createListAdapter.
			return presetSource.getStateLong(R.id.reverb_preset_unsaved_id);
		}

		@Override
		@NonNull
		public final Uri getContentUri() {
			return cache.reverbPresetProvider.getContentUri();
		}

		@Override
		public final int getViewType(int position) {
			// Non-negative positions are cursor rows; negative positions keep the base class's
			// view types.
			return position >= 0? R.layout.pilli_preset : super.getViewType(position);
		}

		@Override
		@Nullable public final String getTitle(int position) {
			Cursor c = cursor;
			// moveToPosition fails for positions outside the cursor, and those give a null title.
			if(c == null || !c.moveToPosition(position)) return null;

			return c.getString(2);
		}

		@Override
		protected final void bindRow(View view, ListItem li, int viewType, int position) {
			// Position -4 is a special non-cursor row that is bound as a button rather than as a
			// preset.
			if(position == -4) {
				bindButton(view, "audio_tweaks");
				return;
			}

			Cursor c = cursor;
			// Views of another type, negative positions and rows the cursor can't reach are left
			// unbound.
			if(!(view instanceof PooledItemAdapter.TrackItemListener) || position < 0 || c == null || !c.moveToPosition(position)) return;

			PooledItemAdapter.TrackItemListener tli = (PooledItemAdapter.TrackItemListener) view;
			if(view instanceof AAItemView) {
				((AAItemView) view).setAnimOnClick(true);
			}
			long id = c.getLong(0);
			tli.onPlay(id, position, c.getString(2), null, resId);
			// Only the row whose column-0 id equals currentId is shown as activated; jumping the
			// drawables stops the state change from animating on recycled views.
			view.setActivated(id == currentId);
			view.jumpDrawablesToCurrentState();
		}

		@Nullable public final AbstractVolumeControl.Snapshot getPresetAt(int position) {
			Cursor c = cursor;
			if(c == null || !c.moveToPosition(position)) return null;

			long id = c.getLong(0);
			String name = UiUtils.emptyIfNull(c.getString(2));
			String settings = c.getString(1);

			// Rows without a settings string can't be applied, so they give null.
			if(settings != null) {
				return new AbstractVolumeControl.Snapshot(id, name, settings);
			}
			return null;
		}
	}

	/** Columns are read by index: 0 - id, 1 - data, 2 - name */
	@NonNull static final String[] projection = new String[] {
			"reverb_presets._id",
			"reverb_presets._data",
			"reverb_presets.name",
	};
}

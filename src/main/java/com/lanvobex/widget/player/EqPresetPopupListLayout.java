/*
 * Shows equalizer presets from a content provider in a popup list; PresetAdapter queries them and
 * draws each row with its title, output-binding indicators and frequency response curve. The
 * player state bus and the primary bus are subscribed in preparePopup and released in removePopup,
 * with NULL/NOOP placeholders marking the unsubscribed state. Clicking a preset posts a snapshot
 * of it on the secondary bus, and one bus message opens an assignment dialog for the single
 * selected preset. The query depends on the current track, so a track change makes the list reload
 * its preset entity.
 */
package com.lanvobex.widget.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.BasePopupListLayout;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.list.AAItemView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ActivityRouter;
import unnamed.CursorPowerList;
import unnamed.CursorQueries;
import unnamed.AbstractVolumeControl;
import unnamed.EqPresets;
import unnamed.PooledItemAdapter;
import unnamed.LayoutTypeAdapter;
import unnamed.ListItem;
import unnamed.MessageBus;
import unnamed.RestLibrary;
import unnamed.StateBus;
import unnamed.TrackEntry;
import unnamed.UiUtils;
import unnamed.UriHandler;
import unnamed.ViewRecycler;

public class EqPresetPopupListLayout extends BasePresetPopupLayout {
	@NonNull
	protected StateBus presetState = StateBus.NULL;
	@NonNull
	protected StateBus bindState = StateBus.NULL;
	@NonNull
	protected MessageBus primaryBus = MessageBus.NOOP;

	/**
	 * Column order is relied on by index: 0 id, 1 preset number, 2 equalizer data, 3 name, 4–8
	 * output binding flags, 9 track binding. The literal "0" makes column 9 read 0 unless
	 * createRequest substitutes the file id column.
	 */
	@NonNull
	protected static final String[] projection = {
			"eq_presets._id", "preset", "eq_presets._data", "eq_presets.name",
			"bind_to_speaker", "bind_to_wired", "bind_to_bt", "bind_to_usb", "bind_to_other",
			"0",
	};

	public EqPresetPopupListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public EqPresetPopupListLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		selectedItemId = 2130968720;
		dismissOnSelect = false;
	}

	@Override
	public final void preparePopup(View view, Object param) {
		Context ctx = getContext();

		// The placeholder check means repeated preparePopup calls subscribe only once; removePopup
		// restores the placeholder so the next call subscribes again.
		if (presetState == StateBus.NULL) {
			presetState = StateBus.StateBusLookup.requireBus(ctx, R.id.bus_player);
			presetState.getStateMsgBus().subscribe(this);
		}
		super.preparePopup(view, param);
		if (primaryBus == MessageBus.NOOP) {
			primaryBus = MessageBus.MessageBusHelper.getBus(ctx, R.id.bus_primary);
			primaryBus.subscribe(this);
		}
	}

	@Override
	public final void removePopup() {
		super.removePopup();

		if (primaryBus != MessageBus.NOOP) {
			primaryBus.unsubscribe(this);
			primaryBus = MessageBus.NOOP;
		}
		if (presetState != StateBus.NULL) {
			presetState.getStateMsgBus().unsubscribe(this);
			presetState = StateBus.NULL;
		}
	}

	@Override
	public final LayoutTypeAdapter createListAdapter(Context ctx, ViewRecycler vr, @NonNull PowerList list) {
		// Looked up once and kept; unlike the other buses, removePopup does not reset it.
		if (bindState == StateBus.NULL) {
			bindState = StateBus.StateBusLookup.requireBus(getContext(), R.id.bus_primary);
		}
		return new PresetAdapter(ctx, vr, list, bindState);
	}

	@Override
	protected Uri getEntityUri() {
		Context ctx = getContext();
		return RestLibrary.get(ctx).eqPresets.getContentUri();
	}

	@Override
	protected final boolean isEntityAccepted(@NonNull UriHandler entity) {
		return entity instanceof EqPresets;
	}

	@Override
	public final void onItemClicked(ListItem listItem) {
		// The preset is only posted when the list's modal state is 0; the click is passed to super
		// in every case.
		if (popupList != null && popupList.getModalState() == 0) {
			PresetAdapter adapter = (PresetAdapter)listAdapter;
			if (adapter != null) {
				AbstractVolumeControl.Snapshot p = adapter.getPresetAt(listItem.position);
				if (p != null) {
					// currentId is updated before posting, so a rebind marks the clicked row as
					// activated.
					adapter.currentId = p.timeMillis;
					MessageBus actionBus = MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_secondary);
					actionBus.postNow(this, 2131558655, 1, 0, p);
				}
			}
		}
		super.onItemClicked(listItem);
	}

	@Override
	protected final void prepareEditBundle(int pos, Bundle bundle) {
		PresetAdapter adapter = (PresetAdapter)listAdapter;
		if (adapter != null && adapter.hasTrackBinding(pos)) {
			// Presets bound to a track get an extra message key in the edit bundle.
			bundle.putString("dialog_msg_on_update", "eq_preset_song_bind_data");
		}
	}

	/** {@link MessageBus.BusMessageListener} */
	@Override
	public void onBusMsg(MessageBus bus, int msgId, int arg1, int arg2, Object obj) {
		switch (msgId) {
			case R.id.msg_player_track_changed: {
				PresetAdapter adapter = (PresetAdapter)listAdapter;
				if (adapter != null) {
					// The query includes the current track's file id, so a track change re-runs
					// entity handling for the presets.
					handleEntityBusMsg(adapter.cache.eqPresets);
				}
				break;
			}
			case 2131558643:
				if (state == 1) {
					LayoutTypeAdapter adapter = this.listAdapter;
					BasePopupListLayout.PopupList list = this.popupList;
					long id = bindState.getStateLong(R.id.eq_preset_unsaved_id);
					if (list != null && adapter != null) {
						// The list is only touched when the unsaved id from bindState differs from
						// the adapter's currentId.
						final boolean updateChecked = (((CursorPowerList)adapter).currentId != id);
						if (updateChecked) {
							((CursorPowerList)adapter).setCurrentId(id);
							list.setActivatedItem(list.findItemById(id));
						}
					}
				}
				break;
			case 2131558511:
				BasePopupListLayout.PopupList list = popupList;
				Context ctx = getContext();
				Uri uri = getEntityUri();
				PresetAdapter adapter = (PresetAdapter)listAdapter;
				// canEditSelection() runs only when uri is non-null, and the later checks run only if
				// it returns true.
				if (uri != null && canEditSelection() && list != null && list.getSelectionCount() == 1 && adapter != null) {
					long ids[] = list.getSelectedIds();
					int poses[] = list.getSelectedPoses();

					Cursor cursor = adapter.cursor;
					// A selected id of 0 is rejected, as are missing positions and a cursor that
					// cannot reach the first selected position.
					if (ids != null && ids.length > 0
							&& ids[0] != 0
							&& poses != null && poses.length > 0 && cursor != null && cursor.moveToPosition(poses[0])) {

						int presetNo = cursor.getInt(1);
						String title = adapter.formatTitle(cursor.getString(3), presetNo);

						ContentValues cv = new ContentValues();
						cv.put("bind_to_speaker", cursor.getInt(4));
						cv.put("bind_to_wired", cursor.getInt(5));
						cv.put("bind_to_bt", cursor.getInt(6));
						cv.put("bind_to_usb", cursor.getInt(7));
						cv.put("bind_to_other", cursor.getInt(8));
						// Column 9 is either the literal 0 or the preset's bound file id,
						// depending on createRequest.
						cv.put("__bind_to_track_id", cursor.getLong(9)); // bindToTrackId

						Bundle bundle = new Bundle();
						bundle.putString("dialog_edit_label", title);
						bundle.putString("dialog_title", ctx.getString(2131231109));
						ActivityRouter.routeByName(ctx, "dialogs.EqPresetAssignActivity", 0,
								new UriAndIds(uri, ids, cv, bundle));

						list.selectionManager.finishCheckMode();
					}
				}
				// Every other message, including the two cases above, falls through to
				// super.onBusMsg.
				return; // handled here, not passed to super
		}
		super.onBusMsg(bus, msgId, arg1, arg2, obj);
	}

	public static final class PresetAdapter extends CursorPowerList {
		@NonNull
		private StateBus presetState;
		private CharSequence[] presetNames;

		public PresetAdapter(@NonNull Context context, @NonNull ViewRecycler recycler, @NonNull PowerList cache, @NonNull StateBus presetState) {
			super(context, recycler, cache, 0);
			// Names are loaded before load() runs, so formatTitle can use them during the first
			// load.
			presetNames = context.getResources().getTextArray(R.array.eq_preset_names);
			this.presetState = presetState;
			// The fields are assigned before load so anything it triggers sees them.
			load();
		}

		@Override
		public final CursorQueries.QueryArgs createRequest() {
			TrackEntry ps = (TrackEntry)StateBus.StateBusLookup.requireBus(context, R.id.bus_player).getStateValue(R.id.state_player_track);

			String[] p = projection;
			Uri uri = getContentUri();
			if (ps != null && ps.isInLibrary()) {
				// Cloning keeps the shared static projection unchanged. For a library track with
				// fileId 42, the URI gains check_file_id=42 and column 9 becomes
				// eq_preset_songs.file_id.
				p = p.clone(); // on creating query only
				uri = (Uri)UiUtils.nonNull(uri.buildUpon()
						.appendQueryParameter("check_file_id", Long.toString(ps.fileId))
						.build());
				p[p.length - 1] = "eq_preset_songs.file_id";
			}
			return new CursorQueries.QueryArgs(p, uri, true, null, -1);
		}

		@Override
		public final long computeId() {
			// The row id to activate comes from the bus's unsaved-preset id state.
			return presetState.getStateLong(R.id.eq_preset_unsaved_id);
		}

		@NonNull
		@Override
		public final Uri getContentUri() {
			return cache.eqPresets.getContentUri();
		}

		@Override
		public final int getViewType(int pos) {
			// Every non-negative position uses the same row type; negative positions, such as the
			// -4 button row, fall to super.
			return pos>=0 ? 2130968687 : super.getViewType(pos);
		}

		@NonNull
		public final String formatTitle(@Nullable String name, int presetNo) {
			// An empty name falls back to the resource array entry at presetNo, e.g. index 2 of
			// five names; an out-of-range number uses a single fallback string. The result is
			// never null.
			if (UiUtils.isNullOrEmpty(name)) {
				if (presetNames != null && presetNo >= 0 && presetNo < presetNames.length) {
					name = presetNames[presetNo].toString();
				} else {
					name = context.getString(2131230724);
				}
			}
			return UiUtils.emptyIfNull(name);
		}

		@Override @Nullable
		public final String getTitle(int pos) {
			Cursor cursor = this.cursor;
			String title = null;
			if (cursor != null && cursor.moveToPosition(pos)) {
				int presetNo = cursor.getInt(1);
				title = formatTitle(cursor.getString(3), presetNo);
			}
			return title;
		}

		@Override
		protected final void bindRow(View view, ListItem listItem, int viewType, int pos) {
			// Any position at or beyond count is treated as a broken invariant and throws.
			if (pos >= count) {
				throw new AssertionError("pos=" + pos + " count=" + count);
			}

			if (view instanceof PooledItemAdapter.PositionOwner) {
				((PooledItemAdapter.PositionOwner)view).setPos(pos);
			}
			if (pos == -4) {
				bindButton(view, "audio_tweaks");
			} else {
				Cursor cursor = this.cursor;
				// Rows are only bound for listener views at a non-negative position the cursor can
				// reach; the view is then cast to FastLayout, and each indicator lookup goes
				// through nonNull.
				if (view instanceof PooledItemAdapter.TrackItemListener && pos >= 0 && cursor != null && cursor.moveToPosition(pos)) {
					PooledItemAdapter.TrackItemListener taa = (PooledItemAdapter.TrackItemListener)view;
					if (view instanceof AAItemView) {
						((AAItemView)view).setAnimOnClick(true);
					}
					FastLayout fl = (FastLayout)view;

					long id = cursor.getLong(0);

					FrequencyResponseScroller frs = (FrequencyResponseScroller)UiUtils.nonNull(fl.findChildViewById(R.id.frequency_response));
					View trackBind = (View)UiUtils.nonNull(fl.findChildViewById(2131559047));
					View otherBind = (View)UiUtils.nonNull(fl.findChildViewById(2131559046));
					View usbBind = (View)UiUtils.nonNull(fl.findChildViewById(2131559045));
					View btBind = (View)UiUtils.nonNull(fl.findChildViewById(2131559044));
					View wiredBind = (View)UiUtils.nonNull(fl.findChildViewById(2131559043));
					View speakerBind = (View)UiUtils.nonNull(fl.findChildViewById(2131559042));

					int presetNo = cursor.getInt(1);
					String title = formatTitle(cursor.getString(3), presetNo);

					taa.onPlay(id, pos, title, null, 0);

					// Binding indicators
					int bindSpeaker = cursor.getInt(4), bindWired = cursor.getInt(5),
							bindBt = cursor.getInt(6), bindTrack = cursor.getInt(9), bindUsb = cursor.getInt(7), bindOther = cursor.getInt(8);
					// Output flags show only when exactly 1; the track indicator shows for any
					// non-zero file id.
					speakerBind.setVisibility(bindSpeaker == 1 ? View.VISIBLE : View.GONE);
					wiredBind.setVisibility(bindWired == 1 ? View.VISIBLE : View.GONE);
					btBind.setVisibility(bindBt == 1 ? View.VISIBLE : View.GONE);
					trackBind.setVisibility(bindTrack != 0 ? View.VISIBLE : View.GONE);
					usbBind.setVisibility(bindUsb == 1 ? View.VISIBLE : View.GONE);
					otherBind.setVisibility(bindOther == 1 ? View.VISIBLE : View.GONE);

					// Use preset-time frequency response:
					String eq = cursor.getString(2);
					// The tag caches the last parsed data string, so a recycled row re-parses only
					// when its preset data differs.
					if (!TextUtils.equals(eq, (String)frs.getTag())) {
						float[][] vals = FrequencyResponseScroller.parseEqSettings(eq);
						frs.setEquValues(vals[0], vals[1]);
						frs.setTag(eq);
					}

					view.setActivated(id == currentId);

					// Jumping drawables keeps a recycled row from animating into its new activated
					// state.
					view.jumpDrawablesToCurrentState();
				}
			}
		}

		@Nullable
		public final AbstractVolumeControl.Snapshot getPresetAt(int pos) {
			Cursor cursor = this.cursor;
			if (cursor != null && cursor.moveToPosition(pos)) {
				long id = cursor.getLong(0);
				String name = cursor.getString(3);
				int presetNo = cursor.getInt(1);
				String eq = cursor.getString(2);
				String title = formatTitle(name, presetNo);
				// A row whose equalizer data is null yields no snapshot, just like an unreachable
				// position.
				if (eq != null) {
					return new AbstractVolumeControl.Snapshot(id, title, eq);
				}
			}
			return null;
		}

		public final boolean hasTrackBinding(int pos) {
			Cursor cursor = this.cursor;
			return cursor != null && cursor.moveToPosition(pos)
					&& cursor.getInt(9) != 0; // bindToTrackId
		}
	}
}

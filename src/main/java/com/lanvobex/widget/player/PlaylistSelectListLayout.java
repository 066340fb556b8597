/*
 * Popup list of library playlists that tracks can be added to. The tracks come as a UriAndIds in
 * the activity's intent extras. Picking a playlist, or an inserted playlist announced on the bus,
 * puts that playlist's id into the object's extra params under "_id" and posts it as an
 * add-to-playlist command on the data command bus. A progress dialog shows while this runs, and a
 * toast follows when handleEntityBusMsg receives a Playlists object. PlaylistAdapter queries the
 * playlists content uri and reads the id, name and file path from the columns fixed by projection.
 */
package com.lanvobex.widget.player;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.DialogBehavior;
import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.list.AAItemView;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ActivityRouter;
import unnamed.CursorPowerList;
import unnamed.CursorQueries;
import unnamed.PooledItemAdapter;
import unnamed.LayoutTypeAdapter;
import unnamed.ListItem;
import unnamed.MessageBus;
import unnamed.Playlists;
import unnamed.RestLibrary;
import unnamed.SafUtils;
import unnamed.UiUtils;
import unnamed.UriHandler;
import unnamed.ViewRecycler;

public class PlaylistSelectListLayout extends BasePresetPopupLayout implements View.OnClickListener {
	/**
	 * PlaylistAdapter relies on this order: 0 is the id, 1 the name, 2 the file path.
	 */
	static final @NonNull String[] projection;
	static {
		projection = new String[] { "playlists._id",			// 0
									"playlists.playlist",		// 1
									"playlists.playlist_path",	// 2
								};
	}

	/**
	 * Tracks to add and their extra params; null when the intent carried none, and then item
	 * clicks and insert messages do nothing.
	 */
	protected @Nullable UriAndIds uriAndIds;

	public PlaylistSelectListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public PlaylistSelectListLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		dismissOnSelect = false;
		state = 1;
		forwardItemClicks = false;
		listBusEnabled = false;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The create button must be a child of the parent FastLayout, and the intent must carry
		// extras; assertNonNull enforces both.
		final FastButton createButton = UiUtils.assertNonNull((FastButton)((FastLayout)getParent()).findChildViewById(R.id.create_button));
		createButton.setOnClickListener(this);
		final Activity activity = UiUtils.requireActivity(getContext());
		Bundle bundle = UiUtils.assertNonNull(activity.getIntent().getExtras());
		// The payload under "obj" may be the UriAndIds itself or a Bundle that holds it under the
		// same key.
		Object uriAndIds = bundle.get("obj");
		if(uriAndIds instanceof Bundle) {
			uriAndIds = ((Bundle)uriAndIds).getParcelable("obj");
		}
		// With "__debug" set, a fixed UriAndIds on the files content uri with ids 1020 and 1021
		// replaces whatever was passed.
		if(bundle.getBoolean("__debug")) {
			uriAndIds = new UriAndIds(RestLibrary.get(activity).files.getContentUri(), new long[] { 1020, 1021 }, null, new Bundle());
		}
		if(uriAndIds instanceof UriAndIds) {
			this.uriAndIds = (UriAndIds)uriAndIds;
			setupListAsNeeded();
		} else {
			createButton.setVisibility(GONE);
			DialogBehavior dialogActivity = DialogBehavior.requireFromContext(activity);
			dialogActivity.toToast(R.string.toast_select_playlist_error, 0, true);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		removeListView();
		super.onDetachedFromWindow();
	}

	@Override
	protected @Nullable Uri getEntityUri() {
		return RestLibrary.get(getContext()).playlists.getContentUri();
	}

	@Override
	protected final boolean isEntityAccepted(@NonNull UriHandler item) {
		return item instanceof Playlists;
	}

	@Override
	public final LayoutTypeAdapter createListAdapter(Context context, ViewRecycler viewRecycler, @NonNull PowerList list) {
		return new PlaylistAdapter(context, viewRecycler, list);
	}

	@Override
	public void onClick(View v) {
		final Context context = getContext();
		switch(v.getId()) {
			case R.id.create_button: {
				final ContentValues vals = new ContentValues();
				// created_at is stored in seconds. The name is entered in the routed edit dialog,
				// which gets the playlists uri with no ids.
				vals.put("created_at", System.currentTimeMillis() / 1000);
				final Bundle extras = new Bundle();
				extras.putString("dialog_title", context.getString(R.string.menu_playlist_create));
				extras.putString("dialog_edit_field", getEntityNameField());
				extras.putString("dialog_default_text", context.getString(R.string.new_playlist));
				ActivityRouter.routeByName(context, "dialogs.EditNameActivity", 0, new UriAndIds(RestLibrary.get(getContext()).playlists.getContentUri(), new long[0], vals, extras));
				break;
			}
		}
	}

	@Override
	protected @NonNull String getEntityNameField() {
		return RestLibrary.afterFirstDot("playlists.playlist");
	}

	@Override
	public final void onItemClicked(ListItem item) {
		// Clicks count only while the popup list exists and its modal state is 0.
		if(popupList == null || popupList.getModalState() != 0) return;

		final PlaylistAdapter listAdapter = (PlaylistAdapter)this.listAdapter;
		final UriAndIds uriAndIds = this.uriAndIds;

		if(listAdapter != null && uriAndIds != null) {
			final long playlistId = listAdapter.getStableId(item.position);
			// getStableId returns 0 when the row can't be read, so 0 means there is no playlist.
			if(playlistId != 0) {
				final String filePath = listAdapter.getItemPath(item.position);
				final Context context = getContext();
				// A playlist backed by a file must be writable. Otherwise a toast with the
				// absolute path goes to the main bus and nothing is added. An empty or null path
				// skips this check.
				if(UiUtils.isNotEmpty(filePath)) {
					File f = new File(filePath);
					if(!SafUtils.ensureWritable(context, f)) {
						MessageBus.MessageBusHelper.getBus(context, R.id.bus_main).postAsync(R.id.MSG_SHOW_TOAST, 0, 0, new String[] {
									f.getAbsolutePath(), context.getString(R.string.toast_playlist_readonly)
								});
						return;
					}
				}


				// The shared uriAndIds is changed in place: "_id" names the target and overwrites
				// any earlier pick, then the same object is posted.
				Bundle extraParams = UiUtils.assertNonNull(uriAndIds.extraParams);
				extraParams.putLong("_id", playlistId);
				final DialogBehavior db = DialogBehavior.requireFromContext(context);
				// Progress shows before posting, so it is already visible when the command starts.
				db.toProgress(R.string.msg_updating);
				MessageBus.MessageBusHelper.getBus(context, R.id.bus_data_cmd).postNow(this, R.id.SVC_MSG_UPD_ADD_TO_PLAYLIST, 0, 0, uriAndIds);
			}
		}
	}

	@Override
	protected final void handleEntityBusMsg(@Nullable Object object) {
		// A Playlists object marks a finished add; the toast comes before the base class handling.
		if(object instanceof Playlists) {
			DialogBehavior.requireFromContext(getContext()).toToast(R.string.toast_tracks_added_to_playlist, 0, true);
		}
		super.handleEntityBusMsg(object);
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object object) {
		switch(msg) {
			case R.id.MSG_LIBRARY_ENTITY_INSERTED: {
				if(object instanceof UriAndIds.ItemUpdate) {
					final UriAndIds.ItemUpdate req2 = (UriAndIds.ItemUpdate)object;
					if(req2.item instanceof Playlists) {
						final UriAndIds uriAndIds = this.uriAndIds;
						if(uriAndIds != null) {
							// The new playlist's id is read from path segment 1 of the inserted
							// uri and used just like the id of a clicked playlist.
							final long id = RestLibrary.getPathSegmentId(1, req2.uri);
							final Bundle extraParams = UiUtils.assertNonNull(uriAndIds.extraParams);
							extraParams.putLong("_id", id);
							final DialogBehavior db = DialogBehavior.requireFromContext(getContext());
							db.toProgress(R.string.msg_updating);
							MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_data_cmd).postNow(this, R.id.SVC_MSG_UPD_ADD_TO_PLAYLIST, 0, 0, uriAndIds);
						}
					}
				}
				break;
			}
		}
		// Every message, handled here or not, still goes to the base class.
		super.onBusMsg(bus, msg, arg1, arg2, object);
	}

	public final class PlaylistAdapter extends CursorPowerList {
		public PlaylistAdapter(@NonNull Context context, @NonNull ViewRecycler viewRecycler, @NonNull PowerList list) {
			// Loads right away, so the query starts when the adapter is created.
			super(context, viewRecycler, list, 2130772296);
			load();
		}

		@Override
		public final CursorQueries.QueryArgs createRequest() {
			return new CursorQueries.QueryArgs(projection, getContentUri(), true, null, -1);
		}

		@Override
		public final long computeId() {
			return 0;
		}

		@Override
		public final @NonNull Uri getContentUri() {
			return cache.playlists.getContentUri();
		}

		@Override
		public final int getViewType(int pos) {
			// Rows at 0 or above use the al_item layout. Negative positions keep the base type and
			// are bound separately in bindRow.
			return pos >= 0? R.layout.al_item : super.getViewType(pos);
		}

		@Override
		public final @Nullable String getTitle(int pos) {
			// Each getter moves the cursor to pos. A missing cursor or an unreachable pos gives
			// null, or 0 in getStableId.
			final Cursor cursor = this.cursor;
			if(cursor != null && cursor.moveToPosition(pos)) {
				return cursor.getString(1);
			}
			return null;
		}

		public final @Nullable String getItemPath(int pos) {
			final Cursor cursor = this.cursor;
			if(cursor != null && cursor.moveToPosition(pos)) {
				return cursor.getString(2);
			}
			return null;
		}

		@Override
		public final long getStableId(int pos) {
			final Cursor cursor = this.cursor;
			if(cursor != null && cursor.moveToPosition(pos)) {
				return cursor.getLong(0);
			}
			return 0;
		}

		@Override
		protected final void bindRow(View itemView, ListItem item, int viewType, int pos) {
			switch(pos) {
				// Position -4 binds the button row with the key "audio_tweaks".
				case -4: {
					bindButton(itemView, "audio_tweaks");
					break;
				}
				default: {
					final Cursor cursor = this.cursor;
					// Other rows are bound only for track item views at a non-negative position
					// the cursor can reach. The row's id and name go to onPlay.
					if(itemView instanceof PooledItemAdapter.TrackItemListener && pos >= 0 && cursor != null && cursor.moveToPosition(pos)) {
						final PooledItemAdapter.TrackItemListener trackItemView = (PooledItemAdapter.TrackItemListener)itemView;
						if(itemView instanceof AAItemView) {
							((AAItemView)itemView).setAnimOnClick(true);
						}
						trackItemView.onPlay(cursor.getLong(0), pos, cursor.getString(1), null, resId);
						// Skips drawable state-change animations on a reused view.
						itemView.jumpDrawablesToCurrentState();
					}
				}
			}
		}

	}

}

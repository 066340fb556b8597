/*
 * A popup list that shows the media library's playlists for picking one, with the header, editing
 * and reset turned off. The layout supplies the playlists URI, a sort by playlist name and a
 * filter that accepts only playlist entries, and it builds a PlaylistAdapter. The adapter queries
 * the playlists table with PROJECTION and reads each row from its cursor. The list is released
 * when the view is detached from the window.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.list.AAItemView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.BaseListAdapter;
import unnamed.CursorListAdapter;
import unnamed.DataQueries;
import unnamed.ItemBindInfo;
import unnamed.ItemViews;
import unnamed.ListEntry;
import unnamed.ListOwner;
import unnamed.MediaLibrary;
import unnamed.PlaylistEntry;

public abstract class BasePlaylistSelectListLayout extends BasePresetPopupLayout {
	public BasePlaylistSelectListLayout(Context context, AttributeSet attributeset) {
		this(context, attributeset, 0, 0);
	}

	public BasePlaylistSelectListLayout(Context context, AttributeSet attributeset, int i, int j) {
		super(context, attributeset, i, j);
		showHeader = false;
		selectMode = 1;
		allowEdit = false;
		allowReset = false;
		
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
	}

	@Override
	protected void onDetachedFromWindow() {
		releaseList();
		super.onDetachedFromWindow();
	}

	@Override
	@Nullable
	protected final Uri getListUri() {
		return MediaLibrary.get(getContext()).playlists.getUri();
	}

	@Override
	protected final boolean isAcceptedEntry(@NonNull ListEntry entry) {
		return entry instanceof PlaylistEntry;
	}

	@Override
	protected final BaseListAdapter createAdapter(Context context, ListOwner owner, @NonNull PowerList list) {
		return new PlaylistAdapter(context, owner, list);
	}

	@Override
	@NonNull
	protected final String getSortOrder() {
		return MediaLibrary.orderBy("playlists.playlist");
	}

	/**
	 * Column order matters: the adapter reads index 0 as the id, 1 as the name and 2 as the path.
	 */
	@NonNull
	static final String PROJECTION[] = {
		"playlists._id", "playlists.playlist", "playlists.playlist_path"
	};

	public final class PlaylistAdapter extends CursorListAdapter {
		

		public PlaylistAdapter(@NonNull Context context, @NonNull ListOwner owner, @NonNull PowerList list) {
			super(context, owner, list, 0x7f010148);
			init();
		}

		@Override
		protected final DataQueries.QuerySpec createQuerySpec() {
			return new DataQueries.QuerySpec(PROJECTION, getQueryUri(), true, null, -1);
		}

		@Override
		protected final long getParentId() {
			return 0L;
		}

		@Override
		@NonNull
		protected final Uri getQueryUri() {
			return library.playlists.getUri();
		}

		@Override
		public final int getItemLayoutId(int pos) {
			// Negative positions, such as the -4 special entry, use the superclass layout, while
			// every cursor row uses one fixed layout.
			return pos < 0 ? super.getItemLayoutId(pos) : 0x7f040075;
		}

		@Override
		@Nullable
		public final String getItemTitle(int pos) {
			Cursor cursor = this.cursor;
			// moveToPosition returns false outside the cursor's rows, so for example position -4,
			// or 5 in a three-row cursor, gives null instead of throwing.
			return cursor != null && cursor.moveToPosition(pos) ? cursor.getString(1) : null;
		}

		@Nullable
		public final String getPlaylistPath(int pos) {
			Cursor cursor = this.cursor;
			return cursor != null && cursor.moveToPosition(pos) ? cursor.getString(2) : null;
		}

		@Override
		public final long getItemIdAt(int pos) {
			Cursor cursor = this.cursor;
			// Returns id 0 when there is no cursor or the position is out of range.
			return cursor != null && cursor.moveToPosition(pos) ? cursor.getLong(0) : 0L;
		}

		@Override
		protected final void bindItemView(View view, ItemBindInfo info, int i1, int pos) {
			// Position -4 is the audio tweaks entry
			if (pos == -4)
				bindSpecialItem(view, "audio_tweaks");
			else {
				Cursor cursor = this.cursor;
				// Only count-style views at non-negative positions with an open cursor get bound;
				// other negative positions leave the view as it is.
				if ((view instanceof ItemViews.ICountItemView) && pos >= 0 && cursor != null) {
					if (cursor.moveToPosition(pos)) {
						ItemViews.ICountItemView countItemView = (ItemViews.ICountItemView)view;
						if (view instanceof AAItemView)
							((AAItemView)view).playlistStyle = true;
						countItemView.bind(cursor.getLong(0), pos, cursor.getString(1), null, bindOptions);
						// Skips drawable state animations, so a reused view shows its new state at
						// once.
						view.jumpDrawablesToCurrentState();
					}
				}
			}
		}
	}

}

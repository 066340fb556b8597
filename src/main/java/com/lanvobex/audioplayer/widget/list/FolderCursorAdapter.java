/*
 * Binds a cursor of folders, optionally mixed with audio files, into a list, choosing per row
 * between a folder layout and a track layout by the __type__ column (0 for folders, 1 for files).
 * getProjection picks the folder, file or combined column set from showFiles and uriCode.
 * updateCursor refreshes display settings before handing the cursor to the base class. Folder
 * thumbnails use a cache passed in: on a miss getView shows a default image, maps the id to
 * PLACEHOLDER_BITMAP and queues a ThumbLoader request. thumbListener later draws the loaded bitmap
 * into the row if it still shows that folder, and caches it.
 */
package com.lanvobex.audioplayer.widget.list;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.PlayListActivity;
import com.lanvobex.audioplayer.R;
import unnamed.Track;
import com.lanvobex.audioplayer.data.thumbs.ThumbLoader;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.ui.ThumbSize;
import com.lanvobex.audioplayer.widget.CountFormatter;
import com.lanvobex.audioplayer.widget.FolderThumbDrawable;

public final class FolderCursorAdapter extends TrackListCursorAdapter implements SectionIndexer, ItemLabelProvider {
	/**
	 * Eleven columns for folder rows; position 1 is the row type read by getView, getItemViewType,
	 * isFolder and getItemLabel, and entry 9 starts as null until getProjection fills it.
	 */
	private static final String[] FOLDER_PROJECTION = {
		"folders._id", 
		"0 AS __type__",
		"folders.name",
		"folders.thumb_status",
		"folders.parent_name",
		"folders.path",
		"folders.thumb",
		"folders.num_subfolders",
		"folders.is_cue",
		null,
		"null"
		};

	/**
	 * Eleven columns for file rows, so the type sits at position 1 here as well.
	 */
	private static final String[] FILE_PROJECTION = {
		"folder_files._id",
		"1 AS __type__",
		"folder_id",
		"artist",
		"album",
		"folder_files.title_tag",
		"duration",
		"folder_files.name",
		"null",
		"null",
		"rating"
		};
	
	private static final String[] PROJECTION;
	static {
		// Folder columns land at 0 to 10 and file columns at 11 to 21; the second copy passes
		// FOLDER_PROJECTION.length as its length, which equals FILE_PROJECTION.length, both being
		// 11.
		PROJECTION = new String[FILE_PROJECTION.length * 2];
		System.arraycopy(FOLDER_PROJECTION, 0, PROJECTION, 0, FOLDER_PROJECTION.length);
		System.arraycopy(FILE_PROJECTION, 0, PROJECTION, FOLDER_PROJECTION.length, FOLDER_PROJECTION.length);
	}
	
	/**
	 * Sentinel compared by identity: an id mapped to it has a load queued or a failed load, so
	 * getView shows the default image without queueing again.
	 */
	public static final Bitmap PLACEHOLDER_BITMAP = PlayerService.placeholderBitmap;

	private int itemLayout;
	private LayoutInflater inflater;

	private Resources resources;

	private String unknownFolderName;

	private com.lanvobex.audioplayer.widget.ThumbCache thumbCache;
	private ThumbLoader thumbLoader;

	private ThumbLoader.Listener thumbListener = new ThumbLoader.Listener() {

		@Override
		public final void onThumbLoaded(ThumbLoader.Request result) {
			ThumbRequest request = (ThumbRequest)result;
			
			// A failed load keeps the id mapped to the placeholder, so the row keeps its default
			// image and is not requested again until the placeholder is removed.
			if(request.bitmap == null) {
				thumbCache.put(request.id, PLACEHOLDER_BITMAP);
				return;
			}
			if(listView != null) {
				int firstPosition = listView.getFirstVisiblePosition();
				int lastPosition = listView.getLastVisiblePosition();
				
				// Adapter positions exclude header rows and list positions include them: adapter
				// position 4 with one header is list position 5, and with first visible position 3
				// the child index is 2.
				int position = request.position + listView.getHeaderViewsCount(); // in case we have any header
				if (position >= firstPosition && position <= lastPosition) {
					View currentView = listView.getChildViewAt(position - firstPosition);
					
					// Check if holder still tied to the same folder
					Object tag = currentView.getTag();
					if(!(tag instanceof ViewHolder)) {
						return;
					}
					ViewHolder holder = (ViewHolder)tag;
					
					// A recycled row may now show another folder; this return, like the one for a
					// non-ViewHolder tag, also skips caching, so the placeholder stays.
					if(holder.id != request.id) {
						return;
					}
					
					holder.thumbDrawable.bitmap = request.bitmap;
					holder.thumbDrawable.invalidateSelf();
				}
				// Save thumb to cache, trimming the cache to its first 10 entries once it holds 12 or more
				if(thumbCache.size() >= 12) {
					long[] existingKeys = thumbCache.keys();
					// Evicts from the end of keys() down to index 10: 12 keys lose indexes 11 and
					// 10, and the put below brings the count to 11; which entries survive depends
					// on the order keys() returns.
					for(int i = existingKeys.length - 1; i >= 10; i--) {
						thumbCache.evict(existingKeys[i]);
					}
				}
				thumbCache.put(request.id, request.bitmap);
			}
		}
	};

	/**
	 * Carries the adapter position of the row that asked for the thumb so the listener can find
	 * that row again.
	 */
	public static final class ThumbRequest extends ThumbLoader.Request {
		public int position;
	}

	/**
	 * checkable picks both the row layout and the default folder image, and turns on check-state
	 * binding in getView.
	 */
	public FolderCursorAdapter(PlayListActivity context, com.lanvobex.audioplayer.widget.ThumbCache thumbCache, boolean checkable) {
		super(context, context);
		
		this.checkable = checkable;
		itemLayout = checkable ? 2130903091 : 2130903098;
		
		inflater = context.getLayoutInflater();
		resources = context.getResources();
		
		TypedArray a = context.obtainStyledAttributes(R.styleable.PlayList);
		int defaultId = a.getResourceId(checkable ? 93 : 92, 0);
		a.recycle();
		defaultBitmap = BitmapFactory.decodeResource(resources, defaultId);
		unknownFolderName = resources.getString(2131230941);
		
		this.thumbCache = thumbCache;
		// Thumb size in pixels, rounded to the nearest: a 48 dp size at density 2.0 gives 96.5,
		// which the cast truncates to 96.
		thumbLoader = new ThumbLoader(context, thumbListener, (int)(ThumbSize.getDp() * Application.density + 0.5));
	}
	
	@Override
	public final boolean setCurrentTrack(Track track) {
		long currentFolderId = 0; // no folder selected
		// Only a track whose cursor uri parses to 12 marks its folder as current; any other track,
		// or null, resets it to 0.
		if(track != null && track.getParsedCursorUri() == 12) {
			currentFolderId = track.folderId;
		}
		boolean changed = super.setCurrentTrack(track);
		// A folder change counts even when the base class reports none; going from folder 0 to
		// folder 5 returns true.
		if(this.currentFolderId != currentFolderId) {
			this.currentFolderId = currentFolderId;
			changed = true;
		}
		return changed;
	}

	@Override
	public final void setCursorUri(Uri cursorUri, int type) {
		switch(type) {
		// Type 22 turns on mixed folder and file rows, which makes getProjection return the
		// combined PROJECTION.
		case 22:
			showFiles = true;
			break;
		default:
			showFiles = false;
		}
		super.setCursorUri(cursorUri, type);
	}

	protected long currentFolderId = 0;
	
	private boolean showFiles;

	@Override
	public final void updateCursor(Cursor cursor, boolean alwaysUpdate) {
		itemFormat = 10;
		// Both fields are set on every cursor update, so a changed preference shows up on the next
		// update.
		showFilenames = TypedPrefs.show_filenames_folders; // copy values
		
		super.updateCursor(cursor, alwaysUpdate);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A position the cursor cannot reach is treated as a broken state rather than rendered.
		if(!listCursor.moveToPosition(position)) { 
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		int type = listCursor.getInt(1);
		switch(type) {
		case 0: { // folder item
			// File rows carry a TrackListItem.Holder tag, so a recycled file row is inflated anew
			// instead of reused for a folder.
			if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
				convertView = inflater.inflate(itemLayout, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.text1);
				holder.subtitleView = (TextView)convertView.findViewById(R.id.text2);
				holder.countView = (TextView)convertView.findViewById(R.id.text3);
				holder.thumbView = (ImageView)convertView.findViewById(R.id.icon);
				holder.cueIcon = (ImageView)convertView.findViewById(R.id.icon1);
				
				holder.thumbDrawable = new FolderThumbDrawable();
				holder.thumbView.setImageDrawable(holder.thumbDrawable);
				
				holder.charBuffer = new CharArrayBuffer(64);
				
				holder.contentView = convertView.findViewById(R.id.list_content);
				holder.addToQueueButton = (ImageView)convertView.findViewById(R.id.add_items_to_queue);
				
				convertView.setTag(holder);
			}

			Context context = this.context;
			Cursor cursor = listCursor;
			ViewHolder views = (ViewHolder)convertView.getTag();
			
			// update view holder
			long id = cursor.getLong(0);
			views.id = id;

			int pos = cursor.getPosition();

			// Highlights the row when it is the folder recorded by setCurrentTrack.
			com.lanvobex.audioplayer.widget.list.CurrentItem.mark(convertView, currentFolderId == id);

			String title = cursor.getString(2);
			views.titleView.setText(title);

			// Column 4 is folders.parent_name; a null or empty value shows the unknown-folder
			// string.
			String folderName = cursor.getString(4);
			if(folderName != null && folderName.length() > 0) {
				views.subtitleView.setText(folderName);
			} else {
				views.subtitleView.setText(unknownFolderName);
			}

			// update album line
			StringBuilder child = textBuilder; // re-use
			child.setLength(0);
			
			// Column 9 is the num_files_total expression set by getProjection, and column 7 is
			// folders.num_subfolders.
			int num_cue_files = cursor.getInt(9);
			int num_files = cursor.getInt(7);
			boolean is_cue = cursor.getInt(8) == 1;

			views.cueIcon.setVisibility(is_cue ? View.VISIBLE : View.GONE);

			String cueTracks = resources.getQuantityText(2131623937, num_cue_files).toString();
			String files = resources.getQuantityText(2131623942, num_files).toString();

			// update summary
			CharArrayBuffer buffer = views.charBuffer;
			
			// Two counts appear when files are listed and both counts are nonzero, or when both
			// are zero; otherwise only the nonzero one shows, cue first. With showFiles false,
			// num_files 3 and num_cue_files 2, only the cue count is shown.
			if((showFiles && num_files > 0 && num_cue_files > 0) // has both
					|| (num_files == 0 && num_cue_files == 0)) { // has none
				CountFormatter.formatTwoCounts(buffer, files, num_files, cueTracks, num_cue_files, formatBuffer, textBuilder);
			} else {
				if(num_cue_files > 0) {
					CountFormatter.formatCount(buffer, cueTracks, num_cue_files, formatBuffer, textBuilder);
				} else {
					CountFormatter.formatCount(buffer, files, num_files, formatBuffer, textBuilder);
				}
			}

			views.countView.setText(buffer.data, 0, buffer.sizeCopied);
			
			// update thumb
			final int thumbStatus = cursor.getInt(3);
			
			// A miss queues a load, the placeholder means a load is pending or has failed, and
			// anything else is a ready bitmap.
			Bitmap currentThumb = (Bitmap)thumbCache.get(id);
			
			if(currentThumb == null) { // no thumb in cache
				views.thumbDrawable.bitmap = defaultBitmap;
				views.thumbDrawable.invalidateSelf();
				ThumbRequest request = new ThumbRequest();
				request.thumbStatus = thumbStatus;
				request.path = cursor.getString(5);
				request.id = id;
				request.thumbPath = cursor.getString(6);
				request.position = pos;
				
				// Recorded before queueing, so binding this row again before the load finishes
				// does not queue a second request.
				thumbCache.put(id, PLACEHOLDER_BITMAP);
				
				thumbLoader.queue(request); // queue up request
			} else if(currentThumb == PLACEHOLDER_BITMAP) {
				views.thumbDrawable.bitmap = defaultBitmap;
				views.thumbDrawable.invalidateSelf();
			} else {
				views.thumbDrawable.bitmap = currentThumb;
				views.thumbDrawable.invalidateSelf();
			}
			
			if(views.addToQueueButton != null) {
				views.addToQueueButton.setVisibility(queueButtonVisibility);
			}
			if(!showContent) {
				views.contentView.setVisibility(View.GONE);
			}

			if(checkable) {
				// Check state is applied on every bind because the row view may be recycled from
				// another position.
				listView.setCheckedInternal(convertView, pos);
			}
			break;
		}
		default: { // file item
			if(convertView == null || !(convertView.getTag() instanceof TrackListItem.Holder)) {
				convertView = newView(context, listCursor, parent);
			}
			bindView(convertView, context, listCursor);
			break;
		}
		}
		return convertView;
	}

	private Bitmap defaultBitmap;
	private com.lanvobex.audioplayer.widget.listwrappers.ListWrapper listView;
	
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		// The column positions passed are those of duration, album, artist, name and title_tag in
		// FILE_PROJECTION, in that order.
		bindTrackView(view, cursor, 6, 4, 3, 7, 5);
	}

	@Override
	public final int getViewTypeCount() {
		// Matches the two row types, 0 for folders and 1 for files.
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		// A position the cursor cannot reach is reported as type 1, the file layout, where getView
		// throws instead.
		return !listCursor.moveToPosition(position) ? 1 : listCursor.getInt(1); 
	}

	@Override
	protected final String[] getProjection() {
		// Both branches write into static arrays shared by every instance, so the num_files_total
		// column follows the show_cue_source preference as of the latest call.
		String[] projection = PROJECTION;
		// showFiles takes the combined set, uri code 12 the file set, and any other code the
		// folder set.
		if(showFiles) {
			PROJECTION[PROJ_NUM_FILES_TOTAL] = TypedPrefs.show_cue_source ? "num_files AS num_files_total" : "(num_files - num_cue_files) AS num_files_total";
		} else {
			switch(uriCode) {
			case 12:
				projection = FILE_PROJECTION;
				break;
			default:
				FOLDER_PROJECTION[PROJ_NUM_FILES_TOTAL] = TypedPrefs.show_cue_source ? "num_files AS num_files_total" : "(num_files - num_cue_files) AS num_files_total";
				projection = FOLDER_PROJECTION;
			}
		}
		return projection;
	}

	public static final class ViewHolder extends BaseViewHolder {
		TextView subtitleView;
		TextView countView;
		CharArrayBuffer charBuffer;
		ImageView cueIcon;
		ImageView thumbView;
		com.lanvobex.audioplayer.widget.ThumbDrawable thumbDrawable;
		TextView titleView;
	}


	/**
	 * Position of the num_files_total column in FOLDER_PROJECTION and in the folder half of
	 * PROJECTION.
	 */
	private static final int PROJ_NUM_FILES_TOTAL = 9;
	
	private boolean checkable;

	/** 
	 * Returns whether the item at the given position is a folder.
	 */
	public final boolean isFolder(int position) {
		// False for a null cursor, an unreachable position or a file row.
		boolean moved = listCursor != null && listCursor.moveToPosition(position); 
		return moved && listCursor.getInt(1) == 0;
	}

	/**
	 * Stops the thumb loader and removes the placeholders left in the cache.
	 */
	public final void clearPlaceholders() {
		thumbLoader.stop();
		
		// With the placeholders gone, the next getView for those folders sees a cache miss and
		// queues them again.
		long[] existingKeys = thumbCache.keys();
		
		for(long key : existingKeys) {
			Bitmap thumb = (Bitmap)thumbCache.get(key);
			if(thumb == PLACEHOLDER_BITMAP) {
				thumbCache.remove(key); // remove placeholder
			}
		}
	}

	@Override
	public final void release() {
		thumbLoader.stop();
		
		long[] existingKeys = thumbCache.keys();
		
		for(long key : existingKeys) {
			Bitmap thumb = (Bitmap)thumbCache.get(key);
			// Entries holding this adapter's default bitmap are dropped as well, so only loaded
			// thumbs stay in the cache passed in.
			if(thumb == PLACEHOLDER_BITMAP || thumb == defaultBitmap) {
				thumbCache.remove(key); // remove placeholder/default cached thumbs
			}
		}
		
		super.release();
	}

	public final void cancelThumbs() {
		thumbLoader.cancel();
	}

	@Override
	public final void clearCache() {
		// Empties the whole cache passed to the constructor, loaded thumbs included.
		thumbCache.clear();
	}

	public final void setListView(com.lanvobex.audioplayer.widget.listwrappers.ListWrapper listView) {
		// Used by thumbListener to find visible rows and by getView for check state; while it is
		// null, loaded thumbs are neither drawn nor cached.
		this.listView = listView;
	}

	@Override
	public final String getItemLabel(int position) {
		Cursor cursor = getCursor();
		if(cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
			// Only file rows have a label, taken from column 7, folder_files.name in
			// FILE_PROJECTION; folders, a null or closed cursor and unreachable positions give
			// null.
			if(cursor.getInt(1) == 1) {
				return cursor.getString(7); 
			}
		}
		return null;
	}
}

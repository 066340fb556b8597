/*
 * Shows tag details for one audio file, with buttons to edit the tag, view lyrics or run a web
 * search. filePath and showTagInfo come from BaseTagActivity; this class keeps the metadata passed
 * to showTagInfo and enables the buttons from it. The edit and lyrics actions hand filePath on
 * under the "obj" extra and close this screen. The static openForItem turns a list row into a file
 * path, querying differently for each browse mode, and starts this activity with that path as
 * "obj".
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.data.DbUris;
import com.lanvobex.audioplayer.data.FolderItemRef;
import com.lanvobex.audioplayer.data.ItemRef;
import com.lanvobex.audioplayer.data.MediaUris;
import com.lanvobex.audioplayer.data.QueueUris;
import unnamed.Track;
import com.lanvobex.audioplayer.player.Player.BrowseMode;
import com.lanvobex.audioplayer.scanner.TagAndMeta;

import java.io.File;
import java.util.regex.Pattern;

/**
 * File tag activity. Allows to:
 *   ~see file tag information
 *   ~button to go to edit tag activity
 *   ~button to go to lyrics activity
 *   ~google text search activity
 */
public class InfoActivity extends BaseTagActivity implements OnClickListener {
	final static String TAG3 = "InfoActivity";
	
	private Button editButton;
	private Button searchButton;
	private Button lyricsButton;
	
	private TagAndMeta meta;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops setup once the base class's onCreate has begun finishing the activity.
		if( isFinishing() ) return;
		
		setContentView(R.layout.activity_info);
		
		// Widens the dialog window to the full screen width.
		getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		editButton = (Button)findViewById(R.id.edit_button);
		editButton.setOnClickListener(this);
		searchButton = (Button)findViewById(R.id.search_button);
		searchButton.setOnClickListener(this);
		lyricsButton = (Button)findViewById(R.id.lyrics_button);
		lyricsButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		
		switch( v.getId() ) {
		
		case R.id.edit_button:
			intent = new Intent(this, EditTagActivity.class);
			intent.putExtra("obj", filePath);
			startActivity(intent);
			finish();
			break;
			
		case R.id.lyrics_button:
			intent = new Intent(this, LyricsActivity.class);
			intent.putExtra("obj", filePath);
			startActivity(intent);
			finish();
			break;

		case R.id.search_button:
			TagAndMeta meta = this.meta;
			if( meta != null ) {
				// Hyphens and underscores become spaces before each part is encoded, e.g.
				// "Foo_Bar-Baz" becomes "Foo Bar Baz" and then "Foo%20Bar%20Baz".
				Pattern p = Pattern.compile("[\\-_]");
				intent = new Intent(Intent.ACTION_VIEW);
				final StringBuilder b = new StringBuilder();

				b.append("http://google.com/m/search?q=");
				if( !TextUtils.isEmpty(meta.artist) ) {
					b.append(Uri.encode(p.matcher(meta.artist).replaceAll(" ")));
				}
				if( !TextUtils.isEmpty(meta.title) ) {
					if( b.length() > 0 ) b.append(" ");
					b.append(Uri.encode(p.matcher(meta.title).replaceAll(" ")));
				} else {
					File file = new File(filePath);
					if (b.length() > 0) b.append(" ");
					final String fileName = file.getName();
					final int lastDotIndex = fileName.lastIndexOf('.');
					String titleNoExt = fileName;
					if( lastDotIndex != -1 && lastDotIndex > 0 ) {
						titleNoExt = fileName.substring(0, lastDotIndex);
					}
					b.append(Uri.encode(p.matcher(titleNoExt).replaceAll(" ")));
				}
				if( !TextUtils.isEmpty(meta.album) ) {
					if( b.length() > 0 ) b.append(" ");
					b.append(Uri.encode(p.matcher(meta.album).replaceAll(" ")));
				}

				intent.setData(Uri.parse(b.toString()));
				startActivity(intent);
				
			}
			break;
		}
		
	}
	
	@Override
	protected final void showTagInfo(TagAndMeta meta, long fLength, Track decoderMeta) {
		super.showTagInfo(meta, fLength, decoderMeta);
		this.meta = meta;

		if( meta != null ) {
            final TextView albumArt = ((TextView)findViewById(R.id.album_art));
            // Reports the length of the embedded album art, or a fixed text when there is none.
            albumArt.setText(meta.albumArt != null? getString(R.string.embed_album_art_d, meta.albumArt.length) : getString(R.string.no_embed_album_art));
		}
		
		editButton.setEnabled(meta != null);
		lyricsButton.setEnabled(meta != null && !TextUtils.isEmpty(meta.lyrics));
		searchButton.setEnabled(meta != null);
	}

	/**
	 * Needs a non-zero id, a browse mode and an item ref; otherwise it logs and starts nothing.
	 */
	public static void openForItem(Context ctx, BrowseMode by, ItemRef itemRef, long id) {
		if( id == 0 || by == null || itemRef == null ) {
			Log.e(TAG3, "no enough params");
			return;
		}
		Uri u = DbUris.uriFor(by, itemRef);
		String[] projArgs = null, whereArgs = null;
		String where = null;
		String path = "";
		switch( by ) {
		case QUEUE:
			// For a queue entry, the query is made on the entry's own URI rather than on the list
			// URI.
			u = QueueUris.forId(id);

			// A queue entry is backed by a folder file (the queue table holds no path of its own), so
			// its path is the folder path plus the file name.
			projArgs = new String[] { "folders.path||folder_files.name" };
			break;
		case FOLDER:
			// A FolderItemRef is replaced by a plain ItemRef with the same byId before the URI is
			// built.
			if( itemRef instanceof FolderItemRef ) u = DbUris.uriFor(by, new ItemRef(itemRef.byId));
			u = ContentUris.withAppendedId(u, id); //Special case!!! We use id straight
			
			projArgs = new String[] { "folders.path||folder_files.name" };
			break;
		// Uses two queries. The first finds the folder path of the file behind the playlist entry
		// through the subquery, and the second reads that file's name. Folder "/music/" and name
		// "a.mp3" give "/music/a.mp3".
		case FOLDER_PLAYLIST:
			projArgs = new String[] { "folder_files.name" };
			whereArgs = new String[] { String.valueOf(id) };
			
			where = "_id=(SELECT folder_id FROM playlist_entries INNER JOIN folder_files" +
					" ON folder_files._id = folder_file_id WHERE playlist_entries._id = ?)";

			Cursor folderCursor = ctx.getContentResolver().query(MediaUris.FOLDERS, new String[] { "folders.path" }, where, whereArgs, null);
			if( folderCursor != null ) {
				if( folderCursor.moveToNext() ) {
					path = folderCursor.getString(0);
				}
				folderCursor.close();
			}

			// With no folder path found, nothing is opened.
			if( path.length() == 0 ) {
				Log.e(TAG3, "failed to get folder path for by=" + by + " byId=" + itemRef.byId + " id=" + id);
				return;
			}

			where = "playlist_entries._id = ?";
			break;

		default:
			// For PLAYLIST the id is a playlist map row id and is matched in the where clause;
			// other modes append it to the URI.
			if( by == BrowseMode.PLAYLIST ) {
				whereArgs = new String[] { String.valueOf(id) };
				where = "audio_playlists_map._id = ?";
			} else {
				u = ContentUris.withAppendedId(u, id); //Special case!!! We use id straight
			}

			projArgs = new String[] { "_data" };
			break;
		}
		Cursor cursor = ctx.getContentResolver().query(u, projArgs, where, whereArgs, null);
		String filePath = null;
		if( cursor != null ) {
			if( cursor.moveToNext() ) {
				// path is empty in every mode except FOLDER_PLAYLIST, so elsewhere the column
				// value is the whole path.
				filePath = path + cursor.getString(0);
			} else {
				Log.e(TAG3, "empty cursor, uri=" + u);
			}
			cursor.close();
		}

		// No activity starts when the row is missing or its value is empty.
		if( !TextUtils.isEmpty(filePath) ) {
			Intent intent = new Intent(ctx, InfoActivity.class);
			intent.putExtra("obj", filePath);
			ctx.startActivity(intent);
		}
	}

	/**
	 * Builds the same search URL as the search_button case in onClick.
	 */
	private void openSearch() {
		TagAndMeta meta = this.meta;
		if( meta != null ) {
			final Pattern p = Pattern.compile("[\\-_]");
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			final StringBuilder b = new StringBuilder();

			b.append("http://google.com/m/search?q=");
			if( !TextUtils.isEmpty(meta.artist) ) {
				b.append(Uri.encode(p.matcher(meta.artist).replaceAll(" ")));
			}
			if( !TextUtils.isEmpty(meta.title) ) {
				if (b.length() > 0) b.append(" ");
				b.append(Uri.encode(p.matcher(meta.title).replaceAll(" ")));
			} else {
				File file = new File(filePath);
				if (b.length() > 0) b.append(" ");
				final String fileName = file.getName();
				final int lastDotIndex = fileName.lastIndexOf('.');
				String titleNoExt = fileName;
				if( lastDotIndex != -1 && lastDotIndex > 0 ) {
					titleNoExt = fileName.substring(0, lastDotIndex);
				}
				b.append(Uri.encode(p.matcher(titleNoExt).replaceAll(" ")));
			}
			if( !TextUtils.isEmpty(meta.album) ) {
				if (b.length() > 0) b.append(" ");
				b.append(Uri.encode(p.matcher(meta.album).replaceAll(" ")));
			}

			intent.setData(Uri.parse(b.toString()));
			startActivity(intent);

		}
	}

	/**
	 * Same action as the edit_button case in onClick.
	 */
	private void openEditTag() {
		final Intent intent = new Intent(this, EditTagActivity.class);
		intent.putExtra("obj", filePath);
		startActivity(intent);
		finish();
	}

	/**
	 * Same action as the lyrics_button case in onClick.
	 */
	private void openLyrics() {
		Intent intent = new Intent(this, LyricsActivity.class);
		intent.putExtra("obj", filePath);
		startActivity(intent);
		finish();
	}

}

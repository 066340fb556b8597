/*
 * Edits the tags of one audio file. The dialog-style screen collects title, album, artist, track,
 * year, genre and comment, and writes them into the file through TagWriter. It then copies the new
 * values into the app's folder library and asks the system media scanner to rescan the file. The
 * file path, file type and player are fields of BaseTagActivity. Playback of the same file is
 * paused around the write, and the rescan runs asynchronously through MediaScanClient, which
 * shares the mScanner field with this activity.
 */
package com.lanvobex.audioplayer;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.lanvobex.audioplayer.data.DbUris;
import com.lanvobex.audioplayer.data.FileTypes;
import com.lanvobex.audioplayer.data.ItemRef;
import unnamed.Track;
import com.lanvobex.audioplayer.player.Player;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagWriter;

import java.io.File;

public class EditTagActivity extends BaseTagActivity {
	
	public static final String TAG2 = "EditTagActivity";
	/**
	 * Cap, in characters, applied to each text tag before writing; year and track are numbers and
	 * are not capped.
	 */
	private static final int MAX_TAG_LENGTH = 512;
	
	/**
	 * Pending media scanner connection, or null; package-visible so MediaScanClient can start the
	 * scan and clear it, and onDestroy disconnects whatever is still held.
	 */
	MediaScannerConnection mScanner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When isFinishing() already reports true after super.onCreate, no layout or listeners are
		// set up.
		if (!isFinishing()) {
			setContentView(R.layout.activity_edit_tag);

			LayoutParams lp = getWindow().getAttributes();
			lp.width = LayoutParams.MATCH_PARENT;
			// On API level 7 and below the height is also set to full screen; newer levels set
			// only the full width.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
				lp.height = LayoutParams.MATCH_PARENT;
			}
			
			Button save = (Button) findViewById(R.id.save_button);
			Button cancel = (Button) findViewById(R.id.cancel_button);

			save.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Save reads the fields, writes the tag and closes the screen; on a failed
					// write the screen stays open.
					loadMeta();
				}
			});
			
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});			
			
			String[] genres = getResources().getStringArray(R.array.genres);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item_not_checkable, genres);
			// The genre picker fills the genre field with the chosen entry from the genres array.
			findViewById(R.id.genre_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					new AlertDialog.Builder(EditTagActivity.this)
					.setTitle(R.string.genre)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((EditText) findViewById(R.id.genre)).setText(adapter.getItem(which));
						}
					}).show();
				}
			});
		}
	}
	
	/**
	 * Loads data from the UI, writes tag, updates lib.
	 */
	private void loadMeta() {
		final EditText etTitle = (EditText) findViewById(R.id.title);
		final EditText etAlbum = (EditText) findViewById(R.id.album);
		final EditText etArtist = (EditText) findViewById(R.id.artist);
		final EditText etTrack = (EditText) findViewById(R.id.track);
		final EditText etYear = (EditText) findViewById(R.id.year);
		final EditText etGenre = (EditText) findViewById(R.id.genre);
		final EditText etComment = (EditText) findViewById(R.id.comment);
		
		TagAndMeta meta = new TagAndMeta();
		meta.title = etTitle.getText().toString();
		meta.album = etAlbum.getText().toString();
		meta.artist = etArtist.getText().toString();
		meta.genre = etGenre.getText().toString();
		meta.comment = etComment.getText().toString();
		
		// Restrict the length of the text fields
		if (meta.title.length() >  MAX_TAG_LENGTH) {
			meta.title = meta.title.substring(0, MAX_TAG_LENGTH);
		}

		if (meta.album.length() >  MAX_TAG_LENGTH) {
			meta.album = meta.album.substring(0, MAX_TAG_LENGTH);
		}

		if (meta.artist.length() >  MAX_TAG_LENGTH) {
			meta.artist = meta.artist.substring(0, MAX_TAG_LENGTH);
		}

		if (meta.genre.length() >  MAX_TAG_LENGTH) {
			meta.genre = meta.genre.substring(0, MAX_TAG_LENGTH);
		}

		if (meta.comment.length() >  MAX_TAG_LENGTH) {
			meta.comment = meta.comment.substring(0, MAX_TAG_LENGTH);
		}

		
		// An empty or non-numeric year, or one beyond int range, throws and is stored as 0; the
		// track field below follows the same rule.
		try {
			meta.year = Integer.parseInt(etYear.getText().toString());
		} catch (Exception e) {
			meta.year = 0;
		}
		try {
			meta.track = Integer.parseInt(etTrack.getText().toString());
		} catch (Exception e) {
			meta.track = 0;
		}
		
		boolean resumePlayer = false;
		
		// Pause playback while the tag of the currently playing track is written, resume afterwards
		if (player != null) {
			// Pausing happens only when the queue is non-empty, the current track's path equals
			// filePath ignoring case, and its file type is one of the two checked here.
			if (Player.getQueueSize() > 0) {
				Track currTrack = Player.getCurrentTrack();
				if (currTrack != null && currTrack.path != null && currTrack.path.equalsIgnoreCase(filePath)) {
					int fileType = FileTypes.getType(filePath);
					if (fileType == 4 || fileType == 7) {
						player.pausePlayback();
						try {
							// Waits 300 ms after pausing before the file is rewritten;
							// resumePlayer records that playback must be restarted on each exit
							// path below.
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						resumePlayer = true;
					}
				}
			}
		}

		// A failed write is logged and the dialog stays open; the databases are not updated.
		if (!TagWriter.writeTag(filePath, fileType, meta)) {
			Log.e(TAG2, "failed to write tag to "+filePath+" type="+fileType);			
			if (resumePlayer && player != null) {
				player.resumePlayback();
			}
			return;
		}
		
		// The folder library is keyed by file name plus parent folder path with a trailing
		// separator, so /sdcard/Music/a.mp3 matches name a.mp3 and path /sdcard/Music/. Both
		// compare case-insensitively, only the first match is updated, and only title, artist,
		// album and track are stored there.
		try {
			File currTrackFile = new File(filePath);
			Uri uri = DbUris.getUri(Player.BrowseMode.FOLDER, ItemRef.ROOT);
			Cursor c = getContentResolver().query(uri, new String[]{"folder_files._id"}, 
					"folder_files.name = ? COLLATE NOCASE AND folders.path = ? COLLATE NOCASE",
					new String[]{currTrackFile.getName(), currTrackFile.getParent()+File.separator}, null);
			if (c != null) {
				if (c.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put("title_tag", meta.title);
					cv.put("artist_tag", meta.artist);
					cv.put("album_tag", meta.album);
					// A track of 0, including the fallback for unparsable input, clears track_tag
					// rather than storing 0.
					if (meta.track > 0) {
						cv.put("track_tag", meta.track);
					} else {
						cv.putNull("track_tag");
					}
					getContentResolver().update(uri, cv, "folder_files._id = ?", new String[]{String.valueOf(c.getLong(0))});
				}
				c.close();
			}
		} catch (Exception e) {
			Log.e(TAG2, "failed to update tags in db="+filePath);
			e.printStackTrace();
		}
		
		// The scanner is connected only when the system library already has a row for this path;
		// the rescan itself starts later in MediaScanClient, once the connection is up.
		try {
			// Update the system lib db also
			Uri uri = DbUris.getUri(Player.BrowseMode.ALL, ItemRef.ROOT);
			Cursor c = getContentResolver().query(uri, new String[]{"_id"}, 
					MediaStore.MediaColumns.DATA+" = ? COLLATE NOCASE", new String[]{filePath}, null);
			if (c != null) {
				if (c.moveToNext()) {
					mScanner = new MediaScannerConnection(this, new MediaScanClient(this));
					mScanner.connect();
				}
				c.close();
			}				
		} catch (Exception e) {
			Log.e(TAG2, "failed to update tags in system lib="+filePath);
			e.printStackTrace();
		}

		// Playback resumes after both library updates, whether or not they succeeded.
		if (resumePlayer  && player != null) {
			player.resumePlayback();
		}
		
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Disconnects a scanner connection still held when the activity is destroyed, because
		// MediaScanClient clears mScanner only after a completed scan.
		if (mScanner != null) {
			mScanner.disconnect();
			mScanner = null;
		}
		super.onDestroy();
	}


	/**
	 * Applies the same two library updates as loadMeta for the given meta: the folder row found by
	 * name and parent path, then a media rescan if the system library knows the path.
	 */
	private void updateDatabaseTags(TagAndMeta meta) {
		
		try {
			File currTrackFile = new File(filePath);
			Uri uri = DbUris.getUri(Player.BrowseMode.FOLDER, ItemRef.ROOT);
			Cursor c = getContentResolver().query(uri, new String[]{"folder_files._id"}, 
					"folder_files.name = ? COLLATE NOCASE AND folders.path = ? COLLATE NOCASE",
					new String[]{currTrackFile.getName(), currTrackFile.getParent()+File.separator}, null);
			if (c != null) {
				if (c.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put("title_tag", meta.title);
					cv.put("artist_tag", meta.artist);
					cv.put("album_tag", meta.album);
					if (meta.track > 0) {
						cv.put("track_tag", meta.track);
					} else {
						cv.putNull("track_tag");
					}
					
					getContentResolver().update(uri, cv, "folder_files._id = ?", new String[]{String.valueOf(c.getLong(0))});
					
				}
				c.close();
			}
		} catch (Exception e) {
			Log.e(TAG2, "failed to update tags in db="+filePath);
			e.printStackTrace();
		}


		try {
			// Update the system lib db also
			Uri uri = DbUris.getUri(Player.BrowseMode.ALL, ItemRef.ROOT);
			Cursor c = getContentResolver().query(uri, new String[]{"_id"}, 
					MediaStore.MediaColumns.DATA+" = ? COLLATE NOCASE", new String[]{filePath}, null);
			if (c != null) {
				if (c.moveToNext()) {
					mScanner = new MediaScannerConnection(this, new MediaScanClient(this));
					mScanner.connect();
				}
				c.close();
			}				
		} catch (Exception e) {
			Log.e(TAG2, "failed to update tags in system lib="+filePath);
			e.printStackTrace();
		}

	}
	
}

/*
 * Tag-editing dialog for filePath. On create it looks for write access by one of several routes: a
 * document under a persisted tree for content URIs, a tree descriptor for relative paths on API 23
 * and above, or a native writability check with a setWritable retry and a fallback to a content
 * URI under an allowed root. Any route that opens an "rw" ParcelFileDescriptor keeps it for
 * writing. showTagInfo copies the shown tags into the edit fields. save gathers and truncates
 * them, may stop playback of this same file, writes on a worker thread through the descriptor or
 * the path, resets the library row's tag_status and reports back on the UI thread. onDestroy
 * closes the descriptor.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.jni.NativeUtils;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagWriter;
import com.lanvobex.widget.DialogBehavior;
import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.player.GenresPopupListLayout;

import java.io.File;
import java.io.IOException;

import unnamed.AlertDialogWrapper;
import unnamed.AudioExtensions;
import unnamed.MessageBus;
import unnamed.RestLibrary;
import unnamed.SafUtils;
import unnamed.Track;
import unnamed.UiUtils;
import unnamed.UserVoiceHelper;

public class EditTagActivity extends BaseTagActivity {
	/**
	 * Set when access came through a content URI or a tree. save then writes through its fd
	 * instead of the path, and onDestroy closes it.
	 */
	protected ParcelFileDescriptor fileDescriptor;
	/**
	 * True for one save only when playback of this same file was stopped for the write. The worker
	 * then waits first, and the UI step starts playback again.
	 */
	protected boolean slowWrite;
	/** Nothing sets it yet: the write check always runs. */
	protected boolean skipWriteCheck;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Skips every access check and all button setup while isDialogInteractive() is true.
		if( isDialogInteractive() ) {
			return;
		}

		boolean writable = false;
		boolean error = false;

		if( !skipWriteCheck ) {

			// Document id, then the persisted tree that holds it, then the document uri under that
			// tree, opened "rw". Any failure is logged and leaves the descriptor null, which posts
			// a no-permission error and sets error.
			if( SafUtils.isContentUri(filePath) ) {
				try {
					final Uri rootUri = Uri.parse(filePath);
					final String documentId = DocumentsContract.getDocumentId(rootUri);

					final Uri treeUri = SafUtils.findPersistedUri(this, documentId);
					if( treeUri != null ) {
						final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
								documentId);
						try {
							fileDescriptor = getContentResolver().openFileDescriptor(docUri, "rw");
						} catch (Throwable e) {
							Log.e("EditTagActivity", "", e);
						}
					}
				} catch (Throwable e) {
					Log.e("EditTagActivity", "", e);
				}
				if( fileDescriptor != null ) {
					writable = true;
				} else {
					MessageBus.Helper.getBus(EditTagActivity.this, R.id.messageBusLog).postAsync(R.id.msg_app_dialog_error, 0, 0, new String[]{filePath, getString(R.string.no_permission_writing)});
					error = true;
				}

			} else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SafUtils.isRelativePath(filePath) ) {
				// A null descriptor leaves writable false without error, which leads to the
				// file-access alert below.
				fileDescriptor = SafUtils.openTreeDescriptor(this, filePath, "rw");
				if( fileDescriptor != null ) {
					writable = true;
				}
			} else if( !NativeUtils.native_file_writeable(filePath) ) {
				// The path is not writable natively: setWritable(true) is tried and the check
				// repeated. If the path is still not writable, it is mapped to a content URI under
				// an allowed root.
				Log.e("EditTagActivity", "not writeable=" + filePath);
				new File(filePath).setWritable(true);
				if( !NativeUtils.native_file_writeable(filePath) ) {
					Uri uri = SafUtils.getUriForAllowedPath(SafUtils.getAllowedRoots(this), filePath);
					if( uri != null ) {
						try {
							fileDescriptor = getContentResolver().openFileDescriptor(uri, "rw");
							// Set right after the open returns. A thrown exception leaves writable
							// false, which shows the alert below.
							writable = true;
						} catch (Throwable e) {
							Log.e("EditTagActivity", "", e);
						}
					} else {
						Log.e("EditTagActivity", "no allowedPath mPath=" + filePath);
						MessageBus.Helper.getBus(EditTagActivity.this, R.id.messageBusLog).postAsync(R.id.msg_app_dialog_error, 0, 0, new String[]{filePath, getString(R.string.no_permission_writing)});
						error = true;
					}
				} else {
					writable = true;
				}
			} else {
				writable = true;
			}

			// Access failed without an error already posted, so the help alert is shown and the
			// dialog collapses. The view setup below still runs.
			if( !writable && !error ) {
				new AlertDialogWrapper.Builder(this).setTitle(R.string.error_file_access)
				.setMessage(R.string.error_file_access_msg)
				.setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						UserVoiceHelper.openSearchPortal(EditTagActivity.this, "Can't edit/delete files on SD card", 2);
					}
				}).show();
				collapseDialog();
			}
		}

		// Failures while wiring views go to handleThemeFailure instead of propagating.
		try {

			setTitle(R.string.edit_track_tags);

			final FastButton saveButton = findViewById(R.id.positiveButton);
			saveButton.setText(R.string.save);

			final FastButton cancelButton = findViewById(R.id.negativeButton);
			cancelButton.setText(R.string.cancel);

			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					save();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					collapseDialog();
				}
			});

			GenresPopupListLayout genresList = findViewById(R.id.genres_popup_list);
			genresList.setOnItemIndexSelectedListener(new GenresPopupListLayout.OnItemIndexSelectedListener() {

				@Override public void onItemIndexSelected(String itemIndex) {
					((EditText) findViewById(R.id.genre_edit_text)).setText(itemIndex);
				}
			});

			genresList.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					// reset text cursor to left pos

					((EditText) findViewById(R.id.genre_edit_text)).setSelection(0);

				}
			});
		} catch(RuntimeException e) {
			handleThemeFailure(e, this);
		}

		// Error paths have already posted their message. The collapse comes only after the views
		// are wired.
		if( error ) {
			collapseDialog();
		}
	}

	/** The edit fields open with the tags shown, so a save keeps what isn't typed over. */
	@Override protected void showTagInfo(TagAndMeta tag, long fileSize, Track track) {
		super.showTagInfo(tag, fileSize, track);
		// The arrays pair by index: the text of shown[i] goes into edits[i], so both must keep the
		// same order and length.
		final int[] shown = {R.id.tag_title_value, R.id.tag_album_value, R.id.tag_artist_value, R.id.tag_album_artist_value, R.id.tag_track_value, R.id.tag_year_value, R.id.tag_genre_value};
		final int[] edits = {R.id.title_edit_text, R.id.album_edit_text, R.id.artist_edit_text, R.id.album_artist_edit_text, R.id.track_edit_text, R.id.year_edit_text, R.id.genre_edit_text};
		for( int i = 0; i < edits.length; i++ ) {
			((EditText) findViewById(edits[i])).setText(((android.widget.TextView) findViewById(shown[i])).getText());
		}
	}

	/**
	 * Caps a tag at 512 chars. A 600-char title keeps its first 512, and shorter values pass
	 * unchanged.
	 */
	private static String truncate(String value) {
		if( value.length() > 512 ) {
			return value.substring(0, 512);
		}
		return value;
	}

	// Save
	final void save() {

		final EditText titleEdit = findViewById(R.id.title_edit_text);
		final EditText albumEdit = findViewById(R.id.album_edit_text);
		final EditText artistEdit = findViewById(R.id.artist_edit_text);
		final EditText albumArtistEdit = findViewById(R.id.album_artist_edit_text);
		final EditText trackEdit = findViewById(R.id.track_edit_text);
		final EditText yearEdit = findViewById(R.id.year_edit_text);
		final EditText genreEdit = findViewById(R.id.genre_edit_text);

		final TagAndMeta tags = new TagAndMeta();
		tags.title = titleEdit.getText().toString();
		tags.album = albumEdit.getText().toString();
		tags.artist = artistEdit.getText().toString();
		tags.albumArtist = albumArtistEdit.getText().toString();
		tags.genre = genreEdit.getText().toString();
		tags.title = truncate(tags.title);
		tags.album = truncate(tags.album);
		tags.artist = truncate(tags.artist);
		tags.albumArtist = truncate(tags.albumArtist);
		tags.genre = truncate(tags.genre);
		// A year or track that is empty or not numeric becomes 0.
		try {
			tags.year = Integer.parseInt(yearEdit.getText().toString());
		} catch (Exception e) {
			tags.year = 0;
		}
		try {
			tags.track = Integer.parseInt(trackEdit.getText().toString());
		} catch (Exception e) {
			tags.track = 0;
		}

		// Reset on each save, so a stop from an earlier save doesn't carry over.
		slowWrite = false;
		Track c = (Track) styleSet.getStateValue(R.id.state_player_track);
		// Playback may be stopped only when the current track path equals filePath, ignoring case,
		// the extension index is 4 or 7, and the playing-state index is 1.
		if( c != null && c.path != null && c.path.equalsIgnoreCase(filePath) ) {
			int k = AudioExtensions.findAudioExtensionIndex(filePath);
			if( k == 4 || k == 7 ) {
				slowWrite = styleSet.getStateIndex(R.id.state_player_playing_state) == 1;
				if( slowWrite ) {
					// Stop playback of the currently playing file while its tags are written
					MessageBus.Helper.getBus(this, R.id.messageBus).postNow(this, R.id.msg_playback_stop, 0, 0, null);
				}
			}
		}

		DialogBehavior dialogBehavior = DialogBehavior.requireFromContext(this);
		dialogBehavior.toProgressDelayed(R.string.updating, 500);

		new Thread(new Runnable() {
			@Override public void run() {
				if( slowWrite ) {
					// Waits 300 ms after the stop before writing.
					SystemClock.sleep(300);
				}
				final boolean ok;
				// The descriptor route is taken whenever one was opened. Otherwise the native
				// writer gets the path.
				if( fileDescriptor != null ) {
					int fd = fileDescriptor.getFd();
					ok = TagWriter.native_write_tags_fd(fd, extensionIndex, tags);
				} else {
					ok = TagWriter.native_write_tags(filePath, extensionIndex, tags);
				}

				if( !ok ) {
					Log.e("EditTagActivity", "failed to write tag to " + filePath + " type=" + extensionIndex + " mV21fd=" + fileDescriptor);
				}

				// Runs on this worker thread even when the write failed.
				updateTagStatus();

				// Bus and dialog work goes back to the UI thread. msg_file_modified is posted only
				// on success, but playback resumes whenever it was stopped, failure included.
				guiHandler.post(new Runnable() {
					@Override public void run() {
						final MessageBus messageBus = MessageBus.Helper.getBus(getApplicationContext(), R.id.messageBus);
						if( ok ) {
							messageBus.postNow(this, R.id.msg_file_modified, 0, 0, null);
						}
						if( slowWrite ) {
							messageBus.postNow(this, R.id.msg_playback_play, 0, 0, null);
						}
						DialogBehavior dialogBehavior = DialogBehavior.requireFromContext(EditTagActivity.this);
						if( ok ) {
							setResult(RESULT_OK);
							dialogBehavior.toToast(R.string.updated, 0, true);
						} else {
							dialogBehavior.toToast(R.string.error_file_access, 0, true);
						}
					}
				});
			}
		}).start();
	}

	@Override public void onDestroy() {
		// Closed before super.onDestroy. A failed close is only logged.
		if( fileDescriptor != null ) {
			try {
				fileDescriptor.close();
			} catch (IOException e) {
				Log.e("EditTagActivity", "", e);
			}
		}
		super.onDestroy();
	}

	/**
	 * Sets tag_status to 0 on the files row whose name and folder path match, ignoring case. The
	 * folder path carries a trailing separator, so /music/a.mp3 gives name a.mp3 and folder
	 * /music/. A tag scan starts only if a row changed, and any exception is logged.
	 */
	final void updateTagStatus() {
		try {
			final File file = new File(filePath);

			final ContentValues values = new ContentValues();
			values.put("tag_status", 0);
			RestLibrary rl = RestLibrary.get(this);
			rl = UiUtils.assertNonNull(rl);
			int rows = getContentResolver().update(rl.files.getContentUri(), values, "name=? COLLATE NOCASE AND folder_id=(SELECT _id FROM folders WHERE path=? COLLATE NOCASE)", new String[]{file.getName(), file.getParent() + File.separator} );

			if( rows > 0 ) {
				ScanDispatcherService.startTagScan(this, "tags edited");
			}
		} catch (Exception e) {
			Log.e("EditTagActivity", "", e); e.printStackTrace();
		}
	}

}

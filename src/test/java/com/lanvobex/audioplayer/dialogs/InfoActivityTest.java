package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The track-info command opens the info dialog for the file: it shows the file's tags, and its edit button hands
 * the file on to the tag editor.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void infoCommandShowsTheTracksTags() throws Exception {
		// An ID3v2.3 tag with a title and an artist (Latin-1 text frames)
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		TaggedSongs.text(frames, "TIT2", "Harbour Lights");
		TaggedSongs.text(frames, "TPE1", "Night Ferries");
		File song = TaggedSongs.mp3(new File(tmp.getRoot(), "harbour.mp3"), frames);

		Intent intent = TaggedSongs.started(2131558494, 0, 1, song);
		assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());

		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals(song.getPath(), ((TextView) activity.findViewById(R.id.tag_filename_value)).getText().toString());
		assertEquals("Harbour Lights", ((TextView) activity.findViewById(R.id.tag_title_value)).getText().toString());
		assertEquals("Night Ferries", ((TextView) activity.findViewById(R.id.tag_artist_value)).getText().toString());
		assertEquals(activity.getString(R.string.no_embed_album_art), ((TextView) activity.findViewById(R.id.album_art)).getText().toString());
		// No lyrics in the tag: the lyrics button stays off
		assertFalse(activity.findViewById(R.id.lyrics_button).isEnabled());

		com.lanvobex.audioplayer.StartTest.writeScreen(activity, new File("target/dialog-info.png"));
		ScreenLayoutsTest.tap(ListOptsActivityTest.shown(activity.findViewById(R.id.edit_button)));
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditTagActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(song.getPath(), edit.getStringExtra("obj"));
		assertTrue(activity.isFinishing());
	}

	/** Info for an entry of a file playlist opens the dialog for that entry's file: its folder's path, then its name */
	@Test
	public void infoForPlaylistEntryOpensItsFile() throws Exception {
		android.database.sqlite.SQLiteDatabase db = libraryWithOneFile();
		db.execSQL("INSERT INTO playlists (_id, playlist) VALUES (5, 'mix')");
		db.execSQL("INSERT INTO playlist_entries (_id, playlist_id, folder_file_id, sort) VALUES (7, 5, 4, 1)");

		assertEquals("/music/harbour.mp3", openedFile(com.lanvobex.audioplayer.player.Player.BrowseMode.FOLDER_PLAYLIST, new com.lanvobex.audioplayer.data.ItemRef(5), 7));
	}

	/** Info for a queue entry opens the dialog for the queued file: its folder's path, then its name */
	@Test
	public void infoForQueueEntryOpensItsFile() throws Exception {
		android.database.sqlite.SQLiteDatabase db = libraryWithOneFile();
		db.execSQL("INSERT INTO queue (_id, folder_file_id, sort) VALUES (9, 4, 1)");

		assertEquals("/music/harbour.mp3", openedFile(com.lanvobex.audioplayer.player.Player.BrowseMode.QUEUE, new com.lanvobex.audioplayer.data.ItemRef(0), 9));
	}

	/** Info for an entry of a system playlist opens the dialog for that entry's file, as the media store lists it */
	@Test
	public void infoForSystemPlaylistEntryOpensItsFile() throws Exception {
		MediaStoreMembers media = Robolectric.buildContentProvider(MediaStoreMembers.class).create("media").get();
		media.db.execSQL("INSERT INTO files (_id, _data) VALUES (4, '/music/harbour.mp3')");
		media.db.execSQL("INSERT INTO audio_playlists_map (_id, playlist_id, audio_id) VALUES (7, 5, 4)");

		assertEquals("/music/harbour.mp3", openedFile(com.lanvobex.audioplayer.player.Player.BrowseMode.PLAYLIST, new com.lanvobex.audioplayer.data.ItemRef(5), 7));
	}

	/** The app's library with one folder, /music/ (id 3), holding one file, harbour.mp3 (id 4) */
	private static android.database.sqlite.SQLiteDatabase libraryWithOneFile() {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, parent_id, num_files, num_all_files, is_cue) VALUES (3, 'Music', '/music/', 0, 1, 1, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number) VALUES (4, 3, 'harbour.mp3', 1)");
		return db;
	}

	/** Opens info for row id of a list in the given mode, from an activity; the file the info dialog is started for */
	private static String openedFile(com.lanvobex.audioplayer.player.Player.BrowseMode by, com.lanvobex.audioplayer.data.ItemRef ref, long id) {
		android.app.Activity list = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		InfoActivity.openForItem(list, by, ref, id);
		Intent info = shadowOf(list).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		return info.getStringExtra("obj");
	}

	/** The system media store's playlist members: external/audio/playlists/&lt;id&gt;/members, the map's rows with their files' _data */
	public static class MediaStoreMembers extends android.content.ContentProvider {
		android.database.sqlite.SQLiteDatabase db;

		@Override public boolean onCreate() {
			db = android.database.sqlite.SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT)");
			db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER)");
			return true;
		}

		@Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			android.database.sqlite.SQLiteQueryBuilder qb = new android.database.sqlite.SQLiteQueryBuilder();
			qb.setTables("audio_playlists_map INNER JOIN files ON files._id = audio_id");
			java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList(uri.getPathSegments().get(3)));
			if (selectionArgs != null) args.addAll(java.util.Arrays.asList(selectionArgs));
			qb.appendWhere("playlist_id = ?");
			return qb.query(db, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
		}

		@Override public String getType(android.net.Uri uri) { return null; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
		@Override public int delete(android.net.Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}
}

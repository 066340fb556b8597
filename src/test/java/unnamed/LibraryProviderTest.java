package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's lists through the manifest's provider (content://<package>.data/...), on rows the
 * test writes into folders.db: folders, albums, artists, genres, playlists, queue; playlists are
 * created, filled and renamed through the provider and the library's playlists entity.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryProviderTest {
	private static final Uri ROOT = Uri.parse("content://com.lanvobex.audioplayer.data");

	private Application app;
	private ContentResolver resolver;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		db = ((DatabaseProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', '/sdcard/Music/', '/sdcard/Music/', 0, '/sdcard/', 0, 0, 0), (2, 'Road Trip', '/sdcard/Music/Road Trip/', '/sdcard/Music/Road Trip/', 1, '/sdcard/Music/', 0, 0, 0)");
		db.execSQL("INSERT INTO artists (_id, artist, artist_sort) VALUES (1001, 'Nora Quill', 'Nora Quill'), (1002, 'The Lanterns', 'Lanterns')");
		db.execSQL("INSERT INTO album_artists (_id, album_artist, album_artist_sort) VALUES (1001, 'Nora Quill', 'Nora Quill')");
		db.execSQL("INSERT INTO albums (_id, album, album_sort, album_artist_id) VALUES (1001, 'Paper Boats', 'Paper Boats', 1001), (1002, 'Night Ferry', 'Night Ferry', 1001)");
		db.execSQL("INSERT INTO genres (_id, genre) VALUES (1001, 'Folk')");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, album_id, artist_id, album_artist_id, duration, created_at) VALUES"
				+ " (1, 2, '01 Harbour.mp3', 1, 'Harbour', 1001, 1001, 1001, 180000, 1),"
				+ " (2, 2, '02 Lighthouse.mp3', 2, 'Lighthouse', 1001, 1001, 1001, 200000, 2),"
				+ " (3, 1, 'Overture.flac', 0, 'Overture', 1002, 1002, 1001, 240000, 3)");
		db.execSQL("INSERT INTO artist_albums (artist_id, album_id) VALUES (1001, 1001), (1002, 1002)");
		db.execSQL("INSERT INTO genre_entries (genre_id, folder_file_id) VALUES (1001, 1), (1001, 3)");
		db.execSQL("INSERT INTO queue (folder_file_id, sort) VALUES (3, 0), (1, 1)");
		RestLibrary.fixDatabaseCounts(db);
	}

	private List<String> column(Uri uri, String column) {
		List<String> out = new ArrayList<>();
		try (Cursor c = resolver.query(uri, new String[] {column}, null, null, null)) {
			assertNotNull("no cursor for " + uri, c);
			while (c.moveToNext()) {
				out.add(c.getString(0));
			}
		}
		return out;
	}

	private Uri uri(String path) {
		return ROOT.buildUpon().appendEncodedPath(path).build();
	}

	private RestProvider provider() {
		return (RestProvider)resolver.acquireContentProviderClient(ROOT).getLocalContentProvider();
	}

	@Test
	public void browsesFoldersAlbumsArtistsAndGenres() {
		assertEquals(List.of("Music", "Road Trip"), column(uri("folders"), "folders.name"));
		assertEquals(List.of("Harbour", "Lighthouse"), column(uri("folders/2/files"), "title_tag"));
		assertEquals(List.of("Night Ferry", "Paper Boats"), column(uri("albums"), "album"));
		assertEquals(List.of("Harbour", "Lighthouse"), column(uri("albums/1001/files"), "title_tag"));
		// Sorted by artist_sort, so "The Lanterns" (sort name "Lanterns") comes first.
		assertEquals(List.of("The Lanterns", "Nora Quill"), column(uri("artists"), "artist"));
		assertEquals(List.of("Folk"), column(uri("genres"), "genre"));
		assertEquals(List.of("Harbour", "Overture"), column(uri("genres/1001/files"), "title_tag"));
	}

	@Test
	public void browsesQueueInItsOrder() {
		assertEquals(List.of("Overture", "Harbour"), column(uri("queue"), "title_tag"));
	}

	@Test
	public void queueEntryGivesItsFileForArt() {
		String id = DatabaseUtils.stringForQuery(db, "SELECT _id FROM queue WHERE folder_file_id=1", null);
		try (Cursor c = RestLibrary.get(app).queueEntity.queryFiles(db, new String[] {"title_tag"}, new String[] {id}, 0)) {
			assertTrue(c.moveToNext());
			assertEquals("Harbour", c.getString(0));
		}
	}

	@Test
	public void queueIsReordered() {
		// Position i takes the row now at order[i]: the two entries swap.
		assertTrue(RestLibrary.get(app).queueEntity.reorderEntries(provider(), uri("queue"), new int[] {1, 0}));
		assertEquals(List.of("Harbour", "Overture"), column(uri("queue"), "title_tag"));
	}

	@Test
	public void ratedTrackIsListedInTopRated() {
		ContentValues cv = new ContentValues();
		cv.put("rating", 5);
		assertEquals(1, resolver.update(uri("files/2"), cv, null, null));
		assertEquals(List.of("Lighthouse"), column(uri("top_rated"), "title_tag"));
	}

	@Test
	public void searchFilterNarrowsTheFiles() {
		assertEquals(List.of("Lighthouse"), column(uri("files").buildUpon().appendQueryParameter("flt", "light").build(), "title_tag"));
		assertEquals(List.of("Night Ferry"), column(uri("album_artists/1001/albums").buildUpon().appendQueryParameter("flt", "ferry").build(), "album"));
		assertEquals(List.of("Road Trip"), column(uri("folders_hier/1/subfolders").buildUpon().appendQueryParameter("flt", "road").build(), "folders.name"));
	}

	@Test
	public void playlistIsCreatedFilledAndRenamed() {
		ContentValues cv = new ContentValues();
		cv.put("playlist", "Evening");
		Uri created = resolver.insert(uri("playlists"), cv);
		assertNotNull(created);
		long id = Long.parseLong(created.getLastPathSegment());

		ContentValues entry = new ContentValues();
		entry.put("folder_file_id", 2);
		assertNotNull(resolver.insert(uri("playlists/" + id + "/files"), entry));
		entry.put("folder_file_id", 3);
		assertNotNull(resolver.insert(uri("playlists/" + id + "/files"), entry));
		assertEquals(List.of("Lighthouse", "Overture"), column(uri("playlists/" + id + "/files"), "title_tag"));

		RestLibrary library = RestLibrary.get(app);
		RestProvider provider = provider();
		Bundle extras = new Bundle();
		extras.putString("new_name", "Late Evening");
		assertTrue(library.playlists.renamePlaylist(provider, new UriAndIds(uri("playlists"), new long[] {id}, null, extras)));
		assertEquals(List.of("Late Evening"), column(uri("playlists"), "playlist"));
	}

	@Test
	public void selectedFilesAreAddedToAPlaylistOnce() {
		ContentValues cv = new ContentValues();
		cv.put("playlist", "Picks");
		long id = Long.parseLong(resolver.insert(uri("playlists"), cv).getLastPathSegment());
		UriAndIds selection = new UriAndIds(uri("files"), new long[] {1, 3}, null, null);
		assertTrue(Playlists.addEntries(provider(), RestLibrary.get(app).files, selection, id, true));
		// The same selection again adds nothing: both files are already in the playlist.
		assertEquals(false, Playlists.addEntries(provider(), RestLibrary.get(app).files, selection, id, true));
		assertEquals(List.of("Harbour", "Overture"), column(uri("playlists/" + id + "/files"), "title_tag"));
	}

	@Test
	public void renameWithoutNewNameChangesNothing() {
		ContentValues cv = new ContentValues();
		cv.put("playlist", "Morning");
		long id = Long.parseLong(resolver.insert(uri("playlists"), cv).getLastPathSegment());
		assertEquals(false, RestLibrary.get(app).playlists.renamePlaylist(provider(), new UriAndIds(uri("playlists"), new long[] {id}, null, new Bundle())));
		assertEquals(List.of("Morning"), column(uri("playlists"), "playlist"));
	}

	@Test
	public void playlistEntriesAreReorderedAndAShortOrderChangesNothing() {
		ContentValues cv = new ContentValues();
		cv.put("playlist", "Drive");
		long id = Long.parseLong(resolver.insert(uri("playlists"), cv).getLastPathSegment());
		ContentValues entry = new ContentValues();
		for (long file : new long[] {1, 2, 3}) {
			entry.put("folder_file_id", file);
			resolver.insert(uri("playlists/" + id + "/files"), entry);
		}
		Playlists.PlaylistEntries entries = RestLibrary.get(app).playlistEntries;
		// Position i takes the row now at order[i], as a drag's position map gives it.
		assertTrue(entries.reorderEntries(provider(), uri("playlists/" + id + "/files"), new int[] {2, 0, 1}));
		assertEquals(List.of("Overture", "Harbour", "Lighthouse"), column(uri("playlists/" + id + "/files"), "title_tag"));
		// An order that doesn't name every row writes nothing.
		assertEquals(false, entries.reorderEntries(provider(), uri("playlists/" + id + "/files"), new int[] {1, 0}));
		assertEquals(List.of("Overture", "Harbour", "Lighthouse"), column(uri("playlists/" + id + "/files"), "title_tag"));
	}

	@Test
	public void playCountsRankMostPlayedUntilReset() {
		db.execSQL("UPDATE folder_files SET played_times=? WHERE _id=?", new Object[] {3, 1});
		db.execSQL("UPDATE folder_files SET played_times=? WHERE _id=?", new Object[] {9, 3});
		assertEquals(List.of("Overture", "Harbour"), column(uri("most_played"), "title_tag"));
		assertTrue(RestLibrary.get(app).mostPlayedFiles.resetState(db));
		assertEquals(List.of(), column(uri("most_played"), "title_tag"));
	}
}

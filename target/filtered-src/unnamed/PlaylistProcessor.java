package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.eclipse.jdt.annotation.NonNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Imports playlist files into playlist_entries by resolving each entry to a folder_files row. The
 * compiled statements and counters are shared across calls, so one instance should not be used
 * from several threads at once.
 */
public final class PlaylistProcessor {
	public static final String[] playlistExtensions = { "m3u8", "m3u", "pls", "wpl" };

	/**
	 * Counts accumulate over every import made with this instance and are never reset here.
	 */
	int addedCount;
	int failedCount;

	@NonNull
	final SQLiteDatabase database;
	@NonNull
	final SQLiteStatement findFileByPathStatement;
	@NonNull
	final SQLiteStatement findFileByNameStatement;
	@NonNull
	final SQLiteStatement deleteEntriesStatement;
	@NonNull
	final SQLiteStatement insertEntryStatement;
	@NonNull
	final SQLiteStatement updateMtimeStatement;
	private XmlPullParserFactory parserFactory;
	private XmlPullParser parser;

	public PlaylistProcessor(@NonNull final SQLiteDatabase database) {
		this.database = database;

		// Matches the file name plus either the parent folder's name or its full path,
		// case-insensitively. Files in cue folders are excluded.
		findFileByPathStatement = Utils.nonNull(database.compileStatement(
				"SELECT folder_files._id FROM folder_files"
				+ " INNER JOIN folders ON folders._id=folder_files.folder_id"
				+ " WHERE folders.is_cue=0 AND folder_files.name=? COLLATE NOCASE AND (folders.name=? COLLATE NOCASE OR folders.path=? COLLATE NOCASE)"));
		// Name-only fallback for entries with no usable parent directory. When several files share
		// a name, the first row returned wins.
		findFileByNameStatement = Utils.nonNull(database.compileStatement("SELECT folder_files._id FROM folder_files"
				+ " INNER JOIN folders ON folders._id=folder_files.folder_id"
				+ " WHERE folders.is_cue=0 AND folder_files.name=? COLLATE NOCASE"));
		deleteEntriesStatement = Utils.nonNull(database.compileStatement("DELETE FROM playlist_entries WHERE playlist_id=?"));
		insertEntryStatement = Utils.nonNull(database
				.compileStatement("INSERT INTO playlist_entries (playlist_id, folder_file_id, sort) VALUES (?, ?, ?)"));
		updateMtimeStatement = Utils.nonNull(database.compileStatement("UPDATE playlists SET mtime=? WHERE _id=?"));

		// A parser failure is only logged, so construction still succeeds.
		try {
			parserFactory = XmlPullParserFactory.newInstance();
			parser = parserFactory.newPullParser();
		} catch (final XmlPullParserException e) {
			Log.e("PlaylistProcessor", "", e);
		}
	}

	/**
	 * Only media elements at depth 4 (the root element is depth 1) that carry a src attribute
	 * become entries.
	 */
	final void importXspf(final String baseLocation, final File playlistFile, final String playlistId) {
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(playlistFile);
			parser.setInput(fileInputStream, null);

			int idx = 0;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						if (parser.getDepth() == 4 && "media".equals(parser.getName())) {
							String fileLocation = parser.getAttributeValue(null, "src");
							if (fileLocation != null) {
								// idx advances only on a successful insert, so sort values stay
								// contiguous, with no gaps for entries that did not resolve.
								if (addEntryFromPath(baseLocation, fileLocation, playlistId, idx)) {
									idx++;
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				eventType = parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (final IOException e) {
					Log.e("PlaylistProcessor", "failed", e);
				}
			}
		}
	}

	final void importM3u(final String baseLocation, final File playlistFile, final String playlistId,
			final boolean isFormatUtf8) {
		// A BOM found by UnicodeBomReader overrides the charset chosen here.
		final Charset charset = isFormatUtf8? Charsets.UTF8: Charsets.getDefaultCharset();
		BufferedReader reader = null;
		int idx = 0;
		try {
			reader = new BufferedReader(new UnicodeBomReader(new FileInputStream(playlistFile), charset), 16 * 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Skips comment and directive lines starting with '#', and any line of 4 chars or
				// fewer, including blank lines.
				if ((line.length() > 4) && (line.charAt(0) != '#')) {
					if (addEntryFromPath(baseLocation, line, playlistId, idx)) {
						idx++;
					}
				}
			}
		} catch (final Exception ex) {
			Log.w("PlaylistProcessor", "", ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException localIOException) {}
			}
		}
	}

	final void importPls(final String baseLocation, final File playlistFile, final String playlistId) {
		final Charset charset = Charsets.UTF8;
		BufferedReader reader = null;
		int idx = 0;
		try {
			reader = new BufferedReader(new UnicodeBomReader(new FileInputStream(playlistFile), charset), 16 * 1024);
			String line;
			while ((line = reader.readLine()) != null) {
				// Only keys starting with "File" are read, e.g. "File1=a.mp3" gives "a.mp3".
				if (line.startsWith("File")) {
					int pos = line.indexOf('=');
					if (pos > 0) {
						line = line.substring(pos + 1).trim();
						if (line.length() > 4) {
							if (addEntryFromPath(baseLocation, line, playlistId, idx)) {
								idx++;
							}
						}
					}
				}
			}
		} catch (final Exception ex) {
			Log.w("PlaylistProcessor", "", ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException localIOException) {}
			}
		}
	}

	/**
	 * Maps a drive-letter path ("C:\..." or "C:/...") to a root path and resolves other
	 * relative names against baseLocation.
	 */
	private boolean addEntryFromPath(final String baseLocation, String name, final String playlistId, final int idx) {
		// Expects a non-empty name. "C:\Music\a.mp3" becomes "/Music\a.mp3"; insertEntry converts
		// the backslashes later. A relative "a.mp3" with base "/sdcard/" becomes "/sdcard/a.mp3",
		// so baseLocation must end with a separator.
		final char c = name.charAt(0);
		if (c == '/') {
		} else if (Character.isLetter(c) && (name.charAt(1) == ':')
				&& ((name.charAt(2) == '\\') || (name.charAt(2) == '/'))) {

			name = "/" + name.substring(3);
		} else {
			name = baseLocation + name;
		}
		return insertEntry(name, playlistId, idx);
	}

	/**
	 * Example: "/sdcard/Music/Rock/a.mp3" gives name "a.mp3", dir "Rock" and path
	 * "/sdcard/Music/Rock/". Returns true only when a row was inserted; otherwise failedCount is
	 * incremented.
	 */
	private boolean insertEntry(final String location, final String playlistId, final int idx) {
		try {
			// dir is the parent folder name, path is the folder path with a trailing slash
			String dir = "";
			final String name;
			final String path;
			final String location2 = location.replace('\\', '/');
			final int startIdx = location2.lastIndexOf("/");
			if (startIdx != -1) {
				name = location2.substring(startIdx + 1);
				if (startIdx > 1) {
					final int dirStartIdx = location2.lastIndexOf("/", startIdx - 1);
					// A parent starting at index 0 or 1 is not used. For example, "/Rock/a.mp3"
					// has dirStartIdx 0 and falls back to the name-only lookup.
					if ((dirStartIdx > 1) && (dirStartIdx < startIdx)) {
						dir = location2.substring(dirStartIdx + 1, startIdx);
					}
					path = location2.substring(0, startIdx + 1);
				} else {
					path = "";
				}
			} else {
				name = location2.toString();
				path = "";
			}
			final SQLiteStatement findFileStatement;
			// "." and ".." come from relative entries and name no real folder.
			if ((dir.length() == 0) || (".".equals(dir)) || ("..".equals(dir))) {
				findFileStatement = findFileByNameStatement;
				findFileStatement.bindString(1, name);
			} else {
				findFileStatement = findFileByPathStatement;
				findFileStatement.bindString(1, name);
				findFileStatement.bindString(2, dir);
				findFileStatement.bindString(3, path);
			}

			try {
				// SQLiteDoneException means no matching file. The entry is counted as failed and
				// nothing is inserted.
				final long fileId = findFileStatement.simpleQueryForLong();
				final SQLiteStatement insertStatement = insertEntryStatement;
				insertStatement.bindString(1, playlistId);
				insertStatement.bindLong(2, fileId);
				insertStatement.bindLong(3, idx);
				insertStatement.executeInsert();
				addedCount++;

				return true;
			} catch (final SQLiteDoneException e) {
			}
		} catch (final Exception ex) {
			Log.e("PlaylistProcessor", "", ex);
		}
		failedCount++;
		return false;
	}
}

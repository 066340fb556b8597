/*
 * Copies the device's MediaStore playlists into the app database in one transaction, matching each
 * member's file path to a folder_files row. A playlist is skipped when trimExtension is set and an
 * imported playlist already carries its name plus an extension. A clash with an exact existing
 * name gets a renamed copy instead. Returns created playlists, added entries and unmatched
 * members, or null when no database is available.
 */
package unnamed;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvobex.audioplayer.rest.RestProvider;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class PlaylistsImportTask {

	@Nullable
	public static int[] importPlaylists(final Context context, @NonNull final RestLibrary lm,
			final boolean trimExtension) {
		// Layout: [0] playlists created, [1] entries inserted, [2] members with no matching file.
		final int[] result = new int[3];
		final ContentResolver resolver = context.getContentResolver();
		final ContentProviderClient client = resolver.acquireContentProviderClient(RestLibrary.get(context).authority);
		final RestProvider provider = (RestProvider)client.getLocalContentProvider();
		final SQLiteDatabase database = provider.getWritableDatabase();
		// The client is released once the database is obtained; later inserts go straight through
		// the provider object.
		client.release();
		if (database == null) {
			Log.e("PlaylistsImportTask", "no db", new Exception());
			return null;
		}

		int playlistCount = 0;
		int missingCount = 0;
		int addedCount = 0;

		final SQLiteStatement insertEntryStatement = database
				.compileStatement("INSERT INTO playlist_entries (playlist_id, folder_file_id, sort) VALUES (?, ?, ?)");
		final SQLiteStatement findByNameStatement = database
				.compileStatement("SELECT _id FROM playlists WHERE playlists.playlist=? COLLATE NOCASE LIMIT 1");
		final SQLiteStatement findByWildcardStatement = database
				.compileStatement("SELECT _id FROM playlists WHERE playlists.playlist LIKE ? ESCAPE '\\' COLLATE NOCASE LIMIT 1");
		final SQLiteStatement findFileStatement = database
				.compileStatement("SELECT folder_files._id FROM folder_files"
						+ " INNER JOIN folders ON folders._id=folder_files.folder_id"
						+ " WHERE folders.is_cue=0 AND folder_files.name=? COLLATE NOCASE AND folders.path=? COLLATE NOCASE");

		// Unless setTransactionSuccessful is reached, endTransaction rolls back every statement
		// run on database.
		database.beginTransactionNonExclusive();
		try {
			final Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { "_id", "name" },
					null, null, "name");
			if (c != null) {
				try {
				String name;
				long fileId;
				while (c.moveToNext()) {
					final long id = c.getLong(0);
					name = Utils.emptyIfNull(c.getString(1));
					if (trimExtension) {
						// Skip playlists already imported under the same name with an extension
						try {
							// Example: "Rock" becomes a LIKE pattern for "Rock." plus anything, so
							// an existing "Rock.m3u" counts as a hit.
							findByWildcardStatement.bindString(1, RestLibrary.escapeLike(name) + ".%");
							findByWildcardStatement.simpleQueryForLong();
							continue;
						} catch (final SQLiteDoneException e) {
						}
					}
					try {
						findByNameStatement.bindString(1, name);
						findByNameStatement.simpleQueryForLong();
						// A row with the same name means a clash, so the name is replaced;
						// SQLiteDoneException means no clash and the name is kept.
						name = AppUtils.nextNumberedName(provider, name, "playlists.playlist", "playlists");
					} catch (final SQLiteDoneException e) {
					}
					final Cursor members = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
							new String[] { "_data" }, null, null, "play_order");
					if (members != null) {
						try {
						// Empty MediaStore playlists create no playlist row.
						if (members.getCount() > 0) {
							final ContentValues cv = new ContentValues();
							cv.put("playlist", name);
							cv.put("created_at", System.currentTimeMillis() / 1000);
							final Uri insertedUri = provider.insert(lm.playlists.getContentUri(), cv);
							// A failed insert skips this playlist without counting it; the finally
							// block still closes members.
							if ((insertedUri == null) || (insertedUri.getPathSegments().size() == 0)) {
								continue;
							}

							playlistCount++;
							// The last path segment of the returned URI is the new playlist's id,
							// bound as text for each entry.
							final String _id = insertedUri.getLastPathSegment();
							String location;
							String fileName;
							String path;
							int idx = 0;
							while (members.moveToNext()) {
								location = members.getString(0).replace('\\', '/');
								fileName = DataUtils.getFileName(location);
								path = DataUtils.getDirectoryPart(location);
								// Both the file name and the folder path must match, ignoring
								// case.
								findFileStatement.bindString(1, fileName);
								findFileStatement.bindString(2, path);
								try {
									fileId = findFileStatement.simpleQueryForLong();
									insertEntryStatement.bindString(1, _id);
									insertEntryStatement.bindLong(2, fileId);
									insertEntryStatement.bindLong(3, idx);
									insertEntryStatement.executeInsert();
									addedCount++;
								} catch (final SQLiteDoneException e) {
									missingCount++;
								}
								// idx advances for unmatched members too, so sort values can have
								// gaps: A, missing B and C get 0 and 2.
								idx++;
							}
						}
						} finally {
							members.close();
						}
					}
				}
				} finally {
					c.close();
				}
			}
			// Counts are corrected inside the same transaction, so they commit or roll back with
			// the imported rows.
			RestLibrary.fixDatabaseCounts(database);
			database.setTransactionSuccessful();
		} catch (final Exception ex) {
			Log.e("PlaylistsImportTask", "", ex);
			// Counters are zeroed so a rolled-back import reports nothing.
			playlistCount = addedCount = missingCount = 0;
		} finally {
			database.endTransaction();
		}

		findByWildcardStatement.close();
		findByNameStatement.close();
		insertEntryStatement.close();
		findFileStatement.close();

		result[0] = playlistCount;
		result[1] = addedCount;
		result[2] = missingCount;
		// The data-changed message is posted only when at least one playlist was created.
		if (playlistCount > 0) {
			MessageBus.MessageBusHelper.getBus(context, R.id.bus_app).postAsync(R.id.msg_app_data_changed, 0, 0, lm.playlists);
		}
		return result;
	}

}

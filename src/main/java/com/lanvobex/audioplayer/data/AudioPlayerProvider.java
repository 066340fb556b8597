/*
 * Exposes one SQLite-backed content provider for folders, folder files, the play queue, EQ presets
 * and their song links, folder playlists and storages, mapping each URI pattern to a table or join
 * through a static UriMatcher. Shared state is folderIds and the SQL list volumeIdsClause built
 * from them by refreshFolderIds; folder and file queries filter on that list, so only volumes
 * whose storage directory is currently readable and writable show up. Query branches prepend their
 * own WHERE fragment and put its argument first via prependSelectionArg, while the hierarchical
 * folder listing is built as raw UNION SQL. Writes notify observers of the URI, and applyBatch
 * runs all operations in one transaction.
 */
package com.lanvobex.audioplayer.data;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.io.File;
import java.util.ArrayList;

/**
 * Content provider for folders, folder files, the queue, EQ presets, storages and folder playlists.
 */
public class AudioPlayerProvider extends ContentProvider {
	/**
	 * Match codes returned by uriMatcher; query, update, delete, insert and getType each switch on
	 * them, so a new URI needs a code here, a registration in the static block and a case in every
	 * method that should accept it.
	 */
	private static final int FOLDERS = 1;
	private static final int FOLDER_FILES_BY_FOLDER = 3;
	private static final int FOLDER_FILE_BY_ID = 4;
	private static final int EQ_PRESETS = 100;

	private static final int FOLDER_FILES = 5;
	private static final int HIER_FOLDERS = 11;
	private static final int HIER_FOLDER_FILES = 7;
	
	private static final int HIER_FOLDER_BY_ID = 12;

	private static final int QUEUE = 20;
	private static final int QUEUE_ITEM = 21;

	private static final int EQ_PRESET_SONGS = 110;
	
	private static final int EQ_PRESET_BY_ID = 101;
	
	private static final int FOLDER_BY_ID = 2;

	private static final int FILE_BY_ID = 6;
	
	private static final int FOLDER_PLAYLISTS = 200;
	private static final int FOLDER_PLAYLIST_BY_ID = 201;
	private static final int FOLDER_PLAYLIST_ENTRIES = 202;

	private static final int STORAGE_INFO = 150;
	private static final int STORAGES = 160;

	private static final int UNUSED_MATCH = 50;

	private static final String TAG = "AudioPlayerProvider";
	/**
	 * Must equal the authority in each addURI call below; URIs under any other authority match
	 * nothing and every switch throws IllegalArgumentException.
	 */
	public static final String AUTHORITY = "com.lanvobex.audioplayer.data";
	static String mediaTypeSelection = "is_alarm = ? AND is_music = ? AND is_notification = ? AND is_podcast = ? AND is_ringtone = ? AND mime_type = ?";
	/**
	 * Built once in the static block; each "*" stands for exactly one path segment, so
	 * "folder/7/files" and "folders/7" resolve to different codes.
	 */
	private static final UriMatcher uriMatcher;

	private DatabaseHelper databaseHelper;
	/**
	 * Created with this provider and registered on the application context in onCreate, so it
	 * outlives no provider it was not given.
	 */
	private BroadcastReceiver mediaMountReceiver = new MediaMountReceiver(this);
	/**
	 * Distinct volume ids of the storage directories that passed the checks in refreshFolderIds;
	 * null until onCreate runs it.
	 */
	private int[] folderIds;
	/**
	 * Parenthesised comma list of folderIds for use after "IN "; starts as "()", which makes
	 * "volume_id IN ()" match no row until the first refresh.
	 */
	private String volumeIdsClause = "()";

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "folders", FOLDERS);
		uriMatcher.addURI(AUTHORITY, "folders/*", FOLDER_BY_ID);
		uriMatcher.addURI(AUTHORITY, "hier_folders/*", HIER_FOLDERS);
		uriMatcher.addURI(AUTHORITY, "folder/*/files", FOLDER_FILES_BY_FOLDER);
		uriMatcher.addURI(AUTHORITY, "folder/*/files/*", FOLDER_FILE_BY_ID);
		uriMatcher.addURI(AUTHORITY, "folder/*/hier_files", HIER_FOLDER_FILES);
		uriMatcher.addURI(AUTHORITY, "files", FOLDER_FILES);
		uriMatcher.addURI(AUTHORITY, "files/*", FILE_BY_ID);
		uriMatcher.addURI(AUTHORITY, "eq_presets", EQ_PRESETS);
		uriMatcher.addURI(AUTHORITY, "eq_presets/*", EQ_PRESET_BY_ID);
		uriMatcher.addURI(AUTHORITY, "storages", STORAGES);
		uriMatcher.addURI(AUTHORITY, "storage", STORAGE_INFO);
		uriMatcher.addURI(AUTHORITY, "folder_playlists", FOLDER_PLAYLISTS);
		uriMatcher.addURI(AUTHORITY, "folder_playlists/*", FOLDER_PLAYLIST_BY_ID);
		uriMatcher.addURI(AUTHORITY, "folder_playlists/*/entries", FOLDER_PLAYLIST_ENTRIES);
		
		uriMatcher.addURI(AUTHORITY, "queue", QUEUE);
		uriMatcher.addURI(AUTHORITY, "queue/*", QUEUE_ITEM);
		
		uriMatcher.addURI(AUTHORITY, "eq_preset_songs", EQ_PRESET_SONGS);
	}

	public final DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	public final int[] getFolderIds() {
		return folderIds;
	}

	public final String getVolumeIdsClause() {
		return volumeIdsClause;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreate() {
		// Runs before the database is opened, so whatever the startup code prepares is ready
		// before DatabaseHelper is constructed.
		Application.Startup.initialize(getContext());
		openDatabase();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount broadcasts carry a file: data URI, and a filter with actions but no data
		// scheme would not receive them.
		filter.addDataScheme("file");
		getContext().getApplicationContext().registerReceiver(mediaMountReceiver, filter);
		
		// Builds folderIds and volumeIdsClause before any query can use them; returning true tells
		// the platform the provider loaded.
		refreshFolderIds();
		
		return true;
	}

	private void openDatabase() {
		databaseHelper = new DatabaseHelper(getContext());
	}
	
	/**
	 * Nulls the helper after closing, so the next database call needs reloadDatabase or
	 * openDatabase first.
	 */
	public final void closeDatabase() {
		if (databaseHelper != null) {
			Log.w(TAG, "closing database");
			databaseHelper.closeDatabases();
			databaseHelper = null;
		}
	}
	
	/**
	 * Close comes before open so the old helper's databases are released before a new helper is
	 * built.
	 */
	public final void reloadDatabase() {
		Log.w(TAG, "reloading database");
		closeDatabase();
		openDatabase();
	}

	/**
	 * Collects each usable storage directory's volume id once, in the order StorageDirs returns
	 * them, then rebuilds volumeIdsClause. Example: dirs mapping to ids 5, 9 and 5 give folderIds
	 * {5, 9} and the clause "(5,9)"; no usable dir gives an empty array and "()".
	 */
	final void refreshFolderIds() {
		File[] files = StorageDirs.getStorageDirs(true);
		int[] count_ids = new int[files.length];
		int count = 0;
		
		outer: for (File file : files) {
			// A directory missing, not a directory, or lacking read or write access is left out,
			// so its folders vanish from filtered queries.
			if (file == null || !file.exists() || !file.isDirectory() || !file.canRead() || !file.canWrite()) {
				continue;
			}
			final int folderId = Utils.getVolumeId(file.getAbsolutePath());
			
			// Scans the whole scratch array, including slots not yet filled, for an id already
			// taken; on a hit the outer loop moves to the next dir.
			for (int ii=0; ii < count_ids.length; ii++) { // skip duplicates
				if (count_ids[ii] == folderId) {
					continue outer;
				}
			}
			
			count_ids[count++] = folderId;
		}
		
		// Trims the scratch array, sized for every dir, to the count actually kept.
		folderIds = new int[count];
		System.arraycopy(count_ids, 0, folderIds, 0, count);
		
		StringBuilder buf = new StringBuilder(); // prepare volumeIdsClause
		buf.setLength(0);
		buf.append("(");
		if (folderIds.length > 0) {
			buf.append(folderIds[0]);
			for (int ii=1; ii < folderIds.length; ii++) {
				buf.append(',').append(folderIds[ii]);
			}
		}
		buf.append(')');
		volumeIdsClause = buf.toString();
	}
	
	private void refreshVolumeClause() {
		StringBuilder buf = new StringBuilder(); // prepare volumeIdsClause
		buf.setLength(0);
		buf.append("(");
		if (folderIds.length > 0) {
			buf.append(folderIds[0]);
			for (int ii=1; ii < folderIds.length; ii++) {
				buf.append(',').append(folderIds[ii]);
			}
		}
		buf.append(')');
		volumeIdsClause = buf.toString();
	}

	private void refreshAndNotifyFolders() {
		refreshFolderIds();
		getContext().getContentResolver().notifyChange(MediaUris.AUTHORITY, null);
	}
	
	private void refreshAndNotifyVolumes() {
		refreshFolderIds();
		getContext().getContentResolver().notifyChange(MediaUris.AUTHORITY, null);
	}

	/** {@inheritDoc} */
	@Override
	public String getType(Uri uri) {
		// Maps each matched code to a dir (many rows) or item (one row) MIME type; a URI that
		// matches nothing throws instead of returning null.
		int match = uriMatcher.match(uri);
		String contentType;

		switch (match) {
			case FOLDERS: {
				contentType = "vnd.android.cursor.dir/vnd.lanvobex.folder";
			} break;

			case FOLDER_BY_ID: {
				contentType = "vnd.android.cursor.item/vnd.lanvobex.folder";
			} break;

			case FOLDER_FILES_BY_FOLDER: {
				contentType = "vnd.android.cursor.dir/vnd.lanvobex.folder_file";
			} break;

			case EQ_PRESETS: {
				contentType = "vnd.android.cursor.dir/vnd.lanvobex.eq_preset";
			} break;

			case EQ_PRESET_BY_ID: {
				contentType = "vnd.android.cursor.item/vnd.lanvobex.eq_preset";
			} break;

			case FOLDER_FILES: {
				contentType = "vnd.android.cursor.dir/vnd.lanvobex.folder_file";
			} break;
			
			case HIER_FOLDERS:
				contentType = "vnd.android.cursor.dir/vnd.lanvobex.hier_folder";
				break;

			case HIER_FOLDER_FILES: {
				contentType = "vnd.android.cursor.dir/vnd.lanvobex.folder_file";
			} break;

			case FOLDER_FILE_BY_ID:
				contentType = "vnd.android.cursor.item/vnd.lanvobex.folder_file";
				break;

			case FILE_BY_ID:
				contentType = "vnd.android.cursor.item/vnd.lanvobex.folder_file";
				break;

			case FOLDER_PLAYLISTS:
				contentType = "vnd.android.cursor.dir/vnd.lanvobex.folder_playlist";
				break;
				
			case FOLDER_PLAYLIST_BY_ID:
				contentType = "vnd.android.cursor.item/vnd.lanvobex.folder_playlist";
				break;
				
			case FOLDER_PLAYLIST_ENTRIES:
				contentType = "vnd.android.cursor.dir/vnd.lanvobex.folder_playlist_entries";
				break;
				
			case HIER_FOLDER_BY_ID:
				contentType = "vnd.android.cursor.item/vnd.lanvobex.hier_folder";
				break;

			case QUEUE:
				contentType = "vnd.android.cursor.dir/vnd.lanvobex.queue";
				break;

			case QUEUE_ITEM:
				contentType = "vnd.android.cursor.item/vnd.lanvobex.queue";
				break;
				
			case EQ_PRESET_SONGS:
				contentType = "vnd.android.cursor.dir/vnd.lanvobex.eq_preset_song";
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return contentType;
	}

	// transactions
	/** {@inheritDoc} */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// Opens a transaction on the helper's database before the default applyBatch runs each
		// operation through this provider's insert, update and delete, so all of them commit
		// together or, if any throws, none do.
		final SQLiteDatabase db = databaseHelper.getReadableDb();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			// Marked successful only after every operation returned; an exception skips this line
			// and endTransaction rolls everything back.
			db.setTransactionSuccessful();
			return results;
		} finally {
			// update checks inTransaction and holds its change notifications while this batch is
			// still open.
			db.endTransaction();
		}
	}

	/** {@inheritDoc} */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final Cursor cursor;

		// Optional "limit" query parameter, passed as the LIMIT of the built query or checked by
		// queryFolderContents.
		final String limit = uri.getQueryParameter("limit");
		int match = uriMatcher.match(uri);
		
		final SQLiteDatabase db = databaseHelper.getReadableDb();
		Cursor c;

		
		switch (match) {
			case FOLDERS:
				qb.setTables("folders");
				// appendWhere joins pieces with no separator, so this and the clause form
				// "folders.volume_id IN (5,9)" and later pieces must begin with " AND".
				qb.appendWhere("folders.volume_id IN ");
				qb.appendWhere(volumeIdsClause);
				break;
	
			case FOLDER_BY_ID:
				qb.setTables("folders");
				qb.appendWhere("folders.volume_id IN ");
				qb.appendWhere(volumeIdsClause);
				qb.appendWhere(" AND _id = ?");
				// The "?" added to the WHERE comes before the caller's selection in the final SQL,
				// so its argument must be first; segment 1 of "folders/42" is "42".
				selectionArgs = prependSelectionArg(selectionArgs, uri.getPathSegments().get(1));
				break;
	
			case FOLDER_FILE_BY_ID:
			case FILE_BY_ID:
				qb.setTables("folder_files LEFT JOIN folders ON folders._id = folder_files.folder_id");
				qb.appendWhere("folder_files._id = ? ");
				// The file id sits at segment 1 in "files/12" but at segment 3 in
				// "folder/7/files/12". This case adds no volume filter, so a file is found by id
				// whatever its volume.
				selectionArgs = prependSelectionArg(selectionArgs, uri.getPathSegments().get(match == FILE_BY_ID ? 1 : 3));
				break;
	
			case FOLDER_FILES:
				qb.setTables("folder_files LEFT JOIN folders ON folders._id = folder_files.folder_id");
				qb.appendWhere("folders.volume_id IN ");
				qb.appendWhere(volumeIdsClause);
				break;
	
			case HIER_FOLDER_FILES:
				final String id = uri.getPathSegments().get(1);
				String path;
				boolean isCue = false;
				boolean found = false;
				
				// Looks up the folder's path and cue flag first, because how its files are
				// selected depends on both.
				c = db.rawQuery("SELECT path, is_cue FROM folders WHERE _id=?", new String[] { id });
				if (c != null) {
					// Each branch ends with break, so only the first row is used even if several
					// matched.
					while (c.moveToNext()) {
						found = true;
						path = c.getString(0);
						isCue = c.getInt(1) == 1;
						
						qb.setTables("folder_files LEFT JOIN folders ON folders._id = folder_files.folder_id");

						// A cue folder is matched by its id alone, with no path prefix or volume
						// filter, and keeps the caller's sort order.
						if (isCue) { // cue folder: only its own files
							qb.appendWhere("folder_id=?");
							selectionArgs = prependSelectionArg(selectionArgs, id);
							break;
						}
						
						qb.appendWhere("folders.volume_id IN ");
						qb.appendWhere(volumeIdsClause);
						qb.appendWhere(" AND folders.path LIKE ? COLLATE NOCASE");
						// Prefix match on the folder path returns files from the folder and from
						// every folder whose path starts with it; example: path "/sdcard/Music"
						// becomes "/sdcard/Music%".
						selectionArgs = prependSelectionArg(selectionArgs, path + "%");
						// Grouping by folder path and name is put before the caller's order, but a
						// RANDOM() order is left alone so a shuffle stays random across folders.
						if (sortOrder == null || !sortOrder.contains("RANDOM()")) { // keep shuffle order as is
							if (TextUtils.isEmpty(sortOrder)) {
								sortOrder = "folders.path COLLATE NOCASE, folders.name COLLATE NOCASE";
							} else {
								sortOrder = "folders.path COLLATE NOCASE, folders.name COLLATE NOCASE, " + sortOrder;
							}
						}
						break;
					}
					c.close();
				}

				// An unknown folder id yields null rather than an empty cursor, so callers must
				// handle null.
				if (!found) {
					return null;
				}
			break;
	
			case FOLDER_FILES_BY_FOLDER:
				qb.setTables("folder_files");
				qb.appendWhere("folder_id=?");
				selectionArgs = prependSelectionArg(selectionArgs, uri.getPathSegments().get(1));
				break;
				
			case FOLDER_PLAYLISTS:
				qb.setTables("folder_playlists");
				break;
			case FOLDER_PLAYLIST_BY_ID:
				qb.setTables("folder_playlists");
				qb.appendWhere("folder_playlists._id = ?");
				selectionArgs = prependSelectionArg(selectionArgs, uri.getPathSegments().get(1));
				break;
			case FOLDER_PLAYLIST_ENTRIES:
				// Any non-empty "folders" query parameter adds a second join to the folders table;
				// without it folder columns are not available to the projection.
				if (TextUtils.isEmpty(uri.getQueryParameter("folders"))) { // join folders only when requested
					qb.setTables("folder_playlist_entries LEFT JOIN folder_files ON folder_files._id = folder_playlist_entries.folder_file_id");
				} else {
					qb.setTables("folder_playlist_entries LEFT JOIN folder_files ON folder_files._id = folder_playlist_entries.folder_file_id "
							+ " LEFT JOIN folders ON folders._id = folder_files.folder_id");
				}
				qb.appendWhere("folder_playlist_entries.playlist_id = ?");
				selectionArgs = prependSelectionArg(selectionArgs, uri.getPathSegments().get(1));
				break;
				
			// Answers from the application's storage info instead of the database, as a one-row
			// cursor whose single _id column holds the current storage id.
			case STORAGE_INFO:
				try {
					int storageId = ((Application) getContext().getApplicationContext()).getStorageInfo().getCurrentStorageId();
					MatrixCursor storageCursor = new MatrixCursor(new String[] { "_id" });
					storageCursor.addRow(new Object[] { Integer.valueOf(storageId) });
					return storageCursor;
				} catch (Throwable ex) {
					Log.e(TAG, "Failed to get storages", ex);
				}
				return null;

			case HIER_FOLDERS:
				// Returns the raw UNION cursor directly; the caller's projection, selection and
				// sort order are not used on this path.
				return queryFolderContents(db, uri, selectionArgs, limit);

			case STORAGES:
				qb.setTables("storages");
				break;

			case QUEUE:
				qb.setTables("queue LEFT JOIN folder_files ON queue.folder_file_id = folder_files._id"
						+ " LEFT JOIN folders ON folders._id=folder_files.folder_id");
				break;
				
			case QUEUE_ITEM:
				qb.setTables("queue LEFT JOIN folder_files ON queue.folder_file_id = folder_files._id"
						+ " LEFT JOIN folders ON folders._id=folder_files.folder_id");

				qb.appendWhere("queue._id = ?");
				selectionArgs = prependSelectionArg(selectionArgs, uri.getPathSegments().get(1));
				break;
				
			case EQ_PRESET_SONGS:
				qb.setTables("eq_preset_songs LEFT JOIN eq_presets ON eq_preset_songs.preset_id = eq_presets._id");
				break;
				
			case EQ_PRESETS:
				qb.setTables("eq_presets");
				break;
				
			case EQ_PRESET_BY_ID:
				qb.setTables("eq_presets");
				qb.appendWhere("eq_presets._id=?");
				selectionArgs = prependSelectionArg(selectionArgs, uri.getPathSegments().get(1));
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Query builder combines the appended WHERE with the caller's selection using AND; a null
		// limit means no LIMIT clause.
		cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);

		if (cursor != null) {
			// Registering the request URI lets notifyChange on it, or on a parent URI whose
			// observers watch descendants, refresh this cursor.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}
	
	/**
	 * Lists a folder's direct subfolders and then its files in one cursor, rows marked by _type_ 0
	 * or 1. Folder rows are limited to volumes in volumeIdsClause; file rows are not. When
	 * selectionArgs has an entry, its first element is a search string applied to both halves.
	 */
	private Cursor queryFolderContents(final SQLiteDatabase db, Uri uri, String[] selectionArgs, String limit) {
		String id = uri.getPathSegments().get(1);
		
		StringBuilder foldersSel = new StringBuilder();
		ArrayList<String> foldersArgs = new ArrayList<String>();
		
		StringBuilder fileSel = new StringBuilder();

		// Arguments are added in the order their placeholders appear in the SQL: the parent id for
		// the folder half, any folder search arguments, the folder id for the file half, then any
		// file search arguments.
		if (selectionArgs != null && selectionArgs.length > 0) {
			final String query = selectionArgs[0];
			
			foldersArgs.add(id);
			Utils.appendSearchSelection(query, MediaUris.SEARCH_COLUMNS, foldersSel, foldersArgs, false);
			
			foldersArgs.add(id);
			Utils.appendSearchSelection(query, MediaUris.FileUris.SEARCH_COLUMNS, fileSel, foldersArgs, false);
		} else {
			// Without a search both halves still need the id, once for parent_id and once for
			// folder_id.
			foldersArgs.add(id);
			foldersArgs.add(id);
		}
		
		String fileSorting;
		
		Application app = Application.getInstance();
		SharedPreferences prefs = app.getPrefs();
		if (prefs != null) {
			// File order comes from the "folder_files_sorting" preference, defaulting to
			// "track_number_filename" when unset or when no preferences are available.
			fileSorting = prefs.getString("folder_files_sorting", "track_number_filename");
		} else {
			Log.e(TAG, "Application returned null prefs");
			fileSorting = "track_number_filename";
		}
		
		String orderBy;
		String colName;

		
		// Each known value sets both the ORDER BY and which column fills the name slot; an unknown
		// value is logged and falls back to the track number order.
		if ("track_number_filename".equals(fileSorting)) {
			orderBy = "track_number, name COLLATE NOCASE";
			colName = "name_without_number AS name";
		} else if ("filename_without_number".equals(fileSorting)) {
			orderBy = "name COLLATE NOCASE";
			colName = "name_without_number AS name";
		} else if ("filename_plain".equals(fileSorting)) {
			orderBy = "name COLLATE NOCASE";
			colName = "name";
		} else if ("file_created_at".equals(fileSorting)) {
			// Here the name slot holds an empty string for files; the file's name is still
			// returned as real_name.
			orderBy = "name COLLATE NOCASE, file_created_at DESC";
			colName = "'' AS name";
		} else {
			Log.e(TAG, "unknown file sorting=" + fileSorting);

			orderBy = "track_number, name COLLATE NOCASE";
			colName = "name_without_number AS name";
		}

		// Both halves share one column list by position, so file values sit in folder-named
		// columns: folder_id in thumb_status, artist_tag in parent_name, album_tag in path,
		// title_tag in thumb and duration in num_files. Sorting on _type_ puts subfolders before
		// files. File rows whose cue_folder_id is set are left out unless show_cue_source is on.
		// LIMIT is added only when the value looks like "20" or "10, 20"; anything else, such as
		// "20; x", is dropped.
		StringBuilder contentSql = new StringBuilder();
		
		// subfolders (_type_ 0) first, then files (_type_ 1)
		contentSql.append(
				"SELECT _id, 0 AS _type_, name, thumb_status, parent_name, path,      thumb,     num_files, num_subfolders, 0 AS track_number, 0 AS file_created_at, '' AS real_name, is_cue " +
				"FROM folders WHERE folders.volume_id IN " + volumeIdsClause + " AND parent_id = ? "
		+ (foldersSel.length() == 0 ? "" : (" AND (" + foldersSel + ")"))
		+ "UNION ALL "
		+ "SELECT _id, 1 AS _type_, " + colName + ", "
		+ "folder_id,    artist_tag,  album_tag, title_tag, duration, 0,               track_number,      file_created_at,      name AS real_name, 0 "
		+ "FROM folder_files WHERE folder_id = ?"
		+ (fileSel.length() == 0 ? "" : (" AND (" + fileSel + ")"))
		+ (TypedPrefs.show_cue_source ? "" : " AND folder_files.cue_folder_id iS NULL ")
		+ "ORDER BY _type_, " + orderBy
		+ (TextUtils.isEmpty(limit) || !limit.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)?") ? "" : " LIMIT " + limit)
		);

		Cursor c = db.rawQuery(contentSql.toString(), foldersArgs.toArray(new String[foldersArgs.size()]));
		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		} else {
			Log.e(TAG, "got null cursor");
		}
		return c;
	}

	/**
	 * Returns a new array with arg first, followed by the caller's arguments; example: {"a", "b"}
	 * with "7" gives {"7", "a", "b"}, and null or an empty array gives {"7"}.
	 */
	private static String[] prependSelectionArg(String[] selectionArgs, String arg) {
		String[] newSelectionArgs;
		if (selectionArgs != null && selectionArgs.length != 0) {
			newSelectionArgs = new String[selectionArgs.length + 1];
			System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
		} else {
			newSelectionArgs = new String[1];
		}
		newSelectionArgs[0] = arg;
		return newSelectionArgs;
	}

	/** {@inheritDoc} */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		int match = uriMatcher.match(uri);
		final SQLiteDatabase db = databaseHelper.getWritableDb();
		
		
		switch (match) {
			case FOLDER_PLAYLISTS:
				count = db.update("folder_playlists", values, selection, selectionArgs);
				break;
				
			case FOLDER_PLAYLIST_ENTRIES:
				// The playlist id from segment 1 always limits the rows; the caller's selection is
				// wrapped in parentheses so an OR inside it cannot widen the match.
				count = db.update("folder_playlist_entries", values, 
						"folder_playlist_entries.playlist_id=?" + (selection == null ? "" : (" AND (" + selection + ")")), 
						prependSelectionArg(selectionArgs, uri.getPathSegments().get(1)));
				break;
				
			// Hands the values to the storage info object instead of the database; count stays 0,
			// so no change is notified.
			case STORAGE_INFO:
				((Application) getContext().getApplicationContext()).getStorageInfo().setFromValues(values);
				count = 0;
				break;
				
			case FOLDERS:
				count = db.update("folders", values, selection, selectionArgs);
				break;
				
			case FOLDER_FILES:
				count = db.update("folder_files", values, selection, selectionArgs);
				break;
				
			case QUEUE:
				count = db.update("queue", values, selection, selectionArgs);
				break;
				
			case EQ_PRESETS:
				count = db.update("eq_presets", values, selection, selectionArgs);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// While an applyBatch transaction is open, no notification is sent, not even after the
		// batch ends, so observers must be told some other way.
		if (count > 0 && !db.inTransaction()) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/** {@inheritDoc} */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		int match = uriMatcher.match(uri);
		final SQLiteDatabase db = databaseHelper.getWritableDb();
		final ContentResolver resolver = getContext().getContentResolver();

		switch (match) {
			case QUEUE:
				count = db.delete("queue", selection, selectionArgs);
				break;
				
			case STORAGES:
				count = db.delete("storages", selection, selectionArgs);
				break;
				
			case EQ_PRESET_SONGS:
				count = db.delete("eq_preset_songs", selection, selectionArgs);
				break;
				
			case EQ_PRESETS:
				count = db.delete("eq_presets", selection, selectionArgs);
				break;
				
			case FOLDERS: {
				StringBuilder where = new StringBuilder();
				where.append("folders.volume_id IN ").append(volumeIdsClause);
				if (selection != null) {
					where.append(" AND (").append(selection).append(")");

				}
				
				count = db.delete("folders", where.toString(), selectionArgs);
			} break;
			
			case FOLDER_PLAYLISTS:
				count = db.delete("folder_playlists", selection, selectionArgs);
				break;
				
			case FOLDER_PLAYLIST_ENTRIES: {
				// Playlist id from segment 1 fills the leading "?", ahead of the caller's
				// arguments for the optional selection.
				selectionArgs = prependSelectionArg(selectionArgs, uri.getPathSegments().get(1));
				StringBuilder where = new StringBuilder("playlist_id = ?");
				if (!TextUtils.isEmpty(selection)) {
					where.append(" AND (").append(selection).append(")");
				}
				count = db.delete("folder_playlist_entries", where.toString(), selectionArgs);
			} break;
			
			case FOLDER_BY_ID:
				selectionArgs = prependSelectionArg(selectionArgs, uri.getPathSegments().get(1));
				// Only "_id = ?" is used here, so a caller's selection is ignored and any extra
				// selection arguments are passed to a statement with one placeholder.
				count = db.delete("folders", "_id = ?", selectionArgs);
				break;
				
			case FOLDER_FILES_BY_FOLDER: {
				final String id = uri.getPathSegments().get(1);
				selectionArgs = prependSelectionArg(selectionArgs, id);
				StringBuilder where = new StringBuilder();
				where.append("folder_id = ?");
				if (selection != null) {
					where.append(" AND (").append(selection).append(")");
				}

				// The delete and both counter updates run in one transaction, so num_files and
				// num_cue_files never disagree with the rows left.
				db.beginTransaction();
				try {
					count = db.delete("folder_files", where.toString(), selectionArgs);
					if (count > 0) {
						// Recounts num_files only for the folder whose files were deleted; the
						// same id fills both placeholders.
						db.execSQL("UPDATE folders SET num_files=(SELECT COUNT(*) FROM folder_files WHERE folder_id = ?) WHERE _id = ?", 
								new String[] {id, id});
						
						// num_cue_files is recomputed for every folder, not just this one.
						db.execSQL("UPDATE folders SET num_cue_files=(SELECT COUNT(*) FROM folder_files WHERE folder_files.folder_id=folders._id AND cue_folder_id IS NOT NULL)");
					}
					
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				if (count > 0) {
					// Notifies the whole authority so folder listings refresh; the per-URI notify
					// at the end of delete also fires.
					resolver.notifyChange(MediaUris.AUTHORITY, null);
				}
			} break;
			
			case FOLDER_FILES: {
				db.beginTransaction();
				try {
					// An empty selection is passed as "", which SQLiteDatabase treats like no
					// WHERE, deleting every row of folder_files.
					count = db.delete("folder_files", TextUtils.isEmpty(selection) ? "" : selection, selectionArgs);
					
					if (count > 0) {
						// Without a single folder id, num_files is recomputed for every folder.
						db.execSQL("UPDATE folders SET num_files=(SELECT COUNT(*) FROM folder_files WHERE folder_id = folders._id)");
						
						db.execSQL("UPDATE folders SET num_cue_files=(SELECT COUNT(*) FROM folder_files WHERE folder_files.folder_id=folders._id AND cue_folder_id IS NOT NULL)");
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				
				// Files, the authority and the children URI are notified separately because
				// observers may watch any of them.
				if (count > 0) {
					resolver.notifyChange(MediaUris.FileUris.CONTENT_URI, null);
					resolver.notifyChange(MediaUris.AUTHORITY, null);
					resolver.notifyChange(MediaUris.CHILDREN_URI, null);
				}
			} break;
			
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Runs for every case, so the two file cases notify their own URI as well as the broader
		// ones above.
		if (count > 0) {
			resolver.notifyChange(uri, null);
		}

		return count;
	}

	/** {@inheritDoc} */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stays -1 and newItem stays null for a failed insert, which returns null to the caller.
		long id = -1;
		Uri newItem = null; 
		int match = uriMatcher.match(uri);
		final SQLiteDatabase db = databaseHelper.getWritableDb();

		switch (match) {
			case FOLDER_PLAYLISTS:
				// "name" is the null-column hack, letting empty values still insert a row.
				id = db.insert("folder_playlists", "name", values);
				if (id > 0) {
					newItem = ContentUris.withAppendedId(MediaUris.FolderPlaylistUris.CONTENT_URI, id);
				}
				break;
				
			case STORAGES:
				id = db.insert("storages", null, values);
				if (id > 0) {
					newItem = ContentUris.withAppendedId(StorageDirs.CONTENT_URI, id);
				}
				break;
				
			case FOLDERS:
				id = db.insert("folders", "path", values);
				if (id > 0) {
					newItem = ContentUris.withAppendedId(MediaUris.AUTHORITY, id);
				}
				break;
				
			case EQ_PRESET_SONGS:
				// Uses replace, so a row clashing with an existing one on a unique constraint
				// replaces it instead of failing.
				id = db.replace("eq_preset_songs", null, values);
				if (id > 0) {
					newItem = ContentUris.withAppendedId(EqUris.PresetSongUris.CONTENT_URI, id);
				}
				break;
				
			case EQ_PRESETS:
				id = db.insert("eq_presets", null, values);
				if (id > 0) {
					newItem = ContentUris.withAppendedId(EqUris.CONTENT_URI, id);
				}
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies the URI the caller inserted into, not the new item's URI.
		if (newItem != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return newItem;
	}

}

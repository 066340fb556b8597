/*
 * Manages playlists stored in the "playlists" table and, through the nested PlaylistEntries, their
 * rows in "playlist_entries", which point at folder_files. Queries are assembled through
 * buildQuery or buildQueryArgs, with sort order, list zoom and the show_cue_source switch read
 * from the static fields of RestLibrary.LibraryConstants, so every instance shares them. Deleting
 * playlists also deletes their backing files. Renaming can rename the file on disk. Every change
 * to entries is followed by refreshCounts or refreshAllCounts so the cached num_files and
 * num_all_files columns stay in step, and reorders or deletions of entries bump mtime on playlists
 * that have a playlist_path.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.io.File;
import java.util.ArrayList;
import java.util.SortedMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class Playlists extends MediaLibraryBase
	implements LibraryEntity.QueryByIds
		, LibraryEntity.SortSpec
		, LibraryEntity.Positioned
		, LibraryEntity.UriFactory
		, LibraryEntity.ZoomSettings
		, LibraryEntity.InsertOp
		, LibraryEntity.Flagged
		, LibraryEntity.QueryProvider
		, LibraryEntity.Removable
{
	/**
	 * Projection returned by buildQuery, so list queries yield only playlist ids.
	 */
	static final String[] playlistIdProjection = {
			"playlists._id",
	};
	/**
	 * Projection returned by both PlaylistEntries query builders: the folder file id first, then
	 * the entry row id.
	 */
	static final String[] folderEntryIdProjection = {
			"folder_files._id",
			"playlist_entries._id",
	};
	/**
	 * Used only as the column set that the LIKE filter in buildQuery searches, so filtering
	 * matches playlist names.
	 */
	private static final String[] playlistNameProjection = {
			"playlists.playlist",
	};

	@NonNull
	private final Uri playlistsUri;

	public Playlists(@NonNull RestLibrary library) {
		super(library);
		// Built once per instance. getContentUri and buildUri with asGroup both return this same
		// object.
		playlistsUri = library.rootUri.buildUpon().appendEncodedPath("playlists").build();
	}

	@Override
	public boolean accepts(@NonNull UriHandler handler) {
		// Only PlaylistEntries handlers are accepted by this entity.
		return handler instanceof PlaylistEntries;
	}

	@Override
	public void registerUris(UriHandler.UriRegistry registry) {
		// Registers the playlist collection and a single playlist selected by numeric id. Only the
		// second code passes isValidSelector.
		registry.addUri("playlists", 		268435556, this);
		registry.addUri("playlists/#", 		805306469, this);
	}

	@Override
	public int getUriCode() {
		return 268435556;
	}

	@Override
	public int getMinDepth() {
		return 9;
	}

	@Override
	protected boolean isValidSelector(int code) {
		return code == 805306469;
	}

	@NonNull @Override
	public String getPathSegment() {
		return "playlists";
	}

	@NonNull @Override
	public String getTableKey() {
		return "playlists";
	}

	@Override
	protected String getTableName() {
		return "playlists";
	}

	@NonNull @Override
	public LibraryEntity getParentEntity() {
		return library;
	}

	@Override
	public LibraryEntity asEntity() {
		return library.playlistEntries;
	}

	@Override
	public Uri getParentUri(Uri contentUri) {
		return library.getContentUri();
	}

	@Override
	public Uri getRootUri(Uri contentUri) {
		return library.getContentUri();
	}

	@Override
	public long getIdFromUri(Uri uri) {
		// The uri argument is ignored. The result is always the same constant that getUriCode
		// returns.
		return 268435556L;
	}

	@Override
	public int getTitleRes() {
		return R.string.z;
	}

	@Override
	public int getPluralsRes() {
		return R.plurals.ll11;
	}

	@Override
	public int getIconAttr() {
		return R.attr.d;
	}

	@Override
	public int getColorRes() {
		return R.attr.Il1L;
	}

	@Override
	public int[] getDescRes() {
		return R.styleable.c;
	}

	@Override
	public void fillPluralIds(int[] result, UriAndIds uri) {
		result[0] = R.plurals.l1l1;
		result[1] = R.plurals.IiIi;
	}

	@NonNull @Override
	public Uri getContentUri() {
		return playlistsUri;
	}

	@Override
	public Object accept(Visitor visitor, Object in) {
		return visitor.visitPlaylists(this, in);
	}

	@Override
	public String getIdColumn() {
		return "playlists._id";
	}

	@NonNull
	@Override
	public String getTitleColumn() {
		return "playlists.playlist";
	}

	@NonNull @Override
	public String getSubtitleColumn() {
		// The SQL literal NULL is returned as the column expression, so playlist rows carry no
		// subtitle.
		return "NULL";
	}

	@NonNull @Override
	public String getExtraColumn() {
		// num_all_files counts every entry, while num_files leaves out entries whose folder file
		// has a cue_folder_id (see refreshCounts). The shown count therefore follows the cue
		// switch.
		return RestLibrary.LibraryConstants.show_cue_source ? "playlists.num_all_files" : "playlists.num_files";
	}

	public String getKeyColumn() {
		return "playlists._id";
	}

	@Override
	public Uri resolveUri(SQLiteDatabase db, long parentId, long id, long bookmark, long folderId, long audiofileId) {
		// Always null for this entity, whatever ids are passed.
		return null;
	}

	@Override
	public int getSortOrder() {
		// The sort value lives in a static field, so setSortOrder here also changes the order
		// PlaylistEntries.buildQueryArgs uses for playlists.
		return RestLibrary.LibraryConstants.playlists_sort;
	}

	@Override
	public void setSortOrder(int sort) {
		RestLibrary.LibraryConstants.playlists_sort = sort;
	}

	@Override
	public String getSortClause(int sort) {
		return getSortOrderClause(sort);
	}

	@Override
	public int[] getSortOptions() {
		// Pairs of title resource and sort code. Code 0 falls to the name ordering in
		// getSortOrderClause, and code 1 orders by created_at first.
		return new int[] {R.string.li11, 0, R.string.IIII, 1};
	}

	@Override
	public int getQueryType() {
		return 11;
	}

	@Override
	public int getListZoom() {
		return RestLibrary.LibraryConstants.list_zoom_playlists;
	}

	@Override
	public void setListZoom(int zoom) {
		RestLibrary.LibraryConstants.list_zoom_playlists = zoom;
	}

	@Override
	public Uri buildUri(Uri uriBase, boolean asGroup) {
		// A grouped uri is always the plain playlists collection uri; other cases fall back to the
		// base class.
		if(asGroup) {
			return playlistsUri;
		}
		return super.buildUri(uriBase, asGroup);
	}

	@Override
	public LibraryEntity withFlag(boolean flag) {
		// A true flag keeps this entity; only false is passed to the base class.
		if(flag) {
			return this;
		}
		return super.withFlag(flag);
	}

	@Override
	public Cursor queryCursor(RestProvider provider, UriAndIds uri, int flags) {
		return MassOps.queryByUriAndIds(provider, uri, flags, this);
	}

	@Override
	@Nullable
	public Cursor queryIds(@NonNull RestProvider provider, @NonNull Uri uri, @NonNull long[] ids, int parentId, int numIds, int limit, int flags) {
		return MassOps.queryByIds(provider, uri, ids, parentId, numIds, limit, flags, this);
	}

	@Override
	public boolean appendIdsWhere(@NonNull long[] ids, int start, int end, int limit, @NonNull StringBuilder where, StringBuilder order) {
		// The id IN clause is added only when limit is positive and equals end, e.g. five ids with
		// end 5 and limit 5 give one clause of five ids. With limit 0, where stays empty.
		if(limit > 0 && limit == end) {
			RestLibrary.appendInClauseRange(where, "playlists._id", ids, start, end);

			// The joining " OR " is appended only when the array holds more ids than limit.
			if(ids.length > limit) {
				where.append(" OR ");
			}
		}

		// The ordering is appended in every case, and the method never returns false.
		order.append(getSortOrderClause(RestLibrary.LibraryConstants.playlists_sort));

		return true;
	}

	@Override
	@Nullable
	public IdList queryListItems(@NonNull RestProvider provider, @NonNull UriAndIds uri) {
		// An empty id array gives null before any query runs.
		long[] ids = uri.ids;
		if(ids.length == 0) {
			return null;
		}
		int flags = 0;
		if(uri.extraParams != null) {
			// A Bundle returns 0 for a missing key. queryItems acts only when this value equals
			// the id count, e.g. three ids need num_cats 3; without extras nothing is deleted.
			flags = uri.extraParams.getInt("num_cats");
		}
		return queryItems(provider, uri.uri, ids, 0, ids.length, flags);
	}

	@Override
	public @Nullable IdList queryItems(@NonNull RestProvider provider, @NonNull Uri uri, @NonNull long[] ids, int start, int end, int limit) {
		// Deletes the selected playlists and their backing files. A zero end is rejected with
		// AssertionError. Any call whose limit differs from end does nothing and returns null.
		if(end==0) throw new AssertionError();

		if(limit==end) {
			StringBuilder sb = new StringBuilder(ids.length*5 + 64);
			if(!appendIdsWhere(ids, start, end, limit, sb, new StringBuilder())) {
				return null;
			}
			// Reads each selected playlist's id and file path; the where text comes from
			// appendIdsWhere.
			Cursor cursor = provider.query(playlistsUri, new String[]{"playlists._id", "playlists.playlist_path"}, sb.toString(), null, null);
			if(cursor==null) {
				return null;
			}
			IdList result = new IdList(end);
			String fail = null;
			int count = 0;
			try {
				Context context = provider.getContext();
				SortedMap roots = SafUtils.getAllowedRoots(context);
				ContentResolver resolver = context.getContentResolver();
				sb.setLength(0);
				while(cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String dname = cursor.getString(1); // NULLABLE
					// A playlist without a path has no file to remove, so its row is deleted
					// directly.
					if(UiUtils.isNullOrEmpty(dname)) {
						result.add(id);
					} else if(MassOps.deleteFileSafely(UiUtils.emptyIfNull(dname), roots, resolver)) {
						result.add(id);
					} else {
						// A file that could not be deleted keeps its row; only the count and the
						// last failing path are remembered.
						count++;
						fail = dname;
					}
				}
				// Deletes, in a single statement, the rows whose files were removed or that had no
				// file. Skipped when none qualified.
				if(result.len > 0) {
					sb.setLength(0);
					RestLibrary.appendInClauseRange(sb, "playlists._id", result.ids, 0, result.len);
					provider.delete(playlistsUri, sb.toString(), null);
				}
			} finally {
				cursor.close();
			}
			// Thrown after the successful rows are already deleted. It carries those ids and the
			// last failing path, so callers see a partial result.
			if(count > 0 && fail != null) {
				throw new MassOps.ConflictException(this, result, fail);
			}
			return result;
		}
		return null;
	}

	@Override
	public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder cs, ArrayList<String> args, String[] queryAndSort) {
		qb.setTables("playlists");
		// With no_empty=true, the two appended pieces form "playlists.num_files!=0 ", which hides
		// playlists with no non-cue entries.
		if(uri.getBooleanQueryParameter("no_empty", false)) {
			qb.appendWhere("playlists.num_files");
			qb.appendWhere("!=0 ");
		}
		RestLibrary.appendLikeClauses(filter, playlistNameProjection, cs, args);

		// The second slot of queryAndSort receives the ORDER BY text for the caller.
		queryAndSort[1] = getSortOrderClause(RestLibrary.LibraryConstants.playlists_sort);

		return playlistIdProjection;
	}

	@Override
	public String[] buildQueryArgs(Uri contentUri, SQLiteQueryBuilder qb, ArrayList<String> whereArgs, String[] queryAndSort) {
		// Same query with no search filter and no clause builder.
		return buildQuery(contentUri, qb, null, null, whereArgs, queryAndSort);
	}

	@NonNull
	private static String getSortOrderClause(int sort) {
		// Bit 0x40000000 selects descending order, and the mask clears only that bit. E.g.
		// 0x40000001 gives " DESC" and code 1, ordering by created_at then name, both descending.
		// Any code other than 1 sorts by name only.
		String sortDesc = (sort & 0x40000000) != 0 ? " DESC" : "";

		switch(sort & 0xbfffffff) {
			case 1: return "playlists.created_at" + sortDesc + ", playlists.playlist COLLATE NOCASE " + sortDesc;
			default: return "playlists.playlist COLLATE NOCASE " + sortDesc;
		}
	}

	public static int deleteRows(SQLiteDatabase db, String where, String[] whereArgs) {
		return db.delete("playlists", where, whereArgs);
	}

	@Override
	public boolean applyTables(SQLiteQueryBuilder qb) {
		qb.setTables("playlists");
		return false;
	}

	@Override
	public long insertItem(RestProvider provider, SQLiteDatabase db, Uri uri, ContentValues values) {
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails.
		return db.insert("playlists", "playlists.playlist", values);
	}

	/**
	 * A playlistId of 0 returns 0 with no database work. Both placeholders in the delete take the
	 * same playlist id.
	 */
	public static int removeDuplicateEntries(@NonNull RestProvider provider, long playlistId) {
		int result = 0;
		if(playlistId!=0) {
			String plId = Long.toString(playlistId);
			String[] args = new String[] {
					plId,
					plId
			};
			SQLiteDatabase db = provider.getWritableDatabase();
			if(db==null) {
				Log.e("RestProvider", "no db", new Exception());
			} else {
				// Deletes every entry for which an earlier entry (smaller _id) in the same
				// playlist points at the same folder file, so the lowest-_id copy survives. E.g.
				// _id 4, 7 and 9 for file 12 deletes 7 and 9 and returns 2.
				result = db.delete("playlist_entries"
							, "playlist_id=? AND EXISTS (SELECT 1 FROM playlist_entries"
								+ " AS t2 WHERE t2.playlist_id"
								+ "=? AND playlist_entries.folder_file_id"
										+ "=t2.folder_file_id"
								+ " AND playlist_entries._id"
										+ ">t2._id"
							+ ")"
						, args
				);
			}
			// Counts are recomputed after the delete attempt, asking the provider for the database
			// again.
			refreshCounts(UiUtils.assertNonNull(provider.getWritableDatabase()), playlistId);
		}
		return result;
	}

	@Override
	public String getAaStatusColumn() {
		// Correlated subquery. The outer query must expose playlist_id, and each row gets its
		// playlist's aa_status.
		return "(SELECT playlists.aa_status"
				+ " FROM playlists"
				+ " WHERE playlists._id=playlist_id)";
	}

	@Override
	public LibraryEntity.TableNames getTableNames() {
		return library.files;
	}

	/**
	 * Returns false without writing when playlistId is 0, the source cursor is null, or the cursor
	 * is empty. The source rows must have the folder file id in column 0 and a cue marker in
	 * column 3.
	 */
	public static boolean addEntries(@NonNull RestProvider provider, @NonNull LibraryEntity.CursorByIds source, @NonNull UriAndIds query, long playlistId, boolean avoidDuplicates) {
		if(playlistId == 0) {
			return false;
		}
		Cursor cursor = source.queryCursor(provider, query, -1);
		if(cursor == null) {
			return false;
		}
		int numItems = cursor.getCount();
		if(numItems == 0) {
			cursor.close();
			return false;
		}
		SQLiteDatabase db = UiUtils.assertNonNull(provider.getWritableDatabase());
		SQLiteStatement insert = db.compileStatement("INSERT INTO playlist_entries (playlist_id, folder_file_id, sort) VALUES (?, ?, ?)");
		SQLiteStatement find_duplicates = db.compileStatement("SELECT _id FROM playlist_entries WHERE playlist_id=? AND folder_file_id=?");
		SQLiteStatement update = db.compileStatement("UPDATE playlists SET mtime=? WHERE _id=?");
		SQLiteStatement select_order = db.compileStatement("SELECT MAX(sort) FROM playlist_entries WHERE playlist_id=?");
		select_order.bindLong(1, playlistId);
		// New entries go after the current highest sort value, and a negative maximum is clamped
		// to 0. E.g. a maximum of 7 gives sort values 8, 9 and so on.
		long bmaxOrder = select_order.simpleQueryForLong();
		long higherOrder = (bmaxOrder < 0 ? 0 : bmaxOrder) + 1;
		select_order.close();
		// From here numItems counts inserted rows rather than source rows.
		numItems = 0;
		db.beginTransactionNonExclusive();
		try {
			while(cursor.moveToNext()) {
				// Unless cue sources are shown, rows with a nonzero cue marker are not added.
				if(!RestLibrary.LibraryConstants.show_cue_source && cursor.getInt(3) != 0) {
					continue;
				}
				long selectedId = cursor.getLong(0);
				insert.bindLong(1, playlistId);
				find_duplicates.bindLong(1, playlistId);
				if(avoidDuplicates) {
					find_duplicates.bindLong(2, selectedId);
					try {
						// A row found means the file is already in the playlist and is skipped.
						// SQLiteDoneException means no row, so the insert goes ahead.
						find_duplicates.simpleQueryForLong();
						continue; // skip over duplicates
					} catch(SQLiteDoneException e) {
					}
				}
				insert.bindLong(2, selectedId);
				// The sort value is used up even if executeInsert does not return a positive row
				// id.
				insert.bindLong(3, higherOrder++);
				if(insert.executeInsert() > 0) {
					numItems++;
				}
			}
			// The mtime bump and the commit happen only when something was inserted; otherwise
			// endTransaction rolls back.
			if(numItems > 0) {
				update.bindLong(1, System.currentTimeMillis() / 1000L);
				update.bindLong(2, playlistId);
				update.execute();
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
			cursor.close();
			insert.close();
			find_duplicates.close();
			update.close();
		}
		// Counts are refreshed after the transaction has ended, and only when rows were added.
		if(numItems > 0) {
			refreshCounts(db, playlistId);
			return true;
		}
		return false;
	}

	@Override
	public boolean renamePlaylist(RestProvider provider, UriAndIds uri) {
		// Needs exactly one nonzero playlist id and a non-empty new_name extra; anything else
		// returns false.
		if(uri.ids.length != 1) {
			return false;
		}
		long playlistId = uri.ids[0];
		if(playlistId == 0) {
			return false;
		}
		Bundle extras = uri.extraParams;
		if(extras == null) {
			return false;
		}
		String name = extras.getString("new_name");
		if(UiUtils.isNullOrEmpty(name)) {
			return false;
		}
		SQLiteDatabase db = UiUtils.assertNonNull(provider.getWritableDatabase());
		SQLiteStatement getPath = db.compileStatement("SELECT playlists.playlist_path FROM playlists WHERE _id=?");
		String playlistPath;
		try {
			getPath.bindLong(1, playlistId);
			// SQLiteDoneException means no playlist has this id, so the rename is refused.
			playlistPath = getPath.simpleQueryForString();
		} catch(SQLiteDoneException e) {
			return false;
		} finally {
			getPath.close();
		}
		ContentValues cv;
		// Values supplied with the request become the base of the update, and the rename columns
		// are added to them.
		if(uri.values != null) {
			cv = uri.values;
		} else {
			cv = new ContentValues();
		}
		if(UiUtils.isNotEmpty(playlistPath)) {
			File file = new File(playlistPath);
			// When the backing file exists, it is renamed in its own directory and keeps its
			// extension. The stored name then includes the extension too: a path ending in a.m3u
			// renamed to "Road" gives the file Road.m3u and the name "Road.m3u", after sanitizing.
			if(file.exists()) {
				String extension = DataUtils.getExtensionWithDot(playlistPath);
				StringBuilder sb = new StringBuilder(name);
				DataUtils.sanitize(sb, 0, sb.length() - 1);
				name = sb.append(extension).toString();

				File parent = file.getParentFile();
				File newFile = new File(parent, name);
				// An existing file with the target name makes the rename fail without touching
				// anything.
				if(newFile.exists()) {
					return false;
				}
				if(!SafUtils.renameFile(provider.getContext(), file, newFile)) {
					// A failed file rename aborts with the parent directory path before the row is
					// changed.
					throw new MassOps.OpException(this, UiUtils.nonNull(parent.getAbsolutePath()));
				}
				cv.put(RestLibrary.afterFirstDot("playlists.playlist_path"), newFile.getAbsolutePath());
			}// else name only, as is
		}
		// Timestamps here are seconds since the epoch.
		cv.put(RestLibrary.afterFirstDot("playlists.updated_at"), System.currentTimeMillis() / 1000L);
		cv.put(RestLibrary.afterFirstDot("playlists.playlist"), name);
		int updated = db.update("playlists", cv, "_id=?", new String[] {Long.toString(playlistId)});
		return updated > 0;
	}

	public static void refreshAllCounts(@NonNull SQLiteDatabase db) {
		// Recomputes both counts for every playlist. num_files counts only entries whose folder
		// file exists and has no cue_folder_id; num_all_files counts every entry.
		db.execSQL("UPDATE playlists"
				+ " SET num_files"
					+ "=(SELECT COUNT(*) FROM playlist_entries"
						+ " INNER JOIN folder_files"
							+ " ON folder_file_id=folder_files._id AND folder_files.cue_folder_id IS NULL"
					+ " WHERE playlist_id=playlists._id)"
				+ ", num_all_files"
					+ "=(SELECT COUNT(*) FROM playlist_entries"
					+ " WHERE playlist_id=playlists._id)"
		);
	}

	public static void refreshCounts(@NonNull SQLiteDatabase db, long id) {
		// Same recount as refreshAllCounts, limited to the one playlist whose id is bound as a
		// string.
		db.execSQL("UPDATE playlists"
				+ " SET num_files"
					+ "=(SELECT COUNT(*) FROM playlist_entries"
						+ " INNER JOIN folder_files"
							+ " ON folder_file_id=folder_files._id AND folder_files.cue_folder_id IS NULL"
					+ " WHERE playlist_id=playlists._id)"
				+ ", num_all_files"
					+ "=(SELECT COUNT(*) FROM playlist_entries"
					+ " WHERE playlist_id=playlists._id)"
				+ " WHERE _id=?"
				, new String[] {Long.toString(id)}
		);
	}

	@Override
	public Cursor queryFiles(SQLiteDatabase db, String[] columns, String[] args, int num) {
		// Builds raw SQL over one playlist's entries. args must bind its playlist_id.
		StringBuilder sb = new StringBuilder("SELECT ");
		SQLiteQueryBuilder.appendColumns(sb, columns);
		sb.append(" FROM ").append("playlist_entries")
			.append(" INNER JOIN folder_files ON folder_files._id=folder_file_id INNER JOIN folders ON folders._id=folder_id LEFT JOIN albums ON albums._id=folder_files.album_id LEFT JOIN artists ON artists._id=folder_files.artist_id")
			.append(" WHERE ").append("playlist_id=?")
				.append(" AND (folder_files.aa_status IS NULL OR ")
						.append("folder_files.aa_status!=2)")
				.append(" ORDER BY folder_files.aa_status DESC ,sort")
				.append(" LIMIT 1")
			;
		return db.rawQueryWithFactory(null, sb.toString(), args, null, null);
	}

	/**
	 * Entries of a playlist, each a playlist_entries row joined to its folder file. Their order is
	 * the integer sort column.
	 */
	public static final class PlaylistEntries extends RestFilesBase.IdFilesBase implements LibraryEntity.ExtendedOps, LibraryEntity.InsertOp {
		public PlaylistEntries(@NonNull RestLibrary library) {
			super(library);
		}

		@Override
		public String getAlbumIdColumn() {
			// The playlist id plays the album-id role, so entries group by playlist.
			return "playlist_id";
		}

		@Override
		public void registerUris(UriHandler.UriRegistry registry) {
			// Registers entries of one playlist, one entry by id, and entries of all playlists.
			// Only the single-entry code passes isValidSelector.
			registry.addUri("playlists/#/files", 		268435558, this);
			registry.addUri("playlists/#/files/#", 		805306471, this);
			registry.addUri("playlists/files", 			536871017, this);
		}

		@Override
		public int getUriCode() {
			return 268435558;
		}

		@Override
		protected boolean isValidSelector(int code) {
			return code == 805306471;
		}

		@NonNull @Override
		public LibraryEntity getParentEntity() {
			return library.playlists;
		}

		@Override
		public int getTitleRes() {
			return R.string.y;
		}

		@Override
		public int getColorRes() {
			return R.attr.Il1L;
		}

		@Override
		public void fillPluralIds(int[] result, UriAndIds uri) {
			result[0] = R.plurals.l1l1;
			result[1] = R.plurals.iiii;
		}

		@Override
		public Object accept(Visitor visitor, Object in) {
			return visitor.visitPlaylistEntries(this, in);
		}

		@Override
		public Uri getContentUri() {
			return library.getContentUri().buildUpon().appendEncodedPath("playlists/files").build();
		}

		@Override
		public int getSortOrder() {
			// Entries have no selectable sort. getSortClause always orders by the sort column, and
			// setSortOrder ignores its argument.
			return -1;
		}

		@Override
		public void setSortOrder(int sort) {
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_playlists_files;
		}

		@Override
		public void setListZoom(int zoom) {
			RestLibrary.LibraryConstants.list_zoom_playlists_files = zoom;
		}

		@Override
		public String getSortClause(int sort) {
			return "sort";
		}

		public String getShuffleSortKey() {
			return "sort";
		}

		@Override
		public boolean applyTables(SQLiteQueryBuilder qb) {
			StringBuilder sb = new StringBuilder("playlist_entries INNER JOIN folder_files ON folder_files._id=folder_file_id INNER JOIN folders ON folders._id=folder_id LEFT JOIN albums ON albums._id=folder_files.album_id LEFT JOIN artists ON artists._id=folder_files.artist_id")
					.append(RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : "");
			qb.setTables(sb.toString());
			return false;
		}

		@Override
		public String getTableName() {
			return "playlist_entries";
		}

		@Override
		public String getIdColumn() {
			return "playlist_entries._id";
		}

		public String getKeyColumn() {
			// Entries are keyed by the folder file they point to, not by their own row id.
			return "folder_file_id";
		}

		public long getQueueIdFor(SQLiteDatabase db, long file_id) {
			return RestLibrary.queryLongById(this, db, file_id);
		}

		/**
		 * Returns the entry id of the first row for this file in this playlist, or 0 when the file
		 * is not in it.
		 */
		public long getQueueIdByFolderFile(SQLiteDatabase db, long playlistId, long file_id) {
			StringBuilder wb = new StringBuilder("SELECT playlist_entries._id FROM playlist_entries WHERE playlist_entries.playlist_id=? AND folder_file_id=?");
			SQLiteStatement query = db.compileStatement(wb.toString());
			query.bindLong(1, playlistId);
			query.bindLong(2, file_id);
			try {
				return query.simpleQueryForLong();
			} catch(SQLiteDoneException e) {
				return 0;
			} finally {
				query.close();
			}
		}

		public boolean canAddFromProvider(@NonNull RestProvider provider, Uri uri, int targetIdx) {
			// The playlist id is taken from the path segment at index 1; 0 means none and returns
			// false.
			long playlistId = RestLibrary.getPathSegmentId(1, uri);
			if(playlistId == 0) {
				return false;
			}
			SQLiteDatabase db = UiUtils.assertNonNull(provider.getWritableDatabase());
			db.beginTransactionNonExclusive();
			try {
				// A result of zero or less leaves the transaction unmarked, so finally rolls it
				// back.
				if(PlaylistSortHelper.updateSortOrder(provider, uri, "playlist_entries", "playlist_entries._id", "sort", targetIdx) <= 0) {
					return false;
				}

				// mtime is bumped only for playlists backed by a file.
				db.execSQL("UPDATE playlists"
								+ " SET mtime=?"
								+ " WHERE _id=? AND playlist_path IS NOT NULL"
						, new String[] {Long.toString(System.currentTimeMillis() / 1000L), Long.toString(playlistId)}
				);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			return true;
		}

		@Override
		public boolean reorderEntries(RestProvider provider, Uri uri, int[] order) {
			// Zero or one position cannot be reordered, so this returns false.
			if(order.length <= 1) {
				return false;
			}

			long playlistId = RestLibrary.getPathSegmentId(1, uri);
			if(playlistId == 0) {
				return false;
			}
			SQLiteDatabase db = UiUtils.assertNonNull(provider.getWritableDatabase());

			// Reads entry ids and sort values in the order buildQuery gives (by sort). Positions
			// in order refer to this cursor.
			Cursor cursor = provider.query(uri, new String[] {"playlist_entries._id", "sort"}, null, null, null);
			if(cursor == null) {
				return false;
			}

			try {
				db.beginTransactionNonExclusive();
				// A false result leaves the transaction unmarked, so any partial updates roll back
				// in finally.
				if(!applyReorder(db, cursor, order, this)) {
					return false;
				}

				db.execSQL("UPDATE playlists"
								+ " SET mtime=?"
								+ " WHERE _id=? AND playlist_path IS NOT NULL"
						, new String[] {Long.toString(System.currentTimeMillis() / 1000L), Long.toString(playlistId)}
				);

				db.setTransactionSuccessful();
				return true;
			} finally {
				cursor.close();
				db.endTransaction();
			}
		}

		/** Writes the new sort values; if duplicate sort values are met, rewrites all entries with their new index. */
		public static boolean applyReorder(@NonNull SQLiteDatabase db, @NonNull Cursor cursor, @NonNull int[] order, LibraryEntity entity) {
			// order[i] is the cursor position of the entry that moves to position i; its length
			// must equal the cursor row count. entity must implement ExtendedOps, or the casts
			// below throw ClassCastException.
			int length = order.length;
			if(length != cursor.getCount()) {
				return false;
			}
			String sortColumn = ((LibraryEntity.ExtendedOps)entity).getShuffleSortKey();
			SQLiteStatement statement = db.compileStatement("UPDATE " + ((LibraryEntity.ExtendedOps)entity).getTableName() + " SET " + RestLibrary.afterFirstDot(sortColumn) + "=? WHERE _id=?");
			try {
				long maxOrder = Long.MIN_VALUE;
				boolean dups = false;
				for(int i = 0; i < length; i++) {
					int selIdx = order[i];
					// Positions that stay in place keep their sort value and are never written.
					if(selIdx == i) {
						continue;
					}
					if(!cursor.moveToPosition(i)) {
						return false;
					}
					int ix = cursor.getInt(1);
					if(!cursor.moveToPosition(selIdx)) {
						return false;
					}
					long entryId = cursor.getLong(0);
					long mor = cursor.getInt(1);
					// The moved entry takes the sort value held at its target position. E.g. sort
					// values [10,20,30] with order [2,0,1] give 10 to the row at position 2, 20 to
					// position 0 and 30 to position 1.
					statement.bindLong(1, ix);
					statement.bindLong(2, entryId);
					int affectedRows = statement.executeUpdateDelete();
					if(affectedRows != 1) {
						return false;
					}

					// Only the previous moved entry's original value is compared, so duplicate
					// sort values are caught only between consecutive moved entries. Writes
					// already made are left for the fallback to overwrite.
					if(maxOrder == mor) {
						dups = true;
						break;
					}
					maxOrder = mor;
				}
				// Fallback: the row at cursor position order[i] gets sort value i, so every entry
				// ends up with a plain index.
				if(dups) {
					for(int i = 0; i < length; i++) {
						if(!cursor.moveToPosition(order[i])) {
							return false;
						}
						int ix = i;
						long entryId = cursor.getLong(0);
						statement.bindLong(1, ix);
						statement.bindLong(2, entryId);
						int affectedRows = statement.executeUpdateDelete();
						if(affectedRows != 1) {
							return false;
						}
					}
				}
			} finally {
				statement.close();
			}
			return true;
		}

		@Override
		public @Nullable IdList queryItems(@NonNull RestProvider provider, @NonNull Uri uri, @NonNull long[] ids, int start, int end, int limit) {
			// The where text always covers the whole id array; start and end only shape the
			// returned list.
			StringBuilder sb = new StringBuilder(ids.length*5 + 64);
			StringBuilder order = new StringBuilder();
			if(!appendIdsWhere(ids, 0, ids.length, limit, sb, order)) {
				return null;
			}

			// Deletion happens only with a limit of 0; any other limit returns null.
			if(limit==0) {
				SQLiteDatabase db = UiUtils.assertNonNull(provider.getWritableDatabase());
				// Must run before the delete, because its subquery finds the affected playlists
				// through the entries still present.
				db.execSQL("UPDATE playlists"
								+ " SET mtime=?"
								+ " WHERE playlist_path IS NOT NULL"
								+ " AND _id IN (SELECT DISTINCT playlist_id"
										+ " FROM playlist_entries"
										+ " WHERE " + sb
								+ ")"
						, new String[]{Long.toString(System.currentTimeMillis() / 1000L)}
				);
				int numItems = provider.delete(uri, sb.toString(), null);
				if(numItems > 0) {
					// Entries may belong to several playlists, so every playlist is recounted.
					refreshAllCounts(db);
				}
				// Reports ids[start..end) as deleted whatever number of rows the provider removed.
				IdList result = new IdList(end);
				result.addRange(ids, start, end);
				return result;
			}
			return null;
		}

		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder cs, ArrayList<String> args, String[] queryAndSort) {
			// The playlist id is the path segment at index 1, bound as a query argument.
			String playlistId = uri.getPathSegments().get(1);
			applyTables(qb);
			qb.appendWhere("playlist_id=?");
			args.add(playlistId);
			// Unless cue sources are shown, entries whose folder file has a cue_folder_id are
			// hidden.
			if(!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere(" AND ");
				qb.appendWhere("folder_files.cue_folder_id IS NULL");
			}
			RestLibrary.appendLikeClauses(filter, RestFilesBase.searchColumns, cs, args);

			queryAndSort[1] = "sort";

			return folderEntryIdProjection;
		}

		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> whereArgs, String[] queryAndSort) {
			// Spans entries of all playlists, with no playlist filter. playlists is joined so that
			// its sort clause can be used.
			qb.setTables("playlist_entries"
						+ " INNER JOIN playlists"
							+ " ON playlists._id=playlist_id"
						+ " INNER JOIN folder_files"
							+ " ON folder_files._id=folder_file_id"
						+ " INNER JOIN folders"
							+ " ON folders._id=folder_id"
						+ " LEFT JOIN albums"
							+ " ON albums._id=folder_files.album_id"
						+ " LEFT JOIN artists"
							+ " ON artists._id=folder_files.artist_id"
			);

			LibraryEntity.SortSpec ss = (LibraryEntity.SortSpec)library.playlists;
			// Orders by the playlists' own sort first, then by entry position within each
			// playlist.
			queryAndSort[1] = ss.getSortClause(ss.getSortOrder()) + ", sort";

			return folderEntryIdProjection;
		}

		@Override
		public long insertItem(RestProvider provider, @NonNull SQLiteDatabase db, @NonNull Uri uri, @NonNull ContentValues values) {
			// A missing playlist id gives 0 with no insert.
			long playlistId = getIdFromUri(uri);
			if(playlistId == 0) {
				return 0;
			}
			values.put(RestLibrary.afterFirstDot("playlist_id"), Long.toString(playlistId));
			// A failed insert returns -1, which is reported as 0. Only a successful insert
			// refreshes the playlist's counts.
			long result = db.insert("playlist_entries", null, values);
			if(result > 0) {
				refreshCounts(db, playlistId);
				return result;
			}
			return 0;
		}
	}
}

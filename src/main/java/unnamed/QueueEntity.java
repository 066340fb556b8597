/*
 * Backs the play queue: each queue row points at a folder_files row through folder_file_id and
 * carries a sort position and a created_at time in seconds. Queries join queue to folder_files,
 * folders, albums and artists, plus album_artists when use_albumartist is set, and order by
 * queue.sort. insertFolderFilesToQueue appends a CursorByIds selection after the highest sort
 * value in one transaction, updatePlayedAt stamps the file's played_at, and countQueue compares
 * played_at with created_at to count played entries. clearQueue, queryListItems and reorderEntries
 * remove or reorder rows, and zoom and shuffle settings live in RestLibrary.LibraryConstants.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.util.ArrayList;

import lib.TrackEntity;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.LibraryEntity.CursorByIds;
import unnamed.LibraryEntity.DeleteHook;
import unnamed.LibraryEntity.ExtendedOps;
import unnamed.LibraryEntity.Flagged;
import unnamed.LibraryEntity.InsertOp;
import unnamed.LibraryEntity.Positioned;
import unnamed.LibraryEntity.QueryByIds;
import unnamed.LibraryEntity.UriBuilderOps;

public final class QueueEntity extends RestFilesBase implements QueryByIds, Positioned, DeleteHook, ExtendedOps, InsertOp, Flagged, UriBuilderOps, TrackEntity {
	/** Columns: folder file id, whether the file was played since it was queued, queue entry id */
	private static final String[] QUEUE_PROJECTION	= new String[] { //
	"folder_files._id", "folder_files.played_at >= queue.created_at", "queue._id" //
	};

	/**
	 * Root uri plus the "queue" segment, built once; serves as content uri and as base for
	 * buildFilesUri.
	 */
	@NonNull
	private final Uri queueUri;

	public QueueEntity(@NonNull RestLibrary rootEntity) {
		super(rootEntity);
		queueUri = rootEntity.rootUri.buildUpon().appendEncodedPath("queue").build();
	}

	@Override
	public final void registerUris(UriHandler.UriRegistry r) {
		// Only the "queue/#" code passes isValidSelector; the bare "queue" code is also what
		// getUriCode returns.
		r.addUri("queue", 268436256, this);
		r.addUri("queue/#", 805307169, this);
	}

	@Override
	public final int getUriCode() {
		return 268436256;
	}

	@Override
	protected final boolean isValidSelector(int matchType) {
		return matchType == 805307169;
	}

	@Override
	public final String getTableName() {
		return "queue";
	}

	@Override
	public final String getIdColumn() {
		return "queue._id";
	}

	@Override
	public final String getPathSegment() {
		return "queue";
	}

	@Override
	@NonNull
	public final LibraryEntity getParentEntity() {
		return library;
	}

	@Override
	public final Uri getParentUri(Uri uri) {
		return library.getContentUri();
	}

	@Override
	public final LibraryEntity asEntity() {
		return this;
	}

	@Override
	public final String getTitleColumn() {
		return "NULL";
	}

	@Override
	public final String getSubtitleColumn() {
		return "NULL";
	}

	@Override
	public final String getExtraColumn() {
		return "NULL";
	}

	@Override
	public final long resolveId(SQLiteDatabase db, long id) {
		// The queue has nothing to resolve, so this gives 0 and resolveUri gives null.
		return 0;
	}

	@Override
	public final Uri.Builder buildFilesUri(long id, long folderFileId, int pos) {
		// pos -1 leaves out the parameter; pos 5 gives the queue uri with ?pos=5.
		Uri.Builder b = queueUri.buildUpon();
		if (pos != -1) {
			b.appendQueryParameter("pos", Integer.toString(pos));
		}
		return UiUtils.nonNull(b);
	}

	@Nullable
	@Override
	public final Uri resolveUri(SQLiteDatabase db, long id, long folderFileId, long folderId, long parentArtistId, long parentAlbumId) {
		return null;
	}

	@Override
	public final long getIdFromUri(final Uri uri) {
		// Returns the same constant as getUriCode whatever the uri; getMatchType reads path
		// segment 1 instead.
		return 268436256L;
	}

	@Override
	public final long getMatchType(final Uri uri) {
		return RestLibrary.getPathSegmentId(1, uri);
	}

	@Override
	public final LibraryEntity getSource() {
		return this;
	}

	@Override
	@NonNull
	public final Uri getContentUri() {
		return queueUri;
	}

	@Override
	public final int getTitleRes() {
		return R.string.B;
	}

	@Override
	public final int[] getDescRes() {
		return R.styleable.d;
	}

	@Override
	public final int getIconAttr() {
		return R.attr.e;
	}

	@Override
	public final int getColorRes() {
		return R.attr.li11;
	}

	@Override
	public final Object accept(final Visitor v, Object userData) {
		return v.visitQueueEntity(this, userData);
	}

	@Override
	public final int getSortOrder() {
		return -1;
	}

	@Override
	public final int[] getSortOptions() {
		return null;
	}

	@Override
	public final void setSortOrder(int sort) {
	}

	@Override
	public final String getSortClause(int sort) {
		return "queue.sort";
	}

	@Override
	public final String getShuffleOrderName() {
		// With queue_no_shuffle set, the queue plays in stored sort order rather than the
		// inherited shuffle order.
		if (RestLibrary.LibraryConstants.queue_no_shuffle) {
			return "queue.sort";
		}
		return super.getShuffleOrderName();
	}

	@Override
	public final String getShuffleSortKey() {
		return "queue.sort";
	}


	@Override
	public final int getQueryType() {
		return 5;
	}

	@Override
	public final int getListZoom() {
		// The zoom is kept in shared static settings, so every queue list sees the same value.
		return RestLibrary.LibraryConstants.list_zoom_queue;
	}

	@Override
	public final void setListZoom(int zoom) {
		RestLibrary.LibraryConstants.list_zoom_queue = zoom;
	}

	@Override
	public final int getMinDepth() {
		return 1;
	}

	/** Column name (with table name) which is a link to the entity */
	@Override
	public final String getTableKey() {
		return "queue.folder_file_id";
	}

	@Override
	public final boolean canAddFromProvider(@NonNull RestProvider provider, Uri uri, int tpMode) {
		return false;
	}

	@Override
	public final void fillPluralIds(int[] dst, UriAndIds a) {
		dst[0] = R.plurals.l1l1;
		dst[1] = R.plurals.iiii;
	}

	@Override
	public final void resetShuffleOrder(SQLiteDatabase db, Uri enclosingUri, long id) {
		// resets actual queue sort order only in "shuffle everything" mode
		if (!RestLibrary.LibraryConstants.queue_no_shuffle) {
			super.resetShuffleOrder(db, enclosingUri, id);
		}
	}

	@Override
	public final long getQueueIdFor(@NonNull SQLiteDatabase db, long id) {
		return RestLibrary.queryLongById(this, db, id);
	}

	@Override
	public final String[] buildQuery(Uri uri, SQLiteQueryBuilder qb, String selection, StringBuilder where_buf, ArrayList patchBuf, String[] projection) {
		// Same join as applyTables; the INNER joins drop queue rows whose file or folder row is
		// missing.
		qb.setTables("queue INNER JOIN folder_files ON queue.folder_file_id = folder_files._id INNER JOIN folders ON folders._id=folder_files.folder_id LEFT JOIN albums ON albums._id=folder_files.album_id LEFT JOIN artists ON artists._id=folder_files.artist_id"
				+ (RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));
		// The selection becomes LIKE clauses over searchColumns, written into where_buf and
		// patchBuf.
		RestLibrary.appendLikeClauses(selection, RestFilesBase.searchColumns, where_buf, patchBuf);

		// Overwrites slot 1 of the caller's projection with queue.sort and hands back the three
		// queue columns.
		projection[1] = "queue.sort";
		return QUEUE_PROJECTION;
	}

	@Override
	public final long getQueueIdByFolderFile(SQLiteDatabase db, long id, long folderFileId) {
		// Returns the queue row id holding folderFileId, as read by simpleQueryLong.
		return RestLibrary.simpleQueryLong(db, "SELECT queue._id FROM queue WHERE queue.folder_file_id=?", folderFileId);
	}

	@Override
	public final boolean applyTables(SQLiteQueryBuilder qb) {
		qb.setTables("queue INNER JOIN folder_files ON queue.folder_file_id = folder_files._id INNER JOIN folders ON folders._id=folder_files.folder_id LEFT JOIN albums ON albums._id=folder_files.album_id LEFT JOIN artists ON artists._id=folder_files.artist_id"
				+ (RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));
		return false;
	}

	/** Appends the files of the given selection to the end of the queue */
	public final boolean insertFolderFilesToQueue(@NonNull RestProvider provider, @NonNull CursorByIds srcEntity, @NonNull UriAndIds qip, boolean deleteUnplayed) {
		// -1 asks for no id limit.
		Cursor cursor = srcEntity.queryCursor(provider, qip, -1);
		if (cursor == null) {
			return false;
		}

		final int total = cursor.getCount();
		if (total == 0) {
			cursor.close();
			return false;
		}
		final SQLiteDatabase db = UiUtils.assertNonNull(provider.getWritableDatabase());
		final SQLiteStatement insertStmt = db.compileStatement("INSERT INTO queue (" + RestLibrary.afterFirstDot("queue.folder_file_id") + ", " + RestLibrary.afterFirstDot("queue.sort") + "," + RestLibrary.afterFirstDot("queue.created_at") + ") VALUES (?, ?, ?)");

		final SQLiteStatement maxSortStmt = db.compileStatement("SELECT MAX(sort) FROM queue");
		final long sort0 = maxSortStmt.simpleQueryForLong();
		// A negative maximum is clamped to 0, so new entries start at 1; with a maximum of 7 they
		// get 8, 9 and so on.
		long sort = (sort0 < 0 ? 0 : sort0) + 1;
		maxSortStmt.close();
		// One created_at for the whole batch, in seconds like updatePlayedAt, so played_at >=
		// created_at means played since queuing.
		long createdAt = System.currentTimeMillis() / 1000;

		int cnt = 0;
		db.beginTransactionNonExclusive();

		// The queue is cleared only when no entry is unplayed, so appending never discards entries
		// still waiting to play.
		if (deleteUnplayed) {
			final Cursor queue = provider.query(getContentUri(), new String[] {
				"COUNT(*)"
			}, "folder_files.played_at < queue.created_at", null, null);
			int unplayedCount = 0;
			if (queue != null) {
				if (queue.moveToNext()) {
					unplayedCount = queue.getInt(0);
				}
				queue.close();
			}
			if (unplayedCount == 0) {
				clearQueue(provider);
			}
		}
		try {
			while (cursor.moveToNext()) {
				// Unless show_cue_source is set, rows flagged in column 3 are skipped.
				if (!RestLibrary.LibraryConstants.show_cue_source) {
					int isCue = cursor.getInt(3);
					if (isCue != 0) {
						continue;
					}
				}
				final long folderFileId = cursor.getLong(0);
				insertStmt.bindLong(1, folderFileId);
				insertStmt.bindLong(2, sort++);
				insertStmt.bindLong(3, createdAt);
				long id = insertStmt.executeInsert();
				if (id > 0) {
					cnt++;
				}
			}
			// Commits only when at least one row went in; with none, endTransaction rolls back.
			if (cnt > 0) {
				db.setTransactionSuccessful();
			}
		} finally {
			// Runs on every outcome, so the cursor and statement are closed even when an insert
			// throws.
			db.endTransaction();
			cursor.close();
			insertStmt.close();
		}
		return cnt > 0;
	}

	/** Marks the folder file of the given queue entry as played now */
	public static void updatePlayedAt(@NonNull RestProvider provider, long id) {
		// A queue id of 0 changes nothing.
		if (id == 0) {
			return;
		}

		// id is always from queue so we need to update folder_files
		final long timeInSec = System.currentTimeMillis() / 1000;
		final String timeStr = Long.toString(timeInSec);
		String[] args = new String[] {
			timeStr, Long.toString(id)
		};

		final SQLiteDatabase db = provider.getWritableDatabase();
		if (db == null) {
			Log.e("RestProvider", "no db", new Exception());
		} else {
			// The subquery maps the queue id to its file; an unknown id matches no row and updates
			// nothing.
			db.execSQL("UPDATE folder_files SET played_at=? WHERE _id=(SELECT folder_file_id FROM queue WHERE _id=?)", args);
		}
	}

	@Override
	public final long insertItem(RestProvider provider, @NonNull SQLiteDatabase db, @NonNull Uri uri, @NonNull ContentValues values) {
		long now = System.currentTimeMillis() / 1000;
		// Stamps created_at in seconds over any value in values, so the entry counts as unplayed
		// until its file is played again.
		values.put(RestLibrary.afterFirstDot("queue.created_at"), now);
		return db.insert("queue", null, values);
	}


	@Override
	@Nullable
	public final IdList queryListItems(@NonNull RestProvider provider, @NonNull UriAndIds qip) {
		final long[] ids = qip.ids;

		if (ids.length == 0) {
			return null;
		}

		// num_cats read from the extras decides the mode; without extras it is 0.
		final int groupBy = qip.extraParams != null ? qip.extraParams.getInt("num_cats") : 0;

		final StringBuilder where = new StringBuilder(64 + ids.length * 5);
		final StringBuilder orderBy = new StringBuilder();
		final Uri uri = qip.uri;
		if (!appendIdsWhere(ids, 0, ids.length, groupBy, where, orderBy)) {
			return null;
		}
		// Only a plain id list deletes: matching queue rows are removed and every given id is
		// returned, matched or not; with categories null comes back.
		if (groupBy == 0) {
			provider.delete(qip.uri, where.toString(), null);
			return new IdList(qip.ids);
		}
		return null;
	}

	/** Fills res[0] with the number of played queue entries and res[1] with the total number of queue entries */
	public static void countQueue(@NonNull RestProvider provider, @NonNull int[] res) {
		final SQLiteDatabase db = UiUtils.assertNonNull(provider.getWritableDatabase());

		// Both counts start at 0 and stay 0 if a count throws SQLiteDoneException.
		res[0] = 0;
		res[1] = 0;
		final SQLiteStatement countUnplayedStmt = db
				.compileStatement("SELECT COUNT(*) FROM queue INNER JOIN folder_files ON folder_files._id=queue.folder_file_id WHERE folder_files.played_at >= queue.created_at");
		try {
			res[0] = (int) countUnplayedStmt.simpleQueryForLong();
		} catch (SQLiteDoneException ignored) {
		}
		countUnplayedStmt.close();

		final SQLiteStatement countStmt = db.compileStatement("SELECT COUNT(*) FROM queue");
		try {
			res[1] = (int) countStmt.simpleQueryForLong();
		} catch (SQLiteDoneException ignored) {
		}
		countStmt.close();
	}

	/** Deletes all queue rows except the one with id 0
	 * @return {@code true} if any row was deleted */
	public static boolean clearQueue(@NonNull RestProvider provider) {
		final SQLiteDatabase db = UiUtils.assertNonNull(provider.getWritableDatabase());
		final SQLiteStatement deleteStmt = db.compileStatement("DELETE FROM queue WHERE _id!=?");
		try {
			deleteStmt.bindLong(1, 0);

			return deleteStmt.executeUpdateDelete() > 0;
		} finally {
			deleteStmt.close();
		}
	}

	@Override
	public final boolean reorderEntries(RestProvider provider, Uri uri, int[] keyAndPos) {
		boolean res = false;
		Uri qUri = queueUri;
		int cnt = keyAndPos.length;
		// A keyAndPos of length 0 or 1 returns false without touching the database.
		if (cnt <= 1) {
			return false;
		}
		SQLiteDatabase db = UiUtils.assertNonNull(provider.getWritableDatabase());

		// Reads every queue id and sort for applyReorder to rewrite.
		final Cursor curs = provider.query(qUri, new String[] {
			"queue._id", "queue.sort",
		}, null, null, null);
		if (curs != null) {
			try {
				// Commits only when applyReorder reports success; otherwise endTransaction rolls
				// the changes back.
				db.beginTransactionNonExclusive();
				res = Playlists.PlaylistEntries.applyReorder(db, curs, keyAndPos, this);
				if (res) {
					db.setTransactionSuccessful();
				}
			} finally {
				curs.close();
				db.endTransaction();
			}
		}
		return res;
	}

	@Override
	public final Cursor queryFiles(SQLiteDatabase db, String[] projectionQueueSource, String[] selectionArgs, int tpMode) {
		// Returns at most one row for the queue id in selectionArgs, skipping files with aa_status
		// 2 and putting the highest aa_status first.
		StringBuilder sb = new StringBuilder("SELECT ");
		SQLiteQueryBuilder.appendColumns(sb, projectionQueueSource);
		sb.append(" FROM ").append("queue").append(" INNER JOIN folder_files ON queue.folder_file_id = folder_files._id INNER JOIN folders ON folders._id=folder_files.folder_id LEFT JOIN albums ON albums._id=folder_files.album_id LEFT JOIN artists ON artists._id=folder_files.artist_id");
		sb.append(" WHERE ").append("queue._id=?");
		sb.append(" AND (folder_files.aa_status IS NULL OR ").append("folder_files.aa_status!=2)");
		sb.append(" ORDER BY folder_files.aa_status DESC LIMIT 1");
		return db.rawQueryWithFactory(null, sb.toString(), selectionArgs, null, null);
	}

	@Override
	public final String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList patch, String[] projection) {
		// This path always throws an AssertionError carrying the uri.
		throw new AssertionError(uri);
	}

	/** A track played from the queue follows the queue's changes. */
	@Override public boolean isRefreshable() {
		return true;
	}
}

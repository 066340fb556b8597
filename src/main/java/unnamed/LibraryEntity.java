package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One library table reachable through content URIs; the nested interfaces are optional
 * capabilities that an entity adds by implementing them.
 */
public interface LibraryEntity extends UriHandler, Visitor.Visitable {
	@NonNull
	String getPathSegment();

	@NonNull
	Class getEntityClass();

	/**
	 * Qualified with the table name, as in "queue._id", so the column stays unambiguous in the
	 * joined queries that entities build.
	 */
	@NonNull
	String getIdColumn();

	int getColorRes();

	int getMinDepth();

	@NonNull Uri buildUri(@NonNull Uri parentUri, boolean idOnly);
	@Nullable String queryName(@NonNull SQLiteDatabase db, long id, @NonNull String tableKey);
	long getIdFromUri(@NonNull final Uri uri);
	@NonNull
	LibraryEntity withFlag(boolean flag);
	/**
	 * Writes plural resource ids into the leading slots; the queue entity fills indices 0 and 1,
	 * so callers pass an array of at least two.
	 */
	void fillPluralIds(@NonNull int[] ids, @NonNull UriAndIds uriAndIds);
	long getMatchType(@NonNull final Uri uri);

	public interface Flagged {
		// Marker intf
	}


	public interface EntityBase extends LibraryEntity {}

	public interface Positioned extends EntityBase {
		int[] getDescRes();
	}

	public interface Placeholder {
		// Marker class
	}

	/** A top-level list of the library, as RestLibrary.getCategory gives it. */
	public interface Category {
		// Marker intf
	}

	/** An entity whose rows are categories: the library itself, whose parent entity it is. */
	public interface CategoryEntity extends NullColumns {
		long resolveId(@NonNull SQLiteDatabase db, long id);
		@NonNull
		LibraryEntity asEntity();
		@NonNull
		Uri.Builder buildFilesUri(long id, long folderFileId, int pos);
		@Nullable
		Uri resolveUri(@NonNull SQLiteDatabase db, long id, long folderFileId, long folderId, long parentArtistId, long parentAlbumId);
	}

	/** A list that the library's search goes through. */
	public interface SearchEntity {
		// Marker intf
	}

	/** A list of albums, or of their files, grouped under a parent such as an artist or a composer. */
	public interface Grouped {
		// Marker intf
	}

	public interface ZoomSettings {
		int getListZoom();
		int getQueryType();
		void setListZoom(int zoom);
	}

	/** The eq presets: a source whose single-preset query goes through the query hook. */
	public interface ReverbEntity extends QueryBuilderHook {
	}

	/** A list whose rows show a subtitle line, with art looked up through its query. */
	public interface Subtitled extends QueryProvider {
	}

	/** A list whose rows show a legend at the zoom level the list options set. */
	public interface Legend extends ZoomSettings {
	}

	/** Zoom settings whose list has no zoom level 0. */
	public interface NonZeroZoom {
		// Marker intf
	}

	public interface Tagged {
		// Marker class
	}

	/** A list whose sort the list options dialog sets: the sort order, its menu options and its ORDER BY clause. */
	public interface SortSpec {
		int getSortOrder();
		void setSortOrder(int sortOrder);
		/** Pairs of title resource and sort order; RestLibrary.EMPTY_INTS for none. */
		@Nullable
		int[] getSortOptions();
		@NonNull
		String getSortClause(int sortOrder);
	}

	/** A file list that the list options dialog limits to a number of items. */
	public interface Zoomable {
		int getLimit();
		void setLimit(int limit);
	}


	public interface Removable {
		/** Renames the single item of qip to its "new_name" extra; @return {@code true} if it was renamed. */
		boolean renamePlaylist(@NonNull RestProvider provider, @NonNull UriAndIds qip);
	}

	public interface NamedEntity {
		@NonNull
		String getAlbumIdColumn();
	}

	public interface SortedLookup extends NullColumns {
		int getSectionFor();
		@NonNull
		String lookupName(long zeroRowValue);
	}

	public interface NullColumns extends EntityBase {
		@NonNull
		String getTitleColumn();
		@NonNull
		String getSubtitleColumn();
		@NonNull
		String getExtraColumn();
	}


	public interface QueryProvider extends UriHandler {
		@NonNull
		String getAaStatusColumn();
		Cursor queryFiles(@NonNull SQLiteDatabase db, String[] projection, String[] selectionArgs, int limit);
		void markAaStatusPending(@NonNull SQLiteDatabase db, long id);
		TableNames getTableNames();
	}

	public interface TableNames {

		@NonNull
		String getPrimaryTable();
		@Nullable
		String getSecondaryTable();
		@NonNull
		String getFallbackTable();

	}


	public interface ExtendedOps extends IdOps {
		@NonNull String getTableName();

		boolean canAddFromProvider(@NonNull RestProvider provider, @NonNull Uri uri, int _tpMode);


		/**
		 * The queue implementation returns false for fewer than two elements, and otherwise
		 * commits the reorder in one transaction only when it succeeds.
		 */
		boolean reorderEntries(@NonNull RestProvider provider, @NonNull Uri uri, @NonNull int[] keyAndPos);

		@NonNull String getShuffleSortKey();
	}


	public interface InsertOp {
		long insertItem(@NonNull RestProvider provider, @NonNull SQLiteDatabase db, @NonNull final Uri uri, @NonNull final ContentValues values);
	}


	public interface DeleteOp {
		int update(@NonNull RestProvider provider, @NonNull SQLiteDatabase db, @NonNull Uri uri, @NonNull ContentValues values, String _where, String[] _whereArgs);
	}

	public interface DbPredicate {
		boolean resetState(@NonNull SQLiteDatabase db);
	}

	public interface PathLookup {
		/** {@code where_buf} receives the SQL where expression */
		@Nullable String[] lookupPaths(@NonNull Uri uri, @NonNull StringBuilder where_buf);
	}

	public interface IdOps {
		long getQueueIdFor(@NonNull SQLiteDatabase db, long id);
		long getQueueIdByFolderFile(@NonNull SQLiteDatabase db, long selectedQueueId, long aStatusFolderFileId);
	}

	/**
	 * from and len select a slice of ids. MassOps.queryByIds checks that the slice is inside the
	 * array before calling appendIdsWhere and appends " LIMIT n" to orderBy afterwards, so orderBy
	 * must stay a fragment that LIMIT can follow.
	 */
	public interface QueryByIds extends CursorByIds {
		@Nullable Cursor queryIds(@NonNull RestProvider provider, @NonNull Uri contentUri, @NonNull long[] ids, int from, int len, int numCats, int limit);
		@Nullable IdList queryItems(@NonNull RestProvider provider, @NonNull Uri contentUri, @NonNull long[] ids, int from, int len, int numCats);
		/** @return {@code false} if no where clause can be built for the given ids */
		boolean appendIdsWhere(@NonNull long ids[], int from, int len, int numCats, @NonNull StringBuilder where, StringBuilder orderBy);
	}

	public interface CursorByIds {
		/**
		 * MassOps.queryByUriAndIds adds a LIMIT only for idsLimit above zero; -1 is passed where
		 * every selected row is wanted.
		 */
		@Nullable Cursor queryCursor(@NonNull RestProvider provider, @NonNull UriAndIds qip, int idsLimit);
		@Nullable IdList queryListItems(@NonNull RestProvider provider, @NonNull UriAndIds qip);
	}


	public interface DeleteHook {
		public void resetShuffleOrder(@NonNull SQLiteDatabase db, @NonNull Uri tableUri, long id);
	}

	public interface IntProperty {
		int getValue();
		void setValue(int value);
	}

	public interface Sortable {
		int getDefaultSort();
		void setSortField(int sort);
		@Nullable
		int[] getSortMenuIds();
		@NonNull
		String getSortClause(int sort);
	}

	public interface UriBuilderOps extends CategoryEntity {
		@NonNull
		LibraryEntity asEntity();
		long resolveId(@NonNull SQLiteDatabase db, long id);
		/**
		 * In the queue implementation a pos of -1 leaves the pos query parameter out.
		 */
		@NonNull
		Uri.Builder buildFilesUri(long id, long folderFileId, int pos);
		@Nullable
		Uri resolveUri(@NonNull SQLiteDatabase db, long id, long folderFileId, long folderId, long parentArtistId, long parentAlbumId);
	}

	public interface QueryBuilderHook {
		@Nullable SQLiteQueryBuilder appendIdSelection(@NonNull SQLiteQueryBuilder qb, @NonNull Uri uri, int queryMode, @NonNull ArrayList<String> outBuf);
	}



	/**
	 * Table-qualified column through which this entity's rows link to the listed entity, such as
	 * "queue.folder_file_id".
	 */
	@NonNull
	public String getTableKey();
	@NonNull public LibraryEntity getParentEntity();
	public int getUriCode();

	public interface UriFactory {
		@NonNull
		Uri.Builder buildItemUri(long parent_id_or_0, int uri_code);
	}
}

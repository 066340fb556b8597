/*
 * Exposes the library's composers as a browsable list and, through the nested ComposerFiles, the
 * files of one composer or of every composer. ComposerHandler registers the composers and
 * composers/# patterns, builds SQL for the composer list over the composers table, and maps a
 * folder_files row back to its composer's files URI. ComposerFiles registers the file patterns and
 * joins folder_files with composers, folders, albums and artists. Sort order and list zoom for
 * both levels are static fields of RestLibrary.LibraryConstants, so every instance reads and
 * writes the same values, and ComposerFiles.buildQueryArgs combines both sort settings.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.data.R;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

final public class ComposerHandler extends MediaLibraryBase implements LibraryEntity.SortSpec, LibraryEntity.Positioned, LibraryEntity.UriFactory, LibraryEntity.ZoomSettings, LibraryEntity.QueryProvider, LibraryEntity.Placeholder {
	/**
	 * Built once from the library root plus the encoded segment composers; getContentUri hands
	 * back this same object.
	 */
	@NonNull
	private final Uri baseUri;

	public ComposerHandler(@NonNull RestLibrary entity) {
		super(entity);
		baseUri = entity.rootUri.buildUpon().appendEncodedPath("composers").build();
	}

	/**
	 * True only for AlbumList.ComposerAlbums handlers; any other handler, ComposerFiles included,
	 * yields false.
	 */
	@Override public final boolean accepts(@NonNull final UriHandler handler) {
		return handler instanceof AlbumList.ComposerAlbums;
	}

	/**
	 * The list pattern carries the code getUriCode returns and composers/# the code
	 * isValidSelector accepts, so these three literals have to change together.
	 */
	@Override final public void registerUris(final UriHandler.UriRegistry registrar) {
		registrar.addUri("composers", 268436056, this);
		registrar.addUri("composers/#", 805306969, this);
	}

	@Override final public int getUriCode() {
		return 268436056;
	}

	final public String getPathSegment() {
		return "composers";
	}

	@Override public final int getMinDepth() {
		return 10;
	}

	@Override final protected boolean isValidSelector(final int code) {
		return code == 805306969;
	}

	@Override final public int getIconAttr() {
		return R.attr.l1ll;
	}

	@Override final public int getTitleRes() {
		return R.string.i;
	}

	@Override final public int getPluralsRes() {
		return R.plurals._ׅ;
	}

	@Override final public int getColorRes() {
		return R.attr.l11l;
	}

	final public int getQueryType() {
		return 10;
	}

	@Override final public int[] getDescRes() {
		return R.styleable.I1iI;
	}

	@Override final public Object accept(Visitor visitor, final Object data) {
		return visitor.visitComposer(this, data);
	}

	@Override @NonNull final public Uri getContentUri() {
		return baseUri;
	}

	/**
	 * Writes a static shared by every ComposerHandler instance; buildQuery and
	 * ComposerFiles.buildQueryArgs pick it up on their next call.
	 */
	@Override final public void setSortOrder(final int order) {
		RestLibrary.LibraryConstants.composers_sort = order;
	}

	@Override final public int getSortOrder() {
		return RestLibrary.LibraryConstants.composers_sort;
	}

	@Override final public String getSortClause(final int order) {
		return buildOrderBy(order);
	}

	/**
	 * Kept apart from list_zoom_composers_files, which ComposerFiles reads and writes, so the two
	 * levels zoom independently.
	 */
	@Override public final int getListZoom() {
		return RestLibrary.LibraryConstants.list_zoom_composers;
	}

	@Override final public void setListZoom(final int key) {
		RestLibrary.LibraryConstants.list_zoom_composers = key;
	}

	/**
	 * Pairs each label resource with an order code; 0 and 1 are the two codes buildOrderBy tells
	 * apart, 1 putting composers.created_at first.
	 */
	final public int[] getSortOptions() {
		return new int[]{R.string.li11, 0, //
				R.string.IIII, 1};
	}

	@Override public final long getIdFromUri(final Uri uri) {
		return 268436056L;
	}

	@Override @NonNull final public LibraryEntity getParentEntity() {
		return library;
	}

	@Override final public LibraryEntity asEntity() {
		return library.composerFiles;
	}

	/**
	 * Only folderId is used: it is bound as folder_files._id to read that row's composer_id, and a
	 * result of 0 gives null instead of a URI. For composer 7 the result is built from
	 * buildFilesUri(7, 0, -1).
	 */
	@Override public final Uri resolveUri(final SQLiteDatabase database, final long folderId, final long songId, final long folderIdSet, final long queueId, final long positionOrBody) {
		final long composerId = RestLibrary.simpleQueryLong(database, "SELECT composer_id FROM folder_files WHERE _id=? LIMIT 1", folderId);
		return composerId == 0 ? null : Utils.assertNonNull(buildFilesUri(composerId, 0, -1).build());
	}

	/**
	 * Parent and root both ignore the given URI and return the library's content URI.
	 */
	@Override public final Uri getParentUri(final Uri uri) {
		return library.getContentUri();
	}

	@Override public final Uri getRootUri(final Uri uri) {
		return library.getContentUri();
	}

	/**
	 * The plain composer column when no_sort_field is set, otherwise composer_sort.
	 */
	@NonNull static String getSortColumn() {
		return RestLibrary.LibraryConstants.no_sort_field ? "composer" : "composer_sort";
	}

	/**
	 * Aliases the first character of composer_sort as _composer_sort_az; unlike getSortColumn it
	 * reads composer_sort whatever no_sort_field says.
	 */
	@NonNull public static String getAzSortColumn() {
		return "SUBSTR(composer_sort,1,1) AS _composer_sort_az";
	}

	/**
	 * Example with no_sort_field off: 0x40000001 gives "composers.created_at DESC, composer_sort
	 * COLLATE NOCASE  DESC", while 0 gives "composer_sort COLLATE NOCASE " with a trailing space.
	 */
	@NonNull private static String buildOrderBy(final int order) {
		// Bit 0x40000000 of the order code selects descending order
		final String desc = (order & 0x40000000) != 0 ? " DESC" : "";

		String orderBy = null;
		// The mask clears only the descending bit, so 1 and 0x40000001 both reach case 1; every
		// other remaining value, negative ones included, falls to the name-only default.
		switch (order & 0xbfffffff) {
		case 1:
			// The direction applies to both keys, so composers created at the same moment are
			// ordered by name in that same direction.
			orderBy = "composers.created_at" + desc + ", " + getSortColumn() + " COLLATE NOCASE " + desc;
			break;
		default:
			orderBy = getSortColumn() + " COLLATE NOCASE " + desc;
			break;
		}
		return orderBy;
	}

	/**
	 * Counts every file when show_cue_source is on, otherwise num_files, which matches the
	 * num_files!=0 filter the queries add when it is off.
	 */
	@NonNull @Override final public String getExtraColumn() {
		return RestLibrary.LibraryConstants.show_cue_source ? "composers.num_all_files" : "composers.num_files";
	}

	@NonNull @Override final public String getTitleColumn() {
		return "composer";
	}

	@Override final public String getIdColumn() {
		return "composers._id";
	}

	@Override final public String getAaStatusColumn() {
		return "composers.aa_status";
	}

	@Override final public String getTableKey() {
		return "composers._id";
	}

	@NonNull @Override final public String getSubtitleColumn() {
		return "NULL";
	}

	@Override final protected String getTableName() {
		return "composers";
	}

	@Override final public LibraryEntity.TableNames getTableNames() {
		return library.files;
	}

	/**
	 * Inner join, so a composer with no folder_files row produces no row at all.
	 */
	@Override final public boolean applyTables(final SQLiteQueryBuilder query) {
		query.setTables("composers INNER JOIN folder_files ON folder_files.composer_id=composers._id");
		return false;
	}

	//
	// Query
	//

	static final String[] PROJECTION = {"composers._id"};

	private static final String[] SEARCH_COLUMNS = {"composer"};

	/**
	 * Lists composers from the composers table alone; unless show_cue_source is set, composers
	 * whose num_files is 0 are dropped. The search term becomes LIKE clauses on the composer
	 * column, written into builder with their values added to whereArgs, and the override slots
	 * get composers._id and the ORDER BY for the current composers_sort.
	 */
	@Override final public String[] buildQuery(final Uri uri, final SQLiteQueryBuilder query, final String searchTerm, final StringBuilder builder, final ArrayList<String> whereArgs, final String[] overrideOut) {
		query.setTables("composers");

		if (!RestLibrary.LibraryConstants.show_cue_source) {
			// appendWhere concatenates, so the two calls together give composers.num_files!=0
			// followed by a space.
			query.appendWhere("composers.num_files");
			query.appendWhere("!=" + 0 + " ");
		}
		RestLibrary.appendLikeClauses(searchTerm, SEARCH_COLUMNS, builder, whereArgs);
		overrideOut[0] = "composers._id";
		overrideOut[1] = buildOrderBy(RestLibrary.LibraryConstants.composers_sort);
		return PROJECTION;
	}

	/**
	 * Runs buildQuery with no search term and no selection builder; only whereArgs and the
	 * override slots are passed on.
	 */
	@Override final public String[] buildQueryArgs(final Uri uri, final SQLiteQueryBuilder query, //
			final ArrayList<String> _args, final String[] _outOvr) {
		return buildQuery(uri, query, null, null, _args, _outOvr);
	}

	/**
	 * Selects one file of the composer given in selectArgs, skipping files with aa_status 2,
	 * highest aa_status first.
	 */
	@Override final public Cursor queryFiles(final SQLiteDatabase db, final String[] projection, final String[] selectArgs, final int queryParam) {
		// The projection may name columns of any of the five joined tables; selectArgs must hold
		// exactly one value, the composer id for the single placeholder.
		final StringBuilder query = new StringBuilder("SELECT ");
		SQLiteQueryBuilder.appendColumns(query, projection);
		query.append(" FROM ") //
				.append("folder_files") //
				.append(" INNER JOIN composers ON composers._id=folder_files.composer_id ") //
				.append(" INNER JOIN folders ON folders._id=folder_files.folder_id ") //
				.append(" LEFT JOIN albums ON albums._id=folder_files.album_id ") //
				.append("LEFT JOIN artists ON artists._id=folder_files.artist_id") //
				.append(" WHERE " + "composers._id=?") //
				.append(" AND (folder_files.aa_status IS NULL OR " + "folder_files.aa_status!=2)") //
				.append(" ORDER BY folder_files.aa_status DESC LIMIT 1");

		// A null factory and null edit table give a plain cursor holding at most one row, and no
		// rows when the composer has no qualifying file.
		return db.rawQueryWithFactory(null, query.toString(), selectArgs, null, null);
	}

	/**
	 * Files of one composer through composers/#/files, or of all composers through
	 * composers/files; parent and composer sort come from library.composerHandler.
	 */
	public static final class ComposerFiles extends RestFilesBase.IdFilesBase implements LibraryEntity.Tagged {
		public ComposerFiles(@NonNull RestLibrary library) {
			super(library);
		}

		/**
		 * composers/#/files carries the getUriCode value, composers/#/files/# the code
		 * isValidSelector accepts, and composers/files a third code; getContentUri builds that
		 * last path.
		 */
		@Override final public void registerUris(final UriHandler.UriRegistry registrar) {
			registrar.addUri("composers/#/files", 268436058, this);
			registrar.addUri("composers/#/files/#", 805306971, this);
			registrar.addUri("composers/files", 536871517, this);
		}

		@Override final public int getUriCode() {
			return 268436058;
		}

		@Override final protected boolean isValidSelector(final int code) {
			return code == 805306971;
		}

		@Override public final int getTitleRes() {
			return R.string.l1l1;
		}

		@Override public final int getColorRes() {
			return R.attr.l11l;
		}

		@Override public final Object accept(Visitor visitor, final Object data) {
			return visitor.visitComposerFiles(this, data);
		}

		@Override final public int getSortOrder() {
			return RestLibrary.LibraryConstants.composers_files_sort;
		}

		@Override final public void setSortOrder(final int order) {
			RestLibrary.LibraryConstants.composers_files_sort = order;
		}

		@Override final public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_composers_files;
		}

		@Override final public void setListZoom(final int key) {
			RestLibrary.LibraryConstants.list_zoom_composers_files = key;
		}

		@NonNull @Override final public LibraryEntity getParentEntity() {
			return library.composerHandler;
		}

		@Override final public Uri getParentUri(final Uri uri) {
			// Passes the encoded path and index 1 to getPathSegmentIdFrom, then builds the
			// composerHandler albums URI for that id with -1 as its second argument.
			return library.composerHandler.buildAlbumsUri(RestLibrary.getPathSegmentIdFrom(1, uri.getEncodedPath()), -1).build();
		}

		@Override final public Uri getContentUri() {
			return library.getContentUri().buildUpon().appendEncodedPath("composers/files").build();
		}

		@Override final public String getAlbumIdColumn() {
			return RestLibrary.afterFirstDot("folder_files.composer_id");
		}

		@Override final public String[] buildQuery(final Uri uri, final SQLiteQueryBuilder query, final String searchTerm, final StringBuilder builder, final ArrayList<String> whereArgs, final String[] overrideOut) {
			// Takes the second path segment as the composer id, so for the path composers/7/files
			// it is 7. The album_artists join is added only while use_albumartist is set.
			final String composerId = uri.getPathSegments().get(1);

			//
			// Apply table
			//
			query.setTables("folder_files" //
					+ " INNER JOIN composers ON composers._id=folder_files.composer_id " //
					+ " INNER JOIN folders ON folders._id=folder_files.folder_id " //
					+ " LEFT JOIN albums ON albums._id=folder_files.album_id " //
					+ "LEFT JOIN artists ON artists._id=folder_files.artist_id" //
					+ (RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));

			// With show_cue_source off the where clause reads composers.num_files!=0 AND
			// composers._id=?, otherwise only the id test.
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				query.appendWhere("composers.num_files");
				query.appendWhere("!=" + 0 + " AND ");
			}
			query.appendWhere("composers._id=?");
			// Must come before the LIKE values: SQLiteQueryBuilder puts the appendWhere text ahead
			// of the selection, and arguments bind by position.
			whereArgs.add(composerId);

			RestLibrary.appendLikeClauses(searchTerm, RestFilesBase.searchColumns, builder, whereArgs);

			// Only the order slot is written here; overrideOut[0] stays as the caller left it.
			overrideOut[1] = getSortClause(RestLibrary.LibraryConstants.composers_files_sort);
			return RestFilesBase.idProjection;
		}

		/**
		 * Covers the files of every composer: no where clause and no arguments are added.
		 */
		@Override final public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder query, ArrayList<String> args, final String[] _outOvr) {
			//
			// Apply table
			//
			query.setTables("folder_files" //
					+ " INNER JOIN composers ON composers._id=folder_files.composer_id " //
					+ " INNER JOIN folders ON folders._id=folder_files.folder_id " //
					+ " LEFT JOIN albums ON albums._id=folder_files.album_id " //
					+ "LEFT JOIN artists ON artists._id=folder_files.artist_id");

			final LibraryEntity.SortSpec composers = library.composerHandler;
			// Composer order first, then file order, so files come out grouped by composer; this
			// works because the composers table is joined. Example: composers_sort 0 gives
			// composer_sort COLLATE NOCASE, followed by the file clause.
			_outOvr[1] = composers.getSortClause(composers.getSortOrder()) + ", " //
					+ getSortClause(RestLibrary.LibraryConstants.composers_files_sort);

			return RestFilesBase.idProjection;
		}
	}

}

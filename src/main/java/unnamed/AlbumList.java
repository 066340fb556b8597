/*
 * Describes each album-based list in the media library as a query source reached by URI. Each
 * concrete nested class registers its URI patterns and names its parent entity. It then fills a
 * SQLiteQueryBuilder with the joins, filters, id projection and sort clause for its list. The
 * abstract base supplies the album columns, the mapping from sort code to ORDER BY text, and
 * appendAlbumSelection. Sort orders and zoom levels live in static RestLibrary.LibraryConstants
 * fields shared by every instance, and the show_cue_source, use_albumartist and no_sort_field
 * flags change the generated SQL. buildQuery serves one list scoped by path ids; most
 * buildQueryArgs variants drop the innermost id filter and order rows by the parent list's sort
 * clause, then their own.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * List sources for album queries.
 * <ul>
 *     <li>Albums list (all albums): Albums.</li>
 *     <li>Albums list (with selected artist): ArtistAlbums</li>
 *     <li>Albums list (with selected genre): GenreAlbums</li>
 *     <li>Albums list (with selected composer): ComposerAlbums</li>
 * </ul>
 */
public abstract class AlbumList extends MediaLibraryBase
		implements LibraryEntity.SortSpec, LibraryEntity.TableNames, LibraryEntity.ZoomSettings, LibraryEntity.QueryProvider {

	/**
	 * Columns that appendLikeClauses matches the search selection against when filtering album
	 * rows: the album title and the artist name.
	 */
	@NonNull
	protected static final String[] groupColumns = {"album", "artist"};
	/**
	 * Projection returned by appendAlbumSelection; a single albums id column, shared as a static
	 * array by every album list that uses that helper.
	 */
	@NonNull
	protected static final String[] albumIdProjection = {"albums._id"};

	public AlbumList(@NonNull RestLibrary library) {
		super(library);
	}


	@Override
	public int getColorRes() {
		return R.attr.colorRes;
	}

	@Override
	public String getPathSegment() {
		return "albums";
	}

	@Override
	public final int getIconAttr() {
		return R.attr.iconAttr;
	}

	/**
	 * Declared final, so every subclass reports AlbumList.class here, including the file lists'
	 * sibling album lists such as GenreAlbums or AlbumsByArtist.
	 */
	@Override
	public final Class getEntityClass() {
		return AlbumList.class;
	}

	@Override
	public int getMinDepth() {
		return 3;
	}

	public final String getPrimaryTable() {
		return "album_art";
	}

	public final String getFallbackTable() {
		return "selected_aa";
	}

	public final String getSecondaryTable() {
		return "Unknown album";
	}

	@Override
	protected final String getTableName() {
		return "albums";
	}

	@Override
	public final void fillPluralIds(int[] pluralIds, UriAndIds uai) {
		// pluralIds must have at least two slots: [0] takes the delete question's title plural and
		// [1] its message plural.
		pluralIds[0] = R.plurals.albumCount;
		pluralIds[1] = R.plurals.fileCount;
	}

	/**
	 * Qualified with the table name because the album queries join folder_files and artists, which
	 * also have an _id column; an unqualified _id would be ambiguous in SQLite.
	 */
	@NonNull
	@Override
	public String getIdColumn() {
		return "albums._id";
	}

	@NonNull
	@Override
	public final String getTitleColumn() {
		return "album";
	}

	@NonNull
	@Override
	public String getSubtitleColumn() {
		return "artist";
	}

	/**
	 * Builds a display string with SQLite's || concatenation: the file count, followed by " | "
	 * and the year unless album_year holds 10000, the value updateAlbumYears stores when no year
	 * is known. Example: 12 files and year 1999 give "12 | 1999"; 12 files with year 10000 give
	 * "12".
	 */
	@NonNull
	@Override
	public String getExtraColumn() {
		// With cue sources hidden, the count comes from num_files; otherwise it comes from
		// num_all_files. The two columns are kept in the albums table and are not computed here.
		if (!RestLibrary.LibraryConstants.show_cue_source) {
			return "albums.num_files||(CASE album_year WHEN 10000 THEN '' ELSE ' | '||album_year END)";
		} else {
			return "albums.num_all_files||(CASE album_year WHEN 10000 THEN '' ELSE ' | '||album_year END)";
		}
	}

	@Override
	public final String getTableKey() {
		return "albums._id";
	}

	/**
	 * Takes the first character of album_sort and exposes it under the alias _album_sort_az. For
	 * example, an album_sort of "beatles" yields "b".
	 */
	@NonNull
	public static String getSortAzColumn() {
		return "SUBSTR(album_sort,1,1) AS _album_sort_az";
	}

	/**
	 * Falls back to the plain album title when the no_sort_field flag is set, so every sort clause
	 * built from this follows that flag too.
	 */
	static String getAlbumSortField() {
		return !RestLibrary.LibraryConstants.no_sort_field ? "album_sort" : "album";
	}

	/**
	 * Maps a sort code to an ORDER BY fragment. Ascending codes are 0 to 3; descending codes are
	 * the same values with bit 30 (0x40000000) set. Any code not listed, including 0, falls to
	 * ascending title order. Example with no_sort_field false: code 1 gives "year, album_sort
	 * COLLATE NOCASE".
	 */
	@Override
	public String getSortClause(int sortPref) {
		final String result;
		switch (sortPref) {
			case 1:
				result = "year, " + getAlbumSortField() + " COLLATE NOCASE";
				break;
			// 1073741825 is 0x40000001, code 1 with the descending bit, so both the year and the
			// title tiebreak reverse.
			case 1073741825:
				result = "year DESC, " + getAlbumSortField() + " COLLATE NOCASE DESC";
				break;
			// 1073741824 is 0x40000000, the descending form of code 0, the default title order.
			case 1073741824:
				result = getAlbumSortField() + " COLLATE NOCASE DESC";
				break;
			// Orders by the artists list's sort column and then by album title, both
			// case-insensitive; the query's tables must include artists for that column to
			// resolve.
			case 3:
				result = ArtistsSource.getSortColumn() + " COLLATE NOCASE, " + getAlbumSortField() + " COLLATE NOCASE";
				break;
			case 1073741827:
				result = ArtistsSource.getSortColumn() + " COLLATE NOCASE DESC, " + getAlbumSortField() + " COLLATE NOCASE DESC";
				break;
			// Orders by the created_at of the joined folder_files rows, so this choice only works
			// where folder_files is among the query's tables.
			case 2:
				result = "folder_files.created_at";
				break;
			case 1073741826:
				result = "folder_files.created_at DESC";
				break;
			// Covers code 0 and any value without a case of its own, such as a stale preference.
			default:
				result = getAlbumSortField() + " COLLATE NOCASE";
				break;
		}
		return result;
	}

	public final int getQueryType() {
		return 2;
	}

	/**
	 * Joins each album to its files and each file to its artist, so a row here is one
	 * album/file/artist combination, not one per album.
	 */
	@Override
	public boolean applyTables(SQLiteQueryBuilder builder) {
		builder.setTables("albums" +
				" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
				" INNER JOIN artists ON artists._id =folder_files.artist_id");
		return false;
	}

	/**
	 * Shared tail of the album-list buildQuery methods. It adds the search LIKE clauses to
	 * whereClause and args, then fills the columns out-array. Slot 1 gets the sort clause for the
	 * current sort order and slot 0 gets the albums id column. The caller receives
	 * albumIdProjection back.
	 */
	protected final String[] appendAlbumSelection(String selection, StringBuilder whereClause,
			ArrayList<String> args, String[] columns) {
		// Search text goes into the caller's whereClause and args, not into qb.appendWhere, so it
		// stays apart from the fixed filters the caller already added.
		RestLibrary.appendLikeClauses(selection, groupColumns, whereClause, args);
		// getSortOrder is overridden per subclass, so each list sorts by its own stored
		// preference.
		columns[1] = getSortClause(getSortOrder());
		columns[0] = "albums._id";
		return albumIdProjection;
	}

	/**
	 * Pairs of (label string resource, sort code). Each code here is an ascending value that
	 * getSortClause handles; descending forms are not listed.
	 */
	@Override
	public int[] getSortOptions() {
		return new int[] {
				R.string.sortAlbum, 0,
				R.string.sortArtist, 3,
				R.string.sortYear, 1,
				R.string.sortDateAdded, 2,
		};
	}

	@Override
	public final String getAaStatusColumn() {
		return "albums.aa_status";
	}

	/**
	 * The class implements LibraryEntity.TableNames itself, so it hands back this instance.
	 */
	@Override
	public final LibraryEntity.TableNames getTableNames() {
		return this;
	}


	/**
	 * For every album, sets album_year to the largest year among its files, skipping the 10000
	 * marker. When no file has a real year, MAX yields NULL and IFNULL stores 10000 again.
	 * Example: file years 1998, 2001 and 10000 give 2001.
	 */
	public static void updateAlbumYears(@NonNull SQLiteDatabase db) {
		db.execSQL("UPDATE albums SET album_year=IFNULL((SELECT MAX(year) FROM folder_files WHERE year!=10000 AND folder_files.album_id=albums._id), 10000)");
	}

	/**
	 * Picks at most one file row for the album whose id is bound from selArgs[0]. Rows come from
	 * folder_files joined to folders, albums and artists. The caller's columns are written into
	 * the SELECT list by SQLiteQueryBuilder.appendColumns.
	 */
	@Override
	public Cursor queryFiles(SQLiteDatabase db, String[] columns, String[] selArgs, int artSize) {
		final StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		SQLiteQueryBuilder.appendColumns(sb, columns);
		sb.append(" FROM ").append("folder_files");
		sb.append(" INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id INNER JOIN artists ON artists._id=folder_files.artist_id");
		// The explicit IS NULL test is needed because in SQL NULL!=2 is not true, so files without
		// an aa_status would otherwise be dropped.
		sb.append(" WHERE ").append("albums._id=?").append(" AND (folder_files.aa_status IS NULL OR folder_files.aa_status!=2)");
		// SQLite sorts NULL lowest, so DESC puts files with a status before those without, highest
		// status first. LIMIT 1 keeps one row, and the cursor is empty when the album has no file
		// that qualifies.
		sb.append(" ORDER BY folder_files.aa_status DESC LIMIT 1");
		return db.rawQueryWithFactory(null, sb.toString(), selArgs, null, null);
	}


	// Classes

	/** Albums Uris: /albums/... */
	public static final class Albums extends AlbumList implements LibraryEntity.Positioned {
		/**
		 * Built once in the constructor from the library root and returned by getContentUri.
		 */
		@NonNull
		private final Uri albumsUri;

		/**
		 * Appends the encoded segment "albums" to library.rootUri, matching the "albums" pattern
		 * registered below.
		 */
		public Albums(@NonNull RestLibrary library) {
			super(library);
			final Uri root = library.rootUri;
			albumsUri = root.buildUpon().appendEncodedPath("albums").build();
		}

		/**
		 * Registers the list URI and the single-album URI. getUriCode returns the first code and
		 * isValidSelector accepts only the second.
		 */
		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("albums", 268435656, this);
			register.addUri("albums/#", 805306569, this);
		}

		@Override
		public int getUriCode() {
			return 268435656;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306569;
		}

		/**
		 * Ignores its argument and returns the same value as getUriCode.
		 */
		@Override
		public long getIdFromUri(Uri uri) {
			return 268435656L;
		}

		@NonNull
		@Override
		public Uri getContentUri() {
			return albumsUri;
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library;
		}

		/**
		 * The entity used for an album's files is the library's albumFiles instance, which accepts
		 * also checks for.
		 */
		@Override
		public LibraryEntity asEntity() {
			return library.albumFiles;
		}

		@Override
		public int getTitleRes() {
			return R.string.albumsLabel;
		}

		@Override
		public int getPluralsRes() {
			return R.plurals.albumFilesCount;
		}

		@Override
		public int[] getDescRes() {
			return R.styleable.albumsStyleable;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitAlbums(this, data);
		}

		@Override
		public boolean accepts(@NonNull UriHandler list) {
			return list instanceof AlbumList.AlbumFiles;
		}

		/**
		 * Sort order and zoom are read from and written to static LibraryConstants fields, so the
		 * setters change the value for every Albums instance.
		 */
		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.albums_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.albums_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_albums;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_albums = zoomPref;
		}

		/**
		 * Only albumId is used. For example, albumId 5 gives albumsUri + "/5/files", the pattern
		 * AlbumFiles registers as "albums/#/files".
		 */
		@Override
		public Uri resolveUri(SQLiteDatabase db, long fileId, long returnBase, long albumId, long artistId, long albumArtistId) {
			return albumsUri.buildUpon().appendEncodedPath(Long.toString(albumId)).appendEncodedPath("files").build();
		}

		/**
		 * Repeats the joins from applyTables, adds the num_files filter when cue sources are
		 * hidden, then delegates the search terms and sort to appendAlbumSelection.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			qb.setTables("albums" +
					" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
					" INNER JOIN artists ON artists._id =folder_files.artist_id");
			// SQLiteQueryBuilder.appendWhere concatenates its chunks with no separator, so the two
			// calls produce "albums.num_files!=0 ". Any later fixed condition would need its own "
			// AND ".
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere("albums.num_files"); qb.appendWhere("!=0 ");
			}
			return appendAlbumSelection(selection, whereClause, args, columns);
		}

		/**
		 * Delegates to buildQuery with a null selection and a null whereClause, so
		 * appendLikeClauses receives null for both.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			return buildQuery(uri, qb, /*selection=*/null, null, args, columns);
		}
	}

	/**
	 * Albums Uris: /albums/&lt;id&gt;/files.
	 */
	public static final class AlbumFiles extends RestFilesBase.SubFilesBase {

		public AlbumFiles(@NonNull RestLibrary library) {
			super(library);
		}

		/**
		 * Three patterns: the files of one album, one file within an album, and a files path with
		 * no album id.
		 */
		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("albums/#/files", 268435658, this);
			register.addUri("albums/#/files/#", 805306571, this);
			register.addUri("albums/files", 536871117, this);
		}

		@Override
		public int getUriCode() {
			return 268435658;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306571;
		}

		public final String getAlbumIdColumn() {
			return RestLibrary.afterFirstDot("folder_files.album_id");
		}

		/**
		 * The parent is the library's albums list; AlbumFiles.buildQueryArgs also takes its
		 * leading sort from there.
		 */
		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library.albums;
		}

		@Override
		public int getTitleRes() {
			return R.string.albumFilesTitle;
		}

		@Override
		public int getColorRes() {
			return R.attr.colorRes;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitAlbumFiles(this, data);
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.album_files_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.album_files_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_album_files;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_album_files = zoomPref;
		}

		/**
		 * Covers files across all albums with no album id filter. Rows are ordered first by the
		 * albums list's current sort and then by the file sort, so each album's files stay
		 * together.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id INNER JOIN artists ON artists._id=folder_files.artist_id");
			final LibraryEntity.SortSpec sl = library.albums;
			columns[1] = sl.getSortClause(sl.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.album_files_sort);
			return RestFilesBase.idProjection;
		}

		/**
		 * Lists the files of one album, with the album id taken from path segment 1.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			// album_artists is LEFT JOINed only when use_albumartist is set, so files with no
			// album artist still appear.
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id" +
					" INNER JOIN albums ON albums._id=folder_files.album_id INNER JOIN artists ON artists._id=folder_files.artist_id" +
					(RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));
			// The album id placeholder goes first so that the arg added below lines up with it;
			// the cue filter is appended with an explicit " AND " because appendWhere adds no
			// separator.
			qb.appendWhere("albums._id=?");
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere(" AND "); qb.appendWhere("folder_files.cue_folder_id IS NULL");
			}
			// For a path like albums/5/files, segment 1 is "5". A path without that segment makes
			// get(1) throw.
			args.add(uri.getPathSegments().get(1));

			RestLibrary.appendLikeClauses(selection, RestFilesBase.searchColumns, whereClause, args);
			// Unlike buildQueryArgs, the order here uses only the file sort, through
			// RestFilesBase.getSortOrderClause, because all rows belong to one album.
			columns[1] = RestFilesBase.getSortOrderClause(RestLibrary.LibraryConstants.album_files_sort);
			return RestFilesBase.idProjection;
		}
	}

	/**
	 * Albums and Genres Uris: /genres/&lt;id&gt;/albums/... <br/>
	 * ListQuery for albums matching selected genre (genres list depended).
	 */
	public static final class GenreAlbums extends AbstractAlbumList {
		/**
		 * Projection for the cross-genre query in buildQueryArgs: the album id and the genre id.
		 */
		@NonNull
		protected static final String[] genreAlbumIds = {"albums._id", "genres._id"};

		@NonNull
		private final Uri genreAlbumsUri;

		/**
		 * Builds root/genres/albums, the same shape as the registered "genres/albums" pattern.
		 */
		public GenreAlbums(@NonNull RestLibrary library) {
			super(library);
			final Uri root = library.rootUri;
			genreAlbumsUri = root.buildUpon().appendEncodedPath("genres").appendEncodedPath("albums").build();
		}

		/**
		 * Genre-scoped album list, one album under a genre, and a genre-less albums path.
		 */
		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("genres/#/albums",       268435666, this);
			register.addUri("genres/#/albums/#",     805306579, this);
			register.addUri("genres/albums",         536871129,  this);
		}

		@Override
		public int getUriCode() {
			return 268435666;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306579;
		}

		@NonNull
		@Override
		public Uri getContentUri() {
			return genreAlbumsUri;
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library.genreTable;
		}

		@Override
		public LibraryEntity asEntity() {
			return library.genreAlbumFiles;
		}

		@Override
		public int getTitleRes() {
			return R.string.genreAlbumsTitle;
		}

		@Override
		public int getPluralsRes() {
			return R.plurals.genreAlbumsCount;
		}

		public int getSectionFor() {
			return R.string.genreAlbumsLabel;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitGenreAlbums(this, data);
		}

		/**
		 * Accepts both the genre's file list and the genre-album file list as children.
		 */
		@Override
		public boolean accepts(UriHandler list) {
			return list instanceof GenreTable.GenreFilesTable || list instanceof AlbumList.GenreAlbumFiles;
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.genres_albums_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.genres_albums_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_genres_albums;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_genres_albums = zoomPref;
		}

		/**
		 * Nests the album's files under the genre list's content URI, using this list's "albums"
		 * path segment, the genre as parentId, and the album id.
		 */
		@Override
		public final Uri.Builder buildFilesUri(long albumId, long parentId, int index) {
			return buildNestedFilesUri(library.genreTable.getContentUri(), getPathSegment(), parentId, albumId, index);
		}

		/**
		 * Derives the genre from the file itself, because the method receives no genre id.
		 */
		@Override
		public Uri resolveUri(SQLiteDatabase db, long fileId, long returnBase, long albumId, long artistId, long albumArtistId) {
			final long genreId = GenreTable.getGenreIdForFile(db, fileId);
			// A genre id of 0 is treated as no genre found, and the method returns null without
			// building a URI.
			if (genreId == 0) return null;
			return (Uri) Utils.nonNull(buildFilesUri(albumId, genreId, -1).build());
		}

		/**
		 * Restricts albums to those with at least one file tagged with the genre from path segment
		 * 1; genre_entries links files to genres.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			// Joining through genre_entries yields one row per matching file, not per album.
			qb.setTables("albums" +
					" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
					" INNER JOIN genre_entries ON folder_file_id=folder_files._id" +
					" INNER JOIN artists ON artists._id =folder_files.artist_id");
			// The genre placeholder is appended first and its value added to args after the
			// optional cue filter. That order is safe because the cue filter has no placeholder of
			// its own.
			qb.appendWhere("genre_id=?");
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere(" AND "); qb.appendWhere("folder_files.cue_folder_id IS NULL");
			}
			// For genres/7/albums, segment 1 is "7".
			args.add(uri.getPathSegments().get(1));

			return appendAlbumSelection(selection, whereClause, args, columns);
		}

		/**
		 * Lists albums across all genres. The extra genres join lets the genre list's sort clause
		 * and genres._id be used in the query.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			qb.setTables("albums" +
					" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
					" INNER JOIN genre_entries ON folder_file_id=folder_files._id" +
					" INNER JOIN genres ON genres._id=genre_id" +
					" INNER JOIN artists ON artists._id =folder_files.artist_id");
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere("albums.num_files"); qb.appendWhere("!=0 ");
			}
			final LibraryEntity.SortSpec sl = library.genreTable;
			// Genre order leads and album order follows, so each genre's albums stay together in
			// the genre list's order.
			columns[1] = sl.getSortClause(sl.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.genres_albums_sort);
			// Slot 0 receives both ids as one comma-separated string, genre first.
			columns[0] = "genres._id,albums._id";
			return genreAlbumIds;
		}
	}

	/**
	 * Albums Uris: /genres/&lt;id&gt;/albums/&lt;id&gt;/files... <br/>
	 * Actual files matching preset genre and album (albums list depended)
	 */
	public static final class GenreAlbumFiles extends RestFilesBase.AlbumFilesBase {

		public GenreAlbumFiles(@NonNull RestLibrary library) {
			super(library);
		}

		/**
		 * Files of one album under one genre, a single such file, and the files of a genre's
		 * albums without an album id.
		 */
		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("genres/#/albums/#/files", 268435668, this);
			register.addUri("genres/#/albums/#/files/#", 805306581, this);
			register.addUri("genres/#/albums/files",     536871128,          this);
		}

		@Override
		public int getUriCode() {
			return 268435668;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306581;
		}

		@Override
		public int getTitleRes() {
			return R.string.genreAlbumFilesTitle;
		}

		@Override
		public int getColorRes() {
			return R.attr.colorRes;
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library.genreAlbums;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitGenreAlbumFiles(this, data);
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.genres_albums_files_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.genres_albums_files_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_genres_albums_files;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_genres_albums_files = zoomPref;
		}

		/**
		 * Takes two ids from the path: the genre from segment 1 and the album from segment 3. For
		 * example, genres/7/albums/3/files gives 7 and 3.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN genre_entries ON folder_file_id=folder_files._id" +
					" INNER JOIN genres ON genres._id=genre_id INNER JOIN albums ON albums._id=folder_files.album_id INNER JOIN artists ON artists._id=folder_files.artist_id" +
					(RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));
			// The placeholders appear in the same order as the args added below: genre, then
			// album.
			qb.appendWhere("genre_id=? AND albums._id=?");
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere(" AND "); qb.appendWhere("folder_files.cue_folder_id IS NULL");
			}
			args.add(uri.getPathSegments().get(1));
			args.add(uri.getPathSegments().get(3));

			RestLibrary.appendLikeClauses(selection, RestFilesBase.searchColumns, whereClause, args);
			// Uses only this list's file sort, since all rows share one genre and one album.
			columns[1] = getSortClause(RestLibrary.LibraryConstants.genres_albums_files_sort);
			return RestFilesBase.idProjection;
		}

		/**
		 * Keeps the genre filter but drops the album filter, so it returns every file of the
		 * genre's albums, ordered by the genre-album list's sort and then the file sort.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id INNER JOIN genre_entries ON folder_file_id=folder_files._id" +
					" INNER JOIN albums ON albums._id=folder_files.album_id INNER JOIN artists ON artists._id=folder_files.artist_id");
			qb.appendWhere("genre_id=?");
			args.add(uri.getPathSegments().get(1));
			final LibraryEntity.SortSpec sl = library.genreAlbums;
			columns[1] = sl.getSortClause(sl.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.genres_albums_files_sort);
			return RestFilesBase.idProjection;
		}
	}

	/**
	 * Albums Uris: /composers/&lt;id&gt;/albums/... <br/>
	 * ListQuery for albums matching selected composer (composers list depended).
	 */
	public static final class ComposerAlbums extends AbstractAlbumList implements LibraryEntity.Grouped {
		/**
		 * Projection for the cross-composer query in buildQueryArgs: album id and composer id.
		 */
		@NonNull
		protected static final String[] composerAlbumIds = {"albums._id", "composers._id"};

		@NonNull
		private final Uri composerAlbumsUri;

		public ComposerAlbums(@NonNull RestLibrary library) {
			super(library);
			final Uri root = library.rootUri;
			composerAlbumsUri = root.buildUpon().appendEncodedPath("composers").appendEncodedPath("albums").build();
		}

		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("composers/#/albums", 268435686, this);
			register.addUri("composers/#/albums/#", 805306599, this);
			register.addUri("composers/albums", 536871148, this);
		}

		@Override
		public int getUriCode() {
			return 268435686;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306599;
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library.composerHandler;
		}

		@Override
		public LibraryEntity asEntity() {
			return library.composerAlbumFiles;
		}

		@NonNull
		@Override
		public Uri getContentUri() {
			return composerAlbumsUri;
		}

		@Override
		public int getTitleRes() {
			return R.string.composerAlbumsTitle;
		}

		@Override
		public int getPluralsRes() {
			return R.plurals.albumsCount;
		}

		public int getSectionFor() {
			return R.string.composerAlbumsHint;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitComposerAlbums(this, data);
		}

		@Override
		public boolean accepts(UriHandler list) {
			return list instanceof ComposerHandler.ComposerFiles || list instanceof AlbumList.ComposerAlbumFiles;
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.composers_albums_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.composers_albums_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_composers_albums;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_composers_albums = zoomPref;
		}

		@Override
		public final Uri.Builder buildFilesUri(long albumId, long parentId, int index) {
			return buildNestedFilesUri(library.composerHandler.getContentUri(), getPathSegment(), parentId, albumId, index);
		}

		/**
		 * Reads composer_id from the file row. A result of 0 is treated as no composer, and no URI
		 * is built.
		 */
		@Override
		public Uri resolveUri(SQLiteDatabase db, long fileId, long returnBase, long albumId, long artistId, long albumArtistId) {
			final long composerId = RestLibrary.simpleQueryLong(db, "SELECT composer_id FROM folder_files WHERE _id=? LIMIT 1", fileId);
			if (composerId == 0) return null;
			return (Uri) Utils.nonNull(buildFilesUri(albumId, composerId, -1).build());
		}

		/**
		 * Albums that have at least one file by the composer from path segment 1.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			// artists is LEFT JOINed here, unlike the other album queries, so a file without an
			// artist row still counts toward the composer's albums.
			qb.setTables("albums" +
					" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
					" INNER JOIN composers ON composers._id=folder_files.composer_id" +
					" LEFT JOIN artists ON artists._id =folder_files.artist_id");
			qb.appendWhere("folder_files.composer_id=?");
			args.add(uri.getPathSegments().get(1));
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere(" AND "); qb.appendWhere("folder_files.cue_folder_id IS NULL");
			}

			return appendAlbumSelection(selection, whereClause, args, columns);
		}

		/**
		 * Albums across all composers, ordered by the composer list's sort and then by album. This
		 * variant uses an INNER JOIN to artists.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			qb.setTables("albums" +
					" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
					" INNER JOIN composers ON composers._id=folder_files.composer_id" +
					" INNER JOIN artists ON artists._id =folder_files.artist_id");
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere("albums.num_files"); qb.appendWhere("!=0 ");
			}
			final LibraryEntity.SortSpec sl = library.composerHandler;
			columns[1] = sl.getSortClause(sl.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.composers_albums_sort);
			columns[0] = "composers._id,albums._id";
			return composerAlbumIds;
		}
	}

	/**
	 * Albums and Composer Uris: /composers/&lt;composer-id&gt;/albums/&lt;id&gt;/files... <br/>
	 * Actual files matching preset composer and album (albums list depended)
	 */
	public static final class ComposerAlbumFiles extends RestFilesBase.AlbumFilesBase implements LibraryEntity.Grouped {

		public ComposerAlbumFiles(@NonNull RestLibrary library) {
			super(library);
		}

		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("composers/#/albums/#/files", 268435688, this);
			register.addUri("composers/#/albums/#/files/#", 805306601, this);
			register.addUri("composers/#/albums/files", 536871147, this);
		}

		@Override
		public int getUriCode() {
			return 268435688;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306601;
		}

		@Override
		public int getTitleRes() {
			return R.string.composerAlbumFilesTitle;
		}

		@Override
		public int getColorRes() {
			return R.attr.colorRes;
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library.composerAlbums;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitComposerAlbumFiles(this, data);
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.composers_albums_files_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.composers_albums_files_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_composers_albums_files;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_composers_albums_files = zoomPref;
		}

		/**
		 * Files of one album restricted to one composer. The composer is taken from segment 1 and
		 * the album from segment 3, in the same order as the placeholders.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id" +
					" INNER JOIN artists ON artists._id=folder_files.artist_id" +
					(RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));
			qb.appendWhere("folder_files.composer_id=? AND albums._id=?");
			args.add(uri.getPathSegments().get(1));
			args.add(uri.getPathSegments().get(3));
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere(" AND "); qb.appendWhere("folder_files.cue_folder_id IS NULL");
			}

			RestLibrary.appendLikeClauses(selection, RestFilesBase.searchColumns, whereClause, args);
			columns[1] = getSortClause(RestLibrary.LibraryConstants.composers_albums_files_sort);
			return RestFilesBase.idProjection;
		}

		/**
		 * Keeps only the composer filter, so it spans all of that composer's albums; the composers
		 * join is needed for the composers._id condition.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id" +
					" INNER JOIN artists ON artists._id=folder_files.artist_id" +
					" INNER JOIN composers ON composers._id=folder_files.composer_id");
			// The composer id is bound from segment 1, for example "4" in
			// composers/4/albums/files.
			qb.appendWhere("composers._id=?");
			args.add(uri.getPathSegments().get(1));
			final LibraryEntity.SortSpec sl = library.composerAlbums;
			columns[1] = sl.getSortClause(sl.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.composers_albums_files_sort);
			return RestFilesBase.idProjection;
		}
	}

	/**
	 * Albums Uris: /artists/&lt;id&gt;/albums/... <br/>
	 * ListQuery for albums matching (albums list depended).
	 */
	public static final class ArtistAlbums extends AbstractAlbumList implements LibraryEntity.Grouped {
		/**
		 * Projection for the cross-artist query in buildQueryArgs: album id and artist id.
		 */
		@NonNull
		protected static final String[] artistAlbumIdProjection = {"albums._id", "artists._id"};

		@NonNull
		private final Uri artistAlbumsUri;

		public ArtistAlbums(@NonNull RestLibrary library) {
			super(library);
			final Uri root = library.rootUri;
			artistAlbumsUri = root.buildUpon().appendEncodedPath("artists").appendEncodedPath("albums").build();
		}

		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("artists/#/albums", 268435676,   this);
			register.addUri("artists/#/albums/#", 805306589, this);
			register.addUri("artists/albums", 536871139,      this);
		}

		@Override
		public int getUriCode() {
			return 268435676;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306589;
		}

		@NonNull
		@Override
		public Uri getContentUri() {
			return artistAlbumsUri;
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library.artistsList;
		}

		@Override
		public LibraryEntity asEntity() {
			return library.artistAlbumFiles;
		}

		@Override
		public int getTitleRes() {
			return R.string.albumsTitle;
		}

		@Override
		public int getPluralsRes() {
			return R.plurals.albumsCount;
		}

		public int getSectionFor() {
			return R.string.artistAlbumsHint;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitArtistAlbums(this, data);
		}

		@Override
		public boolean accepts(UriHandler list) {
			return list instanceof AlbumList.ArtistAlbumFiles || list instanceof ArtistsSource.ArtistFiles;
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.artists_albums_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.artists_albums_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_artists_albums;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_artists_albums = zoomPref;
		}

		@Override
		public final Uri.Builder buildFilesUri(long albumId, long parentId, int index) {
			return buildNestedFilesUri(library.artistsList.getContentUri(), getPathSegment(), parentId, albumId, index);
		}

		/**
		 * Needs no database lookup, because the caller already supplies artistId; it nests albumId
		 * under that artist.
		 */
		@Override
		public Uri resolveUri(SQLiteDatabase db, long fileId, long returnBase, long albumId, long artistId, long albumArtistId) {
			return buildFilesUri(albumId, artistId, -1).build();
		}

		/**
		 * Albums having at least one file whose artist is the id in path segment 1.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			qb.setTables("albums" +
					" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
					" INNER JOIN artists ON artists._id =folder_files.artist_id");
			qb.appendWhere("artists._id=?");
			args.add(uri.getPathSegments().get(1));
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere(" AND "); qb.appendWhere("folder_files.cue_folder_id IS NULL");
			}

			return appendAlbumSelection(selection, whereClause, args, columns);
		}

		/**
		 * Albums across all artists, ordered by the artists list's sort and then by this list's
		 * album sort.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			qb.setTables("albums" +
					" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
					" INNER JOIN artists ON artists._id =folder_files.artist_id");
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				// The two chunks concatenate to "albums.num_files!=0 ".
				qb.appendWhere("albums.num_files");
				qb.appendWhere("!=0 ");
			}
			final LibraryEntity.SortSpec sl = library.artistsList;
			columns[1] = sl.getSortClause(sl.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.artists_albums_sort);
			columns[0] = "artists._id,albums._id";
			return artistAlbumIdProjection;
		}
	}

	/**
	 * Albums and Artists Uris: /artists/&lt;id&gt;/albums/&lt;id&gt;/files... <br/>
	 * Actual files matching preset artist and album (albums list depended)
	 */
	public static final class ArtistAlbumFiles extends RestFilesBase.AlbumFilesBase {

		public ArtistAlbumFiles(@NonNull RestLibrary library) {
			super(library);
		}

		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("artists/#/albums/#/files", 268435678, this);
			register.addUri("artists/#/albums/#/files/#", 805306591, this);
			register.addUri("artists/#/albums/files", 536871138, this);
		}

		@Override
		public int getUriCode() {
			return 268435678;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306591;
		}

		@Override
		public int getTitleRes() {
			return R.string.filesTitle;
		}

		@Override
		public int getColorRes() {
			return R.attr.colorRes;
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library.artistAlbums;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitArtistAlbumFiles(this, data);
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.artists_albums_files_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.artists_albums_files_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_artists_albums_files;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_artists_albums_files = zoomPref;
		}

		/**
		 * Files of one album by one artist, with the artist from segment 1 and the album from
		 * segment 3. album_artists is joined only when use_albumartist is set.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id" +
					" INNER JOIN artists ON artists._id=folder_files.artist_id" +
					(RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));
			qb.appendWhere("artists._id=? AND albums._id=?");
			args.add(uri.getPathSegments().get(1));
			args.add(uri.getPathSegments().get(3));
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere(" AND "); qb.appendWhere("folder_files.cue_folder_id IS NULL");
			}

			RestLibrary.appendLikeClauses(selection, RestFilesBase.searchColumns, whereClause, args);
			columns[1] = getSortClause(RestLibrary.LibraryConstants.artists_albums_files_sort);
			return RestFilesBase.idProjection;
		}

		/**
		 * Drops the album filter so all of the artist's files are returned, grouped in the
		 * artist-album list's order.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id" +
					" INNER JOIN artists ON artists._id=folder_files.artist_id");
			qb.appendWhere("artists._id=?");
			args.add(uri.getPathSegments().get(1));
			final LibraryEntity.SortSpec sl = library.artistAlbums;
			columns[1] = sl.getSortClause(sl.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.artists_albums_files_sort);
			return RestFilesBase.idProjection;
		}
	}

	/**
	 * Albums Uris: /album_artists/&lt;id&gt;/albums/... <br/>
	 * ListQuery for albums matching (album_artists) (albums list depended).
	 */
	public static final class AlbumArtistAlbums extends AbstractAlbumList implements LibraryEntity.Grouped {
		/**
		 * Projection for the cross-album-artist query in buildQueryArgs: album id and album artist
		 * id.
		 */
		@NonNull
		protected static final String[] idProjection = {"albums._id", "album_artists._id"};

		@NonNull
		private final Uri albumArtistsUri;

		public AlbumArtistAlbums(@NonNull RestLibrary library) {
			super(library);
			final Uri root = library.rootUri;
			albumArtistsUri = root.buildUpon().appendEncodedPath("album_artists").appendEncodedPath("albums").build();
		}

		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("album_artists/#/albums", 268435712,   this);
			register.addUri("album_artists/#/albums/#", 805306625, this);
			register.addUri("album_artists/albums", 536871174,      this);
		}

		@Override
		public int getUriCode() {
			return 268435712;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306625;
		}

		/**
		 * Album rows in this list show the album artist as subtitle, not the track artist used by
		 * the base class.
		 */
		@NonNull
		@Override
		public final String getSubtitleColumn() {
			return "album_artist";
		}

		@NonNull
		@Override
		public Uri getContentUri() {
			return albumArtistsUri;
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library.albumArtistsSource;
		}

		@Override
		public LibraryEntity asEntity() {
			return library.albumArtistAlbumFiles;
		}

		@Override
		public int getTitleRes() {
			return R.string.albumsTitle;
		}

		@Override
		public int getPluralsRes() {
			return R.plurals.albumsCount;
		}

		public int getSectionFor() {
			return R.string.albumArtistAlbumsHint;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitAlbumArtistAlbums(this, data);
		}

		@Override
		public boolean accepts(UriHandler list) {
			return list instanceof AlbumList.AlbumArtistAlbumFiles || list instanceof AlbumArtistsSource.AlbumArtistFiles;
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.album_artists_albums_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.album_artists_albums_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_album_artists_albums;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_album_artists_albums = zoomPref;
		}

		@Override
		public final Uri.Builder buildFilesUri(long albumId, long parentId, int index) {
			return buildNestedFilesUri(library.albumArtistsSource.getContentUri(), getPathSegment(), parentId, albumId, index);
		}

		@Override
		public Uri resolveUri(SQLiteDatabase db, long fileId, long returnBase, long albumId, long artistId, long albumArtistId) {
			return (Uri) Utils.nonNull(buildFilesUri(albumId, albumArtistId, -1).build());
		}

		/**
		 * Replaces only the artist-based sort codes, 3 and its descending form 0x40000003, so they
		 * use the album artists list's sort column. Any other code is handled by
		 * AlbumList.getSortClause.
		 */
		@Override
		public final String getSortClause(int sortPref) {
			final String result;
			switch (sortPref) {
				case 3:
					result = AlbumArtistsSource.getSortColumn() + " COLLATE NOCASE, " + AlbumList.getAlbumSortField() + " COLLATE NOCASE";
					break;
				case 1073741827:
					result = AlbumArtistsSource.getSortColumn() + " COLLATE NOCASE DESC, " + AlbumList.getAlbumSortField() + " COLLATE NOCASE DESC";
					break;
				// Codes 0, 1, 2 and their descending forms resolve exactly as in the base class.
				default:
					result = super.getSortClause(sortPref);
					break;
			}
			return result;
		}

		/**
		 * Same codes as the base options, with the artist entry relabelled as album artist to
		 * match the overridden code 3.
		 */
		@Override
		public final int[] getSortOptions() {
			return new int[] {
					R.string.sortAlbum, 0,
					R.string.sortAlbumArtist, 3,
					R.string.sortYear, 1,
					R.string.sortDateAdded, 2,
			};
		}

		/**
		 * Adds the album_artists join through folder_files so that the album-artist sort column
		 * and subtitle resolve.
		 */
		@Override
		public final boolean applyTables(SQLiteQueryBuilder builder) {
			builder.setTables("albums" +
					" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
					" INNER JOIN artists ON artists._id =folder_files.artist_id" +
					" INNER JOIN album_artists ON album_artists._id =folder_files.album_artist_id");
			return false;
		}

		/**
		 * Albums having at least one file whose album artist is the id in path segment 1.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			qb.setTables("albums" +
					" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
					" INNER JOIN artists ON artists._id =folder_files.artist_id" +
					" INNER JOIN album_artists ON album_artists._id =folder_files.album_artist_id");
			qb.appendWhere("album_artists._id=?");
			args.add(uri.getPathSegments().get(1));
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere(" AND "); qb.appendWhere("folder_files.cue_folder_id IS NULL");
			}

			return appendAlbumSelection(selection, whereClause, args, columns);
		}

		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			// Here album_artists is joined through albums.album_artist_id, where buildQuery and
			// applyTables join through folder_files.album_artist_id.
			qb.setTables("albums" +
					" INNER JOIN folder_files ON folder_files.album_id=albums._id" +
					" INNER JOIN artists ON artists._id =folder_files.artist_id" +
					" INNER JOIN album_artists ON album_artists._id=albums.album_artist_id");
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere("albums.num_files"); qb.appendWhere("!=0 ");
			}
			final LibraryEntity.SortSpec sl = library.albumArtistsSource;
			columns[1] = sl.getSortClause(sl.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.album_artists_albums_sort);
			columns[0] = "album_artists._id,albums._id";
			return idProjection;
		}
	}

	/**
	 * Albums and Album Artist Uris: /album_artists/&lt;id&gt;/albums/&lt;id&gt;/files... <br/>
	 * Actual files matching preset album artist and album (album artists/albums list depended)
	 */
	public static final class AlbumArtistAlbumFiles extends RestFilesBase.AlbumFilesBase implements LibraryEntity.Grouped {

		public AlbumArtistAlbumFiles(@NonNull RestLibrary library) {
			super(library);
		}

		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("album_artists/#/albums/#/files", 268435714, this);
			register.addUri("album_artists/#/albums/#/files/#", 805306627, this);
			register.addUri("album_artists/#/albums/files", 536871173, this);
		}

		@Override
		public int getUriCode() {
			return 268435714;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306627;
		}

		@Override
		public int getTitleRes() {
			return R.string.filesTitle;
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library.albumArtistAlbums;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitAlbumArtistAlbumFiles(this, data);
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.album_artists_albums_files_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.album_artists_albums_files_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_album_artists_albums_files;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_album_artists_albums_files = zoomPref;
		}

		/**
		 * Adds a sort code 8, ordered by the album artists list's sort column and then by
		 * title_tag. Any other code, descending bit included, goes unchanged to the inherited
		 * getSortClause.
		 */
		@Override
		public final String getSortClause(int sortPref) {
			String sortStr = null;
			// Bit 30 marks descending order
			final boolean desc = (sortPref & 0x40000000) != 0;
			// Masking with 0xbfffffff clears bit 30, so 8 and 0x40000008 both reach case 8. For
			// example, 0x40000008 gives "<column> DESC, title_tag COLLATE NOCASE DESC".
			switch (sortPref & 0xbfffffff) {
				case 8:
					sortStr = desc
							? AlbumArtistsSource.getSortColumn() + " DESC, title_tag COLLATE NOCASE DESC"
							: AlbumArtistsSource.getSortColumn() + ", title_tag COLLATE NOCASE";
					break;
				// The unmasked sortPref is passed on, so the inherited method sees the descending
				// bit itself.
				default:
					sortStr = super.getSortClause(sortPref);
					break;
			}
			return sortStr;
		}

		/**
		 * With placeholder set, rows whose album_id equals 1000 show only the album artist, and
		 * all others show "album artist - album". Without it, the combined form is always used.
		 */
		@NonNull
		@Override
		public final String getArtistAlbumExpr(boolean placeholder) {
			return placeholder ? "CASE folder_files.album_id WHEN 1000 THEN album_artist ELSE album_artist||' - '||album END" : "album_artist||' - '||album";
		}

		/**
		 * Files of one album under one album artist, taken from segments 1 and 3. There is no
		 * artists join in this query.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id" +
					" INNER JOIN album_artists ON album_artists._id=folder_files.album_artist_id");
			qb.appendWhere("album_artists._id=? AND albums._id=?");
			args.add(uri.getPathSegments().get(1));
			args.add(uri.getPathSegments().get(3));
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere(" AND "); qb.appendWhere("folder_files.cue_folder_id IS NULL");
			}

			// Uses the album-artist search column set because the artists table is not joined
			// here.
			RestLibrary.appendLikeClauses(selection, RestFilesBase.searchColumnsAlbumArtist, whereClause, args);
			columns[1] = getSortClause(RestLibrary.LibraryConstants.album_artists_albums_files_sort);
			return RestFilesBase.idProjection;
		}

		/**
		 * Keeps only the album-artist filter, so it spans that album artist's albums, ordered by
		 * the album-artist album list's sort first.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id" +
					" INNER JOIN album_artists ON album_artists._id=folder_files.album_artist_id");
			qb.appendWhere("album_artists._id=?");
			args.add(uri.getPathSegments().get(1));
			final LibraryEntity.SortSpec sl = library.albumArtistAlbums;
			columns[1] = sl.getSortClause(sl.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.album_artists_albums_files_sort);
			return RestFilesBase.idProjection;
		}
	}

	/**
	 * Albums Uris: /albums_by_artist/... <br/>
	 * Albums split by artist.
	 */
	public static final class AlbumsByArtist extends AlbumList implements LibraryEntity.Positioned {
		/**
		 * Single-column projection: rows of this list are artist_albums entries, not albums.
		 */
		private static final String[] artistAlbumIds = {"artist_albums._id"};

		@NonNull
		private final Uri albumsByArtistUri;

		public AlbumsByArtist(@NonNull RestLibrary library) {
			super(library);
			final Uri root = library.rootUri;
			albumsByArtistUri = root.buildUpon().appendEncodedPath("albums_by_artist").build();
		}

		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("albums_by_artist", 268435706, this);
			register.addUri("albums_by_artist/#", 805306619, this);
		}

		@Override
		public String getPathSegment() {
			return "albums_by_artist";
		}

		@Override
		public int getUriCode() {
			return 268435706;
		}

		/**
		 * Ignores its argument and returns the same value as getUriCode.
		 */
		@Override
		public long getIdFromUri(Uri uri) {
			return 268435706L;
		}

		@Override
		public int getMinDepth() {
			return 4;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306619;
		}

		/**
		 * Rows are artist_albums pairs, so the id column is that table's, not albums._id.
		 */
		@Override
		public String getIdColumn() {
			return "artist_albums._id";
		}

		@NonNull
		@Override
		public Uri getContentUri() {
			return albumsByArtistUri;
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library;
		}

		@Override
		public LibraryEntity asEntity() {
			return library.albumsByArtistFiles;
		}

		@Override
		public int getTitleRes() {
			return R.string.albumsByArtistTitle;
		}

		@Override
		public int getPluralsRes() {
			return R.plurals.albumsByArtistCount;
		}

		@Override
		public int getColorRes() {
			return R.attr.colorAttr;
		}

		@Override
		public int[] getDescRes() {
			return R.styleable.albumsByArtistStyleable;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitAlbumsByArtist(this, data);
		}

		@Override
		public boolean accepts(UriHandler list) {
			return list instanceof AlbumList.AlbumsByArtistFiles;
		}

		/**
		 * Always returns the library's content URI, whatever URI is passed in.
		 */
		@Override
		public Uri getParentUri(Uri data) {
			return library.getContentUri();
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.albums_by_artist_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.albums_by_artist_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_albums_by_artist;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_albums_by_artist = zoomPref;
		}

		/**
		 * Returns the artist_albums id for an album/artist pair, or 0 when no such pair exists.
		 */
		private static long findArtistAlbumId(@NonNull SQLiteDatabase db, long albumId, long artistId) {
			final SQLiteStatement stmt = db.compileStatement(
					"SELECT artist_albums._id FROM artist_albums WHERE artist_albums.album_id=? AND artist_albums.artist_id=? LIMIT 1"
					);
			stmt.bindLong(1, albumId);
			stmt.bindLong(2, artistId);
			// SQLiteStatement.simpleQueryForLong throws SQLiteDoneException when the query returns
			// no row; the finally block closes the statement on every exit path.
			try {
				return stmt.simpleQueryForLong();
			} catch (SQLiteDoneException sdne) {
				// 0 serves as the not-found value, which resolveUri checks for.
				return 0;
			} finally {
				stmt.close();
			}
		}

		/**
		 * Translates an album and artist pair into its artist_albums id and passes that id as
		 * buildFilesUri's album id with parentId 0. It returns null when the pair is not found.
		 */
		@Override
		public Uri resolveUri(SQLiteDatabase db, long fileId, long returnBase, long albumId, long artistId, long albumArtistId) {
			final long id = findArtistAlbumId(db, albumId, artistId);
			if (id == 0) return null;
			return (Uri) Utils.nonNull(buildFilesUri(id, 0, -1).build());
		}


		/**
		 * A row here is one artist_albums entry joined to its album and artist. Unlike the base
		 * applyTables, folder_files is not joined.
		 */
		@Override
		public boolean applyTables(SQLiteQueryBuilder qb) {
			final StringBuilder tables = new StringBuilder();
			tables.append("artist_albums");
			tables.append(" INNER JOIN albums ON albums._id=artist_albums.album_id");
			tables.append(" INNER JOIN artists ON artists._id=artist_albums.artist_id");
			qb.setTables(tables.toString());
			return false;
		}

		/**
		 * Returns every eligible file for the artist_albums id bound from selArgs[0], with no
		 * ORDER BY or LIMIT, unlike the base version which keeps one row.
		 */
		@Override
		public Cursor queryFiles(SQLiteDatabase db, String[] columns, String[] selArgs, int artSize) {
			final StringBuilder sb = new StringBuilder();
			sb.append("SELECT ");
			SQLiteQueryBuilder.appendColumns(sb, columns);
			sb.append(" FROM ").append("folder_files");
			// Matching on both album_id and artist_id limits the files to that artist's tracks on
			// that album.
			sb.append(" INNER JOIN artist_albums ON artist_albums.album_id=folder_files.album_id");
			sb.append(" AND artist_albums.artist_id=folder_files.artist_id");
			sb.append(" INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id INNER JOIN artists ON artists._id=folder_files.artist_id");
			sb.append(" WHERE ").append("artist_albums._id=?").append(" AND (folder_files.aa_status IS NULL OR folder_files.aa_status!=2)");
			return db.rawQueryWithFactory(null, sb.toString(), selArgs, null, null);
		}

		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			// The LEFT JOIN keeps artist_albums pairs that have no matching file; their
			// folder_files columns come back NULL.
			qb.setTables("artist_albums" +
					" INNER JOIN albums ON albums._id=artist_albums.album_id" +
					" INNER JOIN artists ON artists._id =artist_albums.artist_id" +
					" LEFT JOIN folder_files ON folder_files.artist_id=artist_albums.artist_id AND folder_files.album_id=artist_albums.album_id");
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere("albums.num_files"); qb.appendWhere("!=0 ");
			}
			RestLibrary.appendLikeClauses(selection, groupColumns, whereClause, args);
			// Slot 0 uses the artist_albums id, not albums._id, because each album appears once
			// per artist in this list.
			columns[0] = "artist_albums._id";
			columns[1] = getSortClause(RestLibrary.LibraryConstants.albums_by_artist_sort);
			return artistAlbumIds;
		}

		/**
		 * Delegates to buildQuery with a null selection and null whereClause, so appendLikeClauses
		 * receives null for both.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			return buildQuery(uri, qb, null, null, args, columns);
		}

	}

	/**
	 * File lists for one artist_albums entry, keyed by that entry's id, not by an album id. Its
	 * selection is built by a subquery in lookupPaths.
	 */
	public static final class AlbumsByArtistFiles extends RestFilesBase.SubFilesBase {

		public AlbumsByArtistFiles(@NonNull RestLibrary library) {
			super(library);
		}

		@Override
		public void registerUris(UriHandler.UriRegistry register) {
			register.addUri("albums_by_artist/#/files", 268435708, this);
			register.addUri("albums_by_artist/#/files/#", 805306621, this);
			register.addUri("albums_by_artist/files", 536871167, this);
		}

		@Override
		public int getUriCode() {
			return 268435708;
		}

		@Override
		protected boolean isValidSelector(int uriFlags) {
			return uriFlags == 805306621;
		}

		public final String getAlbumIdColumn() {
			// This source must never be asked for a plain selection clause. Its selection is built
			// by lookupPaths instead.
			throw new AssertionError();
		}

		@NonNull
		@Override
		public LibraryEntity getParentEntity() {
			return library.albumsByArtist;
		}

		@Override
		public int getTitleRes() {
			return R.string.filesTitle;
		}

		@Override
		public int getColorRes() {
			return R.attr.colorAttr;
		}

		@Override
		public Object accept(Visitor visitor, Object data) {
			return visitor.visitAlbumsByArtistFiles(this, data);
		}

		@Override
		public int getSortOrder() {
			return RestLibrary.LibraryConstants.albums_by_artist_files_sort;
		}

		@Override
		public void setSortOrder(int sortPref) {
			RestLibrary.LibraryConstants.albums_by_artist_files_sort = sortPref;
		}

		@Override
		public int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_albums_by_artist_files;
		}

		@Override
		public void setListZoom(int zoomPref) {
			RestLibrary.LibraryConstants.list_zoom_albums_by_artist_files = zoomPref;
		}

		/**
		 * Resolves the artist_albums id through albumsByArtist.getMatchType and writes a subquery
		 * selecting the matching file ids into selection. It returns the id as the only bind
		 * argument, for example {"42"}.
		 */
		@Override
		public String[] lookupPaths(Uri uri, StringBuilder selection) {
			final long id = library.albumsByArtist.getMatchType(uri);
			// A match value of 0 means there is no usable id, so the selection is left untouched
			// and null is returned.
			if (id == 0) return null;
			// The subquery joins on both artist and album so that only that artist's files on that
			// album match "_id IN (...)".
			selection.append("_id IN (SELECT folder_files._id FROM folder_files" +
					" INNER JOIN artist_albums ON artist_albums.artist_id=folder_files.artist_id AND artist_albums.album_id=folder_files.album_id" +
					" WHERE artist_albums._id=?)");
			return new String[] {Long.toString(id) };
		}

		/**
		 * Files of one artist_albums entry, whose id comes from path segment 1.
		 */
		@Override
		public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb,
				String selection, StringBuilder whereClause, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN artist_albums ON artist_albums.artist_id=folder_files.artist_id AND artist_albums.album_id=folder_files.album_id" +
					" INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id INNER JOIN artists ON artists._id=folder_files.artist_id" +
					(RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));
			// Here the cue condition comes first and ends with " AND ", so the artist_albums
			// condition that follows completes the clause either way.
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere("folder_files.cue_folder_id IS NULL"); qb.appendWhere(" AND ");
			}
			qb.appendWhere("artist_albums._id=?");
			args.add(uri.getPathSegments().get(1));
			RestLibrary.appendLikeClauses(selection, RestFilesBase.searchColumns, whereClause, args);
			columns[1] = RestFilesBase.getSortOrderClause(RestLibrary.LibraryConstants.albums_by_artist_files_sort);
			return RestFilesBase.idProjection;
		}

		/**
		 * Drops the entry filter and orders all such files by the albums-by-artist list's sort and
		 * then the file sort.
		 */
		@Override
		public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] columns) {
			qb.setTables("folder_files INNER JOIN artist_albums ON artist_albums.artist_id=folder_files.artist_id AND artist_albums.album_id=folder_files.album_id" +
					" INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id INNER JOIN artists ON artists._id=folder_files.artist_id");
			final LibraryEntity.SortSpec sl = library.albumsByArtist;
			columns[1] = sl.getSortClause(sl.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.albums_by_artist_files_sort);
			return RestFilesBase.idProjection;
		}
	}

	/**
	 * Base for the album lists scoped by a parent (genre, composer, artist, album artist). Paths
	 * take the form parent/<id>/albums/<id>, and this class reads the ids from fixed segments.
	 */
	public abstract static class AbstractAlbumList extends AlbumList implements LibraryEntity.SortedLookup {
		public AbstractAlbumList(@NonNull RestLibrary library) {
			super(library);
		}

		/**
		 * Counts the joined folder_files rows behind each result row with the COUNT aggregate,
		 * instead of reading a stored count. The year suffix follows the same 10000 rule as the
		 * base class.
		 */
		@NonNull
		@Override
		public final String getExtraColumn() {
			return "COUNT(folder_files._id)||(CASE album_year WHEN 10000 THEN '' ELSE ' | '||album_year END)";
		}

		/**
		 * Reads path segment 3, the album id. For example, genres/7/albums/3 gives 3.
		 */
		@Override
		public final long getMatchType(Uri uri) {
			return RestLibrary.getPathSegmentId(3, uri);
		}

		/**
		 * Reads index 1 of the encoded path, the parent id: 7 in genres/7/albums.
		 */
		@Override
		public final long getIdFromUri(@NonNull Uri uri) {
			return RestLibrary.getPathSegmentIdFrom(1, uri.getEncodedPath());
		}

		/**
		 * Only calls the inherited version; declaring it final keeps subclasses from changing it.
		 */
		@Override
		public final void resetShuffleOrder(SQLiteDatabase db, Uri uri, long id) {
			super.resetShuffleOrder(db, uri, id);
		}
	}
}

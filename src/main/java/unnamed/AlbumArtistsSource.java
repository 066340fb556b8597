/*
 * Describes the album-artist category of the media library to the rest of the program: which
 * content URIs it answers, which SQLite tables and columns back it, how its lists are sorted, and
 * where its settings live. The outer class serves the list of album artists. The nested
 * AlbumArtistFiles serves the files of one album artist, or of all of them, and names the outer
 * source as its parent. Query builders fill a SQLiteQueryBuilder and a two-slot projectionType
 * array (id column, ORDER BY clause) and return an id projection. Sort orders, zoom levels and the
 * cue-source switch are static fields of RestLibrary.LibraryConstants, so every instance reads and
 * writes the same values.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.data.R;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

public final class AlbumArtistsSource extends ArtistsSource {
	/**
	 * Single-column projection returned by buildQuery; the same array instance is handed out on
	 * every call, so callers must not write into it.
	 */
	static final String[] PROJECTION = {"album_artists._id"};

	/**
	 * Columns that the search text is matched against in buildQuery.
	 */
	private static final String[] searchColumnsAlbumArtist = {"album_artist"};

	/**
	 * Content URI of the list, built once in the constructor from the library root plus
	 * "album_artists"; buildAlbumsUri extends it for each artist.
	 */
	@NonNull
	private final Uri baseUri;

	public AlbumArtistsSource(@NonNull final RestLibrary libr) {
		super(libr);
		baseUri = libr.rootUri.buildUpon().appendEncodedPath("album_artists").build();
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for MEDIA LIBRARY I_Uri Category
	// ///////////////////////////////////////////////////////////////

	@Override public final void registerUris(@NonNull final UriHandler.UriRegistry r) {
		// The bare path is registered under the code that getUriCode returns, and the "#" id path
		// under the code that isValidSelector accepts, so these three places must change together.
		r.addUri("album_artists", 268435976, this);
		r.addUri("album_artists/#", 805306889, this);
	}

	@Override public final int getMinDepth() {
		return 8;
	}

	public final String getPathSegment() {
		return "album_artists";
	}

	@Override protected final String getTableName() {
		return "album_artists";
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for MEDIA LIBRARY Types
	// ///////////////////////////////////////////////////////////////

	@Override public final int getTitleRes() {
		return R.string.album_artists_title;
	}

	@Override public final int getPluralsRes() {
		return R.plurals.album_artists;
	}

	@Override public final int getColorRes() {
		return R.attr.album_artists_color;
	}

	@Override public final int getIconAttr() {
		return R.attr.album_artists_icon;
	}

	@Override public final int[] getDescRes() {
		return R.styleable.album_artists;
	}

	@Override public final int getUriCode() {
		return 268435976;
	}

	@Override protected final boolean isValidSelector(final int idCode) {
		return idCode == 805306889;
	}

	@Override @NonNull public final LibraryEntity getParentEntity() {
		return library;
	}

	@Override public final LibraryEntity asEntity() {
		return library.albumArtistFiles;
	}

	/**
	 * Returns the list's URI code, the same value as getUriCode, without reading the uri.
	 */
	@Override public final long getIdFromUri(final Uri uri) {
		return 268435976L;
	}

	@Override @NonNull public final Uri getContentUri() {
		return baseUri;
	}

	/**
	 * Parent and root are both the library's own content URI, so this list sits directly below the
	 * library.
	 */
	@Override public final Uri getParentUri(final Uri uri) {
		return library.getContentUri();
	}

	@Override public final Uri getRootUri(final Uri uri) {
		return library.getContentUri();
	}

	/**
	 * Narrows the base class test: only ArtistAlbums handlers are accepted here, where
	 * ArtistsSource accepts AlbumArtistAlbums.
	 */
	@Override public final boolean accepts(@NonNull final UriHandler handler) {
		return handler instanceof AlbumList.ArtistAlbums;
	}

	@Override public final Object accept(final Visitor visitor, final Object data) {
		return visitor.visitAlbumArtistsSource(this, data);
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for MEDIA LIBRARY ArtistsSource - DIRECT CASTS OPERATORS
	// ///////////////////////////////////////////////////////////////

	@NonNull @Override public final Uri.Builder buildAlbumsUri(final long artistId, final int position) {
		// Example: artistId 42 with position 3 gives baseUri/42/albums?pos=3; position -1 leaves
		// the pos parameter out.
		final Uri.Builder b = baseUri.buildUpon().appendEncodedPath(Long.toString(artistId)).appendEncodedPath("albums");
		if (position != -1) {
			b.appendQueryParameter("pos", Integer.toString(position));
		}
		return b;
	}

	@Override public final String getIdColumn() {
		return "album_artists._id";
	}

	@Override @NonNull public final String getTitleColumn() {
		return "album_artist";
	}

	@Override @NonNull public final String getSubtitleColumn() {
		return "NULL";
	}

	@Override @NonNull public final String getExtraColumn() {
		// The count column follows the show_cue_source flag, so the extra value and the num_files
		// filter in buildQuery must be changed together.
		return RestLibrary.LibraryConstants.show_cue_source ? "album_artists.num_all_files": "album_artists.num_files";
	}

	@Override public final String getTableKey() {
		return "album_artists._id";
	}

	@Override public final Uri resolveUri(final SQLiteDatabase db, final long id, final long parentId, final long createdAt, final long artistId, final long albumArtistId) {
		// Uses the albumArtistId argument rather than the row id or artistId, passing 0 and -1 as
		// the other arguments of the inherited buildFilesUri.
		return Utils.assertNonNull(buildFilesUri(albumArtistId, 0L, -1).build());
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for SortSpec methods
	// ///////////////////////////////////////////////////////////////

	@Override public final int getSortOrder() {
		// Stored in a static setting; buildQuery reads the same field, so a new order takes effect
		// on the next query.
		return RestLibrary.LibraryConstants.album_artists_sort;
	}

	@Override public final void setSortOrder(final int newSortOrder) {
		RestLibrary.LibraryConstants.album_artists_sort = newSortOrder;
	}

	@Override public final String getSortClause(final int order) {
		return buildAlbumArtistsOrderBy(order);
	}

	@Override public final int[] getSortOptions() {
		// Pairs of label resource and sort code; codes 0 and 1 match the default and case 1
		// branches of buildAlbumArtistsOrderBy.
		return new int[] {
				R.string.sort_by_name, 0,
				R.string.sort_by_date_added, 1,
		};
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for zoom settings methods
	// ///////////////////////////////////////////////////////////////

	public final int getQueryType() {
		return 8;
	}

	@Override public final int getListZoom() {
		return RestLibrary.LibraryConstants.list_zoom_album_artists;
	}

	@Override public final void setListZoom(final int zoom) {
		RestLibrary.LibraryConstants.list_zoom_album_artists = zoom;
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for FAST SCROLL SECTIONS methods
	// ///////////////////////////////////////////////////////////////

	@Override @NonNull public final String getSortAzColumn() {
		// First character of album_artist_sort, aliased as _album_artist_sort_az, used to form
		// fast-scroll section letters.
		return "SUBSTR(album_artist_sort,1,1) AS _album_artist_sort_az";
	}

	static String getAlbumArtistSortColumn() {
		// When no_sort_field is set, ordering uses the displayed album_artist column instead of
		// album_artist_sort.
		return !RestLibrary.LibraryConstants.no_sort_field ? "album_artist_sort": "album_artist";
	}

	/** Bit 0x40000000 of the sort order marks descending order. */
	@NonNull private static String buildAlbumArtistsOrderBy(final int sortOrder) {
		final boolean desc = (sortOrder & 0x40000000) != 0;
		final String dir = desc ? " DESC": "";

		final String orderBy;
		// Masking with 0xbfffffff clears only the descending bit, so 0x40000001 selects case 1 in
		// descending order: "album_artists.created_at DESC, album_artist_sort COLLATE NOCASE
		// DESC" when sort fields are in use.
		switch(sortOrder & 0xbfffffff) {
		case 1:
			orderBy = "album_artists.created_at" + dir + ", " + getAlbumArtistSortColumn() + " COLLATE NOCASE " + dir;
			break;

		default:
			// Every code other than 1, including 0 and unknown codes, sorts by name alone;
			// ascending order leaves a trailing space, as in "album_artist_sort COLLATE NOCASE ".
			orderBy = getAlbumArtistSortColumn() + " COLLATE NOCASE " + dir;
			break;
		}
		return orderBy;
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for query methods
	// ///////////////////////////////////////////////////////////////

	@Override public final boolean applyTables(final SQLiteQueryBuilder qb) {
		// Joins each album artist to its rows in folder_files.
		qb.setTables("album_artists INNER JOIN folder_files ON folder_files.album_artist_id=album_artists._id");
		return false;
	}

	@Override public final String[] buildQuery(final Uri uri, final SQLiteQueryBuilder qb, final String selection, final StringBuilder sb, final ArrayList selectionArgs, final String[] projectionType) {
		// Replaces any tables set earlier; the two where fragments join into
		// "album_artists.num_files!=0 ", which hides album artists with no counted files unless
		// cue sources are shown.
		qb.setTables("album_artists");
		if (!RestLibrary.LibraryConstants.show_cue_source) {
			qb.appendWhere("album_artists.num_files");
			qb.appendWhere("!=0 ");
		}

		// Search text goes into sb and its bind values into selectionArgs, apart from the
		// builder's own where clause.
		RestLibrary.appendLikeClauses(selection, searchColumnsAlbumArtist, sb, selectionArgs);

		// Slot 0 receives the id column and slot 1 the ORDER BY clause built from the stored
		// album-artist sort order.
		projectionType[0] = "album_artists._id";
		projectionType[1] = buildAlbumArtistsOrderBy(RestLibrary.LibraryConstants.album_artists_sort);

		return PROJECTION;
	}

	@Override public final String[] buildQueryArgs(final Uri uri, final SQLiteQueryBuilder qb, final ArrayList selectionArgs, final String[] projectionType) {
		// Reuses buildQuery without a search selection or clause builder, so the same table,
		// filter, id column and ordering apply.
		return buildQuery(uri, qb, null, null, selectionArgs, projectionType);
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for TableNames methods
	// ///////////////////////////////////////////////////////////////

	@Override public final String getAaStatusColumn() {
		return "album_artists.aa_status";
	}

	@Override public final LibraryEntity.TableNames getTableNames() {
		return this;
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for Query.Raw methods
	// ///////////////////////////////////////////////////////////////

	@Override public final Cursor queryFiles(final SQLiteDatabase db, final String[] columns, final String[] whereArg, final int minDepth) {
		// Builds one raw SELECT that joins each file to its folder, artist, album artist and album
		// rows, keeps files of the album artist bound to the single placeholder, and skips those
		// whose aa_status is 2.
		final StringBuilder sb = new StringBuilder("SELECT ");
		SQLiteQueryBuilder.appendColumns(sb, columns);

		// ORDER BY aa_status DESC with LIMIT 1 returns at most one file, the one with the highest
		// status; in SQLite NULL sorts last in descending order, so files without a status are
		// picked only when no other file qualifies.
		sb.append(" FROM ").append("folder_files")
		.append(" INNER JOIN folders ON folders._id=folder_files.folder_id  INNER JOIN artists ON artists._id=folder_files.artist_id INNER JOIN album_artists ON album_artists._id=folder_files.album_artist_id INNER JOIN albums ON albums._id=folder_files.album_id")
		.append(" WHERE ").append("album_artists._id=?").append(" AND (folder_files.aa_status IS NULL OR ")
		.append("folder_files.aa_status!=2)").append(" ORDER BY folder_files.aa_status DESC LIMIT 1");

		// whereArg must hold exactly one value, for the album artist id placeholder; the null
		// factory selects the default cursor type.
		return db.rawQueryWithFactory(null, sb.toString(), whereArg, null, null);
	}

	// ///////////////////////////////////////////////////////////////
	// Album artist files
	// ///////////////////////////////////////////////////////////////

	/**
	 * Album artist files source.
	 */
	public static final class AlbumArtistFiles extends RestFilesBase.IdFilesBase implements LibraryEntity.Tagged, LibraryEntity.Placeholder {
		public AlbumArtistFiles(@NonNull final RestLibrary libr) {
			super(libr);
		}

		@Override public final void registerUris(@NonNull final UriHandler.UriRegistry r) {
			// Registers the files of one album artist, one file within them, and all album-artist
			// files; the first two codes match getUriCode and isValidSelector.
			r.addUri("album_artists/#/files", 268435978, this);
			r.addUri("album_artists/#/files/#", 805306891, this);
			r.addUri("album_artists/files", 536871437, this);
		}

		@Override public final int getUriCode() {
			return 268435978;
		}

		@Override protected final boolean isValidSelector(final int idCode) {
			return idCode == 805306891;
		}

		@Override public final String getAlbumIdColumn() {
			// The column name is passed through RestLibrary.afterFirstDot before it is returned.
			return RestLibrary.afterFirstDot("folder_files.album_artist_id");
		}

		@Override public final LibraryEntity getParentEntity() {
			// Going up from an album artist's files leads to the library's album artists source.
			return library.albumArtistsSource;
		}

		@Override public final int getTitleRes() {
			return R.string.album_artist_files_title;
		}

		@Override public final int getColorRes() {
			return R.attr.album_artists_color;
		}

		@Override public final Object accept(final Visitor visitor, final Object data) {
			return visitor.visitAlbumArtistFiles(this, data);
		}

		/**
		 * The sort order is kept in list_zoom_album_artists_files, the same field that buildQuery
		 * and buildQueryArgs pass to getSortClause.
		 */
		@Override public final int getSortOrder() {
			return RestLibrary.LibraryConstants.list_zoom_album_artists_files;
		}

		@Override public final void setSortOrder(final int zoom) {
			RestLibrary.LibraryConstants.list_zoom_album_artists_files = zoom;
		}

		/**
		 * Zoom is fixed at 0, and setListZoom discards any value it is given.
		 */
		@Override public final int getListZoom() {
			return 0;
		}

		@Override public final void setListZoom(final int zoom) {
			// empty
		}

		@Override public final Uri getContentUri() {
			// A new URI for the all-files path is built on each call.
			return library.getContentUri().buildUpon().appendEncodedPath("album_artists/files").build();
		}

		@Override public final Uri getParentUri(final Uri uri) {
			// The id comes from path segment index 1 through RestLibrary.getPathSegmentIdFrom; the
			// parent is that album artist's albums URI without a pos parameter.
			final long saId = RestLibrary.getPathSegmentIdFrom(1, uri.getEncodedPath());
			return library.albumArtistsSource.buildAlbumsUri(saId, -1).build();
		}

		@Override @NonNull public final String getArtistAlbumExpr(final boolean compact) {
			// In compact form, rows whose album_id is 1000 show only the album artist; every other
			// row, and every row in full form, shows "album_artist - album".
			return compact ? "CASE folder_files.album_id WHEN 1000 THEN album_artist ELSE album_artist||' - '||album END": "album_artist||' - '||album";
		}

		@Override public final String[] buildQuery(final Uri uri, final SQLiteQueryBuilder qb, final String selection, final StringBuilder sb, final ArrayList selectionArgs,
				final String[] projectionType) {
			// For a path such as "album_artists/7/files" the second segment, "7", is the album
			// artist id; it is bound as a string.
			final String saId = uri.getPathSegments().get(1);

			// Inner joins give sort and search access to folder, artist, album artist and album
			// columns; files missing any of those rows are left out.
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_files.folder_id  INNER JOIN artists ON artists._id=folder_files.artist_id INNER JOIN album_artists ON album_artists._id=folder_files.album_artist_id INNER JOIN albums ON albums._id=folder_files.album_id");
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere("album_artists.num_files");
				// The trailing " AND " links the count filter to the id test appended next:
				// "album_artists.num_files!=0 AND folder_files.album_artist_id=?".
				qb.appendWhere("!=0 AND ");
			}
			qb.appendWhere("folder_files.album_artist_id=?");
			// The id is added before appendLikeClauses adds search values because
			// SQLiteQueryBuilder places its own where clause ahead of the selection, so the bind
			// values line up with the placeholders.
			selectionArgs.add(saId);

			RestLibrary.appendLikeClauses(selection, RestFilesBase.searchColumnsAlbumArtist, sb, selectionArgs);

			// Only slot 1 is set; slot 0 keeps whatever the caller stored there.
			projectionType[1] = getSortClause(RestLibrary.LibraryConstants.list_zoom_album_artists_files);

			return RestFilesBase.idProjection;
		}

		@Override public final String[] buildQueryArgs(final Uri uri, final SQLiteQueryBuilder qb, final ArrayList selectionArgs, final String[] projectionType) {
			// The same joins without any where clause, so the files of every album artist are
			// returned.
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_files.folder_id  INNER JOIN artists ON artists._id=folder_files.artist_id INNER JOIN album_artists ON album_artists._id=folder_files.album_artist_id INNER JOIN albums ON albums._id=folder_files.album_id");

			final LibraryEntity.SortSpec albumArtistsSrc = library.albumArtistsSource;
			// Orders first by the album artists list's current sort and then by this source's
			// order, which groups the files by album artist.
			projectionType[1] = albumArtistsSrc.getSortClause(albumArtistsSrc.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.list_zoom_album_artists_files);

			return RestFilesBase.idProjection;
		}
	}
}

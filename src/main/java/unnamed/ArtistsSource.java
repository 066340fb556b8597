/*
 * Holds the artist-style behaviour shared by the all-artists list and the album-artist list;
 * AlbumArtistsSource extends this class and overrides most of its members. The defaults here point
 * at the artists table: title, icon and colour resources, the id, title and count columns, name or
 * date-added ordering, and a raw query that picks one representative file for an artist.
 * ArtistFiles serves the files of one artist or of all artists and names ArtistsList as its
 * parent. ArtistsList adds the URIs, list query and stored settings of the artists list itself.
 * Sort orders and zoom levels are static RestLibrary.LibraryConstants fields shared with the rest
 * of the program.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.data.R;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Common base of {@link ArtistsList} and {@link AlbumArtistsSource}
 */
public abstract class ArtistsSource extends MediaLibraryBase implements LibraryEntity.SortSpec, LibraryEntity.TableNames, LibraryEntity.Subtitled, LibraryEntity.Legend, LibraryEntity.Positioned, LibraryEntity.UriFactory, LibraryEntity.Placeholder {
	/**
	 * Projection returned by ArtistsList.buildQuery; the same instance is returned on every call,
	 * so callers must not write into it.
	 */
	@NonNull
	static final String[] ID_PROJECTION = {"artists._id"};

	/**
	 * Column that the search text is matched against in ArtistsList.buildQuery.
	 */
	@NonNull
	static final String[] SEARCH_COLUMNS = {"artist"};

	protected ArtistsSource(@NonNull final RestLibrary libr) {
		super(libr);
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for MEDIA LIBRARY I_Uri Category
	// ///////////////////////////////////////////////////////////////

	@Override protected String getTableName() {
		return "artists";
	}

	@Override public boolean accepts(@NonNull final UriHandler handler) {
		// Default handler test; AlbumArtistsSource replaces it with its own.
		return handler instanceof AlbumList.AlbumArtistAlbums;
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for MEDIA LIBRARY Types
	// ///////////////////////////////////////////////////////////////

	@NonNull @Override public LibraryEntity getParentEntity() {
		return library;
	}

	@Override public LibraryEntity asEntity() {
		// Files view of this source; AlbumArtistsSource returns its album-artist files instead.
		return library.artistFiles;
	}

	/**
	 * Parent and root are both the library's content URI.
	 */
	@Override public Uri getParentUri(final Uri uri) {
		return library.getContentUri();
	}

	@Override public Uri getRootUri(final Uri uri) {
		return library.getContentUri();
	}

	@Override public int getTitleRes() {
		return R.string.artists_title;
	}

	@Override public int getIconAttr() {
		return R.attr.artists_icon;
	}

	@Override public int getColorRes() {
		return R.attr.artists_color;
	}

	@Override public int[] getDescRes() {
		return R.styleable.artists;
	}

	@Override public int getMinDepth() {
		return 7;
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for Legend methods
	// ///////////////////////////////////////////////////////////////

	public final String getPrimaryTable() {
		// The three Legend strings are final here, so AlbumArtistsSource reports the same values.
		return "artist_art";
	}

	public final String getFallbackTable() {
		return "selected_artist";
	}

	public final String getSecondaryTable() {
		return "Unknown artist";
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for MEDIA LIBRARY ArtistsList - DIRECT CASTS OPERATORS
	// ///////////////////////////////////////////////////////////////

	@Override public String getIdColumn() {
		return "artists._id";
	}

	@Override @NonNull public String getTitleColumn() {
		return "artist";
	}

	@Override @NonNull public String getSubtitleColumn() {
		return "NULL";
	}

	@Override @NonNull public String getExtraColumn() {
		// Default count column; AlbumArtistsSource picks its own column from the cue-source flag.
		return "artists.num_files";
	}

	@Override public String getTableKey() {
		return "artists._id";
	}

	@Override public Uri resolveUri(final SQLiteDatabase db, final long id, final long parentId, final long createdAt, final long artistId, final long albumArtistId) {
		// Uses the artistId argument and ignores the row id and album-artist id;
		// AlbumArtistsSource uses albumArtistId instead.
		return buildFilesUri(artistId, 0L, -1).build();
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for SortSpec methods
	// ///////////////////////////////////////////////////////////////

	@Override public String getSortClause(final int order) {
		// Delegates to the static buildOrderBy, which ArtistsList.buildQuery also calls directly
		// with the stored order.
		return buildOrderBy(order);
	}

	@Override public int[] getSortOptions() {
		// Pairs of label resource and sort code; 0 sorts by name and 1 by date added, matching
		// buildOrderBy.
		return new int[] {
				R.string.sort_by_name, 0,
				R.string.sort_by_date_added, 1,
		};
	}

	// ///////////////////////////////////////////////////////////////
	// FAST SCROLLING methods
	// ///////////////////////////////////////////////////////////////

	@NonNull public String getSortAzColumn() {
		// First character of artist_sort, aliased as _artist_sort_az, used to form fast-scroll
		// section letters.
		return "SUBSTR(artist_sort,1,1) AS _artist_sort_az";
	}

	static String getSortColumn() {
		// When no_sort_field is set, ordering uses the displayed artist column instead of
		// artist_sort.
		return !RestLibrary.LibraryConstants.no_sort_field ? "artist_sort": "artist";
	}

	/** Bit 0x40000000 of the sort order marks descending order. */
	static String buildOrderBy(final int order) {
		final boolean desc = (order & 0x40000000) != 0;
		final String dir = desc ? " DESC": "";

		final String orderBy;
		// Clearing bit 0x40000000 leaves the sort code: 1 gives "artists.created_at, artist_sort
		// COLLATE NOCASE ", and 0x40000000 gives "artist_sort COLLATE NOCASE  DESC".
		switch(order & 0xbfffffff) {
		case 1:
			orderBy = "artists.created_at" + dir + ", " + getSortColumn() + " COLLATE NOCASE " + dir;
			break;

		default:
			orderBy = getSortColumn() + " COLLATE NOCASE " + dir;
			break;
		}
		return orderBy;
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for TableNames methods
	// ///////////////////////////////////////////////////////////////

	public String getAaStatusColumn() {
		// Not final; AlbumArtistsSource returns its own table's status column.
		return "artists.aa_status";
	}

	@Override public LibraryEntity.TableNames getTableNames() {
		return this;
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for query methods
	// ///////////////////////////////////////////////////////////////

	@Override public boolean applyTables(final SQLiteQueryBuilder qb) {
		// Joins each artist to its rows in folder_files.
		qb.setTables("artists INNER JOIN folder_files ON folder_files.artist_id=artists._id");
		return false;
	}

	// ///////////////////////////////////////////////////////////////
	// Overrides for Query.Raw methods
	// ///////////////////////////////////////////////////////////////

	public Cursor queryFiles(final SQLiteDatabase db, final String[] columns, final String[] whereArg, final int minDepth) {
		// Raw SELECT of the requested columns over files joined to folder, album and artist rows;
		// it keeps files of the artist bound to the placeholder and skips aa_status 2.
		final StringBuilder sb = new StringBuilder("SELECT ");
		SQLiteQueryBuilder.appendColumns(sb, columns);

		// ORDER BY aa_status DESC with LIMIT 1 returns at most one file, the one with the highest
		// status; NULL statuses sort last in SQLite descending order.
		sb.append(" FROM ").append("folder_files")
		.append(" INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id INNER JOIN artists ON artists._id=folder_files.artist_id")
		.append(" WHERE ").append("artists._id=?").append(" AND (folder_files.aa_status IS NULL OR ")
		.append("folder_files.aa_status!=2)").append(" ORDER BY folder_files.aa_status DESC LIMIT 1");

		// whereArg must hold exactly one value, for the artist id placeholder.
		return db.rawQueryWithFactory(null, sb.toString(), whereArg, null, null);
	}

	// ///////////////////////////////////////////////////////////////
	// Artist files
	// ///////////////////////////////////////////////////////////////

	/**
	 * Artist files source.
	 */
	public static final class ArtistFiles extends RestFilesBase.IdFilesBase implements LibraryEntity.Tagged, LibraryEntity.Placeholder {
		public ArtistFiles(@NonNull final RestLibrary libr) {
			super(libr);
		}

		@Override public final void registerUris(final UriHandler.UriRegistry r) {
			// Registers the files of one artist, one file within them, and all artist files; the
			// first two codes match getUriCode and isValidSelector.
			r.addUri("artists/#/files", 268435958, this);
			r.addUri("artists/#/files/#", 805306871, this);
			r.addUri("artists/files", 536871417, this);
		}

		@Override public final String getAlbumIdColumn() {
			// The column name is passed through RestLibrary.afterFirstDot before it is returned.
			return RestLibrary.afterFirstDot("folder_files.artist_id");
		}

		@Override @NonNull public final LibraryEntity getParentEntity() {
			return library.artistsList;
		}

		@Override public final Uri getParentUri(final Uri uri) {
			// The id comes from path segment index 1; the parent is that artist's albums URI in
			// ArtistsList, without a pos parameter.
			final long artistId = RestLibrary.getPathSegmentIdFrom(1, uri.getEncodedPath());
			return library.artistsList.buildAlbumsUri(artistId, -1).build();
		}

		// ///////////////////////////////////////////////////////////////
		// Overrides for MEDIA LIBRARY Types
		// ///////////////////////////////////////////////////////////////

		@Override public final int getTitleRes() {
			return R.string.artist_files_title;
		}

		@Override public final int getColorRes() {
			return R.attr.artists_color;
		}

		@Override public final int getUriCode() {
			return 268435958;
		}

		@Override protected final boolean isValidSelector(final int idCode) {
			return idCode == 805306871;
		}

		@Override public final Uri getContentUri() {
			// A new URI for the all-files path is built on each call.
			return library.getContentUri().buildUpon().appendEncodedPath("artists/files").build();
		}

		@Override public final Object accept(final Visitor visitor, final Object data) {
			return visitor.visitArtistFiles(this, data);
		}

		// ///////////////////////////////////////////////////////////////
		// Overrides for SortSpec methods
		// ///////////////////////////////////////////////////////////////

		@Override public final int getSortOrder() {
			// The stored order is read again by buildQuery and buildQueryArgs, so a change applies
			// to the next query.
			return RestLibrary.LibraryConstants.artists_files_sort;
		}

		@Override public final void setSortOrder(final int newSortOrder) {
			RestLibrary.LibraryConstants.artists_files_sort = newSortOrder;
		}

		// ///////////////////////////////////////////////////////////////
		// Overrides for zoom settings methods
		// ///////////////////////////////////////////////////////////////

		@Override public final int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_artist_files;
		}

		@Override public final void setListZoom(final int zoom) {
			RestLibrary.LibraryConstants.list_zoom_artist_files = zoom;
		}

		// ///////////////////////////////////////////////////////////////
		// Overrides for query methods
		// ///////////////////////////////////////////////////////////////

		@Override public final String[] buildQuery(final Uri uri, final SQLiteQueryBuilder qb, final String selection, final StringBuilder sb, final ArrayList selectionArgs, final String[] projectionType) {
			// For a path such as "artists/7/files" the second segment, "7", is the artist id.
			final String artistId = uri.getPathSegments().get(1);

			// LEFT JOINs keep files that have no matching artist or album row; album_artists is
			// joined only when use_albumartist is set, so its columns are available only then.
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id LEFT JOIN artists ON artists._id=folder_files.artist_id LEFT JOIN albums ON albums._id=folder_files.album_id"
					+ (RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id": ""));
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				// Unless cue sources are shown, files from cue folders are hidden; the trailing "
				// AND " links this test to the artist test appended next.
				qb.appendWhere("folder_files.cue_folder_id IS NULL AND ");
			}
			qb.appendWhere("folder_files.artist_id=?");
			// Added before the search values for the same reason as in AlbumArtistFiles: the
			// builder's where clause comes ahead of the selection, so the bind values line up with
			// the placeholders.
			selectionArgs.add(artistId);

			RestLibrary.appendLikeClauses(selection, RestFilesBase.searchColumns, sb, selectionArgs);

			// Only slot 1 is set, from RestFilesBase.getSortOrderClause applied to the stored
			// files order.
			projectionType[1] = RestFilesBase.getSortOrderClause(RestLibrary.LibraryConstants.artists_files_sort);

			return RestFilesBase.idProjection;
		}

		@Override public final String[] buildQueryArgs(final Uri uri, final SQLiteQueryBuilder qb, final ArrayList selectionArgs, final String[] projectionType) {
			// Inner joins with no where clause: the files of every artist that have both an album
			// and an artist row.
			qb.setTables("folder_files INNER JOIN folders ON folders._id=folder_id INNER JOIN albums ON albums._id=folder_files.album_id INNER JOIN artists ON artists._id=folder_files.artist_id");

			final LibraryEntity.SortSpec artistSource = library.artistsList;
			// Orders by the artists list's current sort first and then by the files order, which
			// groups the files by artist.
			projectionType[1] = artistSource.getSortClause(artistSource.getSortOrder()) + ", " + getSortClause(RestLibrary.LibraryConstants.artists_files_sort);

			return RestFilesBase.idProjection;
		}
	}

	// ///////////////////////////////////////////////////////////////
	// All artists
	// ///////////////////////////////////////////////////////////////

	/**
	 * All artists source.
	 */
	public static final class ArtistsList extends ArtistsSource {
		/**
		 * Content URI of the artists list, built once in the constructor; buildAlbumsUri extends
		 * it for each artist.
		 */
		@NonNull
		private final Uri baseUri;

		public ArtistsList(@NonNull final RestLibrary libr) {
			super(libr);
			baseUri = libr.rootUri.buildUpon().appendEncodedPath("artists").build();
		}

		@Override public final void registerUris(final UriHandler.UriRegistry r) {
			// The list path uses the code that getUriCode returns, and the id path the code that
			// isValidSelector accepts.
			r.addUri("artists", 268435956, this);
			r.addUri("artists/#", 805306869, this);
		}

		@Override public final int getPluralsRes() {
			return R.plurals.artists;
		}

		@Override public final int getUriCode() {
			return 268435956;
		}

		@Override @NonNull public final Uri getContentUri() {
			return baseUri;
		}

		@Override protected final boolean isValidSelector(final int idCode) {
			return idCode == 805306869;
		}

		@Override public final long getIdFromUri(final Uri uri) {
			// Returns the same value as getUriCode, without reading the uri.
			return 268435956L;
		}

		public final String getPathSegment() {
			return "artists";
		}

		@Override public final Object accept(final Visitor visitor, final Object data) {
			return visitor.visitArtistsSource(this, data);
		}

		// ///////////////////////////////////////////////////////////////
		// Overrides for SortSpec methods
		// ///////////////////////////////////////////////////////////////

		@Override public final int getSortOrder() {
			return RestLibrary.LibraryConstants.artists_sort;
		}

		@Override public final void setSortOrder(final int newSortOrder) {
			RestLibrary.LibraryConstants.artists_sort = newSortOrder;
		}

		// ///////////////////////////////////////////////////////////////
		// Overrides for MEDIA LIBRARY ArtistsList - DIRECT CASTS OPERATORS
		// ///////////////////////////////////////////////////////////////

		@NonNull @Override public final Uri.Builder buildAlbumsUri(final long artistId, final int position) {
			// Example: artistId 42 with position 3 gives baseUri/42/albums?pos=3; position -1
			// leaves the pos parameter out.
			final Uri.Builder b = baseUri.buildUpon().appendEncodedPath(Long.toString(artistId)).appendEncodedPath("albums");
			if (position != -1) {
				b.appendQueryParameter("pos", Integer.toString(position));
			}
			return b;
		}

		// ///////////////////////////////////////////////////////////////
		// Overrides for zoom settings methods
		// ///////////////////////////////////////////////////////////////

		public final int getQueryType() {
			return 8;
		}

		@Override public final int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_artists;
		}

		@Override public final void setListZoom(final int zoom) {
			RestLibrary.LibraryConstants.list_zoom_artists = zoom;
		}

		// ///////////////////////////////////////////////////////////////
		// Overrides for query methods
		// ///////////////////////////////////////////////////////////////

		@Override public final String[] buildQuery(final Uri uri, final SQLiteQueryBuilder qb, final String selection, final StringBuilder sb, final ArrayList selectionArgs,
				final String[] projectionType) {
			// Replaces any tables set earlier; unless cue sources are shown, the where clause
			// "artists.num_files!=0 " hides artists with no counted files.
			qb.setTables("artists");
			if (!RestLibrary.LibraryConstants.show_cue_source) {
				qb.appendWhere("artists.num_files");
				qb.appendWhere("!=0 ");
			}

			// Search text goes into sb and its bind values into selectionArgs, apart from the
			// builder's where clause.
			RestLibrary.appendLikeClauses(selection, SEARCH_COLUMNS, sb, selectionArgs);

			// Slot 0 receives the id column and slot 1 the ORDER BY clause built from the stored
			// artists order.
			projectionType[0] = "artists._id";
			projectionType[1] = buildOrderBy(RestLibrary.LibraryConstants.artists_sort);

			return ID_PROJECTION;
		}

		@Override public final String[] buildQueryArgs(final Uri uri, final SQLiteQueryBuilder qb, final ArrayList selectionArgs, final String[] projectionType) {
			// Reuses buildQuery without a search selection or clause builder, so the same table,
			// filter and ordering apply.
			return buildQuery(uri, qb, null, null, selectionArgs, projectionType);
		}
	}
}

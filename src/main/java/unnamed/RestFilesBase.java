/*
 * Defines the file lists of a SQLite-backed music library. A shared abstract base holds the SQL
 * for the folder_files table: the join chain, sort clauses, search columns and list-line
 * expressions. Concrete lists cover all files, raw files, long files, recently played, recently
 * added, low rated, top rated and most played, and abstract bases serve file lists nested under
 * another entity. Each concrete list registers a list path and an item path with a UriRegistry,
 * and its buildQuery fills a SQLiteQueryBuilder, any selection args and urlParams[1] with the
 * ORDER BY clause. Most sort orders, zoom levels, limits and cut-off times live in static fields
 * of RestLibrary.LibraryConstants, so every instance of a list shares them, and resetState changes
 * what later queries return. Id-based reads go through appendIdsWhere and queryItems, which build
 * an IN() clause, query the provider, delete conflicting rows reported by MassOps and then fix the
 * library counts.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import _u5c5.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base for every file list: the entity answers as its own TableNames and exposes folder_files as
 * table and id column, while the parent, source, URIs and query building come from subclasses. A
 * subclass that reads another table, as RawFiles does, overrides the table, id, meta and rating
 * getters together, so the shared id-based query path keeps naming the table it joins.
 */
public abstract class RestFilesBase extends BaseRestLibraryEntity implements
		LibraryEntity.CursorByIds, LibraryEntity.SortSpec, LibraryEntity.TableNames, LibraryEntity.ZoomSettings, LibraryEntity.QueryProvider {

	/**
	 * Single-column projection returned by the folder_files list queries, so those queries project
	 * only the file id.
	 */
	protected static final String[] idProjection = {
			"folder_files._id"
	};

	public RestFilesBase(@NonNull RestLibrary library) {
		super(library);
	}

	@Override
	public @NonNull Class getEntityClass() {
		return RestFilesBase.class;
	}

	@Override
	public int getMinDepth() {
		// RawFiles raises the minimum depth to 2; every other list here keeps 1.
		return 1;
	}

	public final String getPrimaryTable() {
		return "album_art";
	}

	public final String getFallbackTable() {
		return "selected_aa";
	}

	@Override
	public final String getSecondaryTable() {
		return null;
	}

	/**
	 * Writes the long plural into slot 0 and the short one into slot 1, so titleIds must hold at
	 * least two entries; arg is not read.
	 */
	@Override
	public void fillPluralIds(int[] titleIds, UriAndIds arg) {
		titleIds[0] = R.plurals.num_files;
		titleIds[1] = R.plurals.num_files_short;
	}

	@Override
	public int getIconAttr() {
		return R.attr.ic_files;
	}

	/**
	 * Separate from fillPluralIds: this count resource is the tracks plural, while the title pair
	 * uses the files plurals.
	 */
	@Override
	public final int getPluralsRes() {
		return R.plurals.num_tracks;
	}

	/**
	 * No UriHandler is accepted by any file list, and being final, no subclass can change that.
	 */
	@Override
	public final boolean accepts(UriHandler handler) {
		return false;
	}

	@Override
	public String getPathSegment() {
		return "files";
	}

	/**
	 * Table that deleteRows deletes from; RawFiles switches it to raw_files.
	 */
	@Override
	protected String getTableName() {
		return "folder_files";
	}

	/**
	 * Qualified id column used in the IN clauses of appendIdsWhere and queryItems; it has to name
	 * a table that the query in use actually joins.
	 */
	@Override
	public String getIdColumn() {
		return "folder_files._id";
	}

	/**
	 * Yields the first character of album_sort under the alias _album_sort_az; the three Az
	 * helpers differ only in source column and alias.
	 */
	public static @NonNull String getAlbumSortAzColumn() {
		return "SUBSTR(album_sort,1,1) AS _album_sort_az";
	}

	public static @NonNull String getArtistSortAzColumn() {
		return "SUBSTR(artist_sort,1,1) AS _artist_sort_az";
	}

	public static @NonNull String getNameAzColumn() {
		return "SUBSTR(folder_files.name,1,1) AS _name_az";
	}

	@Override
	public final String getAaStatusColumn() {
		return "folder_files.aa_status";
	}

	/**
	 * The entity itself implements TableNames, so callers get the table getters declared above.
	 */
	@Override
	public final LibraryEntity.TableNames getTableNames() {
		return this;
	}

	/**
	 * Type 1 queries library files, type 2 raw files; other types give null.
	 */
	@Override
	public Cursor queryFiles(SQLiteDatabase db, String[] projection, String[] selectionArgs, int selection) {
		// Each case has a single placeholder, folder_files._id=?, so selectionArgs must carry
		// exactly one value, the file id.
		switch (selection) {
			case 1:
				return db.queryWithFactory(null, false,
						"folder_files INNER JOIN folders ON folders._id=folder_id LEFT JOIN artists ON artists._id=folder_files.artist_id LEFT JOIN albums ON albums._id=folder_files.album_id",
						projection, "folder_files._id=?", selectionArgs, null, null, null, null, null);
			case 2:
				// raw_files is aliased as folder_files and cross-joined with two one-row
				// subqueries whose _id is -2, so projection columns qualified as folder_files,
				// albums._id or artists._id still resolve against raw rows.
				return db.queryWithFactory(null, false,
						"raw_files AS folder_files, (select -2 AS _id) AS albums, (select -2 AS _id) AS artists",
						projection, "folder_files._id=?", selectionArgs, null, null, null, null, null);
		}
		// Any other selection value, 0 included, yields null without touching the database.
		return null;
	}

	@Override
	public String getTableKey() {
		return "folder_files._id";
	}

	/**
	 * Ignores id and returns the list's content URI; AlbumFilesBase overrides this to put the id
	 * into the path.
	 */
	public @NonNull Uri getUriForId(long id) {
		return getContentUri();
	}

	@Override
	public long getIdFromUri(@NonNull Uri uri) {
		// Reads the id from path segment index 1 of the encoded path; several subclasses override
		// this with a fixed value.
		return RestLibrary.getPathSegmentIdFrom(1, uri.getEncodedPath());
	}

	/**
	 * Accepts a path ending in /files with or without a trailing slash, so /lib/files and
	 * /lib/files/ match while /lib/files/5 does not.
	 */
	public boolean matchesFilesPath(@NonNull Uri uri) {
		String path = uri.getEncodedPath();
		return path.endsWith("/files") || path.endsWith("/files/");
	}

	/**
	 * Instance hook over the static getSortOrderClause; appendIdsWhere and several buildQuery
	 * methods reach the sort clause through it.
	 */
	@Override
	public String getSortClause( int sortType ) {
		return getSortOrderClause(sortType);
	}

	/**
	 * Top-level folder_files lists report query type 5; RawFiles reports 0 and SubFilesBase fixes
	 * 3.
	 */
	@Override
	public int getQueryType() {
		return 5;
	}

	/**
	 * fromUri and needQualified are not read; the result is getUriForId(0), which in this base is
	 * the content URI.
	 */
	@Override
	public Uri buildUri(@NonNull Uri fromUri, boolean needQualified) {
		return getUriForId(0L);
	}

	/**
	 * The flag has no effect on file lists: the same instance comes back.
	 */
	@Override
	public LibraryEntity withFlag( boolean b ){
		return this;
	}

	/**
	 * true selects the file name column, false the title tag column.
	 */
	public static @NonNull String getNameOrTitleColumn(boolean isNameOrTitle){
		return isNameOrTitle ? "folder_files.name" : "title_tag";
	}

	/**
	 * When no preset row matches, the scalar subquery is NULL, ' | '||NULL is NULL and IFNULL
	 * turns that into '', so meta shows alone; with a preset named Rock, a meta of FLAC becomes
	 * FLAC | Rock. If several presets match, SQLite takes the first row the subquery returns.
	 */
	public String getMetaColumn() {
		// meta, followed by the name of the eq preset bound to the file, if any
		return "folder_files.meta||IFNULL(' | '||(SELECT eq_presets.name FROM eq_presets INNER JOIN eq_preset_songs ON eq_preset_songs.preset_id=eq_presets._id WHERE eq_preset_songs.file_id=folder_files._id),'')";
	}

	/**
	 * Bare column name resolved against the joined tables; RawFiles replaces it with a constant
	 * expression.
	 */
	public String getRatingColumn() {
		return "rating";
	}

	/**
	 * Artist and album expression for a list line.
	 */
	public @NonNull String getArtistAlbumExpr(boolean isNameOrTitle) {
		// Ids of 1000 are shown without the artist/album they stand for
		if( !RestLibrary.LibraryConstants.use_albumartist ){
			// Without album artists, a name list shows only artist for a file whose album_id is
			// 1000 and artist - album otherwise, e.g. Artist and Album give 'Artist - Album'; the
			// title variant always joins both. In SQL, || yields NULL if either side is NULL, so a
			// missing left-joined album empties the whole expression.
			return isNameOrTitle
					? "CASE folder_files.album_id WHEN 1000 THEN artist ELSE artist||' - '||album END"
					: "artist||' - '||album";
		} else {
			// With album artists, album_artist replaces artist unless album_artist_id is 1000, and
			// the ' - album' tail is dropped when album_id is 1000; album_artist exists only
			// because applyTables and the list queries add the album_artists join in this same
			// mode.
			return isNameOrTitle
					? "CASE folder_files.album_artist_id WHEN 1000 THEN artist ELSE album_artist END || CASE folder_files.album_id WHEN 1000 THEN '' ELSE ' - '||album END"
					: "CASE folder_files.album_artist_id WHEN 1000 THEN artist ELSE album_artist END ||' - '||album";
		}
	}

	/**
	 * Sets the join chain that buildFilesQuery also uses, adding album_artists only when
	 * use_albumartist is on; the method always returns false.
	 */
	@Override
	public boolean applyTables( SQLiteQueryBuilder builder ){
		builder.setTables("folder_files INNER JOIN folders ON folders._id=folder_id LEFT JOIN artists ON artists._id=folder_files.artist_id LEFT JOIN albums ON albums._id=folder_files.album_id"
				+ (RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));
		return false;
	}

	/**
	 * Appends the id as an already-encoded path segment and adds flt only when the filter is
	 * non-null and non-empty, e.g. id 42 with filter ab gives .../42?flt=ab, while an empty filter
	 * gives just .../42.
	 */
	public static void appendIdAndFilter(@NonNull Uri.Builder builder, long id, @Nullable CharSequence flt) {
		builder.appendEncodedPath(Long.toString(id));
		if (!TextUtils.isEmpty(flt)) {
			builder.appendQueryParameter("flt", flt.toString());
		}
	}

	/**
	 * Pairs of menu title and sort type.
	 * <br/>
	 * Must go with {@link #getSortOrderClause(int)}.
	 */
	@Override
	public @Nullable int[] getSortOptions() {
		// Even slots hold a menu string and the following slot the sort type that
		// getSortOrderClause decodes; the menu order differs from the numeric order, and type 6 is
		// not offered here because MostPlayedFiles derives it itself.
		return new int[]{
				R.string.sort_track, 0,
				R.string.sort_title, 1,
				R.string.sort_file_name, 2,
				R.string.sort_artist, 8,
				R.string.sort_album, 9,
				R.string.sort_year, 3,
				R.string.sort_date_added, 4,
				R.string.sort_rating, 5,
				R.string.sort_duration, 10,
				R.string.sort_last_played, 7
		};
	}

	/**
	 * Default sort is by track.
	 * <br/>
	 * Must go with {@link #getSortOptions()}.
	 */
	public static @NonNull String getSortOrderClause(int sortType) {
		// bit 30 reverses the order
		boolean desc = (sortType & 0x40000000) != 0;
		// Clearing bit 30 with 0xbfffffff leaves the base type: 0x40000001 gives desc true and
		// case 1, title_tag COLLATE NOCASE DESC.
		switch (sortType & 0xbfffffff) {
			case 1:  return desc ? "title_tag COLLATE NOCASE DESC" : "title_tag COLLATE NOCASE";
			case 2:  return desc ? "folder_files.name COLLATE NOCASE DESC" : "folder_files.name COLLATE NOCASE";
			case 3:  return desc ? "year DESC, title_tag" : "year, title_tag";
			// Date added, rating, play count, last played and duration invert the flag: the plain
			// type lists the highest first and the reversed flag sorts ascending. For date added,
			// sort_date_fs picks file_created_at over folder_files.created_at.
			case 4:  return !RestLibrary.LibraryConstants.sort_date_fs
					? (!desc ? "folder_files.created_at DESC, title_tag" : "folder_files.created_at, title_tag")
					: (!desc ? "file_created_at DESC, title_tag" : "file_created_at, title_tag");
			case 5:  return desc ? "rating, title_tag" : "rating DESC, title_tag";
			case 6:  return desc ? "folder_files.played_times, title_tag" : "folder_files.played_times DESC, title_tag";
			case 7:  return desc ? "folder_files.played_at, title_tag" : "folder_files.played_at DESC, title_tag";
			// The artist and album orders take their leading column from ArtistsSource and
			// AlbumList, and the album order keeps track order within an album before the title.
			case 8:  return desc ? ArtistsSource.getSortColumn() + " DESC, title_tag COLLATE NOCASE DESC" : ArtistsSource.getSortColumn() + ", title_tag COLLATE NOCASE";
			case 9:  return desc ? AlbumList.getAlbumSortField() + " DESC, track_tag DESC, title_tag COLLATE NOCASE DESC" : AlbumList.getAlbumSortField() + ", track_tag, title_tag COLLATE NOCASE";
			case 10: return desc ? "duration, title_tag COLLATE NOCASE DESC" : "duration DESC, title_tag COLLATE NOCASE";
		}
		// Type 0 and any unmatched type fall back to track order; RawFiles' -1 has bit 30 set and
		// masks to 0xbfffffff, giving track_tag DESC, title_tag COLLATE NOCASE DESC.
		return desc ? "track_tag DESC, title_tag COLLATE NOCASE DESC" : "track_tag, title_tag COLLATE NOCASE";
	}

	/**
	 * Used by Files. It sets the join chain and hides rows with a cue_folder_id through the
	 * builder's own where unless show_cue_source is on. It then adds LIKE clauses over
	 * searchColumns to selection and selArgs for the filter and stores the ORDER BY in
	 * urlParams[1], so urlParams needs at least two slots.
	 */
	protected static String[] buildFilesQuery(SQLiteQueryBuilder builder, String filter, StringBuilder selection, ArrayList selArgs, String[] urlParams, int sort){
		builder.setTables("folder_files INNER JOIN folders ON folders._id=folder_id LEFT JOIN artists ON artists._id=folder_files.artist_id LEFT JOIN albums ON albums._id=folder_files.album_id"
				+ (RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));
		if( !RestLibrary.LibraryConstants.show_cue_source ){
			builder.appendWhere("folder_files.cue_folder_id IS NULL");
		}
		RestLibrary.appendLikeClauses(filter, searchColumns, selection, selArgs);
		urlParams[1] = getSortOrderClause(sort);
		return idProjection;
	}

	/**
	 * Columns matched by the filter in buildFilesQuery; searchColumnsAlbumArtist holds the same
	 * set with album_artist in place of artist.
	 */
	public static final String[] searchColumns = new String[]{
			"title_tag",
			"album",
			"artist"
	};
	public static final String[] searchColumnsAlbumArtist = new String[]{
			"title_tag",
			"album",
			"album_artist"
	};

	/**
	 * Appends a where clause matching the file by its name and folder path.
	 * With matchPathSuffix, only the end of the folder path has to match.
	 */
	public static boolean appendFilePathWhere(@NonNull StringBuilder sWhere, @NonNull ArrayList selArgs, @Nullable String path, boolean matchPathSuffix) {
		// A null or empty path appends nothing, adds no args and returns false.
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		String parent;
		String name;
		// A real path checked exactly must exist, be readable and be non-empty, and its canonical
		// form is then split into folder and name; virtual paths and suffix matches are split as
		// text without touching the file system.
		if (!PathUtils.isVirtualPath(path) && !matchPathSuffix) {
			File file = new File(path);
			if (!file.exists() || !file.canRead() || file.length() == 0L) {
				return false;
			}
			try {
				file = file.getCanonicalFile();
			} catch (IOException e) {
				Log.e("RestFilesBase", "", e);
			}
			parent = file.getParent();
			name = file.getName();
		} else {
			parent = DataUtils.getDirectoryPart(path);
			name = DataUtils.getFileName(path);
		}
		String folderPath = DataUtils.withTrailingSlash(parent);
		// Two placeholders, name first and folder second, match the two args added below. With a
		// suffix match, a folderPath of 5 characters such as /a/b/ produces SUBSTR(folders.path,
		// -5)=?, so only the last 5 characters are compared, case-insensitively. The clause is
		// appended without a leading AND, so a caller with a non-empty sWhere adds its own joiner.
		sWhere.append("folder_files.name=? COLLATE NOCASE AND "
				+ (matchPathSuffix ? " SUBSTR(folders.path, -" + folderPath.length() + ")=? COLLATE NOCASE"
						: " folders.path=? COLLATE NOCASE"));
		selArgs.add(name);
		selArgs.add(folderPath);
		return true;
	}

	/**
	 * Deletes from getTableName(), so RawFiles removes raw_files rows; SQLiteDatabase.delete with
	 * a null filter deletes every row of that table, and the row count is returned.
	 */
	public final int deleteRows(@NonNull SQLiteDatabase db, @Nullable String filter, String[] mWhereClause) {
		return db.delete(getTableName(), filter, mWhereClause);
	}

	/**
	 * Builds time | type [| rate khz] [| bits suffix]. A non-empty tag_type wins over the
	 * extension table, an out-of-range type adds no type part, and rate and bit depth appear only
	 * from 96000 Hz and 24 bits up: 96000 and 24 add both parts, while 44100 and 16 add neither.
	 */
	public static void appendDetailsLong(@NonNull StringBuilder sb, @NonNull String bitsSuffix, @NonNull String khz, int type, @Nullable String tag_type, int duration, int sampleRate, int bits){
		DataUtils.appendTimeMillis(sb, duration, true);

		if(tag_type != null && tag_type.length() > 0) {
			sb.append(" | ").append(tag_type);
		} else if(type >= 0 && type < AudioExtensions.AUDIO_EXTENSIONS.length) {
			sb.append(" | ").append(AudioExtensions.AUDIO_EXTENSIONS[type]);
		}

		if(sampleRate >= 96000) {
			sb.append(" | ").append(DataUtils.formatSampleRate(sampleRate)).append(khz);
		}
		if(bits >= 24) {
			sb.append(" | ").append(bits).append(bitsSuffix);
		}
	}

	/**
	 * Always appends ' | ' and hz after the time, then copies tag_type from its first ' | '
	 * onward, separator included; 'FLAC | 24 bit' adds ' | 24 bit', while a tag_type without the
	 * separator, or null, adds nothing more.
	 */
	public static void appendDetailsShort(@NonNull StringBuilder sb, @Nullable String tag_type, @NonNull String hz, int duration) {
		DataUtils.appendTimeMillis(sb, duration, true);
		sb.append(" | ").append(hz);
		if(tag_type != null) {
			int extSep = tag_type.indexOf(" | ");
			if(extSep != -1) {
				sb.append(tag_type.substring(extSep));
			}
		}
	}

	/**
	 * Appends an IN() clause for the id range, with cue ids matched against the parent.
	 */
	public boolean appendIdsWhere(@NonNull long[] ids, int start, int len, int cuesCount, @NonNull StringBuilder sWhere, StringBuilder sOrder) {
		// parent supplies the id column matched by cue ids and the leading sort clause.
		LibraryEntity parent = getParentEntity();
		if( cuesCount > 0 ){
			// With cue ids, the range must hold only cue ids: if len differs from cuesCount,
			// nothing is appended and false is returned. The cue branch therefore consumes the
			// whole range, and the plain id clause below runs only when cuesCount is zero or
			// negative.
			if( len != cuesCount ){
				return false;
			}
			// A single id of 0 with cuesCount 1 skips the parent IN clause; otherwise the first
			// cuesCount ids from start are matched against the parent's id column.
			if( cuesCount != 1 || ids.length != 1 || ids[ 0 ] != 0L ) {
				cuesCount = Math.min(len, cuesCount);
				RestLibrary.appendInClauseRange(sWhere, parent.getIdColumn(), ids, start, cuesCount);
			}

			// Folders.FolderFiles also matches, joined by OR, files whose cue_folder_id is among
			// the same ids.
			if( this instanceof Folders.FolderFiles ){
				sWhere.append(" OR ");
				RestLibrary.appendInClauseRange(sWhere, "cue_folder_id", ids, start, cuesCount);
			}
			len -= cuesCount;
			start += cuesCount;
		}
		// Without cues, ids from start for len entries go into an IN clause on this entity's id
		// column; a start at or past the array end adds nothing yet still returns true, leaving
		// sWhere empty.
		if( len > 0 && start < ids.length ){
			if( cuesCount > 0 ){
				sWhere.append(" OR ");
			}
			RestLibrary.appendInClauseRange(sWhere, getIdColumn(), ids, start, len);
		}
		// The parent's sort comes first, then this list's, joined by a comma: a parent clause P
		// with this list on sort type 2 gives P,folder_files.name COLLATE NOCASE.
		if( parent instanceof LibraryEntity.SortSpec ){
			LibraryEntity.SortSpec sortSpec = (LibraryEntity.SortSpec) parent;
			sOrder.append(sortSpec.getSortClause(sortSpec.getSortOrder())).append(",");
		}
		sOrder.append(getSortClause(getSortOrder()));
		return true;
	}

	@Override
	public Cursor queryCursor(RestProvider provider, UriAndIds q, int ungrouped) {
		// Both query paths hand this entity to MassOps as QueryByIds, so every subclass must
		// implement that interface or the cast throws ClassCastException.
		return MassOps.queryByUriAndIds(provider, q, ungrouped, (LibraryEntity.QueryByIds) this);
	}

	public @Nullable Cursor queryIds(@NonNull RestProvider provider, @NonNull Uri uri, @NonNull long[] ids, int start, int len, int cuesCount, int ungrouped) {
		return MassOps.queryByIds(provider, uri, ids, start, len, cuesCount, ungrouped, (LibraryEntity.QueryByIds) this);
	}

	@Override
	public @Nullable IdList queryListItems(@NonNull RestProvider provider, @NonNull UriAndIds q) {
		// An empty id array returns null at once; otherwise the whole array is queried, with the
		// count of leading cue ids read from extraParams under num_cats, or 0 when extraParams is
		// null.
		long[] ids = q.ids;
		if(ids.length == 0) {
			return null;
		}
		int cuesCount = 0;
		if(q.extraParams != null) {
			cuesCount = q.extraParams.getInt("num_cats");
		}
		return queryItems(provider, q.uri, ids, 0, ids.length, cuesCount);
	}

	/**
	 * Queries the items for the ids; conflicting rows found while collecting are deleted.
	 */
	public @Nullable
	IdList queryItems(@NonNull RestProvider provider, @NonNull Uri uri, @NonNull long[] ids, int start, int len, int cuesCount) {
		// The capacity allows about five characters per id plus room for the column name; the
		// builder grows if that falls short.
		StringBuilder sWhere = new StringBuilder(ids.length * 5 + 64);
		StringBuilder sOrder = new StringBuilder();
		if( !appendIdsWhere(ids, start, len, cuesCount, sWhere, sOrder) ){
			return null;
		}
		// The query runs with null selection args, so sWhere must carry its values inline.
		Cursor cursor = provider.query(uri, MassOps.projectionFor(this), sWhere.toString(), null, sOrder.toString());
		// A null cursor returns null, and an empty cursor is closed first and then returns null as
		// well.
		if( cursor == null){
			return null;
		}
		if(cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		// collectEntities either returns ids to remove or throws a ConflictException carrying
		// them. Both end up in cds, so a single delete path handles them, and the exception is
		// kept to be rethrown after cleanup.
		MassOps.ConflictException ce = null;
		IdList cds;
		try {
			cds = MassOps.collectEntities( this, cursor, provider );
		} catch( MassOps.ConflictException e ){
			ce = e;
			cds = e.conflicts;
		}
		int deletedRows = 0;
		if( cds != null && cds.len > 0 ){
			// sWhere is reused: it is cleared, refilled with an IN clause over the first cds.len
			// ids and then passed to a provider delete on the same uri.
			sWhere.setLength(0);
			RestLibrary.appendInClauseRange(sWhere, getIdColumn(), cds.ids, 0, cds.len );
			deletedRows = provider.delete( uri, sWhere.toString(), null);
		}
		// Counts are fixed only when rows were deleted; otherwise cds becomes null, so a non-null
		// result means at least one row was deleted.
		if( deletedRows > 0 ){
			RestLibrary.fixDatabaseCounts(Utils.checkNotNull(provider.getWritableDatabase()));
		} else {
			cds = null;
		}
		// The cursor is closed before a pending ConflictException is rethrown, so the exception
		// path does not leave the cursor open.
		cursor.close();
		if( ce != null ){
			throw ce;
		}
		return cds;
	}

	/**
	 * Returns the position of the uri's item among this entity's items, or -1.
	 */
	public int resolveFolderId(@NonNull RestProvider provider, @NonNull Uri uri, int folderId, int folderSel) {
		// Resolution runs when folderId is 0, or when folderSel is neither 0 nor 3, since && binds
		// tighter than ||; otherwise folderId returns unchanged. A match type of 0, which RawFiles
		// always reports, or a null cursor gives -1. Otherwise the ids under the uri without its
		// fragment are scanned for in_id, with folderId passed on to DataUtils.findPositionById.
		if(folderId == 0L || folderSel != 0 && folderSel != 3) {
			long in_id = getMatchType(uri);
			if(in_id == 0L) {
				folderId = -1;
			} else {
				Cursor cursor = provider.query(Utils.nonNull(RestLibrary.stripFragment(uri).build()), new String[]{getIdColumn()}, null, null, null);
				if(cursor != null) {
					folderId = DataUtils.findPositionById(cursor, 0, in_id, folderId, -1, -1, false);
					cursor.close();
				} else {
					folderId = -1;
				}
			}
		}
		return folderId;
	}

	/**
	 * The entity whose rows the list shows: the top-level lists return themselves, while
	 * FilesSourceBase returns its parent.
	 */
	public abstract @NonNull LibraryEntity getSource();

	/**
	 * Lists rows of raw_files rather than folder_files, with its own URI, id column, meta and a
	 * constant rating; it keeps no sort order or zoom, and its query orders rows by _id.
	 */
	public static final class RawFiles extends RestFilesBase implements LibraryEntity.QueryByIds, LibraryEntity.DeleteHook, LibraryEntity.Positioned {
		private static final String[] rawIdProjection = {"raw_files._id"};
		private @NonNull final Uri rawFilesUri;

		public RawFiles( @NonNull RestLibrary library ){
			super( library );
			// The URI is built once from the library's content URI plus one segment, and each
			// concrete top-level list below builds its own the same way.
			rawFilesUri = library.getContentUri().buildUpon().appendEncodedPath("raw_files").build();
		}

		@Override
		public final int getMinDepth() {
			return 2;
		}

		@Override
		public final void registerUris(UriHandler.UriRegistry um) {
			// Registers a list path and an item path with an id; getUriCode returns the list code,
			// and isValidSelector accepts only the item code.
			um.addUri("raw_files", 268435517, this);
			um.addUri("raw_files/#", 805306430, this);
		}

		@Override
		protected final boolean isValidSelector(int matchCode) { return matchCode == 805306430; }
		@Override
		public final int getUriCode() { return 268435517; }

		@Override
		public final int getTitleRes() { return R.string.raw_files; }
		@Override
		public final int getColorRes() {
			return R.attr.color_raw_files;
		}
		@Override
		public final Uri getContentUri() {
			return rawFilesUri;
		}

		@Override
		public final @NonNull LibraryEntity getParentEntity() {
			return library;
		}

		@Override
		public final @NonNull LibraryEntity getSource(){
			return this;
		}

		@Override
		public final Uri getParentUri(Uri uri) {
			return library.getContentUri();
		}
		@Override
		public final Uri getRootUri(Uri uri) {
			return library.getContentUri();
		}

		/**
		 * Always 0, so resolveFolderId gives -1 for raw files whenever it resolves.
		 */
		@Override
		public final long getMatchType(Uri uri) {
			return 0L;
		}

		@Override
		public final Object accept(Visitor v, Object arg) {
			return v.visitRawFiles(this, arg);
		}

		@Override
		public final String getPathSegment() { return "raw_files"; }

		@Override
		protected final String getTableName() {
			return "raw_files";
		}

		@Override
		public final String getIdColumn() {
			return "raw_files._id";
		}

		@Override
		public final String getTableKey() {
			return "raw_files._id";
		}

		@Override
		public final String getMetaColumn() {
			return "raw_files.meta";
		}

		@Override
		public final String getRatingColumn() {
			// Every raw row reports a rating of -1 under the alias rating, so code that reads a
			// rating column still finds one.
			return "-1 AS rating";
		}

		@Override
		public final boolean matchesFilesPath(@NonNull Uri uri) {
			String path = uri.getEncodedPath();
			// Same test as the base, with raw_files as the final segment.
			return path.endsWith("/raw_files") || path.endsWith("/raw_files/");
		}

		@Override
		public final String getArtistAlbumExpr(boolean isNameOrTitle) {
			return "raw_files.artist_tag||' - '||raw_files.album_tag";
		}

		/**
		 * Fixed at -1, and setSortOrder discards changes; getSortOrderClause turns -1 into a
		 * reversed track order.
		 */
		@Override
		public final int getSortOrder() {
			return -1;
		}

		@Override
		public final void setSortOrder(int sortType) {}

		@Override
		public final int getListZoom() {
			return 0;
		}

		@Override
		public final void setListZoom(int listZoom) {}

		@Override
		public final int getQueryType() {
			return 0;
		}

		@Override
		public final LibraryEntity withFlag( boolean b ){
			return this;
		}

		@Override
		public final boolean applyTables( SQLiteQueryBuilder builder ){
			builder.setTables("raw_files");
			return false;
		}

		@Override
		public final String[] buildQuery(Uri uri, SQLiteQueryBuilder builder, String filter, StringBuilder sWhere, ArrayList selArgs, String[] urlParams) {
			builder.setTables("raw_files");
			urlParams[1] = "_id";
			return rawIdProjection;
		}

		@Override
		public final String[] buildQueryArgs(Uri meta, SQLiteQueryBuilder builder, ArrayList selArgs, String[] urlParams) {
			return buildQuery(meta, builder, null, null, selArgs, urlParams);
		}

		@Override
		public final int[] getDescRes(){ return R.styleable.files_list; }
	}

	/**
	 * Lists folder_files rows whose duration is at least long_files_min_duration, using the shared
	 * join chain and its own stored sort and zoom.
	 */
	public static final class LongFiles extends RestFilesBase implements LibraryEntity.QueryByIds, LibraryEntity.DeleteHook, LibraryEntity.Positioned {
		private @NonNull final Uri longUri;

		public LongFiles( @NonNull RestLibrary library ){
			super( library );
			longUri = library.getContentUri().buildUpon().appendEncodedPath("long").build();
		}

		@Override
		public final void registerUris(UriHandler.UriRegistry um) {
			um.addUri("long", 268435511, this);
			um.addUri("long/#", 805306424, this);
		}

		@Override
		public final int getUriCode() { return 268435511; }
		@Override
		protected final boolean isValidSelector(int matchCode) { return matchCode == 805306424; }
		@Override
		public final String getPathSegment() { return "long"; }

		@Override
		public final int getTitleRes() { return R.string.long_files; }
		@Override
		public final int[] getDescRes(){ return R.styleable.long_files_list; }
		@Override
		public final int getColorRes() {
			return R.attr.color_long_files;
		}
		@Override
		public final Uri getContentUri() {
			return longUri;
		}

		@Override
		public final @NonNull LibraryEntity getParentEntity() {
			return library;
		}

		@Override
		public final @NonNull LibraryEntity getSource(){
			return this;
		}

		/**
		 * Returns the list's URI code instead of a value read from uri; the recently played,
		 * recently added, rated, most played and plain files lists do the same with their own
		 * codes.
		 */
		@Override
		public final long getIdFromUri(Uri uri) {
			return 268435511L;
		}
		/**
		 * Reads the item id from path segment index 1 of the uri.
		 */
		@Override
		public final long getMatchType(Uri uri) {
			return RestLibrary.getPathSegmentId(1, uri);
		}
		@Override
		public final Uri getParentUri(Uri uri) {
			return library.getContentUri();
		}
		@Override
		public final Uri getRootUri(Uri uri) {
			return library.getContentUri();
		}

		@Override
		public final Object accept(Visitor v, Object arg) {
			return v.visitLongFiles(this, arg);
		}

		@Override
		public final int getSortOrder() {
			return RestLibrary.LibraryConstants.long_files_sort;
		}

		@Override
		public final void setSortOrder(int sortType) {
			RestLibrary.LibraryConstants.long_files_sort = sortType;
		}

		@Override
		public final int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_long_files;
		}

		@Override
		public final void setListZoom(int listZoomLongFiles) {
			RestLibrary.LibraryConstants.list_zoom_long_files = listZoomLongFiles;
		}

		@Override
		public final String[] buildQuery(Uri uri, SQLiteQueryBuilder builder, String filter, StringBuilder sWhere, ArrayList selArgs, String[] urlParams) {
			builder.setTables("folder_files INNER JOIN folders ON folders._id=folder_id LEFT JOIN artists ON artists._id=folder_files.artist_id LEFT JOIN albums ON albums._id=folder_files.album_id"
					+ (RestLibrary.LibraryConstants.use_albumartist ? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));
			// appendWhere concatenates raw text, so the AND follows the cue condition only when
			// that condition is written; the result is folder_files.cue_folder_id IS NULL AND
			// duration>=N, or duration>=N alone. N is written into the SQL as text rather than
			// bound, and filter and sWhere are not read.
			if( !RestLibrary.LibraryConstants.show_cue_source){
				builder.appendWhere("folder_files.cue_folder_id IS NULL");
				builder.appendWhere(" AND ");
			}

			builder.appendWhere("duration");
			builder.appendWhere(">=");
			builder.appendWhere(String.valueOf(RestLibrary.LibraryConstants.long_files_min_duration));
			// The sort comes from the stored long_files_sort through getSortClause.
			urlParams[1] = getSortClause(RestLibrary.LibraryConstants.long_files_sort);
			return idProjection;
		}

		@Override
		public final String[] buildQueryArgs(Uri meta, SQLiteQueryBuilder builder, ArrayList selArgs, String[] urlParams) {
			return buildQuery(meta, builder, null, null, selArgs, urlParams);
		}
	}

	/**
	 * Lists the most recently played files, capped by a limit and cut off at a start time that
	 * resetState moves to the current time.
	 */
	public static final class RecentlyPlayedFiles extends RestFilesBase implements LibraryEntity.Zoomable, LibraryEntity.QueryByIds, LibraryEntity.DeleteHook, LibraryEntity.DbPredicate, LibraryEntity.Positioned {
		private @NonNull final Uri recentlyPlayedUri;

		public RecentlyPlayedFiles( @NonNull RestLibrary library ){
			super( library );
			recentlyPlayedUri = library.getContentUri().buildUpon().appendEncodedPath("recently_played").build();
		}

		@Override
		public final void registerUris(UriHandler.UriRegistry um) {
			um.addUri("recently_played", 268435514, this);
			um.addUri("recently_played/#", 805306425, this);
		}

		@Override
		public final int getUriCode() { return 268435514; }
		@Override
		protected final boolean isValidSelector(int matchCode) { return matchCode == 805306425; }
		@Override
		public final String getPathSegment() { return "recently_played"; }

		@Override
		public final int getTitleRes() { return R.string.recently_played; }
		@Override
		public final int[] getDescRes(){ return R.styleable.recently_played_list; }

		@Override
		public final int getIconAttr() {
			return R.attr.ic_recently_played;
		}

		@Override
		public final int getColorRes() {
			return R.attr.color_recently_played;
		}
		@Override
		public final Uri getContentUri() {
			return recentlyPlayedUri;
		}

		@Override
		public final long getIdFromUri(Uri uri) {
			return 268435514L;
		}
		@Override
		public final long getMatchType(Uri uri) {
			return RestLibrary.getPathSegmentId(1, uri);
		}

		@Override
		public final @NonNull LibraryEntity getParentEntity() {
			return library;
		}

		@Override
		public final @NonNull LibraryEntity getSource(){
			return this;
		}

		@Override
		public final Uri getParentUri(Uri uri) {
			return library.getContentUri();
		}
		@Override
		public final Uri getRootUri(Uri uri) {
			return library.getContentUri();
		}

		@Override
		public final Object accept(Visitor v, Object arg) {
			return v.visitRecentlyPlayedFiles(this, arg);
		}

		@Override
		public final int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_recently_played_files;
		}

		@Override
		public final void setListZoom( int zoom ){
			RestLibrary.LibraryConstants.list_zoom_recently_played_files = zoom;
		}

		@Override
		public final int getSortOrder() {
			return RestLibrary.LibraryConstants.recently_played_files_sort;
		}

		@Override
		public final void setSortOrder(int sortType) {
			RestLibrary.LibraryConstants.recently_played_files_sort = sortType;
		}

		/**
		 * Values below 2 are raised to 2, so a stored 0 gives 2; buildQuery applies the same
		 * floor.
		 */
		@Override
		public final int getLimit() {
			return Math.max(2, RestLibrary.LibraryConstants.recently_played_files_limit);
		}

		@Override
		public final void setLimit(int recentlyPlayedFilesLimit) {
			RestLibrary.LibraryConstants.recently_played_files_limit = recentlyPlayedFilesLimit;
		}

		/**
		 * Resets the list on next queries
		 */
		@Override
		public final boolean resetState( @NonNull SQLiteDatabase db ) {
			// Stores the current time in seconds since the epoch; later buildQuery calls keep only
			// rows whose played_at is strictly greater. The database is not touched, and the
			// result is always true.
			RestLibrary.LibraryConstants.recently_played_from = System.currentTimeMillis() / 1000L;
			return true;
		}

		@Override
		public final String[] buildQuery(Uri origOrPermanentUri, SQLiteQueryBuilder builder, String filter, StringBuilder sWhere, ArrayList selArgs, String[] urlParams) {
			// The inner SELECT picks rows first, newest play first and capped by the limit, and is
			// aliased back to folder_files so the shared joins and qualified columns work
			// unchanged. The chosen sort in urlParams[1] then reorders only those rows, e.g. limit
			// 100 with title sort shows the 100 latest plays alphabetically.
			StringBuilder sql = new StringBuilder("(SELECT * FROM folder_files");
			boolean wherePresent = false;
			if( !RestLibrary.LibraryConstants.show_cue_source ){
				sql.append(" WHERE folder_files.cue_folder_id IS NULL");
				wherePresent = true;
			}
			long recentlyPlayedFrom = RestLibrary.LibraryConstants.recently_played_from;
			// A cut-off of 0 adds no time filter; otherwise the value goes into selArgs to bind
			// the ? inside the table expression.
			if( recentlyPlayedFrom != 0L ){
				sql.append( wherePresent ? " AND " : " WHERE ");
				sql.append("folder_files.played_at>?");
				selArgs.add(Long.toString(recentlyPlayedFrom));
			}
			sql.append(" ORDER BY ");
			sql.append("folder_files.played_at DESC");
			final int limit = Math.max(2, RestLibrary.LibraryConstants.recently_played_files_limit);
			// Integer.MAX_VALUE leaves the subquery unlimited; any other value, at least 2 after
			// the floor, becomes a LIMIT.
			if(limit != Integer.MAX_VALUE) {
				sql.append(" LIMIT ").append(limit);
			}
			sql.append(") AS folder_files INNER JOIN folders ON folders._id=folder_id LEFT JOIN artists ON artists._id=folder_files.artist_id LEFT JOIN albums ON albums._id=folder_files.album_id");
			if( RestLibrary.LibraryConstants.use_albumartist ){
				sql.append(" LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id");
			}
			builder.setTables(sql.toString());
			urlParams[1] = getSortClause(RestLibrary.LibraryConstants.recently_played_files_sort);

			return idProjection;
		}

		@Override
		public final String[] buildQueryArgs(Uri meta, SQLiteQueryBuilder builder, ArrayList selArgs, String[] urlParams) {
			return buildQuery(meta, builder, null, null, selArgs, urlParams);
		}
	}

	/**
	 * Same shape as the recently played list, keyed on the creation time that sort_date_fs
	 * selects.
	 */
	public static final class RecentlyAddedFiles extends RestFilesBase implements LibraryEntity.Zoomable, LibraryEntity.QueryByIds, LibraryEntity.DeleteHook, LibraryEntity.DbPredicate, LibraryEntity.Positioned {
		private @NonNull final Uri recentlyAddedUri;

		public RecentlyAddedFiles( @NonNull RestLibrary library ){
			super( library );
			recentlyAddedUri = library.getContentUri().buildUpon().appendEncodedPath("recently_added").build();
		}

		@Override
		public final void registerUris(UriHandler.UriRegistry um) {
			um.addUri("recently_added", 268435509, this);
			um.addUri("recently_added/#", 805306422, this);
		}

		@Override
		public final int getUriCode() { return 268435509; }
		@Override
		protected final boolean isValidSelector(int matchCode) { return matchCode == 805306422; }
		@Override
		public final String getPathSegment() { return "recently_added"; }

		@Override
		public final int getTitleRes() { return R.string.recently_added; }
		@Override
		public final int[] getDescRes(){ return R.styleable.recently_added_list; }
		@Override
		public final int getColorRes() {
			return R.attr.color_recently_added;
		}
		@Override
		public final Uri getContentUri() {
			return recentlyAddedUri;
		}

		@Override
		public final @NonNull LibraryEntity getParentEntity() {
			return library;
		}

		@Override
		public final @NonNull LibraryEntity getSource(){
			return this;
		}

		@Override
		public final long getIdFromUri(Uri uri) {
			return 268435509L;
		}
		@Override
		public final long getMatchType(Uri uri) {
			return RestLibrary.getPathSegmentId(1, uri);
		}

		@Override
		public final Uri getParentUri(Uri uri) {
			return library.getContentUri();
		}
		@Override
		public final Uri getRootUri(Uri uri) {
			return library.getContentUri();
		}

		@Override
		public final Object accept(Visitor v, Object arg) {
			return v.visitRecentlyAddedFiles(this, arg);
		}

		@Override
		public final int getSortOrder() {
			return RestLibrary.LibraryConstants.recently_added_files_sort;
		}

		@Override
		public final void setSortOrder(int sortType) {
			RestLibrary.LibraryConstants.recently_added_files_sort = sortType;
		}

		@Override
		public final int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_recently_added_files;
		}

		@Override
		public final void setListZoom(int listZoom) {
			RestLibrary.LibraryConstants.list_zoom_recently_added_files = listZoom;
		}

		@Override
		public final int getLimit() {
			return Math.max(2, RestLibrary.LibraryConstants.recently_added_files_limit);
		}

		@Override
		public final void setLimit(int recentlyAddedFilesLimit) {
			RestLibrary.LibraryConstants.recently_added_files_limit = recentlyAddedFilesLimit;
		}

		@Override
		public final boolean resetState( @NonNull SQLiteDatabase db ) {
			// Same reset as the recently played list, on the recently added cut-off; it always
			// returns true.
			RestLibrary.LibraryConstants.recently_added_from = System.currentTimeMillis() / 1000L;
			return true;
		}

		@Override
		public final String[] buildQuery(Uri origOrPermanentUri, SQLiteQueryBuilder builder, String filter, StringBuilder sWhere, ArrayList selArgs, String[] urlParams) {
			StringBuilder sql = new StringBuilder("(SELECT * FROM folder_files");
			boolean wherePresent = false;
			if( !RestLibrary.LibraryConstants.show_cue_source ){
				sql.append(" WHERE folder_files.cue_folder_id IS NULL");
				wherePresent = true;
			}
			// With sort_date_fs on, both the cut-off and the newest-first order use
			// file_created_at, otherwise folder_files.created_at, so the filter and the cap read
			// the same column; the cut-off applies only when it is above 0.
			if( RestLibrary.LibraryConstants.recently_added_from > 0L ){
				sql.append( wherePresent ? " AND " : " WHERE ")
						.append( RestLibrary.LibraryConstants.sort_date_fs ? "file_created_at" : "folder_files.created_at").append(">?");
				selArgs.add(Long.toString(RestLibrary.LibraryConstants.recently_added_from));
			}
			sql.append( " ORDER BY " );
			if( RestLibrary.LibraryConstants.sort_date_fs ){
				sql.append( "file_created_at DESC" );
			} else {
				sql.append( "folder_files.created_at DESC" );
			}
			final int limit = Math.max(2, RestLibrary.LibraryConstants.recently_added_files_limit);
			if(limit != Integer.MAX_VALUE) {
				sql.append(" LIMIT ").append(limit);
			}

			sql.append(") AS folder_files INNER JOIN folders ON folders._id=folder_id LEFT JOIN artists ON artists._id=folder_files.artist_id LEFT JOIN albums ON albums._id=folder_files.album_id");
			if( RestLibrary.LibraryConstants.use_albumartist ){
				sql.append(" LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id");
			}
			builder.setTables(sql.toString());
			urlParams[1] = getSortClause(RestLibrary.LibraryConstants.recently_added_files_sort);

			return idProjection;
		}

		@Override
		public final String[] buildQueryArgs(Uri meta, SQLiteQueryBuilder builder, ArrayList selArgs, String[] urlParams) {
			return buildQuery(meta, builder, null, null, selArgs, urlParams);
		}
	}

	/**
	 * Lists files whose rating is exactly 1, with a fixed title sort and, through RatedFilesBase,
	 * an empty sort menu.
	 */
	public static final class LowRatedFiles extends RatedFilesBase {
		private @NonNull final Uri lowRatedUri;

		public LowRatedFiles( @NonNull RestLibrary library ){
			super( library );
			lowRatedUri = library.getContentUri().buildUpon().appendEncodedPath("low_rated").build();
		}

		@Override
		public final void registerUris(UriHandler.UriRegistry um) {
			um.addUri("low_rated", 268435506, this);
			um.addUri("low_rated/#", 805306419, this);
		}

		@Override
		public final int getUriCode() { return 268435506; }
		@Override
		protected final boolean isValidSelector(int matchCode) { return matchCode == 805306419; }
		@Override
		public final String getPathSegment() { return "low_rated"; }

		@Override
		public final int getTitleRes() { return R.string.low_rated; }
		@Override
		public final int[] getDescRes(){ return R.styleable.low_rated_list; }
		@Override
		public final int getColorRes() {
			return R.attr.color_low_rated;
		}
		@Override
		public final Uri getContentUri() {
			return lowRatedUri;
		}

		@Override
		public final long getIdFromUri(Uri uri) {
			return 268435506L;
		}

		@Override
		public final Object accept(Visitor v, Object arg) {
			return v.visitLowRatedFiles(this, arg);
		}

		@Override
		public final int getLimit() {
			return Math.max(2, RestLibrary.LibraryConstants.low_rated_files_limit);
		}

		@Override
		public final void setLimit(int lowRatedFilesLimit) {
			RestLibrary.LibraryConstants.low_rated_files_limit = lowRatedFilesLimit;
		}

		/**
		 * Fixed sort type 1, title_tag COLLATE NOCASE, the same clause buildQuery stores in
		 * urlParams[1].
		 */
		@Override
		public final int getSortOrder() {
			return 1;
		}

		@Override
		public final int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_low_rated_files;
		}

		@Override
		public final void setListZoom(int listZoomLowRatedFiles) {
			RestLibrary.LibraryConstants.list_zoom_low_rated_files = listZoomLowRatedFiles;
		}

		@Override
		public final String[] buildQuery(Uri origOrPermanentUri, SQLiteQueryBuilder builder, String filter, StringBuilder sWhere, ArrayList selArgs, String[] urlParams) {
			// urlParams[2] must be empty, or an AssertionError is thrown before any SQL is built;
			// the top rated and most played lists check the same.
			if( Utils.isNotEmpty(urlParams[2]) ){
				throw new AssertionError(urlParams[2]);
			}

			// The WHERE is always opened, and the rating condition closes it whether or not the
			// cue condition and its AND came first; with show_cue_source off, the subquery reads
			// WHERE folder_files.cue_folder_id IS NULL AND rating=1.
			StringBuilder sql = new StringBuilder("(SELECT * FROM folder_files WHERE ");
			if( !RestLibrary.LibraryConstants.show_cue_source ){
				sql.append( "folder_files.cue_folder_id IS NULL" );
				sql.append( " AND " );
			}
			sql.append("rating=1");
			// The floor of 2 matches getLimit.
			final int limit = Math.max(2, RestLibrary.LibraryConstants.low_rated_files_limit);
			if(limit != Integer.MAX_VALUE) {
				sql.append(" LIMIT ").append(limit);
			}

			sql.append(") AS folder_files INNER JOIN folders ON folders._id=folder_id LEFT JOIN artists ON artists._id=folder_files.artist_id LEFT JOIN albums ON albums._id=folder_files.album_id");
			if( RestLibrary.LibraryConstants.use_albumartist ){
				sql.append(" LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id");
			}
			builder.setTables(sql.toString());
			urlParams[1] = getSortOrderClause(1);

			return idProjection;
		}
	}

	/**
	 * Lists files rated above 1, keeping the most played of them up to the limit and showing them
	 * in rating order.
	 */
	public static final class TopRatedFiles extends RatedFilesBase {
		private @NonNull final Uri topRatedUri;

		public TopRatedFiles( @NonNull RestLibrary library ){
			super( library );
			topRatedUri = library.getContentUri().buildUpon().appendEncodedPath("top_rated").build();
		}

		@Override
		public final void registerUris(UriHandler.UriRegistry um) {
			um.addUri("top_rated", 268435504, this);
			um.addUri("top_rated/#", 805306414, this);
		}

		@Override
		public final int getUriCode() { return 268435504; }
		@Override
		protected final boolean isValidSelector(int matchCode) { return matchCode == 805306414; }
		@Override
		public final String getPathSegment() { return "top_rated"; }

		@Override
		public final int getTitleRes() { return R.string.top_rated; }
		@Override
		public final int[] getDescRes(){ return R.styleable.top_rated_list; }
		@Override
		public final int getColorRes() {
			return R.attr.color_top_rated;
		}
		@Override
		public final Uri getContentUri() {
			return topRatedUri;
		}

		/**
		 * Gives the same result as the inherited buildUri: the content URI, whatever fromUri
		 * holds.
		 */
		@Override
		public final Uri buildUri(@NonNull Uri fromUri, boolean needQualified) {
			return getUriForId(0L);
		}

		@Override
		public final long getIdFromUri(Uri uri) {
			return 268435504L;
		}

		@Override
		public final Object accept(Visitor v, Object arg) {
			return v.visitTopRatedFiles(this, arg);
		}

		@Override
		public final int getLimit() {
			return Math.max(2, RestLibrary.LibraryConstants.top_rated_files_limit);
		}

		@Override
		public final void setLimit(int topRatedFilesLimit) {
			RestLibrary.LibraryConstants.top_rated_files_limit = topRatedFilesLimit;
		}

		/**
		 * Fixed sort type 5, which getSortOrderClause turns into rating DESC, title_tag.
		 */
		@Override
		public final int getSortOrder() {
			return 5;
		}

		@Override
		public final int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_top_rated_files;
		}

		@Override
		public final void setListZoom(int listZoomTopRatedFiles) {
			RestLibrary.LibraryConstants.list_zoom_top_rated_files = listZoomTopRatedFiles;
		}

		@Override
		public final String[] buildQuery(Uri origOrPermanentUri, SQLiteQueryBuilder builder, String filter, StringBuilder sWhere, ArrayList selArgs, String[] urlParams) {
			if( Utils.isNotEmpty(urlParams[2]) ){
				throw new AssertionError(urlParams[2]);
			}

			StringBuilder sql = new StringBuilder("(SELECT * FROM folder_files WHERE ");
			if( !RestLibrary.LibraryConstants.show_cue_source ){
				sql.append( "folder_files.cue_folder_id IS NULL" );
				sql.append( " AND " );
			}

			// Inside the subquery, rows are ranked by play count before LIMIT, so the limit keeps
			// the most played rated files, and the outer sort then orders them by rating.
			sql.append("rating>1");
			sql.append(" ORDER BY folder_files.played_times DESC ");
			final int limit = Math.max(2, RestLibrary.LibraryConstants.top_rated_files_limit);
			if(limit != Integer.MAX_VALUE) {
				sql.append(" LIMIT ").append(limit);
			}

			sql.append(") AS folder_files INNER JOIN folders ON folders._id=folder_id LEFT JOIN artists ON artists._id=folder_files.artist_id LEFT JOIN albums ON albums._id=folder_files.album_id");
			if( RestLibrary.LibraryConstants.use_albumartist ){
				sql.append(" LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id");
			}
			builder.setTables(sql.toString());
			urlParams[1] = getSortClause(5);

			return idProjection;
		}

		@Override
		public final String[] buildQueryArgs(Uri meta, SQLiteQueryBuilder builder, ArrayList selArgs, String[] urlParams) {
			return buildQuery(meta, builder, null, null, selArgs, urlParams);
		}
	}

	/**
	 * Shared parent, source and URIs for the rated lists. Each subclass fixes its sort order,
	 * setSortOrder ignores calls and the sort menu is empty.
	 */
	public static abstract class RatedFilesBase extends RestFilesBase implements LibraryEntity.Zoomable, LibraryEntity.QueryByIds, LibraryEntity.DeleteHook, LibraryEntity.Positioned {

		public RatedFilesBase( @NonNull RestLibrary library ){
			super( library );
		}

		@Override
		public final @NonNull LibraryEntity getParentEntity() {
			return library;
		}

		@Override
		public final @NonNull LibraryEntity getSource(){
			return this;
		}
		@Override
		public final long getMatchType(Uri uri) {
			return RestLibrary.getPathSegmentId(1, uri);
		}
		@Override
		public final Uri getParentUri(Uri uri) {
			return library.getContentUri();
		}
		@Override
		public final Uri getRootUri(Uri uri) {
			return library.getContentUri();
		}
		@Override
		public final void setSortOrder( int sortType ){
			// the order is fixed by the rating
		}
		@Override
		public final int[] getSortOptions() {
			return RestLibrary.EMPTY_INTS;
		}

		@Override
		public String[] buildQueryArgs(Uri meta, SQLiteQueryBuilder builder, ArrayList selArgs, String[] urlParams) {
			return buildQuery(meta, builder, null, null, selArgs, urlParams);
		}
	}

	/**
	 * Lists files played at least once, ranked by play count and capped by the limit; only the
	 * direction of the stored sort is used, and resetState clears the counts.
	 */
	public static final class MostPlayedFiles extends RestFilesBase implements LibraryEntity.Zoomable, LibraryEntity.QueryByIds, LibraryEntity.DeleteHook, LibraryEntity.DbPredicate, LibraryEntity.Positioned {
		private @NonNull final Uri mostPlayedUri;

		public MostPlayedFiles( @NonNull RestLibrary library ){
			super( library );
			mostPlayedUri = library.getContentUri().buildUpon().appendEncodedPath("most_played").build();
		}

		@Override
		public final void registerUris(UriHandler.UriRegistry um) {
			um.addUri("most_played/", 268435499, this);
			um.addUri("most_played/#", 805306409, this);
		}

		@Override
		public final int getUriCode() { return 268435499; }
		@Override
		protected final boolean isValidSelector(int matchCode) { return matchCode == 805306409; }
		@Override
		public final String getPathSegment() { return "most_played"; }

		@Override
		public final int getTitleRes() { return R.string.most_played; }

		@Override
		public final int getIconAttr() {
			return R.attr.ic_most_played;
		}

		@Override
		public final int getColorRes() {
			return R.attr.color_most_played;
		}

		@Override
		public final int[] getDescRes(){ return R.styleable.most_played_list; }

		@Override
		public final Uri getContentUri() {
			return mostPlayedUri;
		}

		@Override
		public final Uri getParentUri(Uri uri) {
			return library.getContentUri();
		}
		@Override
		public final Uri getRootUri(Uri uri) {
			return library.getContentUri();
		}

		@Override
		public final long getIdFromUri(Uri uri) {
			return 268435499L;
		}
		@Override
		public final long getMatchType(Uri uri) {
			return RestLibrary.getPathSegmentId(1, uri);
		}

		@Override
		public final @NonNull LibraryEntity getParentEntity() {
			return library;
		}

		@Override
		public final @NonNull LibraryEntity getSource(){
			return this;
		}

		@Override
		public final Object accept(Visitor v, Object arg) {
			return v.visitMostPlayedFiles(this, arg);
		}

		/**
		 * Since & binds tighter than |, a stored 0x40000002 becomes 0x40000006, which sorts
		 * played_times ascending, while a stored 3 becomes 6, folder_files.played_times DESC,
		 * title_tag.
		 */
		@Override
		public final int getSortOrder() {
			// keeps only the direction flag, always sorted by play count
			return RestLibrary.LibraryConstants.most_played_files_sort & 0x40000000 | 6;
		}

		@Override
		public final void setSortOrder(int sortType) {
			RestLibrary.LibraryConstants.most_played_files_sort = sortType;
		}

		@Override
		public final int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_most_played_files;
		}

		@Override
		public final void setListZoom(int listZoomMostPlayedFiles) {
			RestLibrary.LibraryConstants.list_zoom_most_played_files = listZoomMostPlayedFiles;
		}

		/**
		 * No sort menu, returned as null rather than the empty array the rated lists return.
		 */
		@Override
		public final int[] getSortOptions() {
			return null;
		}

		@Override
		public final int getLimit() {
			return Math.max(2, RestLibrary.LibraryConstants.most_played_files_limit);
		}

		@Override
		public final void setLimit(int mostPlayedFilesLimit) {
			RestLibrary.LibraryConstants.most_played_files_limit = mostPlayedFilesLimit;
		}

		/**
		 * Clears the play counts.
		 */
		@Override
		public final boolean resetState( @NonNull SQLiteDatabase db ) {
			// Only rows with a count above 0 are updated, so the result is true exactly when at
			// least one file had a nonzero count; the column name goes through afterFirstDot for
			// both the value and the WHERE.
			ContentValues values = new ContentValues();
			values.put(RestLibrary.afterFirstDot("folder_files.played_times"), Integer.valueOf(0));
			return db.update("folder_files", values, RestLibrary.afterFirstDot("folder_files.played_times") + ">0", null) > 0;
		}

		@Override
		public final String[] buildQuery(Uri origOrPermanentUri, SQLiteQueryBuilder builder, String filter, StringBuilder sWhere, ArrayList selArgs, String[] urlParams) {
			if( Utils.isNotEmpty(urlParams[2]) ){
				throw new AssertionError(urlParams[2]);
			}

			StringBuilder sql = new StringBuilder("(SELECT * FROM folder_files WHERE ");
			if( !RestLibrary.LibraryConstants.show_cue_source ){
				sql.append( "folder_files.cue_folder_id IS NULL" );
				sql.append( " AND " );
			}
			// played_times>0 drops never-played files before ranking, so the list can hold fewer
			// rows than the limit.
			sql.append("folder_files.played_times>0");
			sql.append(" ORDER BY folder_files.played_times DESC ");
			final int limit = Math.max(2, RestLibrary.LibraryConstants.most_played_files_limit);
			if(limit != Integer.MAX_VALUE) {
				sql.append(" LIMIT ").append(limit);
			}

			sql.append(") AS folder_files INNER JOIN folders ON folders._id=folder_id LEFT JOIN artists ON artists._id=folder_files.artist_id LEFT JOIN albums ON albums._id=folder_files.album_id");
			if( RestLibrary.LibraryConstants.use_albumartist ){
				sql.append(" LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id");
			}
			builder.setTables(sql.toString());
			// getSortOrder() forces type 6, so urlParams[1] always holds a play-count order in the
			// stored direction.
			urlParams[1] = getSortClause(getSortOrder());

			return idProjection;
		}

		@Override
		public final String[] buildQueryArgs(Uri meta, SQLiteQueryBuilder builder, ArrayList selArgs, String[] urlParams) {
			return buildQuery(meta, builder, null, null, selArgs, urlParams);
		}
	}

	/**
	 * The plain list of every library file, built by buildFilesQuery with the stored files_sort;
	 * it is the only list in this file whose query applies the text filter.
	 */
	public static final class Files extends RestFilesBase implements LibraryEntity.QueryByIds, LibraryEntity.DeleteHook, LibraryEntity.Positioned {

		private @NonNull final Uri filesUri;

		public Files(@NonNull RestLibrary library) {
			super(library);
			filesUri = library.getContentUri().buildUpon().appendEncodedPath("files").build();
		}

		@Override
		public final void registerUris(UriHandler.UriRegistry um) {
			um.addUri("files", 268435486, this);
			um.addUri("files/#", 805306399, this);
		}

		@Override
		public final int getUriCode() { return 268435486; }
		@Override
		protected final boolean isValidSelector(int matchCode) { return matchCode == 805306399; }
		@Override
		public final String getPathSegment() { return "files"; }

		@Override
		public final int getTitleRes() { return R.string.files; }

		@Override
		public final int getColorRes() {
			return R.attr.color_files;
		}

		@Override
		public final int[] getDescRes(){ return R.styleable.files_list; }

		@Override
		@NonNull public final LibraryEntity getParentEntity() {
			return library;
		}

		@Override
		public final @NonNull LibraryEntity getSource(){
			return this;
		}

		@Override
		public final Uri getParentUri(Uri uri) {
			return library.getContentUri();
		}
		@Override
		public final Uri getRootUri(Uri uri) {
			return library.getContentUri();
		}

		@Override
		public final long getIdFromUri(Uri uri) {
			return 268435486L;
		}
		@Override
		public final long getMatchType(Uri uri) {
			return RestLibrary.getPathSegmentId(1, uri);
		}

		@Override
		public final Uri getContentUri() {
			return filesUri;
		}

		/**
		 * Only forwards to the inherited implementation, and being final, it blocks further
		 * overrides.
		 */
		@Override
		public final void resetShuffleOrder(SQLiteDatabase db, Uri uri, long id) {
			super.resetShuffleOrder(db, uri, id);
		}

		@Override
		public final Object accept(Visitor v, Object arg) {
			return v.visitFiles(this, arg);
		}

		@Override
		public final int getSortOrder() {
			return RestLibrary.LibraryConstants.files_sort;
		}

		@Override
		public final void setSortOrder(int sortType) {
			RestLibrary.LibraryConstants.files_sort = sortType;
		}

		@Override
		public final int getListZoom() {
			return RestLibrary.LibraryConstants.list_zoom_files;
		}

		@Override
		public final void setListZoom(int listZoomFiles) {
			RestLibrary.LibraryConstants.list_zoom_files = listZoomFiles;
		}

		@Override
		public final String[] buildQuery(Uri uri, SQLiteQueryBuilder builder, String filter, StringBuilder sWhere, ArrayList selArgs, String[] urlParams) {
			return buildFilesQuery(builder, filter, sWhere, selArgs, urlParams, RestLibrary.LibraryConstants.files_sort);
		}

		/**
		 * Same query as buildQuery, with no filter and no selection builder.
		 */
		@Override
		public final String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder builder, ArrayList selArgs, String[] urlParams) {
			return buildFilesQuery(builder, null, null, selArgs, urlParams, RestLibrary.LibraryConstants.files_sort);
		}
	}

	/**
	 * Files listed under an item two levels up: URIs take the form grandparent URI/id/parent
	 * segment/own segment, and the parent's item id selects files by album_id.
	 */
	public static abstract class AlbumFilesBase extends SubFilesBase {

		public AlbumFilesBase(@NonNull RestLibrary library) {
			super(library);
		}

		@Override
		public final Uri buildUri(@NonNull Uri fromUri, boolean needQualified) {
			// The id comes from path segment index 1 of fromUri's encoded path; with id 7 the
			// result is grandparent URI/7/parent segment/own segment.
			return getUriForId(RestLibrary.getPathSegmentIdFrom(1, Utils.nonNull(fromUri.getEncodedPath())));
		}

		@Override
		public final Uri getUriForId(long id) {
			return getParentEntity().getParentEntity().getContentUri().buildUpon().appendEncodedPath(
					Long.toString(id)).appendEncodedPath(getParentEntity().getPathSegment()).appendEncodedPath(getPathSegment()).build();
		}

		@Override
		public final long getIdFromUri(Uri uri) {
			// In this deeper path the item id sits at segment index 3 and the match type at index
			// 5.
			return RestLibrary.getPathSegmentId(3, uri);
		}

		@Override
		public final long getMatchType(@NonNull Uri uri) {
			return RestLibrary.getPathSegmentId(5, uri);
		}

		@Override
		public final String[] lookupPaths(Uri uri, StringBuilder sel) {
			return super.lookupPaths(uri, sel);
		}

		/**
		 * Bare album_id name through afterFirstDot, from which IdFilesBase.lookupPaths builds its
		 * =? selection.
		 */
		@Override
		public final String getAlbumIdColumn() {
			return RestLibrary.afterFirstDot("folder_files.album_id");
		}
	}

	/**
	 * Nested file lists: the content URI is the parent's content URI plus this list's segment, the
	 * query type is fixed at 3 and the color attribute is shared.
	 */
	public static abstract class SubFilesBase extends IdFilesBase {

		public SubFilesBase(@NonNull RestLibrary library) {
			super(library);
		}

		@Override
		public int getColorRes() {
			return R.attr.color_sub_files;
		}

		@Override
		public final int getQueryType(){
			return 3;
		}
		@Override
		public final Uri getContentUri() {
			return getParentEntity().getContentUri().buildUpon().appendEncodedPath(getPathSegment()).build();
		}
	}

	public static abstract class IdFilesBase extends FilesSourceBase implements LibraryEntity.NamedEntity {
		public IdFilesBase(@NonNull RestLibrary library) {
			super(library);
		}

		/**
		 * Selects the files of the parent item the uri points to, if any.
		 */
		@Override
		public @Nullable String[] lookupPaths(@NonNull Uri uri, @NonNull StringBuilder sel) {
			// A parent match type of 0 leaves sel untouched and returns null. Otherwise sel gains
			// the album id column followed by =?, and the single arg is the id as text, e.g. 12
			// gives ["12"]. Subclasses such as AlbumFilesBase supply getAlbumIdColumn.
			long id = getParentEntity().getMatchType(uri);
			String[] selArgs = null;
			if(id != 0L) {
				sel.append(getAlbumIdColumn());
				sel.append("=?");
				selArgs = new String[] {Long.toString(id)};
			}
			return selArgs;
		}
	}

	/**
	 * Root of the nested file lists: the parent entity is the source, ids come from path segment
	 * index 1 and the match type from index 3, and shuffle resets go through
	 * resetShuffleOrderForQuery.
	 */
	public static abstract class FilesSourceBase extends RestFilesBase implements LibraryEntity.QueryByIds, LibraryEntity.PathLookup, LibraryEntity.Positioned, LibraryEntity.DeleteHook {

		public FilesSourceBase( @NonNull RestLibrary library ){
			super( library );
		}

		/** File lists under another entity take the plain files list's styleable. */
		@Override
		public int[] getDescRes(){ return R.styleable.files_list; }

		@Override
		public final LibraryEntity getSource(){
			return getParentEntity();
		}

		@Override
		public long getIdFromUri( Uri uri ){
			return RestLibrary.getPathSegmentIdFrom( 1, Utils.emptyIfNull(uri.getEncodedPath()));
		}
		@Override
		public long getMatchType( @NonNull Uri uri ){
			return RestLibrary.getPathSegmentId( 3, uri );
		}

		@Override
		public final void resetShuffleOrder( @NonNull SQLiteDatabase db, Uri uri, long id ){
			resetShuffleOrderForQuery( this, db, uri, id );
		}
	}
}

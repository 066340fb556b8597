/*
 * Presents genres as a browsable table and, in a nested class, the files of one genre. Genres
 * reach files through genre_entries rows that link genre_id to folder_file_id, and every query
 * here joins on them. The outer class builds the genre list, encodes its sort choice with a
 * direction bit, picks one file row per genre for artwork, and maps a file to a genre files URI.
 * The nested class builds the file list for genres/<id>/files and the SQL condition used to look
 * up a genre's files by URI. Sort and zoom choices live in static fields of
 * RestLibrary.LibraryConstants.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.data.R;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

public final class GenreTable extends MediaLibraryBase
    implements LibraryEntity.SortSpec, LibraryEntity.Positioned, LibraryEntity.UriFactory, LibraryEntity.ZoomSettings,
    LibraryEntity.QueryProvider {

  @NonNull private final Uri uri;

  /**
   * Returned by buildQuery and also written into sortOut[0].
   */
  static final String[] ID_PROJECTION = new String[]{ "genres._id" };

  private static final String[] GENRE_PROJECTION = new String[]{ "genre" };

  public GenreTable(@NonNull RestLibrary library) {
    super(library);
    uri = library.rootUri.buildUpon().appendEncodedPath("genres").build();
  }

  /**
   * Only GenreAlbums handlers are accepted.
   */
  @Override public boolean accepts(@NonNull UriHandler object) {
    return object instanceof AlbumList.GenreAlbums;
  }

  @Override public void registerUris(UriHandler.UriRegistry registry) {
    // path; match code; handler
    registry.addUri("genres", 268435776, this);
    registry.addUri("genres/#", 805306689, this);
  }

  @Override public int getUriCode() {
    return 268435776;
  }

  @Override protected boolean isValidSelector(int code) {
    return code == 805306689;
  }

  @Override public @NonNull String getPathSegment() {
    return "genres";
  }

  @Override protected String getTableName() {
    return "genres";
  }

  @Override public int getTitleRes() {
    return R.string.genres;
  }

  @Override public int getPluralsRes() {
    return R.plurals.genres;
  }

  @Override public int getIconAttr() {
    return R.attr.genres_icon;
  }

  @Override public int[] getDescRes() {
    return R.styleable.genres_layout;
  }

  @Override public int getColorRes() {
    return R.attr.genres_color;
  }

  @Override @NonNull public LibraryEntity getParentEntity() {
    return library;
  }

  @Override public LibraryEntity asEntity() {
    return library.genreFilesTable;
  }

  @Override public Uri getParentUri(Uri uri) {
    return library.getContentUri();
  }

  @Override public Uri getRootUri(Uri uri) {
    return library.getContentUri();
  }

  @Override public long getIdFromUri(Uri uri) {
    return 268435776L;
  }

  @Override @NonNull public Uri getContentUri() {
    return uri;
  }

  @Override public Object accept(Visitor visitor, Object arg) {
    return visitor.visitGenreTable(this, arg);
  }

  @Override public int getMinDepth() {
    return 11;
  }

  @Override public String getIdColumn() {
    return "genres._id";
  }

  @Override @NonNull public String getTitleColumn() {
    return "genre";
  }

  @Override @NonNull public String getSubtitleColumn() {
    // A SQL NULL literal, so the subtitle column is always empty.
    return "NULL";
  }

  @Override @NonNull public String getExtraColumn() {
    // Counts include cue-derived files only when show_cue_source is set.
    return RestLibrary.LibraryConstants.show_cue_source ? "genres.num_all_files" : "genres.num_files";
  }

  @Override public String getTableKey() {
    return "genres._id";
  }

  /**
   * Only mediaId is used. It maps a file to the files URI of one genre it belongs to, and LIMIT 1
   * keeps a single genre when the file has several. A genre id of 0 yields null.
   */
  @Override public Uri resolveUri(SQLiteDatabase db, long mediaId, long folderId, long artistId, long albumId,
      long genreId) {
    long genre = RestLibrary.simpleQueryLong(db,
        "SELECT genre_id FROM genre_entries WHERE genre_entries.folder_file_id=? LIMIT 1", mediaId);
    return genre == 0 ? null : (Uri) Utils.nonNull(buildFilesUri(genre, 0, -1).build());
  }

  /**
   * Runs the same lookup as resolveUri, without needing an instance.
   */
  public static long getGenreIdForFile(@NonNull SQLiteDatabase db, long mediaId) {
    return RestLibrary.simpleQueryLong(db,
        "SELECT genre_id FROM genre_entries WHERE genre_entries.folder_file_id=? LIMIT 1", mediaId);
  }

  @Override public int getSortOrder() {
    return RestLibrary.LibraryConstants.genres_sort;
  }

  @Override public void setSortOrder(int sortOrder) {
    RestLibrary.LibraryConstants.genres_sort = sortOrder;
  }

  @Override public String getSortClause(int sortOrder) {
    return buildSortOrder(sortOrder);
  }

  @Override public int[] getSortOptions() {
    // Pairs of label resource and sort code; codes 0 and 1 match the cases in buildSortOrder.
    return new int[]{ R.string.sort_by_name, 0, R.string.sort_by_date_added, 1 };
  }

  public int getQueryType() {
    return 9;
  }

  @Override public int getListZoom() {
    return RestLibrary.LibraryConstants.list_zoom_genres;
  }

  @Override public void setListZoom(int zoom) {
    RestLibrary.LibraryConstants.list_zoom_genres = zoom;
  }

  @Override public boolean applyTables(SQLiteQueryBuilder qb) {
    qb.setTables("genres INNER JOIN genre_entries ON genre_entries.genre_id=genres._id INNER JOIN folder_files ON folder_files._id=genre_entries.folder_file_id");
    return false;
  }

  @Override public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder sb,
      ArrayList<String> args, String[] sortOut) {
    qb.setTables("genres INNER JOIN genre_entries ON genre_entries.genre_id=genres._id INNER JOIN folder_files ON folder_files._id=genre_entries.folder_file_id");
    // When cue sources are hidden, genres with num_files 0 are dropped; the two appendWhere pieces
    // join into "genres.num_files!=0 ".
    if(!RestLibrary.LibraryConstants.show_cue_source){
      qb.appendWhere("genres.num_files");
      qb.appendWhere("!=0 ");
    }
    RestLibrary.appendLikeClauses(filter, GENRE_PROJECTION, sb, args);
    sortOut[0] = ID_PROJECTION[0];
    String sortOrder = buildSortOrder(RestLibrary.LibraryConstants.genres_sort);
    sortOut[1] = sortOrder;
    return ID_PROJECTION;
  }

  @Override public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] sortOut) {
    // no filter
    return buildQuery(uri, qb, null, null, args, sortOut);
  }

  /**
   * Bit 30 selects descending order, and the remaining bits pick the key: 1 sorts by created_at
   * and then name, any other value by name alone. Example: (1<<30)|1 gives "genres.created_at
   * DESC, genre COLLATE NOCASE  DESC".
   */
  @NonNull private static String buildSortOrder(int order) {
    String dirSuffix = ((order & (1 << 30)) != 0) ? " DESC" : "";
    switch(order & ~(1 << 30)){
      case 1:
        return "genres.created_at" + dirSuffix + ", genre COLLATE NOCASE " + dirSuffix;
      default:
        return "genre COLLATE NOCASE " + dirSuffix;
    }
  }

  @Override public String getAaStatusColumn() {
    return "genres.aa_status";
  }

  @Override public LibraryEntity.TableNames getTableNames() {
    return library.files;
  }

  /**
   * Returns at most one file row for the genre bound to ? from selectionArgs, meant for artwork.
   * It skips album_id 1000 and aa_status 2, and prefers a higher aa_status, then title_tag.
   */
  @Override public Cursor queryFiles(SQLiteDatabase db, String[] projection, String[] selectionArgs, int genreId) {
    StringBuilder sql = new StringBuilder("SELECT ");
    SQLiteQueryBuilder.appendColumns(sql, projection);
    sql.append(" FROM ").append("genre_entries") //
        .append(
            " INNER JOIN genres ON genres._id=genre_entries.genre_id" + " " + " INNER JOIN folder_files ON folder_files._id=genre_entries.folder_file_id" + " " + " INNER JOIN folders ON folders._id=folder_files.folder_id" + " " + " LEFT JOIN albums ON albums._id=folder_files.album_id" + " LEFT JOIN artists ON artists._id=folder_files.artist_id") //
        .append(" WHERE ").append("genre_id=?") //
        .append(" AND folder_files.album_id!=1000") //
        .append(" AND (folder_files.aa_status IS NULL OR ").append("folder_files.aa_status!=2)") //
        .append(" ORDER BY folder_files.aa_status DESC, title_tag").append(" LIMIT 1");
    return db.rawQueryWithFactory(null, sql.toString(), selectionArgs, null, null);
  }

  public static final class GenreFilesTable extends RestFilesBase.FilesSourceBase implements LibraryEntity.Tagged {
    public GenreFilesTable(@NonNull RestLibrary library) {
      super(library);
    }

    @Override public void registerUris(UriHandler.UriRegistry registry) {
      // path; match code; handler
      registry.addUri("genres/#/files", 268435778, this);
      registry.addUri("genres/#/files/#", 805306691, this);
      registry.addUri("genres/files", 536871237, this);
    }

    @Override public int getUriCode() {
      return 268435778;
    }

    @Override protected boolean isValidSelector(int code) {
      return code == 805306691;
    }

    @Override @NonNull public LibraryEntity getParentEntity() {
      return library.genreTable;
    }

    @Override public Uri getParentUri(Uri uri) {
      // Segment 1 of genres/#/files is the genre id; for example, genres/5/files leads to the
      // albums URI of genre 5.
      long id = RestLibrary.getPathSegmentIdFrom(1, uri.getEncodedPath()); // genres/#/files
      return library.genreTable.buildAlbumsUri(id, -1).build();
    }

    @Override public int getTitleRes() {
      return R.string.genre_files;
    }

    @Override public int getColorRes() {
      return R.attr.genres_color;
    }

    @Override public Object accept(Visitor visitor, Object arg) {
      return visitor.visitGenreFilesTable(this, arg);
    }

    @Override public int getSortOrder() {
      return RestLibrary.LibraryConstants.genres_files_sort;
    }

    @Override public void setSortOrder(int sortOrder) {
      RestLibrary.LibraryConstants.genres_files_sort = sortOrder;
    }

    @Override public int getListZoom() {
      return RestLibrary.LibraryConstants.list_zoom_genres_files;
    }

    @Override public void setListZoom(int zoom) {
      RestLibrary.LibraryConstants.list_zoom_genres_files = zoom;
    }

    @Override public Uri getContentUri() {
      return library.getContentUri().buildUpon().appendEncodedPath("genres/files").build();
    }

    /**
     * Returns null when uri names no genre, because getMatchType gives 0. Otherwise it appends a
     * subquery on file _id and returns the genre id as its single bind value.
     */
    @Override public String[] lookupPaths(Uri uri, StringBuilder sb) {
      long genreId = library.genreTable.getMatchType(uri);
      if(genreId == 0){
        return null;
      }
      sb.append("_id IN (SELECT folder_file_id FROM genre_entries WHERE genre_id=?)");
      return new String[]{ Long.toString(genreId) };
    }

    @Override public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder sb,
        ArrayList<String> args, String[] sortOut) {
      // Segment 1 is taken as the genre id and bound to the genre_id=? below.
      String genreId = uri.getPathSegments().get(1);
      StringBuilder tables = new StringBuilder();
      tables.append("genre_entries")
          .append(" INNER JOIN folder_files ON folder_files._id=folder_file_id")
          .append(" INNER JOIN folders ON folders._id=folder_files.folder_id ")
          .append(" LEFT JOIN albums ON albums._id=folder_files.album_id")
          .append(" LEFT JOIN artists ON artists._id=folder_files.artist_id");
      // album_artists is joined only when album-artist mode is on.
      if(RestLibrary.LibraryConstants.use_albumartist){
        tables.append(" LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id");
      }
      qb.setTables(tables.toString());
      if(!RestLibrary.LibraryConstants.show_cue_source){
        // The trailing AND is completed by the genre_id condition appended next.
        qb.appendWhere("folder_files.cue_folder_id IS NULL AND ");
      }
      qb.appendWhere("genre_id=?");
      // The genre id enters args before appendLikeClauses adds any filter values.
      args.add(genreId);
      RestLibrary.appendLikeClauses(filter, RestFilesBase.searchColumns, sb, args);
      String sortOrder = getSortClause(RestLibrary.LibraryConstants.genres_files_sort);
      sortOut[1] = sortOrder;
      return RestFilesBase.idProjection;
    }

    /**
     * Joins genres as well but adds no genre_id or cue condition. Order follows the genre list's
     * current sort and then the file sort, so rows follow genre order first.
     */
    @Override public String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder qb, ArrayList<String> args, String[] sortOut) {
      StringBuilder tables = new StringBuilder();
      tables.append("genre_entries")
          .append(" INNER JOIN genres ON genres._id=genre_entries.genre_id ") //
          .append(" INNER JOIN folder_files ON folder_files._id=genre_entries.folder_file_id ") //
          .append(" INNER JOIN folders ON folders._id=folder_files.folder_id ") //
          .append(" LEFT JOIN albums ON albums._id=folder_files.album_id") //
          .append(" LEFT JOIN artists ON artists._id=folder_files.artist_id");
      qb.setTables(tables.toString());
      LibraryEntity.SortSpec sortSpec = (LibraryEntity.SortSpec) library.genreTable;
      String sortOrder =
          sortSpec.getSortClause(sortSpec.getSortOrder()) + ", "
              + getSortClause(RestLibrary.LibraryConstants.genres_files_sort);
      sortOut[1] = sortOrder;
      return RestFilesBase.idProjection;
    }
  }
}

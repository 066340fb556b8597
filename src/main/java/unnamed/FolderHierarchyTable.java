/*
 * Exposes the folders table as a tree ordered by sort_path, plus a nested handler for the files
 * under one folder of that tree. The outer class registers the folders_hier URIs and builds the
 * folder-list query, which returns only non-empty folders in a fixed sort_path order. It also
 * picks one artwork row for a folder and its first 100 descendants, and reshuffles folders so that
 * a chosen folder and its subtree come first. The nested files class turns negative ids into whole
 * subtrees when building WHERE clauses. List zoom and file sort settings are static fields of
 * RestLibrary.LibraryConstants, shared by both classes.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

public final class FolderHierarchyTable extends Folders {
  /**
   * Built once from the library root plus "folders_hier"; resolveUri appends folder segments to
   * it.
   */
  @NonNull private final Uri uri;

  /**
   * The only column buildQuery returns.
   */
  public static final String[] ID_PROJECTION = new String[]{ "folders._id" };
  /**
   * Columns that the user's filter text is matched against with LIKE.
   */
  public static final String[] NAME_PROJECTION = new String[]{ "folders.name" };

  public FolderHierarchyTable(@NonNull RestLibrary library) {
    super(library);
    uri = library.rootUri.buildUpon().appendEncodedPath("folders_hier").build();
  }

  @Override public void registerUris(UriHandler.UriRegistry registry) {
    // path; match code; handler
    registry.addUri("folders_hier", 268435476, this);
    registry.addUri("folders_hier/#", 805306389, this);
    registry.addUri("folders_hier/#/subfolders", 22, this);
  }

  @Override public int getUriCode() {
    return 268435476;
  }

  /**
   * Only the single-folder pattern counts as a selector; the list and subfolders codes do not.
   */
  @Override protected boolean isValidSelector(int code) {
    return code == 805306389;
  }

  @Override public String getPathSegment() {
    return "folders_hier";
  }

  @Override public int getTitleRes() {
    return R.string.folders_hier;
  }

  @Override public int getColorRes() {
    return R.attr.folders_color;
  }

  @Override public int getIconAttr() {
    return R.attr.folders_hier_icon;
  }

  @Override public int[] getDescRes() {
    return R.styleable.folders_hier_layout;
  }

  @Override @NonNull public Uri getContentUri() {
    return uri;
  }

  /**
   * Parent and root are both the library's content URI whatever uri is passed, so this view sits
   * one level below the library.
   */
  @Override public Uri getParentUri(Uri uri) {
    return library.getContentUri();
  }

  @Override public Uri getRootUri(Uri uri) {
    return library.getContentUri();
  }

  @Override public LibraryEntity asEntity() {
    return library.folderHierarchyFiles;
  }

  @Override public long getIdFromUri(Uri uri) {
    return 268435476L;
  }

  /**
   * Matches this table and its nested files handler, so either one can handle the other's URIs.
   */
  @Override public boolean accepts(@NonNull UriHandler object) {
    return object instanceof FolderHierarchyTable || object instanceof FolderHierarchyFiles;
  }

  @Override public Object accept(Visitor visitor, Object arg) {
    return visitor.visitFolderHierarchyTable(this, arg);
  }

  public int getViewType() {
    return 7;
  }

  @Override public int getListZoom() {
    return RestLibrary.LibraryConstants.list_zoom_folders_hier;
  }

  /**
   * Writes the same static field that FolderHierarchyFiles reads, so changing the zoom in either
   * view changes both.
   */
  @Override public void setListZoom(int zoom) {
    RestLibrary.LibraryConstants.list_zoom_folders_hier = zoom;
  }

  /**
   * Only folderId is used; for example, folderId 42 gives <root>/folders_hier/42/files.
   */
  @Override public Uri resolveUri(SQLiteDatabase db, long mediaId, long folderId, long artistId, long albumId,
      long genreId) {
    return uri.buildUpon().appendEncodedPath(Long.toString(folderId)).appendEncodedPath("files").build();
  }

  /**
   * Returns folderId unchanged when that folder has files to play; otherwise returns the first
   * later folder in sort_path order that has some. Cue-derived files are subtracted unless
   * show_cue_source is set, so num_files 5 with num_cue_files 5 counts as 0 and falls through to
   * the search.
   */
  @Override public long resolveId(@NonNull SQLiteDatabase db, long folderId) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    if(RestLibrary.LibraryConstants.show_cue_source){
      sb.append("num_files");
    } else{
      sb.append("num_files-num_cue_files");
    }
    sb.append(" FROM folders WHERE _id=?");
    long n = RestLibrary.simpleQueryLong(db, sb.toString(), folderId);
    if(n <= 0){
      // Clears the builder so it can be reused for the fallback query.
      sb.setLength(0);
      // select the next folder in sort order that has a non-zero number of files
      sb.append("SELECT _id FROM folders WHERE sort_path>(SELECT sort_path FROM folders WHERE _id=?) AND ");
      if(RestLibrary.LibraryConstants.show_cue_source){
        sb.append("num_files>0");
      } else{
        sb.append("num_files-num_cue_files>0");
      }
      // LIMIT 1 keeps only the nearest following non-empty folder.
      sb.append(" ORDER BY sort_path COLLATE NOCASE LIMIT 1");
      folderId = RestLibrary.simpleQueryLong(db, sb.toString(), folderId);
    }
    return folderId;
  }

  /**
   * Sets shuffle_order so the folder named by uri sorts first, then its descendants in random
   * order, then all other folders with non-negative random values. Nothing happens when
   * getMatchType gives 0. The three updates share one transaction: without
   * setTransactionSuccessful, endTransaction rolls them all back.
   */
  @Override public void resetShuffleOrder(@NonNull SQLiteDatabase db, Uri uri, long idNotUsed) {
    long folderId = getMatchType(uri);
    if(folderId == 0){
      return;
    }
    db.beginTransactionNonExclusive();
    try{
      // The smallest 64-bit value, below anything the later updates can assign.
      db.execSQL("UPDATE folders SET shuffle_order=-9223372036854775808 WHERE _id=" + folderId);
      // the folder itself gets the lowest order, its subfolders negative random ones, all other folders positive random ones
      final String matchString =
          "sort_path GLOB (SELECT REPLACE(REPLACE(REPLACE(sort_path, '[','[[]'),'*','[*]'),'?','[?]') FROM folders WHERE _id=" + folderId + ")||'*'";
      // MAX swaps a RANDOM() result of the minimum value for one above it, so ABS cannot overflow.
      // Negating gives values from -9223372036854775807 to 0, all above the chosen folder's value.
      db.execSQL("UPDATE folders SET shuffle_order=-ABS(MAX(-9223372036854775807,RANDOM())) WHERE _id!=" + folderId
          + " AND " + matchString);
      db.execSQL(
          "UPDATE folders SET shuffle_order=ABS(RANDOM()) WHERE _id!=" + folderId + " AND NOT " + matchString);
      db.setTransactionSuccessful();
    } finally{
      db.endTransaction();
    }
  }

  /**
   * Item URI plus "subfolders"; FolderHierarchyFiles.resolveFolderId counts rows through it.
   */
  @NonNull public Uri.Builder buildSubfoldersUri(long folderId) {
    return buildItemUri(folderId, -1).appendEncodedPath("subfolders");
  }

  /**
   * No sort choice is stored; getSortClause ignores its argument, so -1 is just a placeholder.
   */
  @Override public int getSortOrder() {
    return -1; // no sort options
  }

  @Override public void setSortOrder(int sortorder) {
  }

  @Override public String getSortClause(int sortorder) {
    return "sort_path COLLATE NOCASE"; // allow nothing but predefined order
  }

  @Override public int[] getSortOptions() {
    return new int[0];
  }

  /**
   * Slot 0 receives the title plural and slot 1 the message plural.
   */
  @Override public void fillPluralIds(int[] pluralIds, UriAndIds idsAndTitle) {
    pluralIds[0] = R.plurals.folders_title;
    pluralIds[1] = R.plurals.folders_message;
  }

  @Override public int getMinDepth() {
    return 6;
  }

  /**
   * Reads the folders table alone. It appends LIKE terms on folders.name to sb and args, keeps
   * only folders with files, and returns just _id, with sort_path as the order in sortOut[1].
   */
  @Override public String[] buildQuery(Uri uri, SQLiteQueryBuilder qb, String filter, StringBuilder sb,
      ArrayList<String> args, String[] sortOut) {
    qb.setTables("folders");
    RestLibrary.appendLikeClauses(filter, NAME_PROJECTION, sb, args);
    // false leaves out the subfolder alternative, so a folder that holds only subfolders is
    // excluded.
    appendNonEmptyFilter(qb, false);
    sortOut[1] = getSortClause(getSortOrder());
    return ID_PROJECTION;
  }

  @Override public String sortOrder(int sortOrder) {
    return "sort_path COLLATE NOCASE"; // allow only one sort order in folders_hier
  }

  /**
   * With or=true, a folder with subfolders also passes; the parentheses keep that OR from binding
   * to other WHERE terms. Example: show_cue_source false and or true give
   * "(folders.num_files-folders.num_cue_files>0 OR folders.num_subfolders!=0)".
   */
  public static void appendNonEmptyFilter(SQLiteQueryBuilder qb, boolean or) {
    if(or){
      qb.appendWhere("(");
    }
    if(RestLibrary.LibraryConstants.show_cue_source){
      qb.appendWhere("folders.num_files>0");
    } else{
      qb.appendWhere("folders.num_files-folders.num_cue_files>0");
    }
    if(or){
      qb.appendWhere(" OR folders.num_subfolders!=0)");
    }
  }

  @Override public String getAaStatusColumn() {
    return "folder_files.aa_status";
  }

  /**
   * Returns at most one row, meant for artwork, drawn from the folder whose id is bound to ? from
   * selectionArgs and from up to 100 folders whose sort_path starts with its sort_path. Because
   * AND binds tighter than OR, a row passes if the folder has a thumb, or the file's aa_status is
   * not 2, or the file has no status, no cue folder and artist_id other than 1000. Folders with a
   * thumb come first, then by path, then by higher aa_status.
   */
  @Override public Cursor queryFiles(SQLiteDatabase db, String[] projection, String[] selectionArgs, int folderId) {
    StringBuilder sql = new StringBuilder("SELECT ");
    SQLiteQueryBuilder.appendColumns(sql, projection);
    sql.append(" FROM ").append("folders") //
        .append(" LEFT JOIN folder_files ON folder_id=folders._id") //
        .append(" LEFT JOIN albums ON albums._id=folder_files.album_id") //
        .append(" LEFT JOIN artists ON artists._id=folder_files.artist_id") //
        .append(" WHERE ").append('(').append(
            "folders._id IN (SELECT _id FROM folders WHERE sort_path GLOB (SELECT REPLACE(REPLACE(REPLACE(sort_path, '[','[[]'),'*','[*]'),'?','[?]') FROM folders WHERE _id=?)||'*' ORDER BY sort_path LIMIT 100)")
        .append(')').append(" AND ( folders.thumb IS NOT NULL OR folder_files.aa_status!=2")
        .append(" OR folder_files.aa_status IS NULL AND folder_files.cue_folder_id IS NULL AND folder_files.artist_id!=1000)")
        .append(" ORDER BY folders.thumb IS NULL, folders.path, folder_files.aa_status DESC LIMIT 1");
    return db.rawQueryWithFactory(null, sql.toString(), selectionArgs, null, null);
  }

  public static final class FolderHierarchyFiles extends FolderFiles {
    public FolderHierarchyFiles(@NonNull RestLibrary library) {
      super(library);
    }

    @Override public void registerUris(UriHandler.UriRegistry registry) {
      // path; match code; handler
      registry.addUri("folders_hier/#/files", 268435481, this);
      registry.addUri("folders_hier/#/files/#", 805306394, this);
      // The pattern without an id matches getContentUri.
      registry.addUri("folders_hier/files", 536870939, this);
    }

    @Override public int getUriCode() {
      return 268435481;
    }

    @Override protected boolean isValidSelector(int code) {
      return code == 805306394;
    }

    @Override public Class getEntityClass() {
      return getClass();
    }

    @Override @NonNull public LibraryEntity getParentEntity() {
      return library.folderHierarchyTable;
    }

    @Override public int getTitleRes() {
      return R.string.folders_hier_files;
    }

    @Override public int getColorRes() {
      return R.attr.folders_color;
    }

    @Override public Object accept(Visitor visitor, Object arg) {
      return visitor.visitFolderHierarchyFiles(this, arg);
    }

    @Override public Uri getContentUri() {
      return library.getContentUri().buildUpon().appendEncodedPath("folders_hier/files").build();
    }

    @Override public int getSortOrder() {
      return RestLibrary.LibraryConstants.folders_hier_files_sort;
    }

    @Override public void setSortOrder(int sortOrder) {
      RestLibrary.LibraryConstants.folders_hier_files_sort = sortOrder;
    }

    public int getViewType() {
      return 7;
    }

    @Override public int getListZoom() {
      return RestLibrary.LibraryConstants.list_zoom_folders_hier;
    }

    @Override public void setListZoom(int zoom) {
      RestLibrary.LibraryConstants.list_zoom_folders_hier = zoom;
    }

    /**
     * A single positive id means one file, so file plurals are used; anything else gets folder
     * plurals, since negative ids stand for folders in appendIdsWhere.
     */
    @Override public void fillPluralIds(int[] pluralIds, UriAndIds idsAndTitle) {
      if(idsAndTitle.ids.length == 1 && idsAndTitle.ids[0] > 0){
        pluralIds[0] = R.plurals.files_title;
        pluralIds[1] = R.plurals.files_message;
      } else{
        pluralIds[0] = R.plurals.folders_title;
        pluralIds[1] = R.plurals.folders_message;
      }
    }

    /**
     * Expects the negative ids first. Each -id names a folder whose own files, and those of every
     * folder whose path starts with its path, are ORed in. The loop stops at the first
     * non-negative id, and the rest go into one IN range on folder_files._id. Example: {-3, 7, 9}
     * gives the LIKE and folder_id=3 terms, then " OR ", then the IN clause for 7 and 9.
     */
    @Override public boolean appendIdsWhere(long[] ids, int artistIdsStartIdx, int artistIdsEndIdx,
        int artIdsStartIdx, StringBuilder sb, StringBuilder order) {
      int i = 0;
      for(; i < ids.length; i++){
        long id = ids[i];
        if(id >= 0){
          break;
        }
        id = -id;
        // add all files in subfolder of this folder (PATH LIKE <path>), plus all files of this folder (folder_id=<id>)
        sb.append("folders.path LIKE (SELECT path FROM folders WHERE _id=").append(id).append(")||'%'").append(
            "  OR folder_files.folder_id=").append(id).append(" OR ");
      }

      if(i < ids.length){ // remaining ids are regular file ids
        RestLibrary.appendInClauseRange(sb, "folder_files._id", ids, i, ids.length - i);
      } else if(sb.length() > 4){
        sb.setLength(sb.length() - 4); // cut the " OR "
      }
      // Folders go in sort_path order first, then files within each folder by
      // folders_hier_files_sort.
      FolderHierarchyTable folderHierarchyTable = library.folderHierarchyTable;
      order.append(folderHierarchyTable.getSortClause(-1))
          .append(",")
          .append(getSortClause(RestLibrary.LibraryConstants.folders_hier_files_sort));
      return true;
    }

    /**
     * A -1 from the parent passes through unchanged. Otherwise the result grows by the number of
     * rows under the folder's subfolders URI; for example, 3 with 4 subfolders gives 7. A null
     * cursor or an empty result counts as 0.
     */
    @Override public int resolveFolderId(@NonNull RestProvider provider, @NonNull Uri uri, int folderId, int flags) {
      folderId = super.resolveFolderId(provider, uri, folderId, flags);
      if(folderId != -1){
        long id = RestLibrary.parseSegmentId(uri);
        // offset by the number of subfolders of this folder
        Cursor cursor =
            provider.query((Uri) Utils.nonNull(library.folderHierarchyTable.buildSubfoldersUri(id).build()),
                new String[]{ "COUNT(*)" }, null, null, null);
        int numSubfolders = 0;
        if(cursor != null){
          if(cursor.moveToNext()){
            numSubfolders = cursor.getInt(0);
          }
          // Closed here because the cursor is local and not returned.
          cursor.close();
        }
        folderId += numSubfolders;
      }
      return folderId;
    }
  }
}

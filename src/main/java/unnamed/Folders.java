/*
 * Exposes the folders table and each folder's file list as library URI handlers. Folders builds
 * the folder list query and hides folders with nothing to show, depending on show_cue_source. Its
 * resolveUri maps a folder row to that folder's folders/<id>/files URI. FolderFiles handles that
 * URI by joining folder_files to folders, albums and artists. Both classes read and write sort
 * order and list zoom in static RestLibrary.LibraryConstants fields, so all instances share them.
 * queryFiles returns one file row of a folder, ranked by aa_status.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * LibraryEntity for the folders table; FolderFiles below lists the files of one folder.
 */
public class Folders extends MediaLibraryBase implements LibraryEntity.SortSpec, LibraryEntity.Positioned, LibraryEntity.ZoomSettings, LibraryEntity.QueryProvider {
    @NonNull
    private final Uri foldersUri;

    public Folders(@NonNull RestLibrary library) {
        super(library);
        foldersUri = library.rootUri.buildUpon().appendEncodedPath("folders").build();
    }

    /**
     * Registers the file list of one folder, a single file inside a folder, and folders/files;
     * only the single-file code counts as a valid selector.
     */
    public static class FolderFiles extends RestFilesBase.IdFilesBase {

        public FolderFiles(@NonNull RestLibrary library) {
            super(library);
        }

        @Override
        public void registerUris(UriHandler.UriRegistry registrar) {
            registrar.addUri("folders/#/files", 268435468, this);
            registrar.addUri("folders/#/files/#", 805306381, this);
            registrar.addUri("folders/files", 536870927, this);
        }

        @Override
        public int getUriCode() {
            return 268435468;
        }

        @Override protected boolean isValidSelector(int uriCode) {
            return uriCode == 805306381;
        }

        @NonNull
        @Override public LibraryEntity getParentEntity() {
            return library.folders;
        }

        @Override public final String getAlbumIdColumn() {
            return RestLibrary.afterFirstDot("folder_id");
        }

        @Override public int getTitleRes() {
            return R.string.l;
        }

        @Override public int getColorRes() {
            return R.attr.ll11;
        }

        @Override public Object accept(Visitor visitor, Object input) {
            return visitor.visitFolderFiles(this, input);
        }

        @Override public Uri getContentUri() {
            return library.getContentUri().buildUpon().appendEncodedPath("folders/files").build();
        }

        @Override public int getSortOrder() {
            return RestLibrary.LibraryConstants.folders_files_sort;
        }

        @Override public void setSortOrder(int order) {
            RestLibrary.LibraryConstants.folders_files_sort = order;
        }

        @Override public int getQueryType() {
            return 4;
        }

        @Override public int getListZoom() {
            return RestLibrary.LibraryConstants.list_zoom_folder_files;
        }

        @Override
        public void setListZoom(int zoom) {
            RestLibrary.LibraryConstants.list_zoom_folder_files = zoom;
        }

        @Override
        public final String[] buildQuery(Uri uri, SQLiteQueryBuilder query, String filter, StringBuilder where, ArrayList whereArgs, String[] sortOrders) {
            // Album artists are joined only when use_albumartist is set, so album_artists columns
            // exist in the query only then.
            query.setTables("folder_files INNER JOIN folders ON folders._id=folder_id"
                    + " INNER JOIN albums ON albums._id=folder_files.album_id"
                    + " INNER JOIN artists ON artists._id=folder_files.artist_id"
                    + (RestLibrary.LibraryConstants.use_albumartist? " LEFT JOIN album_artists ON album_artists._id=folder_files.album_artist_id" : ""));

            // This fragment ends in AND and must be appended first: appendWhere concatenates its
            // pieces, and the folder id clause below completes the expression. With
            // show_cue_source off, files carrying a cue_folder_id are hidden.
            if (!RestLibrary.LibraryConstants.show_cue_source) {
                query.appendWhere("folder_files.cue_folder_id IS NULL AND ");
            }

            // Takes the second path segment as the folder id, for example 12 for the path
            // folders/12/files, and binds it as a string argument.
            final String idStr = uri.getPathSegments().get(1);
            query.appendWhere("folders._id=?"); whereArgs.add(idStr);

            RestLibrary.appendLikeClauses(filter, RestFilesBase.searchColumns, where, whereArgs);

            // Uses this handler's own stored order, folders_files_sort, converted through
            // getSortClause.
            sortOrders[1] = getSortClause(getSortOrder());

            return RestFilesBase.idProjection;
        }

        @Override
        public final String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder query, ArrayList whereArgs, String[] sortOrders) {
            query.setTables("folder_files INNER JOIN folders ON folders._id=folder_id"
                    + " INNER JOIN albums ON albums._id=folder_files.album_id"
                    + " INNER JOIN artists ON artists._id=folder_files.artist_id");

            sortOrders[1] = getSortClause(getSortOrder());

            return RestFilesBase.idProjection;
        }
    }

    @Override public void registerUris(UriHandler.UriRegistry registrar) {
        registrar.addUri("folders", 268435466, this);
        registrar.addUri("folders/#", 805306379, this);
    }

    /**
     * Only the single-folder URI code selects one row by id.
     */
    @Override protected boolean isValidSelector(int uriCode) {
        return uriCode == 805306379;
    }

    @Override public String getPathSegment() {
        return "folders";
    }

    @Override public String getTableKey() {
        return "folders";
    }

    @Override protected final String getTableName() {
        return "folders";
    }

    @Override
    public int getUriCode() {
        return 268435466;
    }

    @Override public int getTitleRes() {
        return R.string.m;
    }

    @Override public final int getPluralsRes() {
        return R.plurals._0x0;
    }

    @Override public int getIconAttr() {
        return R.attr._ׅ;
    }

    @Override public int[] getDescRes() {
        return R.styleable.Il1L;
    }

    @Override public int getColorRes() {
        return R.attr.ll11;
    }

    @Override public int getMinDepth() {
        return 5;
    }

    /**
     * Fills the two-slot array with fixed plural resources; the UriAndIds argument does not change
     * them.
     */
    @Override public void fillPluralIds(int[] ids, UriAndIds id) {
        ids[0] = R.plurals._ׅ0x1;
        ids[1] = R.plurals.I1iI;
    }

    @Override @NonNull public Uri getContentUri() {
        return foldersUri;
    }

    @Override
    @NonNull
    public final LibraryEntity getParentEntity() {
        return library;
    }

    /**
     * Rows of this list open as FolderFiles, which is also the only child type that accepts
     * allows.
     */
    @Override
    public LibraryEntity asEntity() {
        return library.folderFiles;
    }

    @Override public Uri getParentUri(Uri uri) {
        return library.getContentUri();
    }

    @Override public Uri getRootUri(Uri uri) {
        return library.getContentUri();
    }

    /**
     * Returns the same constant as getUriCode for every URI, without reading the URI.
     */
    @Override public long getIdFromUri(Uri uri) {
        return 268435466L;
    }

    @Override public boolean accepts(@NonNull UriHandler child) {
        return child instanceof FolderFiles;
    }

    @Override public Object accept(Visitor visitor, Object input) {
        return visitor.visitFolders(this, input);
    }

    static final String[] idProjection = {"folders._id"};

    private static final String[] nameProjection = {"folders.name"};

    @Override
    public final String getIdColumn() {
        return "folders._id";
    }

    @Override public final
    @NonNull
    String getTitleColumn() {
        return "folders.name";
    }

    @NonNull
    @Override public final String getExtraColumn() {
        // The count column switches with show_cue_source, in step with the file filter in
        // buildQuery.
        return RestLibrary.LibraryConstants.show_cue_source ? "folders.num_all_files" : "folders.num_files";
    }

    @Override public final String getSubtitleColumn() {
        return "folders.parent_name";
    }

    public final String getTableKeyColumn() {
        return "folders._id";
    }

    @Override
    public Uri resolveUri(SQLiteDatabase db, long title, long cat0, long cat1, long cat2, long cat3) {
        return getContentUri().buildUpon().appendEncodedPath(Long.toString(cat0)).appendEncodedPath("files").build();
    }

    @Override public int getSortOrder() {
        return RestLibrary.LibraryConstants.folders_sort;
    }

    @Override public void setSortOrder(int sort) {
        RestLibrary.LibraryConstants.folders_sort = sort;
    }

    @Override
    public String getSortClause(int order) {
        return sortOrder(order);
    }

    @Override public int getQueryType() {
        return 6;
    }

    @Override public int getListZoom() {
        return RestLibrary.LibraryConstants.list_zoom_folders;
    }

    @Override public void setListZoom(int zoom) {
        RestLibrary.LibraryConstants.list_zoom_folders = zoom;
    }

    @Override public final boolean applyTables(SQLiteQueryBuilder query) {
        query.setTables("folders");
        return false;
    }

    @Override public String[] buildQuery(Uri uri,
            SQLiteQueryBuilder query,
            String filter,
            StringBuilder where,
            ArrayList<String> whereArgs,
            String[] sortOrders) {
        query.setTables("folders");

        RestLibrary.appendLikeClauses(filter, nameProjection, where, whereArgs);

        // With show_cue_source on, a folder is listed if num_files is above 0. Otherwise cue files
        // are subtracted first, so num_files 3 with num_cue_files 3 hides the folder.
        if (RestLibrary.LibraryConstants.show_cue_source) {
            query.appendWhere("folders.num_files > 0");
        } else {
            query.appendWhere("folders.num_files - folders.num_cue_files > 0");
        }

        sortOrders[1] = sortOrder(getSortOrder());

        return idProjection;
    }

    /**
     * Delegates to buildQuery with no filter and no where builder; the list passed in serves as
     * whereArgs.
     */
    @Override
    public final String[] buildQueryArgs(Uri uri, SQLiteQueryBuilder query, ArrayList sortArgs, String[] sortOrders) {
        return buildQuery(uri, query, null, null, sortArgs, sortOrders);
    }

    @Override
    public int[] getSortOptions() {
        // Pairs of label resource and sort value. The values 0, 1 and 2 match sortOrder, where 0
        // reaches the default name order.
        return new int[] {
                R.string.li11, 0,
                R.string.Iili, 1,
                R.string.IIII, 2,
        };
    }

    /**
     * Bit 0x40000000 marks a reversed order and is masked off before the switch. So 0x40000001
     * gives path DESC, 1 gives path, and any unknown value sorts by name ignoring case.
     */
    @NonNull
    public String sortOrder(int sort) {
        final boolean reverse = (0x40000000 & sort) != 0;
        String ret;
        switch (sort & 0xbfffffff) {
        case 1:
            ret = reverse? "path DESC" : "path";
            break;

        case 2:
            ret = reverse? "folders.created_at DESC, folders.name COLLATE NOCASE DESC" : "folders.created_at, folders.name COLLATE NOCASE ";
            break;

        default:
            ret = reverse? "folders.name COLLATE NOCASE DESC" : "folders.name COLLATE NOCASE ";
            break;
        }

        return ret;
    }

    public static int deleteFolders(SQLiteDatabase db, String where, String[] whereArgs) {
        return db.delete("folders", where, whereArgs);
    }

    @Override
    public String getAaStatusColumn() {
        return "folders.aa_status";
    }

    @Override
    public final LibraryEntity.TableNames getTableNames() {
        return library.files;
    }

    /**
     * Builds one statement that returns at most one row for the folder id in args[0]: the joined
     * file with the highest aa_status. SQLite sorts NULL lowest, so under DESC files with a NULL
     * status come last. The LEFT JOINs keep a folder with no files, and its NULL aa_status passes
     * the filter, so such a folder still yields one row with NULL file columns.
     */
    @Override
    public Cursor queryFiles(SQLiteDatabase db, String[] projection, String[] args, int maxAa) {
        StringBuilder sql = new StringBuilder("SELECT ");
        SQLiteQueryBuilder.appendColumns(sql, projection);

        sql.append(" FROM ").append("folders");
        sql.append(" LEFT JOIN folder_files ON folder_id=folders._id");
        sql.append(" LEFT JOIN albums ON albums._id=folder_files.album_id");
        sql.append(" LEFT JOIN artists ON artists._id=folder_files.artist_id");
        sql.append(" WHERE ");

        sql.append("folders._id=?");

        // Skip files whose album art status is 2
        sql.append(" AND (folder_files.aa_status IS NULL OR ").append("folder_files.aa_status!=2)");

        sql.append(" ORDER BY folder_files.aa_status DESC LIMIT 1");

        return db.rawQueryWithFactory(null, sql.toString(), args, null, null);
    }

}

/*
 * Serves the equalizer preset table through the library's URI handler scheme. It registers the
 * preset list and single-preset URIs, and builds list and by-id queries that can left-join one
 * file's preset bindings. It also inserts and updates preset rows. Inserts and updates first strip
 * four pseudo-columns out of the ContentValues, then applyBindings turns them into eq_preset_songs
 * changes inside one transaction. insertDefaultPresets rewrites the built-in preset rows.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

public final class EqPresets extends LibrarySource implements LibraryEntity.ReverbEntity, LibraryEntity.DeleteOp, LibraryEntity.InsertOp {
    /**
     * Only the id column is returned as the projection for list queries; the wider column set is
     * in fullProjection.
     */
    private static final String[] idProjection = {"eq_presets._id"};

    /**
     * Column matched by the free-text filter in buildQuery.
     */
    private static final String[] nameProjection = {"eq_presets.name"};

    /**
     * Public column list of id, name and the _data settings string that insertDefaultPresets
     * writes.
     */
    public static final String[] fullProjection = new String[]{"eq_presets._id", "eq_presets.name", "eq_presets._data"};

    @NonNull
    public final Uri presetsUri;

    @NonNull
    public final Uri presetSongsUri;

    public EqPresets(@NonNull RestLibrary library) {
        super(library);
        // Both URIs are built once from the library root passed to the constructor, so they follow
        // that library's rootUri.
        presetsUri = library.rootUri.buildUpon().appendEncodedPath("eq_presets").build();
        presetSongsUri  = library.rootUri.buildUpon().appendEncodedPath("eq_presets_songs").build();
    }

    @Override public final void registerUris(UriHandler.UriRegistry registrar) {
        // The list URI and the single-preset URI with a numeric trailing segment both route to
        // this handler, under separate codes.
        registrar.addUri("eq_presets", 268435756, this);
        registrar.addUri("eq_presets/#", 805306669, this);
    }

    @Override public final Uri getParentUri(Uri uri) {
        // Presets have no parent, root, title or plurals resource here; these four methods throw
        // AssertionError, so navigation code must not call them for this handler.
        throw new AssertionError();
    }

    @Override public final Uri getRootUri(Uri uri) {
        throw new AssertionError();
    }

    @Override public final int getTitleRes() {
        throw new AssertionError();
    }

    @Override public final int getPluralsRes() {
        throw new AssertionError();
    }

    @Override public final int getIconAttr() {
        return 0;
    }

    @Override public final Uri getContentUri() {
        return presetsUri;
    }

    @Override public final String[] buildQuery(Uri uri,
            SQLiteQueryBuilder query,
            String filter,
            StringBuilder where,
            ArrayList whereArgs,
            String[] sortOrders) {

        // A nonzero check_file_id query parameter asks for each preset's binding to that file; a
        // value that parses to 0 means no join at all.
        final long fileId = DataUtils.parseLongOrZero(uri.getQueryParameter("check_file_id"));
        if (fileId != 0) {
            // The LEFT JOIN keeps every preset, and the file id sits in the join condition, so
            // eq_preset_songs columns are non-null only for presets bound to that file. For
            // example, check_file_id=42 fills them only for presets that have a row with file_id
            // 42.
            query.setTables("eq_presets LEFT JOIN eq_preset_songs ON preset_id=eq_presets._id AND eq_preset_songs.file_id=" + fileId);
        } else {
            query.setTables("eq_presets");
        }

        RestLibrary.appendLikeClauses(filter, nameProjection, where, whereArgs);

        // Orders by the preset column first, then by name.
        sortOrders[1] = "preset, name";

        return idProjection;
    }

    @Override public final SQLiteQueryBuilder appendIdSelection(SQLiteQueryBuilder queryBuilder, Uri uri, int uriCode, ArrayList whereArgs) {
        // A URI without a nonzero trailing id gets no id selection, and the method returns null.
        if (RestLibrary.parseTrailingId(uri.getEncodedPath()) == 0) return null;

        final long fileId = DataUtils.parseLongOrZero(uri.getQueryParameter("check_file_id"));
        if (fileId != 0) { // Join the song bindings of the given file
            // The file id is a bound argument here. It is added to whereArgs before the preset id
            // because the join placeholder comes before the WHERE placeholder in the final SQL.
            queryBuilder.setTables("eq_presets LEFT JOIN eq_preset_songs ON preset_id=eq_presets._id AND eq_preset_songs.file_id=?");
            whereArgs.add(Long.toString(fileId));
        } else {
            queryBuilder.setTables("eq_presets");
        }

        // The two appendWhere pieces join into eq_presets._id=?, which is bound to the URI's last
        // path segment.
        queryBuilder.appendWhere("eq_presets._id");
        queryBuilder.appendWhere("=?");
        whereArgs.add(RestLibrary.getLastPathSegment(uri));

        return queryBuilder;
    }

    @Override public final int update(@NonNull RestProvider provider, SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int trackCount = 0;

        final long id = RestLibrary.parseSegmentId(uri);

        // Extract binding values before the real update
        Long fileId = values.getAsLong("__bind_to_track_id");
        Long unbindFileId = values.getAsLong("__unbind_to_track_id");
        String bindToCatUri = values.getAsString("__bind_to_cat_uri");
        Boolean unbindAll = values.getAsBoolean("__unbind_from_all_track_ids");
        // The pseudo-columns are removed so that only real preset columns reach db.update below.
        removeBindingValues(values);

        // Bindings are applied before the row update. The result adds binding rows changed to
        // preset rows updated; for example, binding one file and updating one preset row gives 2
        // when the REPLACE changes one row.
        trackCount += applyBindings(provider, db, id, fileId, unbindFileId, bindToCatUri, unbindAll);

        trackCount += db.update("eq_presets", values, selection, selectionArgs);
        return trackCount;
    }

    @Override public final long insertItem(RestProvider provider, SQLiteDatabase db, Uri uri, ContentValues values) {

        Long fileId = values.getAsLong("__bind_to_track_id");
        Long unbindFileId = values.getAsLong("__unbind_to_track_id");
        String bindToCatUri = values.getAsString("__bind_to_cat_uri");
        Boolean unbindAll = values.getAsBoolean("__unbind_from_all_track_ids");
        removeBindingValues(values);

        // The new row id becomes the preset id for the bindings. The count from applyBindings is
        // dropped because insertItem returns only the id.
        final long id = db.insert("eq_presets", null, values);

        applyBindings(provider, db, id, fileId, unbindFileId, bindToCatUri, unbindAll);

        return id;
    }

    /**
     * These keys must match the ones read in update and insertItem; any key left in values would
     * be passed to the database as a column.
     */
    private static void removeBindingValues(ContentValues values) {
        values.remove("__bind_to_track_id");
        values.remove("__unbind_to_track_id");
        values.remove("__bind_to_cat_uri");
        values.remove("__unbind_from_all_track_ids");
    }

    /**
     * Applies the binding values for preset id and returns how many eq_preset_songs rows changed.
     * A true unbind-all deletes every binding of the preset and ignores the other values.
     * Otherwise one file is bound, or else one file is unbound, and then every file under the
     * category URI is bound as well. When id is 0 or all four values are null, nothing runs and 0
     * is returned.
     */
    private int applyBindings(
            @NonNull RestProvider provider,
            SQLiteDatabase db,
            long id, Long fileId, Long unbindFileId, String bindToCatUri, Boolean unbindAll) {
        int trackCount = 0;

        if (id != 0 && (unbindAll != null || fileId != null || unbindFileId != null || bindToCatUri != null)) {
            SQLiteStatement stmt = null;
            SQLiteStatement unbind = null;
            SQLiteStatement unbindBatch = null;
            try {
                // All changes share one transaction. setTransactionSuccessful is only reached when
                // no statement throws, so endTransaction in finally rolls back a partly applied
                // binding.
                db.beginTransactionNonExclusive();

                // A Boolean false falls through to the else branch, exactly like null.
                if (unbindAll != null && unbindAll) {
                    unbindBatch = db.compileStatement("DELETE FROM eq_preset_songs WHERE preset_id=?");
                    unbindBatch.bindLong(1, id);

                    trackCount += unbindBatch.executeUpdateDelete();
                } else {
                    // Compiled even when fileId is null, because the category loop below reuses
                    // this statement for every file it binds.
                    stmt = db.compileStatement("REPLACE INTO eq_preset_songs (file_id, preset_id) VALUES (?, ?)");

                    if (fileId != null) {
                        stmt.bindLong(1, fileId);
                        stmt.bindLong(2, id);

                        trackCount += stmt.executeUpdateDelete();

                    } else if (unbindFileId != null) {
                        unbind = db.compileStatement("DELETE FROM eq_preset_songs WHERE file_id=? AND preset_id=?");
                        unbind.bindLong(1, unbindFileId);
                        unbind.bindLong(2, id);

                        trackCount += unbind.executeUpdateDelete();
                    }

                    if (bindToCatUri != null) {
                        Uri catUri = UiUtils.<Uri>assertNonNull(Uri.parse(bindToCatUri));

                        // The category URI selects its handler; a handler that cannot return a
                        // cursor by ids is skipped without binding anything.
                        UriHandler handler = library.findHandler(catUri);

                        if (handler instanceof LibraryEntity.CursorByIds) {
                            final Bundle b = new Bundle();
                            b.putInt("num_cats", 1);

                            long[] ids;
                            // Positioned handlers get the fixed id 0; any other handler gets its
                            // id from its parent entity's getMatchType for this URI.
                            if (handler instanceof LibraryEntity.Positioned) {
                                ids = new long[] { 0 };
                            } else {
                                ids = new long[]{((LibraryEntity)handler).getParentEntity().getMatchType(catUri)};

                                // Folder hierarchy ids are passed negated
                                if (handler instanceof FolderHierarchyTable.FolderHierarchyFiles) {
                                    ids[0] = -ids[0];
                                }
                            }

                            catUri = ((LibraryEntity)handler).buildUri(catUri, false);

                            // One category id is passed, matching num_cats=1 in the bundle.
                            final UriAndIds filesUri = new UriAndIds(catUri, ids, null, b);

                            final Cursor c = ((LibraryEntity.CursorByIds)handler).queryCursor(provider, filesUri, 0);
                            if (c != null) {
                                // Column 0 of each row is bound as a file id, and each file gets
                                // its own REPLACE run through the shared statement.
                                while (c.moveToNext()) {
                                    stmt.bindLong(1, c.getLong(0));
                                    stmt.bindLong(2, id);
                                    trackCount += stmt.executeUpdateDelete();
                                }
                                c.close();
                            }

                        }
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                // Statements are closed after the transaction ends; each one stays null if its
                // branch never ran.
                if (stmt != null) stmt.close();
                if (unbind != null) unbind.close();
                if (unbindBatch != null) unbindBatch.close();
            }
        }

        return trackCount;
    }

    /**
     * Deletes every row with a nonzero preset column, then inserts the 16 built-in presets
     * numbered 1 to 16. Each gets a localized name and a _data string of semicolon-separated
     * key=value pairs ending in preamp. Rows whose preset is 0 or NULL survive, because NULL != 0
     * is not true in SQL. Presets are not inserted in numeric order; the preset column carries the
     * order used by buildQuery's sort.
     */
    public static void insertDefaultPresets(Context context, SQLiteDatabase db) {
        db.delete("eq_presets", "preset != 0", null);

        // One ContentValues is reused, and each put overwrites the same three keys, so every
        // insert carries only the current preset.
        ContentValues v = new ContentValues();
        v.put("preset", 1);
        v.put("name", context.getString(R.string.eq_preset_1));
        v.put("_data", "31=0.39;62=0.39;125=0.2;250=0.0;500=-0.1;1K=-0.1;2K=0;4K=0;8K=0;16K=0;preamp=1");
        db.insert("eq_presets", null, v);

        v.put("preset", 2);
        v.put("name", context.getString(R.string.eq_preset_2));
        v.put("_data", "31=0.92;62=0.84;125=0.42;250=0.0;500=-0.1;1K=-0.1;2K=0;4K=0;8K=0;16K=0;preamp=.8");
        db.insert("eq_presets", null, v);

        v.put("preset", 3);
        v.put("name", context.getString(R.string.eq_preset_3));
        v.put("_data", "31=0.39;62=0.39;125=0.2;250=0.0;500=-0.1;1K=-0.1;2K=0;4K=0.1;8K=0.39;16K=0.39;preamp=1");
        db.insert("eq_presets", null, v);

        v.put("preset", 6);
        v.put("name", context.getString(R.string.eq_preset_6));
        v.put("_data", "31=0;62=0;125=0;250=0;500=0;1K=0;2K=-0.2;4K=-0.2;8K=-0.2;16K=-.3;preamp=1");
        db.insert("eq_presets", null, v);

        v.put("preset", 7);
        v.put("name", context.getString(R.string.j));
        v.put("_data", "31=0.39;62=0.21;125=0.141;250=0;500=0;1K=-0.178;2K=-0.132;4K=-0.146;8K=-0.04;16K=0.007;preamp=1");
        db.insert("eq_presets", null, v);

        v.put("preset", 5);
        v.put("name", context.getString(R.string.k));
        v.put("_data", "31=0;62=0;125=0;250=0;500=0;1K=0;2K=0;4K=0;8K=0;16K=0;preamp=1");
        db.insert("eq_presets", null, v);

        v.put("preset", 10);
        v.put("name", context.getString(R.string.x));
        v.put("_data", "31=-0.19;62=-0.19;125=0.169;250=0.241;500=0.317;1K=0.312;2K=0.399;4K=0.3999;8K=0.2;16K=0.2;preamp=1.6");
        db.insert("eq_presets", null, v);

        v.put("preset", 8);
        v.put("name", context.getString(R.string.F));
        v.put("_data", "31=0.39;62=0.213;125=0.086;250=-0.199;500=-0.15;1K=0.15;2K=0.24;4K=0.39;8K=0.39;16K=0.39;preamp=1");
        db.insert("eq_presets", null, v);

        v.put("preset", 9);
        v.put("name", context.getString(R.string.K));
        v.put("_data", "31=0.39;62=0.39;125=0;250=-0.19;500=-0.143;1K=0;2K=0.24;4K=0.492;8K=0.516;16K=0.499;preamp=1");
        db.insert("eq_presets", null, v);

        v.put("preset", 4);
        v.put("name", context.getString(R.string.M));
        v.put("_data", "31=-0.2;62=-0.2;125=-0.2;250=-0.2;500=-0.1;1K=-0.1;2K=0;4K=0.42;8K=.64;16K=.82;preamp=1");
        db.insert("eq_presets", null, v);

        // A second ContentValues holds the remaining six presets in the same way.
        final ContentValues presets = new ContentValues();
        presets.put("preset", 11);
        presets.put("name", context.getString(R.string.s));
        presets.put("_data", "31=-0.30;62=-0.25;125=0.15;250=0.15;500=0.15;1K=0.15;2K=0.14;4K=0.1;8K=0.1;16K=0.1;preamp=1");
        db.insert("eq_presets", null, presets);

        presets.put("preset", 12);
        presets.put("name", context.getString(R.string.v));
        presets.put("_data", "31=-0.30;62=-0.3;125=-0.1;250=0.1;500=0.3;1K=0.3;2K=0.1;4K=0;8K=-0.3;16K=-0.4;preamp=1");
        db.insert("eq_presets", null, presets);

        presets.put("preset", 15);
        presets.put("name", context.getString(R.string.I));
        presets.put("_data", "31=0.2;62=0.2;125=0.2;250=0.0;500=-0.2;1K=-0.2;2K=0;4K=0;8K=0;16K=0;preamp=1");
        db.insert("eq_presets", null, presets);

        presets.put("preset", 13);
        presets.put("name", context.getString(R.string.A));
        presets.put("_data", "31=0.1;62=0.3;125=0.39;250=0.2;500=0.1;1K=0.0;2K=0.0;4K=0.0;8K=0.1;16K=0.2;preamp=1");
        db.insert("eq_presets", null, presets);

        presets.put("preset", 14);
        presets.put("name", context.getString(R.string.H));
        presets.put("_data", "31=0.3691548;62=0.1653552;125=0.058627367;250=-0.17592722;500=-0.3307554;1K=-0.70558697;2K=-0.8295697;4K=-0.8890234;8K=-0.7044911;16K=-0.44787562;preamp=1");
        db.insert("eq_presets", null, presets);

        presets.put("preset", 16);
        presets.put("name", context.getString(R.string.J));
        presets.put("_data", "31=0.0;62=0.0;125=-0.3;250=-0.3;500=-0.3;1K=-0.3;2K=-0.2;4K=0.0;8K=0.3;16K=0.3;preamp=1");
        db.insert("eq_presets", null, presets);
    }
}

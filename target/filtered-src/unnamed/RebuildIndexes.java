package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class RebuildIndexes extends SchemaBase {

    public static void recreateIndexes(SQLiteDatabase db) {
        try {
            // Dropped first because IF NOT EXISTS would otherwise keep the old case-sensitive
            // index under the same name.
            db.execSQL(StringUtils.concatAll("DROP INDEX IF EXISTS", " folders_path_index"));
            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folders_path_index on folders(path COLLATE NOCASE)"));

            db.execSQL(StringUtils.concatAll("DROP INDEX IF EXISTS", " folder_files_index2"));
            // A NOCASE index serves only lookups that compare name with COLLATE NOCASE.
            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folder_files_index2 ON folder_files(name COLLATE NOCASE)"
            ));
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }
}

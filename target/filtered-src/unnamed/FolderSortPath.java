package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Adds the playlists num_all_files column and the folders sort path.
 */
public final class FolderSortPath extends SchemaBase {
    public static void addSortPath(SQLiteDatabase db) {
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "playlists",
                    " ADD COLUMN num_all_files INTEGER NOT NULL DEFAULT 0"}));
        } catch (Exception e) { Log.w("M85", ""); }
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "folders", " ADD COLUMN sort_path TEXT"}));
        } catch (Exception e) { Log.w("M85", ""); }
        // No IF NOT EXISTS, so on a rerun this throws and is logged.
        try {
            // Add sort path index
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX folders_sort_path_index ON ",
                    "folders",
                    "(sort_path COLLATE NOCASE)"}));
        } catch (Exception e) { Log.w("M85", ""); }
        // Example with path '/m/' and name 'a.cue': is_cue 0 gives '/m/', 1 gives '/m/a.cue/', any
        // other value gives '/m/a.cue'. This runs even if the index step failed.
        try {
            // Fill sort path from path, name and is_cue
            db.execSQL(Strings.concat(new String[]{"UPDATE ", "folders", " SET ",
                    "sort_path=",
                    "(CASE is_cue WHEN 0 THEN path WHEN 1 THEN path||name||'/' ELSE path||name END)"}));
        } catch (Exception e) { Log.w("M85", ""); }
    }
}

package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Adds the meta and wave columns to the folder files table.
 */
public final class FolderFileMetaColumns extends SchemaBase {
    public static void addMetaAndWave(SQLiteDatabase db) {
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "folder_files", " ADD COLUMN meta TEXT"}));
        } catch (Exception e) { Log.w("M82_beta31", "", e); }
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "folder_files", " ADD COLUMN wave BLOB"}));
        } catch (Exception e) { Log.w("M82_beta31", "", e); }
    }
}

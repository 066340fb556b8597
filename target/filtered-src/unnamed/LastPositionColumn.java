package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Add last position column to the folder files table
 */
public final class LastPositionColumn extends SchemaBase {
    public static void addLastPosition(SQLiteDatabase db) {
        try {
            // SQLite needs a non-null default to add a NOT NULL column; existing rows get 0.
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ",
                    "folder_files",
                    " ADD COLUMN ",
                    "last_pos",
                    " INTEGER NOT NULL DEFAULT 0"}));
        } catch (Exception e) { Log.w("M87_last_position", ""); }
    }
}

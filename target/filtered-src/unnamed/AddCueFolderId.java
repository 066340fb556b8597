package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class AddCueFolderId extends SchemaBase {

    /**
     * A rerun throws on the first ALTER and skips the second.
     */
    public static void addCueFolderId(SQLiteDatabase db) {

        try {
            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN cue_folder_id INTEGER"));
            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folders", " ADD COLUMN num_cue_files INTEGER DEFAULT 0"));
        } catch (Exception e) {
            Log.e("", "", e);
        }

    }
}

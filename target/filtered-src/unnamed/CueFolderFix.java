package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Sets is_cue to 2 for folders marked as cue folders whose name does not end in .cue.
 */
public final class CueFolderFix extends SchemaBase {
    public static void fixCueFolders(SQLiteDatabase db) {
        try {
            // Only is_cue=1 rows change: "Disc.CUE" still matches '%.cue' under NOCASE and stays
            // 1, while "Disc" becomes 2.
            db.execSQL(Strings.concat(new String[]{"UPDATE ",
                    "folders", " SET is_cue=",
                    "2",
                    " WHERE is_cue=1 AND name NOT LIKE '%.cue' COLLATE NOCASE"}));
        } catch (Exception e) { Log.w("M84", "", e); }
    }
}

package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Recreates the case-insensitive folders name index.
 */
public final class FolderNameIndex extends SchemaBase
{
    public static void rebuildFolderNameIndex(SQLiteDatabase db)
    {
        try {
            // Dropping first replaces any older folders_name index with the NOCASE one; IF NOT
            // EXISTS alone would keep the old one.
            db.execSQL(Strings.concat(new String[]{"DROP INDEX IF EXISTS", " folders_name"}));
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX",
                    " folders_name ON folders(name COLLATE NOCASE)"}));
        } catch (Exception e) { Log.e("M57_caseless", "", e); }
    }
}

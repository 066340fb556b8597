package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Drops the folder_volume_id_index index.
 */
public final class FolderVolumeIndexDrop extends SchemaBase
{
    public static void dropFolderVolumeIndex(SQLiteDatabase db)
    {
        try {
            // IF EXISTS makes this a no-op when the index is absent, so reruns pass.
            db.execSQL(Strings.concat(new String[]{"DROP INDEX IF EXISTS", " folder_volume_id_index"}));
        } catch (Exception e) { Log.e("M55_b206", "", e); }
    }
}

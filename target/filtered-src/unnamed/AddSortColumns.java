package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class AddSortColumns extends SchemaBase {

    public static void addSortColumns(SQLiteDatabase db) {
        try {
            // A rerun throws here on the existing column, so the queue steps below are skipped
            // too.
            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "playlist_entries", " ADD COLUMN sort INTEGER"));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folder_playlists_sort_index on ", "playlist_entries", "(sort)"));

            // Seeds sort from _id so existing rows keep their _id order; later inserts get NULL
            // unless sort is given.
            db.execSQL(StringUtils.concatAll("UPDATE ", "playlist_entries",
                    " SET sort=_id"));


            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "queue", " ADD COLUMN sort INTEGER"));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " queue_sort_index on ", "queue", "(sort)"));

            db.execSQL(StringUtils.concatAll("UPDATE ", "queue",
                    " SET sort=_id"));

        } catch (Exception e) {
            Log.e("", "", e);
        }
    }
}

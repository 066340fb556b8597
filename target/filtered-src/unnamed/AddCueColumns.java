package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class AddCueColumns extends SchemaBase {

    public static void addCueColumns(SQLiteDatabase db) {
        try {
            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folders", " ADD COLUMN is_cue INTEGER DEFAULT 0"));
            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN offset_ms INTEGER DEFAULT 0"));

            // Resets duration and tag_status to 0 on every existing row; 0 is also tag_status's
            // column default.
            db.execSQL(StringUtils.concatAll("UPDATE ", "folder_files",
                    " SET duration=0, tag_status=0"
            ));

            db.execSQL(StringUtils.concatAll("DROP INDEX IF EXISTS", " eq_preset_song_file_id_index"));
            // UNIQUE throws if any (type, file_id) pair repeats, and by then the old index is
            // already dropped.
            db.execSQL(StringUtils.concatAll("CREATE UNIQUE INDEX",
                    " eq_preset_song_file_id_index on ", "eq_preset_songs",
                    "(type, file_id)"));

        } catch (Exception e) {
            Log.e("", "", e);
        }
    }
}

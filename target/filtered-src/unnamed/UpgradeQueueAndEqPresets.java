package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class UpgradeQueueAndEqPresets extends SchemaBase {

    /**
     * Runs once per database: ADD COLUMN and plain CREATE TABLE throw when already applied, and
     * that failure skips every later step.
     */
    public static void addParentAndQueue(SQLiteDatabase db) {

        try {
            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folders",
                    " ADD COLUMN parent_id INTEGER")
            );

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folders",
                    " ADD COLUMN num_subfolders INTEGER")
            );

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folder_parent_id_index on folders(parent_id)"));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folder_num_files_index on folders(num_files)"));

            db.execSQL(StringUtils.concatAll("CREATE TABLE ", "queue", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "type INTEGER,",
                    "folder_file_id INTEGER,",
                    "library_media_id INTEGER,",
                    "title_tag TEXT,",
                    "album_tag TEXT,",
                    "artist_tag TEXT,",
                    "duration INTEGER,",
                    "path TEXT,",
                    "played INTEGER NOT NULL DEFAULT 0",
                    ")"
            ));

            if (playlistsEnabled) {
                // SQLite cannot alter a trigger, so it is dropped and created again; without IF
                // EXISTS the drop throws when the trigger is absent.
                db.execSQL(StringUtils.concatAll("DROP TRIGGER", " folder_files_trigger"));
                // The new body also clears queue rows, plus eq_preset_songs rows with type 0, that
                // point at the deleted file.
                db.execSQL(StringUtils.concatAll(
                        "CREATE TRIGGER IF NOT EXISTS ", " folder_files_trigger DELETE ON ",
                        "folder_files",
                        " BEGIN ",

                        "DELETE FROM ", "playlist_entries", " WHERE folder_file_id =  old._id;",

                        "DELETE FROM ", "queue", " WHERE folder_file_id = old._id;",

                        "DELETE FROM ", "eq_preset_songs", " WHERE file_id = old._id AND type = 0;",

                        "END"
                ));
            }

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "eq_presets",
                    " ADD COLUMN name TEXT")
            );

            // Existing presets get 0 in each bind column.
            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "eq_presets",
                    " ADD COLUMN bind_to_speaker INTEGER DEFAULT 0")
            );

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "eq_presets",
                    " ADD COLUMN bind_to_wired INTEGER DEFAULT 0")
            );

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "eq_presets",
                    " ADD COLUMN bind_to_bt INTEGER DEFAULT 0")
            );

            db.execSQL(StringUtils.concatAll("CREATE TRIGGER IF NOT EXISTS ", " eq_presets_trigger DELETE ON ",
                    "eq_presets",
                    " BEGIN ",
                    "DELETE FROM ", "eq_preset_songs", " WHERE preset_id = old._id;",
                    "END"
            ));

            db.execSQL(StringUtils.concatAll("CREATE TABLE ", "eq_preset_songs", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "type INTEGER,",
                    "file_id INTEGER,",
                    "preset_id INTEGER",
                    ")"
            ));

            // Leading with type lets the trigger's lookup on type 0 and file_id use this index.
            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " eq_preset_song_file_id_index on ", "eq_preset_songs",
                    "(type, file_id)"));

        } catch (Exception e) {
            Log.e("", "", e);
        }

    }
}

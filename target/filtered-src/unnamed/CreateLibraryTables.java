package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class CreateLibraryTables extends SchemaBase {

    /**
     * Creates the base library schema. Every statement uses IF NOT EXISTS, so running it on an
     * existing database adds only what is missing.
     */
    public static void createTables(SQLiteDatabase db) {

        // One try covers every statement: the first failure skips all later statements and is only
        // logged.
        try {
            db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "folders", " (",
                    "_id INTEGER PRIMARY KEY, ",
                    "volume_id INTEGER,",
                    "name TEXT,",
                    "parent_name TEXT, ",
                    "path TEXT,",
                    "thumb TEXT,",
                    "thumb_status INTEGER,",
                    "num_files INTEGER,",
                    "dir_modified_at INTEGER,",
                    "updated_at INTEGER)"
            ));

            // concatAll joins the parts with nothing between them, so the leading space in the
            // second part is what separates EXISTS from the index name.
            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folder_volume_id_index on folders(volume_id)"));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folders_path_index on folders(path)"));

            // cleanup when a folder is removed from library
            db.execSQL(StringUtils.concatAll(
                    "CREATE TRIGGER IF NOT EXISTS ", " folders_trigger DELETE ON ",
                    "folders",
                    " BEGIN ",
                    "DELETE FROM folder_files WHERE folder_files.folder_id=old._id;",
                    "END"
            ));

            // track_number is NOT NULL with no default, so inserts must supply it; tag_status
            // falls back to 0.
            db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "folder_files", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "name TEXT,",
                    "track_number INTEGER NOT NULL,",
                    "name_without_number TEXT,",
                    "tag_status INTEGER NOT NULL DEFAULT 0,",
                    "track_tag INTEGER,",
                    "folder_id INTEGER,",
                    "artist_tag TEXT,",
                    "album_tag TEXT,",
                    "title_tag TEXT,",
                    "duration INTEGER,",
                    "updated_at INTEGER,",
                    "file_type INTEGER,",
                    "file_created_at INTEGER",
                    ")"
            ));

            // This index leads with folder_id on its own and remains after folder_files_index1,
            // which also starts with folder_id, is dropped in RebuildLibrarySchema.
            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folder_files_folder_id ON folder_files(folder_id)"
            ));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folder_files_index1 ON folder_files(folder_id, track_number, name_without_number)"
            ));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folder_files_index2 ON folder_files(name)"
            ));

            // The cleanup trigger exists only with playlistsEnabled; without it, deleting a file
            // leaves its playlist_entries rows in place.
            if (playlistsEnabled) {
                db.execSQL(StringUtils.concatAll(
                        "CREATE TRIGGER IF NOT EXISTS ", " folder_files_trigger DELETE ON ",
                        "folder_files",
                        " BEGIN ",
                        "DELETE FROM ", "playlist_entries", " WHERE folder_file_id =  old._id;",
                        "END"
                ));
            }


            db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "eq_presets", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "preset INTEGER,",
                    "_data TEXT NOT NULL",
                    ")"
            ));

            if (playlistsEnabled) {
                db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "playlists", " (",
                        "_id INTEGER PRIMARY KEY,",
                        "name TEXT",
                        ")"
                ));

                db.execSQL(StringUtils.concatAll(
                        "CREATE TRIGGER IF NOT EXISTS ", "playlists_trigger DELETE ON ",
                        "playlists",
                        " BEGIN ",
                        "DELETE FROM ", "playlist_entries", " WHERE playlist_id = old._id;",
                        "END"
                ));
            }

            // playlist_entries and its indexes are created whatever playlistsEnabled holds; only
            // the playlists table and the triggers depend on it.
            db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "playlist_entries", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "folder_file_id INTEGER,",
                    "playlist_id INTEGER",
                    ")"
            ));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ",
                    "playlist_entries", "_index1 ON ",
                    "playlist_entries",
                    "(playlist_id)"
            ));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ",
                    "playlist_entries", "_index2 ON ",
                    "playlist_entries",
                    "(folder_file_id)"
            ));

        } catch (Exception e) {
            Log.e("", "", e);
        }

    }
}

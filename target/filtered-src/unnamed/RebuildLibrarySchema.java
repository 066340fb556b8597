package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class RebuildLibrarySchema extends SchemaBase {

    /**
     * Not rerunnable: ADD COLUMN and plain CREATE TABLE, TRIGGER and UNIQUE INDEX throw when
     * already applied, and the first failure skips all later steps.
     */
    public static void rebuildLibrarySchema(SQLiteDatabase db) {
        try {
            // The parts join to the index name folders_name.
            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "folders", "_name ON ",
                    "folders", "(name)"));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " folders_is_cue ON ", "folders", "(is_cue)"));

            // NOT NULL on an added column requires a non-null default; existing rows get 0.
            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folders", " ADD COLUMN ",
                    "played_at INTEGER NOT NULL DEFAULT 0"));


            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                    "rating INTEGER NOT NULL DEFAULT 0"));

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                    "played_times INTEGER NOT NULL DEFAULT 0"));

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                    "album_id INTEGER"));

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                    "artist_id INTEGER"));

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                    "composer_id INTEGER"));

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                    "aa_status INTEGER"));

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                    "year INTEGER"));

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                    "played_at INTEGER NOT NULL DEFAULT 0"));

            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folder_files", " ADD COLUMN ",
                    "created_at INTEGER"));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "folder_files", "_album_id ON ",
                    "folder_files", "(album_id)"));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "folder_files", "_artist_id ON ",
                    "folder_files", "(artist_id)"));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "folder_files", "_composer_id ON ",
                    "folder_files", "(composer_id)"));

            // Lookups on folder_id alone still have folder_files_folder_id; the other columns of
            // this index are no longer indexed together.
            db.execSQL(StringUtils.concatAll("DROP INDEX IF EXISTS", " folder_files_index1"));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "folder_files", "_track_tag ON ",
                    "folder_files", "(track_tag)"));

            // Builds folder_files_folder_id, the name CreateLibraryTables already uses, so IF NOT
            // EXISTS makes this a no-op where that index exists.
            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "folder_files", "_folder_id ON ",
                    "folder_files", "(folder_id)"));


            db.execSQL(StringUtils.concatAll("ALTER TABLE ", "folders", " ADD COLUMN created_at INTEGER"));

            // Dropping discards every queued entry; the queue is recreated empty with only
            // folder_file_id, created_at and sort.
            db.execSQL(StringUtils.concatAll("DROP TABLE ", "queue"));

            db.execSQL(StringUtils.concatAll("CREATE TABLE ", "queue", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "folder_file_id INTEGER,",
                    "created_at INTEGER NOT NULL DEFAULT 0,",
                    "sort INTEGER",
                    ")"
            ));

            // The old queue_sort_index went with the dropped table, so it is created again.
            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS",
                    " queue_sort_index on ", "queue", "(sort)"));


            db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "albums", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "album TEXT NOT NULL,",
                    "num_files INTEGER NOT NULL DEFAULT 0,",
                    "played_at INTEGER NOT NULL DEFAULT 0,",
                    "created_at INTEGER",
                    ")"
            ));

            // NOCASE index for case-insensitive album lookups; artists, composers and genres
            // follow the same pattern.
            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "albums", "_album ON ",
                    "albums", "(album COLLATE NOCASE)"));


            db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "artists", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "artist TEXT NOT NULL,",
                    "num_files INTEGER NOT NULL DEFAULT 0,",
                    "played_at INTEGER NOT NULL DEFAULT 0,",
                    "created_at INTEGER",
                    ")"
            ));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "artists", "_artist ON ",
                    "artists", "(artist COLLATE NOCASE)"));


            db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "composers", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "composer TEXT NOT NULL,",
                    "num_files INTEGER NOT NULL DEFAULT 0,",
                    "played_at INTEGER NOT NULL DEFAULT 0,",
                    "created_at INTEGER",
                    ")"
            ));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "composers", "_composer ON ",
                    "composers", "(composer COLLATE NOCASE)"));


            db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "genres", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "genre TEXT NOT NULL,",
                    "num_files INTEGER NOT NULL DEFAULT 0,",
                    "played_at INTEGER NOT NULL DEFAULT 0,",
                    "created_at INTEGER",
                    ")"
            ));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "genres", "_genre ON ",
                    "genres", "(genre COLLATE NOCASE)"));


            db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "genre_entries", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "genre_id INTEGER,",
                    "folder_file_id INTEGER",
                    ")"
            ));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "genre_entries", "_genre_id ON ",
                    "genre_entries", "(genre_id)"));

            db.execSQL(StringUtils.concatAll("CREATE INDEX IF NOT EXISTS ", "genre_entries", "_folder_file_id ON ",
                    "genre_entries", "(folder_file_id)"));


            db.execSQL(StringUtils.concatAll("CREATE TABLE ", "artist_albums", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "artist_id INTEGER,",
                    "album_id INTEGER,",
                    "num_files INTEGER NOT NULL DEFAULT 0,",
                    "played_at INTEGER NOT NULL DEFAULT 0,",
                    "created_at INTEGER",
                    ")"
            ));

            // One row per (artist_id, album_id); inserting an existing pair throws.
            db.execSQL(StringUtils.concatAll("CREATE UNIQUE INDEX ", "artist_albums", "_unique ON ",
                    "artist_albums", "(artist_id, album_id)"));


            // Deleting an album removes its artist_albums rows; artists_trigger does the same from
            // the artist side.
            db.execSQL(StringUtils.concatAll("CREATE TRIGGER ", " albums_trigger BEFORE DELETE ON ", "albums",
                    " BEGIN ", "DELETE FROM ", "artist_albums", " WHERE album_id = old._id;",
                    " END "));

            db.execSQL(StringUtils.concatAll("CREATE TRIGGER ", " artists_trigger BEFORE DELETE ON ", "artists",
                    " BEGIN ", "DELETE FROM ", "artist_albums", " WHERE artist_id = old._id;",
                    " END "));

            db.execSQL(StringUtils.concatAll("CREATE TRIGGER ", " genres_trigger BEFORE DELETE ON ", "genres",
                    " BEGIN ", "DELETE FROM ", "genre_entries", " WHERE genre_id = old._id;",
                    " END "));


            if (playlistsEnabled) {
                // The drop throws if folder_files_trigger is absent, which ends the method; it was
                // created under the same playlistsEnabled flag.
                db.execSQL(StringUtils.concatAll("DROP TRIGGER", " folder_files_trigger"));
                // Same cleanup as before plus genre_entries, so a deleted file leaves no rows
                // pointing at it in those four tables.
                db.execSQL(StringUtils.concatAll("CREATE TRIGGER ", " folder_files_trigger BEFORE DELETE ON ",
                        "folder_files",
                        " BEGIN ", "DELETE FROM ", "playlist_entries", " WHERE folder_file_id = old._id;",
                        "DELETE FROM ", "queue", " WHERE folder_file_id = old._id;",
                        "DELETE FROM ", "eq_preset_songs", " WHERE file_id = old._id AND type = 0;",
                        "DELETE FROM ", "genre_entries", " WHERE folder_file_id = old._id;", "END"
                ));
            }

            // ADD COLUMN leaves path NULL on existing playlists; NULLs never clash in a UNIQUE
            // index, so the index below can be built.
            if (playlistsEnabled) {
                db.execSQL(StringUtils.concatAll(
                        "ALTER TABLE ", "playlists", " ADD COLUMN mtime INTEGER DEFAULT 0")
                );

                db.execSQL(StringUtils.concatAll(
                        "ALTER TABLE ", "playlists", " ADD COLUMN created_at INTEGER DEFAULT 0")
                );

                db.execSQL(StringUtils.concatAll(
                        "ALTER TABLE ", "playlists", " ADD COLUMN updated_at INTEGER")
                );

                db.execSQL(StringUtils.concatAll(
                        "ALTER TABLE ", "playlists", " ADD COLUMN path TEXT")
                );

                db.execSQL(StringUtils.concatAll(
                        "ALTER TABLE ", "playlists", " ADD COLUMN parent_name TEXT")
                );

                db.execSQL(StringUtils.concatAll(
                        "ALTER TABLE ", "playlists", " ADD COLUMN played_at INTEGER NOT NULL DEFAULT 0")
                );

                // Paths that differ only in case count as equal, so two such playlists cannot both
                // exist.
                db.execSQL(StringUtils.concatAll(
                        "CREATE UNIQUE INDEX IF NOT EXISTS ", "playlists", "_path ON ",
                        "playlists", "(path COLLATE NOCASE)")
                );
            }

            db.execSQL(StringUtils.concatAll(
                    "DROP INDEX IF EXISTS", " eq_preset_song_file_id_index")
            );

            // Keeps only type 1 bindings, because the new unique index is on file_id alone.
            db.execSQL(StringUtils.concatAll(
                    "DELETE FROM ", "eq_preset_songs", " WHERE type!=1")
            );

            // Can still throw if two type 1 rows share a file_id.
            try {
                db.execSQL(StringUtils.concatAll("CREATE UNIQUE INDEX",
                        " eq_preset_song_file_id_index on ", "eq_preset_songs",
                        "(file_id)")
                );
            } catch (Exception e) {
                // duplicate file ids left over: clear the table and create the index again
                db.execSQL(StringUtils.concatAll(
                        "DELETE FROM ", "eq_preset_songs")
                );

                // This retry has no guard of its own; a failure here falls to the outer catch.
                db.execSQL(StringUtils.concatAll("CREATE UNIQUE INDEX",
                        " eq_preset_song_file_id_index on ", "eq_preset_songs",
                        "(file_id)"));
            }

            // Removes cue folder files before the folders. Deleting folders also fires
            // folders_trigger, which removes the folder_files rows of each deleted folder.
            db.execSQL("DELETE FROM folder_files WHERE folder_id=(SELECT _id FROM folders WHERE is_cue=1)");
            db.execSQL("DELETE FROM folders WHERE is_cue=1");

            // Clears tags, cue_folder_id and tag_status on every file, not only cue files.
            db.execSQL("UPDATE folder_files SET title_tag=NULL, album_tag=NULL, artist_tag=NULL, cue_folder_id=NULL, tag_status=0");

        } catch (Exception e) {
            // Errors are only logged, with an empty tag and message; the caller is not told that
            // the method stopped part way.
            Log.e("", "", e);
        }
    }
}

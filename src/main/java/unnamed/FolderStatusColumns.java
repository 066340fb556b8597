/*
 * Upgrades the library schema in one pass. It adds aa_status and num_all_files columns to the list
 * tables, inserts default EQ presets, turns empty folder parent names into '/', moves the old
 * playlists table aside as folder_playlists and copies its rows into a new playlists table, drops
 * five views, and sets up triggers and case-insensitive indexes. Nearly every statement sits in
 * its own try that logs only a tag, so a step that throws (for example an ALTER for a column that
 * already exists) is skipped and the next step still runs. Order matters: the rename precedes
 * creating the new table, and the copy needs both.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Adds aa_status and num_all_files columns, moves folder playlists into the playlists table
 * and recreates triggers and indexes.
 */
public final class FolderStatusColumns extends SchemaBase {
    /**
     * The context is used only to pass to EqPresets.insertDefaultPresets; every other step touches
     * only db.
     */
    public static void upgradeFolderStatus(SQLiteDatabase db, Context context) {
        // The outer catch logs the exception itself, unlike the inner catches, which pass only the
        // tag and an empty message.
        try {
            // NOT NULL DEFAULT 0 gives existing rows 0; the same num_all_files pattern repeats for
            // albums, album_artists, artists, artist_albums, composers and genres.
            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "folders",
                        " ADD COLUMN num_all_files INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            // aa_status is added to folders, albums, album_artists, artists, composers and genres,
            // but artist_albums gets only num_all_files.
            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "folders",
                        " ADD COLUMN aa_status INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "albums",
                        " ADD COLUMN aa_status INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "albums",
                        " ADD COLUMN num_all_files INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "album_artists",
                        " ADD COLUMN aa_status INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "album_artists",
                        " ADD COLUMN num_all_files INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "artists",
                        " ADD COLUMN aa_status INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "artists",
                        " ADD COLUMN num_all_files INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "artist_albums",
                        " ADD COLUMN num_all_files INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "composers",
                        " ADD COLUMN aa_status INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "composers",
                        " ADD COLUMN num_all_files INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "genres",
                        " ADD COLUMN aa_status INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "genres",
                        " ADD COLUMN num_all_files INTEGER NOT NULL DEFAULT 0"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }
            // Runs after the column additions and before the playlists migration; a failure here
            // blocks neither.
            try {
                EqPresets.insertDefaultPresets(context, db);
            } catch (Exception e) { Log.w("M83_beta", ""); }
            // Example: a folder row with parent_name '' becomes '/', and other rows are untouched.
            try {
                db.execSQL(Strings.concat(new String[]{"UPDATE ", "folders",
                        " SET parent_name='/' WHERE parent_name=''"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }
            // IF EXISTS makes this a no-op when shuffle_session_ids is already gone.
            try {
                db.execSQL(Strings.concat(new String[]{"DROP TABLE IF EXISTS ", "shuffle_session_ids"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }
            try {
                // A library built by the version 0 step keeps its playlists in "playlists" with the
                // old columns (name, path): they move to the name the copy below reads.
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "playlists", " RENAME TO folder_playlists"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }
            // With no IF NOT EXISTS, when the rename above failed and playlists still exists, this
            // throws and is logged, and the existing table stays in place.
            try {
                db.execSQL(Strings.concat(new String[]{"CREATE TABLE ", "playlists", "(",
                        "_id INTEGER PRIMARY KEY,",
                        "playlist TEXT,",
                        "mtime INTEGER DEFAULT 0,",
                        "created_at INTEGER DEFAULT 0,",
                        "updated_at INTEGER,",
                        "playlist_path TEXT,",
                        "played_at INTEGER NOT NULL DEFAULT 0,",
                        "aa_status INTEGER NOT NULL DEFAULT 0,",
                        "num_files INTEGER DEFAULT 0,",
                        "shuffle_order INTEGER DEFAULT 0)"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }
            // Copies each old row and keeps its _id, mapping name to playlist and path to
            // playlist_path; aa_status, num_files and shuffle_order take their defaults of 0.
            try {
                db.execSQL(Strings.concat(new String[]{"INSERT INTO ", "playlists",
                        "(_id, playlist, mtime, created_at, updated_at, playlist_path, played_at)",
                        " SELECT ", "_id, name, mtime, created_at, updated_at, path, played_at",
                        " FROM folder_playlists"}));

                // The drop and the steps below share the copy's try, so when folder_playlists is
                // absent and the INSERT throws, none of them run.
                db.execSQL(Strings.concat(new String[]{"DROP TABLE folder_playlists"}));
                // Entry rows carry over unchanged; the renamed table is the one the
                // playlists_trigger below deletes from by playlist_id.
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE folder_playlist_entries RENAME TO ",
                        "playlist_entries"}));
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ",
                        "playlist_entries",
                        " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));
                db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ",
                        "playlist_entries",
                        "_shuffle_order ON ",
                        "playlist_entries", "(shuffle_order)"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }
            // Repeats the shuffle_order step for libraries where the block above stopped early;
            // where that block finished, this ALTER throws on the existing column and the index
            // already exists.
            try {
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ",
                        "playlist_entries",
                        " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));
                db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ",
                        "playlist_entries",
                        "_shuffle_order ON ",
                        "playlist_entries", "(shuffle_order)"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }
            // The index and trigger share a try, so if the index statement throws, the trigger is
            // not created.
            try {
                db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ",
                        "playlists",
                        "_shuffle_order ON ",
                        "playlists", "(shuffle_order)"}));

                // Create a trigger to make sure all playlist entries are
                // deleted when a playlist is deleted
                db.execSQL(Strings.concat(new String[]{"CREATE TRIGGER IF NOT EXISTS ",
                        "playlists_trigger DELETE ON ",
                        "playlists",
                        " BEGIN ", "DELETE FROM ",
                        "playlist_entries",
                        " WHERE playlist_id = old._id;",
                        "END"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            // Delete foreign key references to folder_files table if file
            // no longer exists
            try {
                // Dropping first lets the CREATE below, which has no IF NOT EXISTS, replace any
                // earlier body of folder_files_trigger.
                db.execSQL(Strings.concat(new String[]{"DROP TRIGGER IF EXISTS ",
                        " folder_files_trigger"}));
                // BEFORE DELETE: removing the folder_files row with _id 5 first deletes rows with
                // folder_file_id 5 from playlist_entries, queue and genre_entries.
                db.execSQL(Strings.concat(new String[]{"CREATE TRIGGER ",
                        " folder_files_trigger BEFORE DELETE ON ",
                        "folder_files", " BEGIN ", "DELETE FROM ",
                        "playlist_entries",
                        " WHERE folder_file_id = old._id;", "DELETE FROM ",
                        "queue",
                        " WHERE folder_file_id = old._id;", "DELETE FROM ",
                        "genre_entries",
                        " WHERE folder_file_id = old._id;", "END"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            // All five drops share one try, so a throw on one skips the rest; IF EXISTS keeps an
            // absent view from throwing.
            try {
                db.execSQL(Strings.concat(new String[]{"DROP VIEW IF EXISTS ",
                        "files_most_played"}));
                db.execSQL(Strings.concat(new String[]{"DROP VIEW IF EXISTS ",
                        "files_top_rated"}));
                db.execSQL(Strings.concat(new String[]{"DROP VIEW IF EXISTS ",
                        "files_recently_added"}));
                db.execSQL(Strings.concat(new String[]{"DROP VIEW IF EXISTS ",
                        "files_recently_added_fs"}));
                db.execSQL(Strings.concat(new String[]{"DROP VIEW IF EXISTS ",
                        "files_recently_played"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            // This method does not add aa_status to folder_files, so the column must already exist
            // there, or this statement throws and is logged.
            try {
                db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ",
                        "folder_files_aa_status ON ",
                        "folder_files",
                        "(aa_status)"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            // A NOCASE index on artists.artist lets case-insensitive comparisons on that column
            // use it; album_artists and composers get the same treatment below.
            try {
                // Add case-insensitive index for artists
                db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ",
                        "artists_artist ON ",
                        "artists",
                        "(artist COLLATE NOCASE)"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                // Add case-insensitive index for
                // album_artists
                db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ",
                        "album_artists_artist ON ",
                        "album_artists",
                        "(album_artist COLLATE NOCASE)"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }

            try {
                // Add case-insensitive index for
                // composers
                db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ",
                        "composers_composer ON ",
                        "composers",
                        "(composer COLLATE NOCASE)"}));
            } catch (Exception e) { Log.w("M83_beta", ""); }
        } catch(Exception e) { Log.w("M83_beta", "", e); }
    }
}

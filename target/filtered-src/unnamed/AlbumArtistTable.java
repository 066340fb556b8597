package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Adds the album artists table and album artist id columns.
 */
public final class AlbumArtistTable extends SchemaBase {
    public static void createAlbumArtists(SQLiteDatabase db) {
        // All steps share one try, so the first failing statement, such as an ALTER on a column
        // that already exists, skips every later step.
        try {
            // Add album artist id column to folder files table
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "folder_files",
                    " ADD COLUMN album_artist_id INTEGER"}));
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ", "folder_files",
                    "_album_artist_id_id ON ", "folder_files", "(album_artist_id)"}));

            // Add album artist table
            db.execSQL(Strings.concat(new String[]{"CREATE TABLE IF NOT EXISTS ", "album_artists", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "album_artist TEXT NOT NULL,",
                    "album_artist_sort TEXT NOT NULL,",
                    "num_files INTEGER NOT NULL DEFAULT 0,",
                    "ssid INTEGER NOT NULL DEFAULT 0,",
                    "played_at INTEGER NOT NULL DEFAULT 0,",
                    "created_at INTEGER",
                    ")"}));
            // There is no IF NOT EXISTS here or on the albums_album index, so an existing index
            // stops the tag reset and the albums ALTER.
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX ", "album_artists",
                    "_album_artist_sort ON ", "album_artists",
                    "(album_artist_sort COLLATE NOCASE)"}));

            // Case-insensitive album index
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX ", "albums", "_album ON ",
                    "albums",
                    "(album COLLATE NOCASE)"}));
            
            // Reset tag status of all files
            db.execSQL("UPDATE folder_files SET tag_status=0");
            
            // Add album artists to albums table
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "albums",
                    " ADD COLUMN album_artist_id INTEGER"}));
        } catch (Exception e) { Log.e("M76_alpha", "", e); }
    }
}

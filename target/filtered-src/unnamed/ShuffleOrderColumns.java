package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Adds an indexed shuffle_order column to the list tables.
 */
public final class ShuffleOrderColumns extends SchemaBase {
    /**
     * One try per table, so a table that already has the column, or is missing, only logs a
     * warning and the other tables still get theirs.
     */
    public static void addShuffleOrder(SQLiteDatabase db) {
        try {
            // Existing rows get 0 from the default.
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "folder_files",
                    " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));
            // Created only when the ALTER above succeeds; IF NOT EXISTS lets it pass if the index
            // is already there.
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ", "folder_files",
                    "_shuffle_order ON ", "folder_files", "(shuffle_order)"}));
        } catch (Exception e) { Log.w("M80_beta30", "", e); }
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "queue",
                    " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));

            db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ", "queue",
                    "_shuffle_order ON ", "queue", "(shuffle_order)"}));
        } catch (Exception e) { Log.w("M80_beta30", "", e); }
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "folders",
                    " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ", "folders",
                    "_shuffle_order ON ", "folders", "(shuffle_order)"}));
        } catch (Exception e) { Log.w("M80_beta30", "", e); }
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "albums",
                    " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ", "albums",
                    "_shuffle_order ON ", "albums", "(shuffle_order)"}));
        } catch (Exception e) { Log.w("M80_beta30", "", e); }
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "artists",
                    " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ", "artists",
                    "_shuffle_order ON ", "artists", "(shuffle_order)"}));
        } catch (Exception e) { Log.w("M80_beta30", "", e); }
        try {
            // album_artists must already exist; otherwise both statements here are skipped.
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "album_artists",
                    " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ", "album_artists",
                    "_shuffle_order ON ", "album_artists", "(shuffle_order)"}));
        } catch (Exception e) { Log.w("M80_beta30", "", e); }
        try {
            // artist_albums must likewise exist for its column and index to be added.
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "artist_albums",
                    " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ", "artist_albums",
                    "_shuffle_order ON ", "artist_albums", "(shuffle_order)"}));
        } catch (Exception e) { Log.w("M80_beta30", "", e); }
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "genres",
                    " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ", "genres",
                    "_shuffle_order ON ", "genres", "(shuffle_order)"}));
        } catch (Exception e) { Log.w("M80_beta30", "", e); }
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "composers",
                    " ADD COLUMN shuffle_order INTEGER DEFAULT 0"}));
            db.execSQL(Strings.concat(new String[]{"CREATE INDEX IF NOT EXISTS ", "composers",
                    "_shuffle_order ON ", "composers", "(shuffle_order)"}));
        } catch (Exception e) { Log.w("M80_beta30", "", e); }
    }
}

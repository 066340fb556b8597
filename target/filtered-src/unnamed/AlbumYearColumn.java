package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Adds the album_year column to the albums table.
 */
public final class AlbumYearColumn extends SchemaBase {
    public static void addAlbumYear(SQLiteDatabase db) {
        try {
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "albums",
                    " ADD COLUMN album_year INTEGER NOT NULL DEFAULT 10000"}));
        } catch (Exception e) { Log.w("M85", ""); }
        // Runs even if the ALTER failed because the column exists; rows start at 10000 from the
        // default.
        try {
            AlbumList.updateAlbumYears(db);
        } catch (Exception e) { Log.w("M85", ""); }
    }
}

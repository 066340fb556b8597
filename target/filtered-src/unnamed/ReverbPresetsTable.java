package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Create Reverb presets table
 */
public final class ReverbPresetsTable extends SchemaBase {
    public static void createReverbPresets(SQLiteDatabase db, Context context) {
        try {
            db.execSQL(Strings.concat(new String[]{"CREATE TABLE IF NOT EXISTS ", "reverb_presets", " (",
                    "_id INTEGER PRIMARY KEY,",
                    "name TEXT NOT NULL,",
                    "_data TEXT NOT NULL",
                    ")"}));
            // Shares the try with the CREATE, so a failed CREATE skips the default presets; it
            // also runs when the table already existed.
            ReverbPresetProvider.insertDefaultPresets(context, db);
        } catch(Exception e) { Log.e("M70_alpha3", "", e); }
    }
}

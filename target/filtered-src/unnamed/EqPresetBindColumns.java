package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Add eq preset binding columns
 */
public final class EqPresetBindColumns extends SchemaBase {
    public static void addEqBindColumns(SQLiteDatabase db) {
        try {
            // Both columns share one try: if bind_to_usb already exists, bind_to_other is never
            // added. Existing rows read 0.
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "eq_presets",
                    " ADD COLUMN bind_to_usb INTEGER DEFAULT 0"}));
            
            db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "eq_presets",
                    " ADD COLUMN bind_to_other INTEGER DEFAULT 0"}));
            
        } catch (Exception e) { Log.e("M71_alpha", "", e); }
    }
}

package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Adds index on parent_id,fragment.
 */
public final class FragmentIndexMigration {
 /**
  * Safe to rerun via IF NOT EXISTS; errors are only logged.
  */
 public static void createIndex(final SQLiteDatabase db) {
  try {
   db.execSQL("CREATE INDEX IF NOT EXISTS milk_presets_parent_id_fragment_index on milk_presets(parent_id, fragment)");
  } catch (Exception e) {
   Log.e("M02_Indexes", "", e);
  }
 }
}

package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Removes containers with the 'compiled:' uri.
 */
public final class PurgeCompiledContainers {
 public static void purge(final SQLiteDatabase db) {
  try {
   // The delete trigger also removes these containers' presets.
   db.execSQL("DELETE FROM milk_preset_containers WHERE uri='compiled:'");
  } catch (Exception e) {
   Log.w("M04", "");
  }
 }
}

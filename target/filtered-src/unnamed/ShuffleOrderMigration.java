package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class ShuffleOrderMigration {
 public static void migrate(final SQLiteDatabase db) {
  try {
   // ADD COLUMN fails when the column exists, which also skips the index statement. Existing rows
   // get 0.
   db.execSQL(concat("ALTER TABLE ", "milk_presets", " ADD COLUMN shuffle_order INTEGER DEFAULT 0"));
   db.execSQL(concat("CREATE INDEX IF NOT EXISTS ", "milk_presets", "_shuffle_order ON ", "milk_presets", "(shuffle_order)"));
  } catch (Exception e) {
   Log.w("M03_Beta3", "");
  }
 }

 private static String concat(String... ns) {
  final StringBuilder sb = new StringBuilder(256);
  for (int i = 0, len = ns.length; i < len; i++) {
   sb.append(ns[i]);
  }
  return sb.toString();
 }
}

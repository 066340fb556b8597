package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class ContainersSchema {
 /**
  * IF NOT EXISTS makes this repeatable. The first failure is logged and skips the remaining
  * statements.
  */
 public static void createTables(SQLiteDatabase db) {
  try {
   db.execSQL(concat("CREATE TABLE IF NOT EXISTS ", "milk_preset_containers", " (", "_id INTEGER PRIMARY KEY, ", "uri TEXT, ", "uri_extra TEXT NOT NULL DEFAULT '', ", "name TEXT, ",
    "type INTEGER, ", "updated_at INTEGER)"));
   // A second container with the same uri fails to insert.
   db.execSQL(concat("CREATE UNIQUE INDEX IF NOT EXISTS", " ", "milk_preset_containers", "_uri_index on ", "milk_preset_containers", "(uri)"));
   db.execSQL(concat("CREATE TABLE IF NOT EXISTS ", "milk_presets", " (", "_id INTEGER PRIMARY KEY, ", "parent_id INTEGER, ", "fragment TEXT, ", "author TEXT, ", "name TEXT, ",
    "rating INTEGER NOT NULL DEFAULT 0, ", "category INTEGER NOT NULL DEFAULT 0, ", "updated_at INTEGER)"));
   db.execSQL(concat("CREATE INDEX IF NOT EXISTS", " ", "milk_presets", "_parent_id_name_category_index on ", "milk_presets",
    "(parent_id, name, category)"));
   // On deleting container, remove from milk_presets
   db.execSQL(concat("CREATE TRIGGER IF NOT EXISTS ", "milk_preset_containers", "_trigger DELETE ON ", "milk_preset_containers", " BEGIN ",
    "DELETE FROM ", "milk_presets", " WHERE parent_id=old._id;", "END"));
  } catch (Exception e) {
   Log.e("", "", e);
  }
 }

 /**
  * Joins the parts with no separator.
  */
 private static String concat(String... ns) {
  final StringBuilder sb = new StringBuilder(256);
  for (int i = 0, len = ns.length; i < len; i++) {
   sb.append(ns[i]);
  }
  return sb.toString();
 }
}

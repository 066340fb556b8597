package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Adds a sort name column to the albums, artists and composers tables and clears the
 * tag data of all folder files.
 */
public final class SortNameMigration extends SchemaBase
{
    public static void addSortColumns(SQLiteDatabase db) 
    {
        // Outer try: if the UPDATE or either DELETE throws, no sort column or index is added to
        // any table.
        try {
            // No WHERE clause: every folder file loses its tag fields and cue_folder_id and gets
            // tag_status 0.
            db.execSQL("UPDATE folder_files SET title_tag=NULL, album_tag=NULL, artist_tag=NULL, cue_folder_id=NULL, tag_status=0");

            // Delete all albums and artists except for the entries with _id 1000
            db.execSQL("DELETE FROM albums WHERE _id!=1000");
            
            db.execSQL("DELETE FROM artists WHERE _id!=1000");

            // Each table has its own try, so a failure on albums still lets artists and composers
            // be migrated.
            try {
                // Add sort column to albums table
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "albums", " ADD COLUMN album_sort TEXT"}));
                
                // Runs only if the ALTER above succeeds; if this DROP throws, the sort index below
                // is not created.
                db.execSQL(Strings.concat(new String[]{"DROP INDEX ", "albums", "_album"}));
                
                db.execSQL(Strings.concat(new String[]{"CREATE INDEX ", "albums", "_album_sort ON ",
                        "albums", "(album_sort COLLATE NOCASE)"}));
            } catch (Exception e) { Log.e("M41_Beta2", "", e); }

            try {
                // Add sort column to artists table
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "artists", " ADD COLUMN artist_sort TEXT"}));
                
                db.execSQL(Strings.concat(new String[]{"DROP INDEX ", "artists", "_artist"}));
                
                db.execSQL(Strings.concat(new String[]{"CREATE INDEX ", "artists", "_artist_sort ON ",
                        "artists", "(artist_sort COLLATE NOCASE)"}));
            } catch (Exception e) { Log.e("M41_Beta2", "", e); }

            try {
                // Add sort column to composers table
                db.execSQL(Strings.concat(new String[]{"ALTER TABLE ", "composers", " ADD COLUMN composer_sort TEXT"}));
                
                db.execSQL(Strings.concat(new String[]{"DROP INDEX ", "composers", "_composer"}));
                
                db.execSQL(Strings.concat(new String[]{"CREATE INDEX ", "composers", "_composer_sort ON ",
                        "composers", "(composer_sort COLLATE NOCASE)"}));
            } catch (Exception e) { Log.e("M41_Beta2", "", e); }
        } catch (Exception e) { Log.e("M41_Beta2", "", e); }
    }
}

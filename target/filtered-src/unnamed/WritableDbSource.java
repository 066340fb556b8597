package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQLiteOpenHelper already has a matching getWritableDatabase method.
 */
public interface WritableDbSource {
    SQLiteDatabase getWritableDatabase();
}

package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class CreateStoragesTable extends SchemaBase {

    public static void createStoragesTable(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS lets this run on every open; a failure is only logged, not rethrown.
            db.execSQL(StringUtils.concatAll("CREATE TABLE IF NOT EXISTS ", "storages", " (",
                    "_id INTEGER PRIMARY KEY, ",
                    "path TEXT, ",
                    "path_hash TEXT,",
                    "updated_at INTEGER)"
            ));
        } catch (Exception e) {
            Log.e("", "", e);
        }

    }
}

package unnamed;

import android.database.sqlite.SQLiteDatabase;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Either accessor may return null, so callers check before use.
 */
public interface DatabaseProvider {
    @Nullable
    SQLiteDatabase getWritableDatabase();

    @Nullable
    SQLiteDatabase getReadableDatabase();
}

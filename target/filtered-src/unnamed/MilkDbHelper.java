package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Handles db creation: creates its tables and runs the migrations.
 */
public final class MilkDbHelper extends SQLiteOpenHelper {
    private Context context;

    public MilkDbHelper(final Context context) {
        // Version 4 must match the last step in onUpgrade and the target passed by onCreate.
        super(context, "milk.db", null, 4);
        this.context = context;
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        // A new db runs every step from version 0.
        onUpgrade(db, 0, 4);
    }


    /**
     * Upgrades, migrations and related stuff.
     */

    @Override
    public final void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and in order. Upgrading from 2 runs only the shuffle and purge
        // steps.
        if (oldVersion <= 0) {
            new ContainersSchema().createTables(db);
        }

        if (oldVersion <= 1) {
            new FragmentIndexMigration().createIndex(db);
        }

        if (oldVersion < 3) {
            new ShuffleOrderMigration().migrate(db);
        }

        if (oldVersion < 4) {
            new PurgeCompiledContainers().purge(db);
        }
    }
}

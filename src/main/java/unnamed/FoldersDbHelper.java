/*
 * Opens and migrates the SQLite database "folders.db" through SQLiteOpenHelper.
 * getWritableDatabase and getReadableDatabase come from SQLiteOpenHelper and satisfy
 * DatabaseProvider. A new database runs onCreate, which replays onUpgrade from version 0, so fresh
 * and upgraded databases go through the same steps. onUpgrade applies, in ascending order, each
 * step whose threshold is above the stored version. Some steps set a flag, and if any do, one fast
 * directory scan through ScanDispatcherService runs after all steps. Each open also creates the
 * database directory when it is missing and narrows read access to the owner.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import java.io.File;

public final class FoldersDbHelper extends SQLiteOpenHelper implements DatabaseProvider, WritableDbSource {
    private static final String TAG = "DbHelper";

    private static final String DATABASE_NAME = "folders.db";

    /**
     * Passed to SQLiteOpenHelper as the schema version. The last step is gated on from < 115, so a
     * new step needs a higher threshold and this value raised to match; otherwise existing
     * databases never run it.
     */
    private static final int BASE_VERSION = 115;

    private Context context;

    /**
     * Mode 0 is Context.MODE_PRIVATE, and the null factory gives default cursors. The database
     * named here is opened outside this helper's version handling.
     */
    public static SQLiteDatabase openOrCreate(Context context, String dbName) {
        return context.openOrCreateDatabase(dbName, 0, null);
    }

    public FoldersDbHelper(Context context) {
        super(context, DATABASE_NAME, null, BASE_VERSION);
        this.context = context;
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        Context context = this.context;
        String dbName = getDatabaseName();
        File dbFile, dbFileParent;
        // getDatabaseName may be an absolute path. In that case the parent is cut at the last
        // separator, while a plain name is resolved by the Context under its database directory.
        if (dbName.charAt(0) == File.separatorChar) {
            String parent = dbName.substring(0, dbName.lastIndexOf(File.separatorChar));
            dbFileParent = new File(parent);
            dbFile = new File(dbFileParent, dbName.substring(dbName.lastIndexOf(File.separatorChar) ));
        } else {
            dbFile = context.getDatabasePath(dbName);
            dbFileParent = dbFile.getParentFile();
        }
        if (!dbFileParent.isDirectory())
            dbFileParent.mkdir();
        // Removing read access for everyone and then granting it to the owner only leaves both the
        // directory and the file readable by the owner alone.
        dbFileParent.setReadable(false, false);
        dbFileParent.setReadable(true, true);
        dbFile.setReadable(false, false);
        dbFile.setReadable(true, true);
    }

    @Override
    public final synchronized void close() {
        super.close();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // from = 0 makes every step run, including the table creation gated on from <= 0, and it
        // sets scan, so a new database is scanned too.
        onUpgrade(db, 0, BASE_VERSION);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int from, int to) {
        boolean scan = false;
        Log.w(TAG, "onUpgrade from=" + from + " to=" + to);

        // The steps are cumulative. From 110, only the 112, 113, 114 and 115 steps run and scan
        // stays false. From 38, every step from 40 on runs and a scan follows.
        if (from <= 0) {
            new CreateLibraryTables();
            CreateLibraryTables.createTables(db);
        }
        if (from < 12) {
            new CreateStoragesTable();
            CreateStoragesTable.createStoragesTable(db);
        }
        if (from < 20) {
            new RebuildIndexes();
            RebuildIndexes.recreateIndexes(db);
        }

        if (from < 25) {
            // Steps that set scan share one rescan, which runs after the migration rather than
            // once per step.
            scan = true;
            new UpgradeQueueAndEqPresets();
            UpgradeQueueAndEqPresets.addParentAndQueue(db);
        }

        if (from < 30) {
            new AddSortColumns();
            AddSortColumns.addSortColumns(db);
        }
        if (from < 35) {
            scan = true;
            new AddCueColumns();
            AddCueColumns.addCueColumns(db);
        }
        if (from < 37) {
            scan = true;
            new AddCueFolderId();
            AddCueFolderId.addCueFolderId(db);
        }

        if (from < 40) {
            scan = true;
            new RebuildLibrarySchema();
            RebuildLibrarySchema.rebuildLibrarySchema(db);
        }
        if (from < 41) {
            scan = true;
            new SortNameMigration();
            SortNameMigration.addSortColumns(db);
        }
        if (from < 55) {
            new FolderVolumeIndexDrop();
            FolderVolumeIndexDrop.dropFolderVolumeIndex(db);
        }
        if (from < 57) {
            new FolderNameIndex();
            FolderNameIndex.rebuildFolderNameIndex(db);
        }

        if (from < 73) {
            new ReverbPresetsTable();
            ReverbPresetsTable.createReverbPresets(db, context);
        }
        if (from < 75) {
            new EqPresetBindColumns();
            EqPresetBindColumns.addEqBindColumns(db);
        }

        if (from < 76) {
            new AlbumArtistTable();
            AlbumArtistTable.createAlbumArtists(db);
        }
        if (from < 87) {
            // Databases below 87 run these four steps together, in this order.
            new ShuffleOrderColumns();
            ShuffleOrderColumns.addShuffleOrder(db);

            new FolderFileMetaColumns();
            FolderFileMetaColumns.addMetaAndWave(db);

            new ContainersSchema();
            ContainersSchema.createTables(db);

            new FragmentIndexMigration();
            FragmentIndexMigration.createIndex(db);
        }

        if (from < 106) {
            new RawFilesTable();
            RawFilesTable.createRawFilesTable(db);

            new FolderStatusColumns();
            FolderStatusColumns.upgradeFolderStatus(db, context);

            new ShuffleOrderMigration();
            ShuffleOrderMigration.migrate(db);
        }
        if (from < 107) {
            new CueFolderFix();
            CueFolderFix.fixCueFolders(db);
        }
        if (from < 109) {
            new PurgeCompiledContainers();
            PurgeCompiledContainers.purge(db);
        }

        if (from < 112) {
            new FolderSortPath();
            FolderSortPath.addSortPath(db);
        }

        if (from < 113) {
            new AlbumYearColumn();
            AlbumYearColumn.addAlbumYear(db);
        }

        if (from < 114) {
            new LastPositionColumn();
            LastPositionColumn.addLastPosition(db);
        }

        if (from < 115) {
            // The settings search index: PrefSearchIndexer writes a pref_search row per preference and an FTS row
            // under the same id (docid) with its title and summary, which the search matches.
            db.execSQL("CREATE TABLE IF NOT EXISTS pref_search (_id INTEGER PRIMARY KEY AUTOINCREMENT, breadcrumb TEXT, pref_uri TEXT NOT NULL, pref_key TEXT NOT NULL, icon INTEGER NOT NULL DEFAULT 0, type INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS pref_search_fts USING fts4(title, summary)");
        }

        if (scan) {
            // Runs once, after every schema step, so the scan sees the finished schema.
            ScanDispatcherService.scanDirsFast(context, "db migration", false, false);
        }
    }
}

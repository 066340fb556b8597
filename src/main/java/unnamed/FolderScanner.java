/*
 * Keeps a SQLite media library in step with the chosen music folders. It walks each root directory
 * and records folders, audio files, cue sheets, playlists and cover images, then removes rows for
 * things that have disappeared. scanFolders surrounds the work with broadcasts, a bus message and
 * a wake lock, and runScan drives an inner FolderScanWalker one root at a time. The walker's
 * directory and file hooks only queue items in fixed-size batches, and flushBatches writes them
 * with precompiled statements, inserting folders first so later rows can use their new ids. Each
 * run stamps the rows it touches with one scan time in seconds, and any row left older is treated
 * as stale and deleted afterwards.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import java.io.File;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class FolderScanner {

	private static final String TAG = "FolderScanner2";

	/**
	 * Non-audio extensions that the walker also reports. Their order must match the fixed indices
	 * 23 to 30 in fileFound's switch, which expects them to come right after the audio extensions.
	 */
	static final String[] SCANNED_EXTENSIONS = { "cue", "m3u", "m3u8", "pls", "wpl", "jpg", "jpeg", "png" };
	/**
	 * The static block below fills this with the audio extensions followed by SCANNED_EXTENSIONS,
	 * so an extension's index here is the audioExtIndex value that fileFound switches on.
	 */
	static final String[] ALL_EXTENSIONS = new String[AudioExtensions.AUDIO_EXTENSIONS.length + SCANNED_EXTENSIONS.length];

	static {
		// ALL_EXTENSIONS = AudioExtensions.AUDIO_EXTENSIONS+SCANNED_EXTENSIONS
		System.arraycopy(AudioExtensions.AUDIO_EXTENSIONS, 0, ALL_EXTENSIONS, 0, AudioExtensions.AUDIO_EXTENSIONS.length);
		System.arraycopy(SCANNED_EXTENSIONS, 0, ALL_EXTENSIONS, AudioExtensions.AUDIO_EXTENSIONS.length, SCANNED_EXTENSIONS.length);
	}

	private final RestLibrary folderDbHelper;

	/**
	 * Serves as the Context for storage and broadcast calls and also holds the wake lock.
	 */
	private ScanDispatcherService service;

	/**
	 * Total row count and highest file id, read at the start of each runScan before any rows
	 * change.
	 */
	@Nullable
	public DbStats dbStats;

	/**
	 * Per-run options copied from the intent in runScan. fullRescan gates shouldFlush, and
	 * eraseTags changes how an unchanged cue sheet is recorded.
	 */
	private boolean fastScan;
	private boolean fullRescan;
	private boolean eraseTags;
	/**
	 * Set once the first burst signal has fired in a run, so that shouldFlush falls back to the
	 * longer period; cleared at the start of every runScan.
	 */
	private boolean flushPending;
	/**
	 * Wall-clock time in ms of the last flush signal. Zero means none yet, and it is not reset
	 * between runs.
	 */
	protected long lastFlushMillis;

	/**
	 * Totals across all roots of one run (with folderCount below), used only for the timing log at
	 * the end of runScan.
	 */
	private int fileCount;

	private int folderCount;
	private long scanStartSeconds;

	Context context;

	public FolderScanner(ScanDispatcherService service) {
		this.service = service;
		this.context = service;

		folderDbHelper = RestLibrary.get(service);
	}

	/**
	 * Entry point for one scan request; the intent's booleans fastScan, eraseTags and fullRescan
	 * default to false. Nothing is announced when no folders are selected or no writable database
	 * is available. Otherwise a sticky "scan started" broadcast stays up until the finally block
	 * removes it, and the finished message and broadcast are sent only if no shutdown was
	 * requested.
	 */
	public final void scanFolders(Intent intent) {
		boolean fastScan = intent.getBooleanExtra("fastScan", false);
		boolean eraseTags = intent.getBooleanExtra("eraseTags", false);
		boolean fullRescan = intent.getBooleanExtra("fullRescan", false);

		String[] scanDirs = StorageProvider.getFolders(service, TypedPrefs.folders);
		if (scanDirs.length == 0) {
			Log.e(TAG, "Found no selected Folders, skipping scan");
			return;
		}

		// The database comes from a system service registered under a custom name on the
		// application context; a null result ends the request before any broadcast is sent.
		SQLiteDatabase db = ((DatabaseProvider) service.getApplicationContext().getSystemService("__DbAPI")).getWritableDatabase();
		if (db == null) {
			Log.e(TAG, "no db", new Exception());
			return;
		}

		MessageBus mb = MessageBus.MessageBusHelper.getBus(context, R.id.bus_app);
		mb.postAsync(R.id.msg_indefinite_progress_show, 0, 0, null);

		Intent scanStartedIntent = new Intent("com.lanvobex.audioplayer.ACTION_DIRS_SCAN_STARTED");
		service.sendStickyBroadcast(scanStartedIntent);
		try {
			try {
				// The lock is taken with a 120000 ms timeout, so it lapses on its own if the scan
				// runs long. A failure to acquire it is logged and the scan goes on.
				service.wakeLock.acquire(120000L);
			} catch (Throwable t) {
				Log.e(TAG, "", t);
			}
			if (db.isOpen()) {
				runScan(db, scanDirs, fastScan, eraseTags, fullRescan);
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to scan", e);
		} finally {
			service.removeStickyBroadcast(scanStartedIntent);
			// On shutdown the finished notifications are left out, but the sticky start broadcast
			// is still removed and the wake lock released.
			if (!ScanDispatcherService.shutdownRequested) {
				ScanDispatcherService.resetScanState();
				mb.postAsync(R.id.msg_app_dir_scan_finished, 0, 0, null);
				Intent finishedIntent = new Intent("com.lanvobex.audioplayer.ACTION_DIRS_SCAN_FINISHED");
				service.sendBroadcast(finishedIntent);
			}
			service.wakeLock.release();
		}
	}

	/**
	 * Runs the scan on the calling thread at background priority. It resets the counters and
	 * per-run flags, then scans each root through one walker that shares a single scan time. Next,
	 * in one non-exclusive transaction, it flushes what is left in the batches, deletes stale
	 * folders and playlists (except on fast scans) and commits. The walker's compiled statements
	 * are closed before each early return and in the finally block.
	 */
	private void runScan(SQLiteDatabase db, String[] scanDirs, boolean fastScan, boolean eraseTags, boolean fullRescan) {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		try {
			// A short pause before starting; an interrupt only cuts it short.
			Thread.sleep(100L);
		} catch (InterruptedException e) {

		}
		long cpuStart = Debug.threadCpuTimeNanos();
		long timeStart = System.currentTimeMillis();

		this.fileCount = 0;
		this.folderCount = 0;
		{
			dbStats = readDbStats(db);

			FolderScanWalker walker = new FolderScanWalker(service, db);

			this.fastScan = fastScan;
			this.fullRescan = fullRescan;
			this.eraseTags = eraseTags;
			flushPending = false;
			fileCount = 0;
			folderCount = 0;
			long time = System.currentTimeMillis() / 1000;
			this.scanStartSeconds = time;

			if (ScanDispatcherService.shutdownRequested) {
				walker.closeStatements();
				return;
			}

			// Polls at most five times, one second apart (maxTries runs 5, 4, 3, 2, 1), while a
			// transaction is reported open. If one is still open after that, the run is abandoned.
			int maxTries = 5;
			while (db.inTransaction() && maxTries-- > 0) {
				Log.e(TAG, "db is locked, waiting");
				SystemClock.sleep(1000L);
			}
			if (db.inTransaction()) {
				Log.e(TAG, "failed to lock db");
				walker.closeStatements();
				return;
			}
			// The unmounted set is handed to the walker and to the stale-row deletions, so rows on
			// a volume that is only absent are kept.
			String[] storages = StorageProvider.getStorages(service.getApplicationContext(), true);
			final TreeSet<String> unmountedStorages = StorageProvider.getUnmountedStorages(service.getApplicationContext(), false);
			walker.unmountedStorage = unmountedStorages;
			walker.scanTime = time;
			try {
				for (String rootDir : scanDirs) {
					// Roots on a known volume that is missing or unreadable are skipped. SAF
					// document roots are not probed with File here; scanRoot checks them itself.
					String storage = DataUtils.longestMatchingPrefix(storages, rootDir);
					if (storage != null && !SafUtils.isRelativePath(storage)) {
						File sd = new File(storage);
						if (!sd.exists() || !sd.canRead()) {
							Log.w(TAG, "skipping scan=" + rootDir + " - no storage mounted=" + storage);
							continue;
						}
					}

					Log.w(TAG, "Starting scan=" + rootDir + " fastScan=" + fastScan + " fullRescan=" + fullRescan);
					walker.scanRoot(rootDir, fastScan, fullRescan);
					// The walker resets its own counters in scanRoot, so each root's figures are
					// added here.
					folderCount += walker.foldersScanned;
					fileCount += walker.filesScanned;
				}

				if (ScanDispatcherService.shutdownRequested) return;
				// Durability is relaxed for the bulk writes and restored to 1 in the finally
				// block.
				db.execSQL("PRAGMA synchronous=0; ");
				db.beginTransactionNonExclusive();
				// flushBatches(false) writes inside the transaction begun just above rather than
				// opening its own.
				boolean hasAnything = walker.fileBatch.index > 0 || walker.folderInsertBatch.index > 0 || walker.folderUpdateBatch.index > 0
						|| walker.cueFolderBatch.index > 0 || walker.playlistBatch.index > 0;
				if (hasAnything) {
					walker.flushBatches(false);
				} else {
					Log.e(TAG, "has nothing in batch!");
				}

				// Fast scans skip this global sweep. Instead, the walker removes vanished
				// subfolders of changed folders through deleteRemovedFolders.
				if (!fastScan) {
					deleteOldFolders(db, time, unmountedStorages, fullRescan);
					deleteOldPlaylists(db, time, unmountedStorages, fullRescan);
				}

				// With cue processing off, every file's link to a cue folder is cleared.
				if (!TypedPrefs.process_cues) {
					db.execSQL("UPDATE folder_files SET cue_folder_id=NULL");
				}
				db.setTransactionSuccessful();
			} finally {
				// The shutdown return above leaves before any transaction is begun, so the
				// transaction is only ended when one is open.
				if (db.inTransaction()) {
					db.endTransaction();
				}
				db.execSQL("PRAGMA synchronous=1");

				walker.closeStatements();
			}
			if (ScanDispatcherService.shutdownRequested) return;
			// Rates are per second of thread CPU time, with one decimal. cpuTime is in ms, so 5000
			// files in 2000 ms gives 5000/2000 = 2.5, times 10000 = 25000, rounded and divided by
			// 10 = 2500.0 files per second.
			long cpuTime = (Debug.threadCpuTimeNanos() - cpuStart) / 1000000L;
			long realTime = System.currentTimeMillis() - timeStart;
			float fps = Math.round(((float) this.fileCount / cpuTime) * 10000f) / 10f;
			float dps = Math.round(((float) this.folderCount / cpuTime) * 10000f) / 10f;
			Log.w(TAG, "Scanned dirs: " + folderCount + ", files: " + fileCount + " in " + cpuTime + "ms real: " + realTime + "ms, " + fps
					+ " files per sec, " + dps + " folders per sec");
		}
	}

	/**
	 * Adds up the row counts of folder_files, playlist_entries and queue and takes the largest
	 * folder_files id, all in one query. If the cursor is null or has no row, both values stay 0.
	 */
	@NonNull
	public static DbStats readDbStats(@NonNull SQLiteDatabase db) {
		int fileCount = 0;
		long maxId = 0;
		Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM folder_files) + (SELECT COUNT(*) FROM playlist_entries) + (SELECT COUNT(*) FROM queue),  MAX(_id) FROM folder_files",
				null);
		if (c != null) {
			if (c.moveToNext()) {
				fileCount = c.getInt(0);
				maxId = c.getLong(1);
			}
			c.close();
		}
		return new DbStats(fileCount, maxId);
	}

	/**
	 * Deletes file-based playlists whose updated_at is older than this scan's start, that is,
	 * those the walker did not refresh. Unless fullRescan is set, playlists under an unmounted
	 * storage root (matched as a case-insensitive prefix) are kept. The ids are joined into one IN
	 * list: ids 4 and 9 give "(4,9," which is trimmed to "(4,9)". With no ids the builder stays
	 * "(" and nothing is deleted.
	 */
	private static void deleteOldPlaylists(SQLiteDatabase db, long time, TreeSet<String> mRootDirUnmounted, boolean fullRescan) {
		Cursor cursor = db.rawQuery("SELECT _id, playlists.playlist_path FROM playlists WHERE playlists.playlist_path IS NOT NULL AND updated_at < ? ",
				new String[] { Long.toString(time) });
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String path = cursor.getString(1);
			if (path == null || path.length() == 0) {
				Log.e(TAG, "playlist: got empty path for id=" + id);
				continue;
			}
			boolean skip = false;
			if (!fullRescan) {
				for (String rootDir : mRootDirUnmounted) {
					if (path.regionMatches(true, 0, rootDir, 0, rootDir.length())) {
						Log.e(TAG, "playlist: got unmounted match mount=" + rootDir + " path=" + path + " id=" + id);
						skip = true;
						break;
					}
				}
			}

			if (!skip) {
				sb.append(id).append(",");
			}
		}
		cursor.close();

		if (sb.length() > 1) {
			sb.setLength(sb.length() - 1);
			db.delete("playlists", "_id IN " + sb.append(')'), null);
		}

		// A full rescan zeroes the mtime of every file-based playlist that remains.
		if (fullRescan) {
			db.execSQL("UPDATE playlists SET mtime=0 WHERE playlist_path IS NOT NULL");
		}
	}

	/**
	 * Uses the same selection and unmounted-storage rule as deleteOldPlaylists, applied to folders
	 * and excluding rows with is_cue=2. The files of each chosen folder are deleted first, then
	 * the folder rows, using one shared IN list.
	 */
	private static void deleteOldFolders(SQLiteDatabase db, long time, TreeSet<String> mRootDirUnmounted, boolean fullRescan) {
		// rows with a negative updated_at are never deleted here
		Cursor cursor = db.rawQuery("select _id, path from folders WHERE updated_at >= 0 AND updated_at < ? AND is_cue!=2",
				new String[] { Long.toString(time) });
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String path = cursor.getString(1);
			if (path == null || path.length() == 0) {
				Log.w(TAG, "got empty path for id=" + id);
				continue;
			}
			boolean skip = false;
			if (!fullRescan) {
				for (String rootDir : mRootDirUnmounted) {
					if (path.regionMatches(true, 0, rootDir, 0, rootDir.length())) {
						Log.w(TAG, "deleteOldFolders got unmounted match mount=" + rootDir + " path=" + path + " id=" + id);
						skip = true;
						break;
					}
				}
			}
			if (!skip) {
				sb.append(id).append(",");
			}
		}
		cursor.close();

		int foldersDeleted = 0;
		int filesDeleted = 0;
		if (sb.length() > 1) {
			sb.setLength(sb.length() - 1);
			sb.append(')');
			filesDeleted = db.delete("folder_files", "folder_id IN " + sb, null);
			foldersDeleted = db.delete("folders", "_id IN " + sb, null);
		}
		Log.w(TAG, "deleteOldFolders files/folders deleted from DB=" + filesDeleted + "/" + foldersDeleted);
	}

	static void notifyScanIdle() {
		// no-op
	}

	/**
	 * Walks one root at a time and turns the base scanner's hooks into batched database work.
	 * dirStack mirrors the current directory nesting: startDirectory pushes a DirContext,
	 * fileFound reads the top one and endDirectory pops it. Folder rows are looked up at once, but
	 * inserts and updates wait in the batches, so a new folder's id stays 0 until flushBatches
	 * runs.
	 */
	final class FolderScanWalker extends SafDirScanner {

		private SQLiteDatabase db;

		private String rootPath;
		// position of parent folder name for rootPath
		private int rootNameIndex;

		/**
		 * Set by runScan before any scanRoot call. isOnMountedStorage iterates it, so it must not
		 * be null by then.
		 */
		public TreeSet<String> unmountedStorage;

		/**
		 * Compiled once in the constructor and reused with fresh bindings for every row; all of
		 * them are released in closeStatements.
		 */
		private SQLiteStatement findFolderStmt, updateFolderStmt, insertFolderStmt, updateFolderParentStmt;
		private SQLiteStatement deleteFilesUnderPathStmt, deleteFoldersUnderPathStmt;
		private SQLiteStatement changesStmt;
		private SQLiteStatement insertFileStmt, updateFileStmt, deleteStaleFilesStmt;
		private SQLiteStatement findCueFolderStmt, updateCueFolderStmt, findCueFolderByDateStmt, insertCueFolderStmt;
		private SQLiteStatement insertPlaylistStmt, updatePlaylistStmt;
		private SQLiteStatement dirModifiedStmt;

		private Stack<DirContext> dirStack = new Stack<DirContext>();

		public int foldersScanned, filesScanned;
		/**
		 * The single scan time in seconds written to every updated_at and created_at touched in
		 * this run; rows left older are later treated as gone.
		 */
		long scanTime;

		/**
		 * Each buffer holds up to 3000 items. When one is full obtain returns null, and every
		 * caller then flushes all batches in their own transaction and obtains again.
		 */
		BatchBuffer fileBatch = new BatchBuffer(3000, FileBatchItem.class),
				folderInsertBatch = new BatchBuffer(3000, FolderInsertItem.class),
				folderUpdateBatch = new BatchBuffer(3000, FolderUpdateItem.class),
				cueFolderBatch = new BatchBuffer(3000, CueFolderRecord.class),
				playlistBatch = new BatchBuffer(3000, PlaylistEntry.class);

		/**
		 * Copy of the fast scan flag for the current root, read by endDirectory, fileFound and
		 * flushBatches.
		 */
		private boolean fastScanMode;

		public FolderScanWalker(Context context, SQLiteDatabase database) {
			super(context, ALL_EXTENSIONS, true);
			db = database;

			findFolderStmt = database.compileStatement("SELECT _id FROM folders WHERE path=? COLLATE NOCASE AND is_cue=0");
			updateFolderStmt = database.compileStatement("UPDATE folders SET thumb=?, updated_at=?, parent_name=?, parent_id=?, dir_modified_at=? WHERE _id=?");
			insertFolderStmt = database
					.compileStatement("INSERT INTO folders (name,  path, sort_path, updated_at, is_cue, created_at) VALUES (?, ?, ?, ?, 0, ?)");
			updateFolderParentStmt = database.compileStatement("UPDATE folders SET updated_at=?, parent_name=?, parent_id=? WHERE _id=?");
			changesStmt = db.compileStatement("SELECT changes()");

			insertFileStmt = db
					.compileStatement("INSERT INTO folder_files (folder_id, name, updated_at, file_type, track_number, name_without_number, file_created_at, created_at, title_tag) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			updateFileStmt = db
					.compileStatement("UPDATE folder_files SET updated_at=?, file_type=?, file_created_at=?, tag_status=(CASE WHEN file_created_at != ? THEN 0 ELSE tag_status END)  WHERE folder_id=? AND name=? COLLATE NOCASE");
			deleteStaleFilesStmt = database.compileStatement("DELETE FROM folder_files WHERE folder_id=? AND updated_at < ?");
			deleteFilesUnderPathStmt = database
					.compileStatement("DELETE FROM folder_files WHERE folder_id IN (SELECT _id FROM folders WHERE path LIKE ? COLLATE NOCASE AND is_cue=0)");
			deleteFoldersUnderPathStmt = database.compileStatement("DELETE FROM folders WHERE path LIKE ? COLLATE NOCASE AND is_cue=0");

			findCueFolderStmt = database.compileStatement("SELECT _id FROM folders WHERE path=? COLLATE NOCASE AND name=? COLLATE NOCASE AND is_cue=1");
			updateCueFolderStmt = database.compileStatement("UPDATE folders SET updated_at=? WHERE _id=?");
			findCueFolderByDateStmt = database
					.compileStatement("SELECT _id FROM folders WHERE path=? COLLATE NOCASE AND name=? COLLATE NOCASE AND dir_modified_at=? AND is_cue=1");
			insertCueFolderStmt = database
					.compileStatement("INSERT INTO folders (name, path, sort_path, dir_modified_at, updated_at, is_cue, num_files, num_all_files, parent_name, parent_id, created_at) VALUES (?, ?, ?, ?, ?, 1, 0, 0, ?, ?, ?)");

			insertPlaylistStmt = database
					.compileStatement("INSERT INTO playlists (playlist, playlist_path, created_at, updated_at) VALUES (?, ?, ?, ?)");
			updatePlaylistStmt = database.compileStatement("UPDATE playlists SET updated_at=? WHERE playlist_path=? COLLATE NOCASE");
			dirModifiedStmt = database.compileStatement("SELECT dir_modified_at FROM folders WHERE _id=?");
		}

		/**
		 * Scans one root, or clears its rows if the root no longer exists. A SAF root counts as
		 * present when its last-modified time is non-negative, and a file root when File.exists()
		 * holds; times are turned from ms into seconds. A present root is walked only when
		 * fullRescan is set or it is not under an unmounted volume. An absent root has all its
		 * non-cue folders and their files deleted, under the same storage condition.
		 */
		public final void scanRoot(String rootDir, boolean fastScan, boolean fullRescan) {
			fastScanMode = fastScan;
			dirStack.clear();
			foldersScanned = 0;
			filesScanned = 0;
			rootPath = DataUtils.withTrailingSlash(rootDir);
			long time = 0L;
			File file;
			boolean shouldScan = false;
			if (SafUtils.isRelativePath(rootDir)) {
				time = SafUtils.getDocumentLastModified(FolderScanner.this.context, rootDir);
				if (time >= 0) {
					time /= 1000;
					shouldScan = true;
				} else {
					Log.e(TAG, "SAF root=" + rootDir + " is not available, skipping scan");
				}
			} else {
				file = new File(rootDir);
				if (file.exists()) {
					shouldScan = true;
					time = file.lastModified() / 1000;
				}
			}

			if (shouldScan) {
				// Finds the slash before the root's own name, skipping the trailing slash. For
				// "/storage/music/" (length 15) the search starts at index 13 and finds 8, so
				// later substrings taken from here begin with "/music".
				rootNameIndex = rootPath.lastIndexOf('/', rootPath.endsWith("/") ? rootPath.length() - 2 : rootPath.length() - 1);
				if (rootNameIndex < 0) rootNameIndex = 0;

				if (fullRescan || isOnMountedStorage(rootPath)) {
					// The root gets its own start and end hooks around the base scan, so its
					// DirContext sits at the bottom of dirStack.
					startDirectory(rootPath, time);
					super.scan(rootPath);
					endDirectory(rootPath, time);
				} else {
					Log.e(TAG, "root=" + rootDir + " is on unmounted storage, skipping scan");
				}
			} else {
				if (!fullRescan && !isOnMountedStorage(rootPath)) {
					Log.e(TAG, "root=" + rootDir + " is on unmounted storage, skipping deletion");
				} else {
					// LIKE with a trailing % matches every path under the root, compared without
					// regard to case.
					String path = rootPath + "%";
					String[] args = new String[] { path };
					int files, folders;
					files = db.delete("folder_files", "folder_id IN (SELECT _id FROM folders WHERE is_cue=0 AND path LIKE ? COLLATE NOCASE)", args);
					folders = db.delete("folders", "is_cue=0 AND path LIKE ? COLLATE NOCASE", args);
					Log.w(TAG, "deleteFolderAndFiles as root doesn't exists()=" + files + "/" + folders + " root=" + rootPath + " state="
							+ Environment.getExternalStorageState());
				}
			}
		}

		/**
		 * Returns false when the path starts, ignoring case, with any entry of unmountedStorage.
		 * Null entries are logged and otherwise ignored, and an empty set makes every path count
		 * as mounted.
		 */
		private boolean isOnMountedStorage(String path) {
			for (String rootDir : unmountedStorage) {
				if (rootDir == null) {
					Log.e(TAG, "unmountedStorage=null", new Exception());
				}
				if (rootDir != null && path.regionMatches(true, 0, rootDir, 0, rootDir.length())) {
					Log.e(TAG, "got unmounted match mount=" + rootDir + " path=" + path);
					return false;
				}
			}
			return true;
		}

		/**
		 * Only findFolderStmt is set to null, and it guards the block, so a second call does
		 * nothing.
		 */
		public final void closeStatements() {
			if (findFolderStmt != null) {
				findFolderStmt.close();
				findFolderStmt = null;
				updateFolderStmt.close();
				insertFolderStmt.close();
				changesStmt.close();
				updateFolderParentStmt.close();
				insertFileStmt.close();
				updateFileStmt.close();
				deleteStaleFilesStmt.close();

				findCueFolderByDateStmt.close();
				insertCueFolderStmt.close();

				findCueFolderStmt.close();
				updateCueFolderStmt.close();

				insertPlaylistStmt.close();
				updatePlaylistStmt.close();
				deleteFoldersUnderPathStmt.close();
				deleteFilesUnderPathStmt.close();

				dirModifiedStmt.close();
			}
		}

		@Override
		public final boolean startDirectory(String fullPath, long time) {
			if (ScanDispatcherService.shutdownRequested) return false;

			DirContext dirContext = new DirContext();

			String folderName = DataUtils.getLastSegment(fullPath);
			int prevSlash = fullPath.length() - folderName.length() - 2;
			dirContext.relativePath = fullPath.length() == rootPath.length() ? "/" : rootNameIndex > prevSlash ? "" : fullPath.substring(rootNameIndex, prevSlash);
			if (dirContext.relativePath.length() == 0) {
				dirContext.relativePath = "/";
			}
			dirContext.fullPath = fullPath;
			DirContext parent = null;
			try {
				parent = dirStack.peek();
			} catch (EmptyStackException t) {
				// empty for the root folder
			}
			dirContext.parentContext = parent;

			// A missing row throws SQLiteDoneException. The folder is then queued for insertion,
			// and its id stays 0 until the batch is flushed.
			SQLiteStatement folderFinder = findFolderStmt;
			folderFinder.bindString(1, fullPath);
			try {
				dirContext.folderId = folderFinder.simpleQueryForLong();
				dirContext.isNew = false;
			} catch (SQLiteDoneException e) {
				dirContext.isNew = true;
				FolderInsertItem insert = (FolderInsertItem) folderInsertBatch.obtain();
				if (insert == null) {
					flushBatches(true);
					insert = (FolderInsertItem) folderInsertBatch.obtain();
				}
				insert.folderName = folderName;
				insert.dirContext = dirContext;
			}

			dirStack.push(dirContext);

			if (!dirContext.isNew) {
				SQLiteStatement modifiedStmt = dirModifiedStmt;
				modifiedStmt.bindLong(1, dirContext.folderId);
				long modified = modifiedStmt.simpleQueryForLong();
				if (time == modified && time != 0) {
					dirContext.notModified = true;
				}
			}
			return true;
		}

		@Override
		public final boolean endDirectory(String fullPath, long time) {
			DirContext context = null;
			try {
				context = dirStack.pop();

				if (context == null || ScanDispatcherService.shutdownRequested) return false;

				FolderUpdateItem updateItem = (FolderUpdateItem) folderUpdateBatch.obtain();
				if (updateItem == null) {
					flushBatches(true);
					updateItem = (FolderUpdateItem) folderUpdateBatch.obtain();
				}
				updateItem.updateType = 0;
				updateItem.dirContext = context;

				if (context.notModified) {
					if (fastScanMode) {
						if (!context.isNew) {
							// After the pop, an empty stack means this was the root, which has no
							// parent to check.
							if (dirStack.size() <= 0) {
								updateItem.updateType = 1;
							} else {
								DirContext parentContext = dirStack.peek();
								if (parentContext == null || parentContext.notModified) {
									updateItem.updateType = 3;
								} else {
									updateItem.updateType = 1;
								}
							}
						}
					} else {
						updateItem.updateType = 1;
					}
					if (updateItem.updateType != 0) {
						foldersScanned++;
						return true; // folder is not modified, no full update
					}
				}

				updateItem.updateType = 2;
				updateItem.folderMtime = time;

				foldersScanned++;
				return true;
			} catch (EmptyStackException t) {
				Log.e(TAG, "", t);
			}

			return false;
		}

		/**
		 * Called only in fast scan mode, for an existing folder that gets a full update. Each
		 * direct non-cue child whose updated_at is older than scanTime was not seen in this scan,
		 * so its whole subtree is removed: files first, then folders, both matched by the child's
		 * path plus a trailing %. Nothing is deleted when the parent lies on an unmounted volume.
		 */
		private void deleteRemovedFolders(long parentId, String parentPath) {
			if (!isOnMountedStorage(parentPath)) {
				Log.e(TAG, "not mounted, skipping deletions=" + parentPath);
				return;
			}

			String path;
			Cursor c = db.rawQuery("SELECT path FROM folders WHERE is_cue=0 AND parent_id=? AND updated_at < ?", new String[] { Long.toString(parentId),
					Long.toString(scanTime) });
			if (c != null) {
				while (c.moveToNext()) {
					path = c.getString(0);
					path += "%";

					deleteFilesUnderPathStmt.bindString(1, path);
					deleteFilesUnderPathStmt.execute();
					deleteFoldersUnderPathStmt.bindString(1, path);
					deleteFoldersUnderPathStmt.execute();
				}
				c.close();
			}
		}

		@Override
		public final boolean fileFound(String fullPath, int audioExtIndex, int trackNumber, long length, long fileMtime, String humanTrackNo) {
			if (dirStack.isEmpty()) {
				return true;
			}
			DirContext dir = dirStack.peek();
			if (fastScanMode && dir.notModified) return true;

			String fileName;
			filesScanned++;
			fileName = DataUtils.getFileName(fullPath);

			switch (audioExtIndex) {
				case -1:
					break;

				default: {
					// The default branch handles audio types at indices 0 to 22. Any higher index
					// not caught by cases 23 to 30 is logged and dropped.
					if (audioExtIndex > 22) {
						Log.e(TAG, "wrong extensionIndex=" + audioExtIndex + " for " + fullPath);
						break;
					}
					FileBatchItem file = (FileBatchItem) fileBatch.obtain();
					if (file == null) {
						flushBatches(true);
						file = (FileBatchItem) fileBatch.obtain();
					}
					file.dirContext = dir;
					file.fileType = audioExtIndex;
					file.fileMtime = fileMtime;
					file.fileName = fileName;
					file.trackNumber = trackNumber;
					file.titleTag = humanTrackNo;
					break;
				}

				case 23: { // .cue
					// A cue sheet becomes a folders row with is_cue=1, keyed by its directory path
					// and file name. If a row with the same mtime is stored, it gets type 1, or
					// type 2 with eraseTags. The same name with another mtime gives type 2, and no
					// row at all gives type 3, an insert.
					if (TypedPrefs.process_cues) {
						try {
							DirContext dc = null;
							String parentPath;
							try {
								dc = dirStack.peek();
								parentPath = dc.fullPath;
							} catch (EmptyStackException e) {
								parentPath = this.rootPath;
							}
							CueFolderRecord rec = (CueFolderRecord) cueFolderBatch.obtain();
							if (rec == null) {
								flushBatches(true);
								rec = (CueFolderRecord) cueFolderBatch.obtain();
							}
							rec.type = 0;

							String cueName = DataUtils.getFileName(fullPath);
							try {
								SQLiteStatement findStmt = findCueFolderByDateStmt;
								findStmt.bindString(1, parentPath);
								findStmt.bindString(2, cueName);
								findStmt.bindLong(3, fileMtime);
								// .cue file with the same mtime is already stored
								rec.existingCueFolderId = findStmt.simpleQueryForLong();
								if (FolderScanner.this.eraseTags) {
									rec.type = 2;
								} else {
									rec.type = 1;
								}
							} catch (SQLiteDoneException e) {
								rec.parentContext = dc;
								// The parent path from the root's name onward, without its
								// trailing slash: "/storage/music/albums/" with rootNameIndex 8
								// gives "/music/albums", and the root itself gives "".
								rec.shortParentPath = parentPath.length() == this.rootPath.length() ? "" : rootNameIndex > parentPath.length() ? "" : parentPath.substring(
										rootNameIndex, parentPath.length() - 1);
								rec.mtime = fileMtime;
								rec.cuePath = fullPath;

								SQLiteStatement findStmt = findCueFolderStmt;
								findStmt.bindString(1, parentPath);
								findStmt.bindString(2, cueName);
								try {
									rec.existingCueFolderId = findStmt.simpleQueryForLong();
									rec.type = 2;
								} catch (SQLiteDoneException e2) {
									// no cue folder yet, insert a new one
									rec.type = 3;
									rec.dirPath = parentPath;
									rec.cueShortName = cueName;
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "failed to scan CUE=" + fullPath, e);
						}
					}
					break;
				}
				case 24: // .m3u
				case 25: // .m3u8
				case 26: // .pls
				case 27: // .wpl
					// Playlists are only queued by path here; flushBatches refreshes or inserts
					// them.
					PlaylistEntry plt = (PlaylistEntry) playlistBatch.obtain();
					if (plt == null) {
						flushBatches(true);
						plt = (PlaylistEntry) playlistBatch.obtain();
					}
					plt.playlistPath = fullPath;
					plt.parentPath = dir.relativePath;
					break;
				case 28: // .jpg
				case 29: // .jpeg
				case 30: { // .png
					if (length > 4 * 1024 * 1024) {
						break; // don't scan, too large
					}
					// Images whose names start with "folder", "cover" or "albumart" get priority
					// 10, and the largest of those wins. Any other image of at least 4 KiB gets
					// priority 1, and the largest of those wins. Once priority is 10, other names
					// cannot replace it. Files over 4 MiB are ignored, so the int cast cannot
					// overflow.
					if (dir.coverPriority < 10 || (dir.coverPriority == 10 && length > dir.coverSize)) {
						// For example, cover.jpg of 200 KiB sets priority 10; a later folder.png
						// of 300 KiB replaces it, while back.jpg of 1 MiB changes nothing, and a
						// first generic image of 2 KiB is ignored.
						if (fileName.regionMatches(true, 0, "folder", 0, 6) || fileName.regionMatches(true, 0, "cover", 0, 5)
								|| fileName.regionMatches(true, 0, "albumart", 0, 8)) {
							dir.coverSize = (int) length;
							dir.coverPriority = 10;
							dir.coverName = fileName;
						} else if (dir.coverPriority == 1) {
							if (length > dir.coverSize) {
								dir.coverSize = (int) length;
								dir.coverName = fileName;
							}
						} else if (dir.coverPriority == 0) {
							if (length >= 4 * 1024) {
								dir.coverPriority = 1;
								dir.coverSize = (int) length;
								dir.coverName = fileName;
							}
						}
					}
					break;
				}
			}

			return true;
		}

		/**
		 * Writes every queued item and then empties the batches. When inTransaction is true it
		 * opens its own non-exclusive transaction with synchronous off; runScan passes false
		 * because it already holds one. Folder inserts run first so their new ids are in the
		 * DirContexts before cue, file and folder-update rows use them. Files are written before
		 * folder updates, so deleteStaleFilesStmt removes only files not stamped with this
		 * scanTime.
		 */
		final void flushBatches(boolean inTransaction) {
			boolean transaction = inTransaction;
			if (transaction) {
				db.execSQL("PRAGMA synchronous=0; ");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					db.beginTransactionNonExclusive();
				} else {
					db.beginTransaction();
				}
			}
			try {
				FolderInsertItem item;
				SQLiteStatement stmt;

				// sort_path also receives the full path, and the row id from executeInsert is
				// stored back into the shared DirContext.
				int indexItems = folderInsertBatch.index;
				for (int i = 0; i < indexItems; i++) {
					item = (FolderInsertItem) folderInsertBatch.items[i];
					stmt = insertFolderStmt;
					stmt.bindString(1, item.folderName);
					stmt.bindString(2, item.dirContext.fullPath);
					stmt.bindString(3, item.dirContext.fullPath);
					stmt.bindLong(4, scanTime);
					stmt.bindLong(5, scanTime);
					item.dirContext.folderId = stmt.executeInsert();
				}

				indexItems = cueFolderBatch.index;
				for (int i = 0; i < indexItems; i++) {
					CueFolderRecord rec = (CueFolderRecord) cueFolderBatch.items[i];
					switch (rec.type) {
						case 1: {
							stmt = updateCueFolderStmt;
							stmt.bindLong(1, scanTime);
							stmt.bindLong(2, rec.existingCueFolderId);
							stmt.execute();
							break;
						}
						case 2: {
							stmt = updateCueFolderStmt;
							stmt.bindLong(1, -1);
							stmt.bindLong(2, rec.existingCueFolderId);
							stmt.execute();
							break;
						}
						case 3: {
							stmt = insertCueFolderStmt;
							stmt.bindString(1, rec.cueShortName);
							stmt.bindString(2, rec.dirPath);
							// sort_path is the directory path, then the cue file name, then a
							// trailing slash.
							stmt.bindString(3, rec.dirPath + "/" + rec.cueShortName + "/");
							stmt.bindLong(4, rec.mtime);
							stmt.bindLong(5, scanTime);
							if (rec.shortParentPath != null) {
								stmt.bindString(6, rec.shortParentPath);
							} else {
								stmt.bindNull(6);
							}
							// The parent id comes from the parent DirContext, already set because
							// folder inserts ran above; 0 is used when there is no parent.
							stmt.bindLong(7, rec.parentContext != null ? rec.parentContext.folderId : 0);
							stmt.bindLong(8, scanTime);
							stmt.executeInsert();
							break;
						}
						default:
							Log.e(TAG, "invalid CueFolderBatch TYPE_" + rec.cuePath, new Exception());
							break;
					}
				}

				indexItems = fileBatch.index;
				for (int i = 0; i < indexItems; i++) {
					FileBatchItem item2 = (FileBatchItem) fileBatch.items[i];
					DirContext context = item2.dirContext;
					// A zero id means no insert has stored an id into this context; such files are
					// logged and skipped.
					if (context.folderId == 0) {
						Log.e(TAG, "got id=0 for filebatch");
						continue;
					}
					boolean insert = true;
					// For a known folder the row is updated by folder id and case-insensitive
					// name. The CASE compares against the file_created_at stored before this
					// update, so stored 100 and new 200 reset tag_status to 0. If no row changed,
					// the file is new and is inserted.
					if (!context.isNew) {
						stmt = updateFileStmt;
						stmt.bindLong(1, scanTime);
						stmt.bindLong(2, item2.fileType);
						stmt.bindLong(3, item2.fileMtime);
						stmt.bindLong(4, item2.fileMtime);
						stmt.bindLong(5, context.folderId);
						stmt.bindString(6, item2.fileName);

						insert = stmt.executeUpdateDelete() == 0;
					}
					if (insert) {
						stmt = insertFileStmt;
						stmt.bindLong(1, context.folderId);
						stmt.bindString(2, item2.fileName);
						stmt.bindLong(3, scanTime);
						stmt.bindLong(4, item2.fileType);
						// A negative track number is stored as NULL, and titleTag fills both
						// name_without_number and title_tag.
						if (item2.trackNumber < 0) {
							stmt.bindNull(5);
						} else {
							stmt.bindLong(5, item2.trackNumber);
						}
						stmt.bindString(6, item2.titleTag);
						stmt.bindLong(7, item2.fileMtime);
						stmt.bindLong(8, scanTime);
						stmt.bindString(9, item2.titleTag);

						stmt.execute();
					}
				}

				indexItems = playlistBatch.index;
				for (int i = 0; i < indexItems; i++) {
					PlaylistEntry plt = (PlaylistEntry) playlistBatch.items[i];
					stmt = updatePlaylistStmt;
					stmt.bindLong(1, scanTime);
					stmt.bindString(2, plt.playlistPath);
					// An update that touches no row means the playlist is new. An insert that hits
					// a constraint is logged and skipped.
					if (stmt.executeUpdateDelete() == 0) {
						stmt = insertPlaylistStmt;
						stmt.bindString(1, DataUtils.getFileName(plt.playlistPath));
						stmt.bindString(2, plt.playlistPath);
						stmt.bindLong(3, scanTime);
						stmt.bindLong(4, scanTime);

						try {
							stmt.executeInsert();
						} catch (SQLiteConstraintException e) {
							Log.e(TAG, "", e);
						}
					}
				}

				indexItems = folderUpdateBatch.index;
				for (int i = 0; i < indexItems; i++) {
					FolderUpdateItem updateItem = (FolderUpdateItem) folderUpdateBatch.items[i];
					DirContext dirContext = updateItem.dirContext;
					// A root folder has no parent context and gets parent_id 0.
					long parentId = dirContext.parentContext != null ? dirContext.parentContext.folderId : 0;
					switch (updateItem.updateType) {
						case 1: {
							stmt = updateFolderParentStmt;
							stmt.bindLong(1, scanTime);
							stmt.bindString(2, UiUtils.emptyIfNull(dirContext.relativePath));
							stmt.bindLong(3, parentId);
							stmt.bindLong(4, dirContext.folderId);
							stmt.execute();
							break;
						}
						case 2: {
							stmt = updateFolderStmt;
							if (updateItem.dirContext.coverName != null) {
								stmt.bindString(1, dirContext.coverName);
							} else {
								stmt.bindNull(1);
							}
							stmt.bindLong(2, scanTime);
							stmt.bindString(3, UiUtils.emptyIfNull(dirContext.relativePath));
							stmt.bindLong(4, parentId);
							stmt.bindLong(5, updateItem.folderMtime);
							stmt.bindLong(6, dirContext.folderId);
							stmt.execute();

							// Files of an existing folder that still carry an older updated_at
							// were not seen in this scan and are removed; a new folder cannot have
							// any.
							if (!dirContext.isNew) {
								stmt = deleteStaleFilesStmt;
								stmt.bindLong(1, dirContext.folderId);
								stmt.bindLong(2, scanTime);
								stmt.execute();
							}

							if (fastScanMode && !dirContext.isNew) {
								// remove subfolders not seen in this scan
								deleteRemovedFolders(dirContext.folderId, dirContext.fullPath);
							}
							break;
						}
						case 3:
							break;
						default:
							Log.e(TAG, "invalid TYPE_ for dirContext=" + dirContext.folderId + " " + dirContext.fullPath, new Exception());
							break;
					}
				}

				if (transaction) {
					db.setTransactionSuccessful();
				}
			} finally {
				if (transaction) {
					db.endTransaction();
					db.execSQL("PRAGMA synchronous=1");
				}
			}

			// Setting each index back to 0 empties the buffers for the next round of obtain calls.
			folderInsertBatch.index = 0;
			fileBatch.index = 0;
			folderUpdateBatch.index = 0;
			cueFolderBatch.index = 0;
			playlistBatch.index = 0;
			// During full rescans, shouldFlush limits how often notifyScanIdle is called.
			if (shouldFlush()) {
				notifyScanIdle();
			}
		}
	}

	/**
	 * One queued folder insert; the shared DirContext receives the new id when the batch is
	 * flushed.
	 */
	public static final class FolderInsertItem {
		public DirContext dirContext;
		public String folderName;
	}

	/** Helper class contains the scanner's state at a particular directory level. */
	public static final class DirContext {
		/**
		 * Written as parent_name: the path from the root's name up to the parent folder, or "/"
		 * for the root.
		 */
		public String relativePath;
		public String fullPath;
		// best cover image found so far
		int coverPriority;
		/**
		 * coverPriority is 0 with no pick, 1 for the largest image of at least 4 KiB, and 10 for a
		 * folder, cover or albumart image. coverSize is the chosen file's length in bytes, and
		 * coverName becomes the folder's thumb.
		 */
		int coverSize;
		String coverName;

		/**
		 * Stays 0 for a new folder until its queued insert is flushed.
		 */
		long folderId; // folders table _id
		public DirContext parentContext;
		/**
		 * notModified is set in startDirectory when the stored directory time equals the scanned
		 * one, and makes fast scans skip the directory's files. isNew means no row existed at the
		 * start; such folders skip updating files by name and skip stale-file deletion.
		 */
		public boolean notModified;
		boolean isNew;

		@Override
		public final String toString() {
			return super.toString() + " isNew=" + isNew + " folder_id=" + folderId + " fullPath=" + fullPath + " notModified=" + notModified;
		}
	}

	// updateType: 0 none, 1 update parent info only, 2 full update, 3 skip
	public static final class FolderUpdateItem {
		public int updateType;
		public DirContext dirContext;
		/**
		 * Directory time in seconds written as dir_modified_at; set only for type 2.
		 */
		public long folderMtime;
	}

	/**
	 * A playlist file seen in this scan; parentPath is the relativePath of its directory.
	 */
	public static final class PlaylistEntry {
		public String playlistPath;
		public String parentPath;
	}

	/**
	 * One audio file seen in this scan; fileType is its index in ALL_EXTENSIONS, and a negative
	 * trackNumber is stored as NULL.
	 */
	public static final class FileBatchItem {
		public DirContext dirContext;
		public long fileMtime;
		public String fileName;
		public int trackNumber;
		public int fileType;
		public String titleTag;
	}

	// type: 1 refresh updated_at, 2 set updated_at=-1, 3 insert a new cue folder
	public static final class CueFolderRecord {

		/**
		 * Types 1 and 2 use only existingCueFolderId. Type 3 uses the remaining fields, with
		 * parentContext supplying the parent id.
		 */
		public DirContext parentContext;

		public int type;
		public long existingCueFolderId;

		public String shortParentPath;
		public long mtime;

		public String cuePath;
		public String dirPath;
		public String cueShortName;

		@Override
		public final String toString() {
			return super.toString() + " type=" + type + " existingCueFolderId=" + existingCueFolderId + " shortParentPath=" + shortParentPath + " mtime=" + mtime
					+ " cuePath=" + cuePath + " dirPath=" + dirPath + " cueShortName=" + cueShortName + " parentDirContext=" + parentContext;
		}
	}

	/**
	 * Snapshot taken by readDbStats: count is the rows of folder_files, playlist_entries and queue
	 * together, and maxId is the largest folder_files id.
	 */
	public static final class DbStats {
		public DbStats(int fileCount, long maxId) {
			this.count = fileCount;
			this.maxId = maxId;
		}

		public final int count;
		public final long maxId;
	}

	/**
	 * Thresholds in ms for shouldFlush: the first signal after 2000, then one every 10000.
	 */
	private static final long SCAN_IDLE_BURST = 2000;
	private static final long SCAN_IDLE_PERIOD = 10000;

	/**
	 * Rate-limits the signal sent after each flush, and only during full rescans. The first call
	 * just records the time. The next call at least 2000 ms later returns true once and sets
	 * flushPending, after which only gaps of 10000 ms count. Trace: at 1000 it records; at 3500
	 * the gap is 2500 so it returns true; at 6000 the gap is 2500 so it returns false; at 13600
	 * the gap is 10100 so it returns true.
	 */
	final boolean shouldFlush() {
		// only for full rescans
		if (!fullRescan) return false;

		long time = System.currentTimeMillis();
		if (lastFlushMillis == 0) {
			lastFlushMillis = time;
			return false;
		}

		if (!flushPending && (time - lastFlushMillis) >= SCAN_IDLE_BURST) {
			lastFlushMillis = time;
			flushPending = true;
			return true;
		}

		if ((time - lastFlushMillis) >= SCAN_IDLE_PERIOD) {
			lastFlushMillis = time;
			return true;
		}
		return false;
	}

}

/*
 * Scans the user's chosen music folders and mirrors them into the library SQLite database as
 * folder rows and file rows, plus virtual folders built from CUE sheets. A started intent is
 * handled on the IntentService worker thread: onHandleIntent refuses overlapping or shutdown-time
 * runs, holds a wake lock and calls doScan, which wraps all roots in one transaction.
 * FolderScanner receives startDirectory, fileFound and endDirectory callbacks from its DirScanner
 * base and keeps a stack of DirContext records, so counts, cover choice and parent links go to the
 * directory being walked. Rows touched in a pass get that pass's timestamp, and older folder and
 * file rows are deleted afterwards. The static scanning flag and the aborted flag are shared by
 * the entry points and the callbacks, and aborted stops work between steps.
 */
package com.lanvobex.audioplayer.scanner;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Binder;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import unnamed.AudioExtensions;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import unnamed.StorageProvider;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.data.MediaUris;
import com.lanvobex.audioplayer.data.Utils;
import unnamed.CueFile;
import unnamed.CueIndex;
import unnamed.CueParser;
import unnamed.CueSheet;
import unnamed.CueTrack;
import com.lanvobex.audioplayer.widget.Toaster;

import java.io.File;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * Being an IntentService, start requests are queued and handled one at a time on a single worker
 * thread, and the service stops itself when the queue is empty.
 */
public class DirectoryScanService extends IntentService {

	private static final String TAG = "DirectoryScanService";
	private static final boolean DEBUG = false;

	/**
	 * The only action onHandleIntent acts on; any other action is just logged.
	 */
	public static final String ACTION_SCAN_DIRS = "com.lanvobex.audioplayer.ACTION_SCAN_DIRS";

	/**
	 * Sent before doScan starts, and after it ends only if the scan was not aborted.
	 */
	public static final String ACTION_DIRS_SCAN_STARTED = "com.lanvobex.audioplayer.ACTION_DIRS_SCAN_STARTED";
	public static final String ACTION_DIRS_SCAN_FINISHED = "com.lanvobex.audioplayer.ACTION_DIRS_SCAN_FINISHED";

	/**
	 * When true, the scan runs only if isDatabaseEmpty finds no folder row.
	 */
	private static final String EXTRA_ONLY_IF_EMPTY = "onlyIfEmpty";

	/**
	 * Used when TypedPrefs.folders is null; computed once when the class is loaded.
	 */
	public static final String DEFAULT_MUSIC_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";

	/**
	 * Static and volatile so startScan and isScanning on other threads see the value; it is set
	 * true just before doScan and cleared in its finally block.
	 */
	private static volatile boolean scanning;

	/**
	 * Matcher over the unshifted AudioExtensions list, used by resolveCueFiles to test candidate
	 * paths; created in onCreate and released in onDestroy.
	 */
	private Utils.NativeExtContext extensionIndex;

	/**
	 * Index layout that fileFound relies on: slot 0 is jpg, then the audio extensions, then pamp,
	 * then cue.
	 */
	static final String[] SCAN_EXTENSIONS;
	static final int ALBUMART_EXT_INDEX;
	static final int CUE_EXT_INDEX;

	static {
		// audio extensions shifted by one, with jpg first and pamp/cue last
		SCAN_EXTENSIONS = new String[AudioExtensions.AUDIO_EXTENSIONS.length + 3];
		System.arraycopy(AudioExtensions.AUDIO_EXTENSIONS, 0, SCAN_EXTENSIONS, 1, AudioExtensions.AUDIO_EXTENSIONS.length);
		SCAN_EXTENSIONS[0] = "jpg";

		// With 5 audio extensions the array has 8 slots: jpg at 0, audio at 1..5, pamp at 6
		// (ALBUMART_EXT_INDEX) and cue at 7 (CUE_EXT_INDEX).
		ALBUMART_EXT_INDEX = SCAN_EXTENSIONS.length - 2;
		SCAN_EXTENSIONS[ALBUMART_EXT_INDEX] = "pamp";
		CUE_EXT_INDEX = SCAN_EXTENSIONS.length - 1;
		SCAN_EXTENSIONS[CUE_EXT_INDEX] = "cue";
	}

	/**
	 * Checked by doScan between phases and at the start of each scanner callback; when true,
	 * onHandleIntent skips the finish broadcast and the content notifications.
	 */
	volatile boolean aborted = false;
	/**
	 * When set, onHandleIntent refuses to start a new scan.
	 */
	static boolean shuttingDown;

	/**
	 * Not reference counted, so the single release in onHandleIntent's finally drops the lock
	 * however many acquires came before it.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Totals over all roots of one doScan run, summed from each FolderScanner pass by
	 * scanDirectory and used for the log line and the toast.
	 */
	private int scannedDirs;
	private int newFileCount;

	/**
	 * One parser reused for every CUE file; doScan resets its charset at the start of each run.
	 */
	private CueParser cueReader = new CueParser();

	/**
	 * Registered for ACTION_SHUTDOWN in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver shutdownReceiver = new ShutdownReceiver(this);

	private final IBinder binder = new ScanBinder();

	public static boolean isScanning() {
		return scanning;
	}

	public DirectoryScanService() {
		super("DirectoryScanService");
	}

	/**
	 * Reads the same flag as isScanning; used by startScan.
	 */
	private static boolean isScanningNow() {
		return scanning;
	}

	@Override
	public void onCreate() {
		Application.Initializer.init(this);
		super.onCreate();

		extensionIndex = new Utils.NativeExtContext(AudioExtensions.AUDIO_EXTENSIONS);
		// A partial wake lock keeps the CPU running while the screen is off, so a long walk is not
		// suspended.
		final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PowerAMP scan");
		wakeLock.setReferenceCounted(false);

		IntentFilter f = new IntentFilter(Intent.ACTION_SHUTDOWN);
		registerReceiver(shutdownReceiver, f);
	}

	/**
	 * Synchronized on the class with the flag check, so a call made while a scan runs sends no
	 * intent. Calls made before the worker sets the flag each queue an intent, and these are
	 * handled one after another.
	 */
	public synchronized static void startScan(final Context context, boolean onlyIfEmpty) {
		if(!isScanningNow()) {
			Intent intent = new Intent(context, DirectoryScanService.class).setAction(ACTION_SCAN_DIRS);
			intent.putExtra(EXTRA_ONLY_IF_EMPTY, onlyIfEmpty);
			context.startService(intent);
		}
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each early return below leaves the flag untouched and sends no broadcast.
		if(ACTION_SCAN_DIRS.equals(intent.getAction())) {
			if(isScanning()) {
				Log.e(TAG, "Already in progress");
				return;
			}
			if(shuttingDown) {
				Log.e(TAG, "shutting down");
				return;
			}

			// With the extra false the empty check is never evaluated; with it true,
			// isDatabaseEmpty may answer from the cached StartupActivity.libraryNotEmpty without a
			// query.
			if(!intent.getBooleanExtra(EXTRA_ONLY_IF_EMPTY, false) || isDatabaseEmpty(this)) { // if requested, only scan when db is empty

				// Set before the broadcast so receivers of ACTION_DIRS_SCAN_STARTED already see
				// isScanning() return true.
				scanning = true;
				sendBroadcast(new Intent(ACTION_DIRS_SCAN_STARTED)); // before starting, could be long
				try {
					// The timeout only caps the hold; the finally block releases the lock as soon
					// as doScan returns or throws.
					wakeLock.acquire(120000); // hold 2 mins max
					doScan();
				} finally {
					// Runs even when doScan throws, so the flag is cleared and the lock released
					// in every case.
					wakeLock.release();
					scanning = false;
					if(!aborted) {
						sendBroadcast(new Intent(ACTION_DIRS_SCAN_FINISHED));
						ContentResolver cr = getContentResolver();
						// Observers of the folder and CUE URIs are told to requery now that the
						// tables have changed.
						cr.notifyChange(MediaUris.FOLDERS, null);
						cr.notifyChange(MediaUris.CUE_FILES, null);
						aborted = false;
					}
				}
			} else {
				Log.e(TAG, "db not empty, skipping scan");
			}
		} else {
			Log.e(TAG, "Unknown action " + intent);
		}
	}

	@Override
	public void onDestroy() {
		extensionIndex.release();

		// unregisterReceiver throws if the receiver is not registered, so the failure is swallowed
		// to let super.onDestroy still run.
		try {
			unregisterReceiver(shutdownReceiver);
		} catch(Exception ignored) {
		}

		super.onDestroy();
	}

	/**
	 * Runs one full pass: gets the provider's writable database, splits the folder setting into
	 * roots, scans each root inside one transaction, deletes folder rows not seen, commits,
	 * vacuums, then logs timings and may show a toast. Each aborted check returns early and skips
	 * everything after it.
	 */
	private void doScan() {
		// short delay before scanning
		try {
			Thread.sleep(100);
		} catch(InterruptedException ignored) {
		}

		// Thread CPU time, not wall time, so time the worker spends blocked on I/O is left out of
		// elapsed.
		final long started = Debug.threadCpuTimeNanos();
		newFileCount = 0;
		scannedDirs = 0;
		cueReader.setCharset(unnamed.Charsets.getDefaultCharset());

		ContentResolver cr = getApplicationContext().getContentResolver();
		// getLocalContentProvider returns the provider object only when it runs in this process;
		// the cast then gives direct database access, and the client can be released while the
		// database stays open.
		ContentProviderClient client = cr.acquireContentProviderClient(MediaUris.FOLDERS);

		RestProvider provider = (RestProvider) client.getLocalContentProvider();
		SQLiteDatabase db = provider.getWritableDatabase();
		client.release();

		Application app = Application.getInstance();
		SharedPreferences prefs = app.getPrefs();

		// Pattern.split drops trailing empty strings, so dirs has length 0 only when the setting
		// is made of separators alone; an empty setting gives one empty entry.
		final String scanFolders = TypedPrefs.folders != null ? TypedPrefs.folders : DEFAULT_MUSIC_DIR;
		String[] dirs = StorageProvider.pathSeparatorPattern.split(scanFolders);

		if(dirs.length == 0) {
			Log.e(TAG, "Found no selected Folders, skipping scan");
			return;
		}

		// One FolderScanner and its compiled statements serve every root of this run.
		FolderScanner scanner = new FolderScanner(db);

		newFileCount = scannedDirs = 0;

		// current time in seconds
		long updateTime = System.currentTimeMillis() / 1000;

		// updateTime is taken before any row is written, and each FolderScanner.scan later sets
		// its own scanTime at or after it.
		if(aborted) {
			return;
		}

		// Returning on abort before setTransactionSuccessful makes endTransaction roll back every
		// change of this run.
		db.beginTransaction();
		// A SQL fragment from the provider, placed verbatim after IN in deleteOldFolders.
		String volumeIds = provider.getVolumeIdsClause();
		try {
			for(String dirToScan : dirs) {
				scanDirectory(dirToScan, scanner);
			}
			if(aborted) {
				return;
			}
			// Folders seen in this run have updated_at at or after updateTime and survive; a
			// folder last seen at 1000 s, with a run started at 2000 s, is deleted.
			deleteOldFolders(db, updateTime, volumeIds);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Statements are closed only after the transaction has ended, whether it committed or
			// rolled back.
			scanner.closeStatements();
		}

		if(aborted) {
			return;
		}

		try { // try to optimize DB
			// VACUUM cannot run inside a transaction, so it comes after endTransaction; a failure
			// is only logged.
			db.execSQL("VACUUM;");
		} catch(SQLiteException e) {
			e.printStackTrace();
		}

		if(aborted) {
			return;
		}

		long elapsed = (Debug.threadCpuTimeNanos() - started) / 1000000;
		// Count per millisecond times 10000, rounded, then divided by 10 gives per-second with one
		// decimal: 50 files in 200 ms is 0.25 × 10000 = 2500, so 250.0 files per sec. An elapsed
		// of 0 makes the float division give Infinity or NaN rather than throw.
		float filesPerSec = Math.round((float) newFileCount / elapsed * 10000) / 10f;
		float dirsPerSec = Math.round((float) scannedDirs / elapsed * 10000) / 10f;
		Log.w(TAG, "Scanned dirs: " + scannedDirs + ", new files: " + newFileCount + " in " + elapsed + "ms, " +
				filesPerSec + " files per sec, " + dirsPerSec + " folders per sec");

		Resources res = getResources();
		// Elapsed is passed in seconds as a float; the plural resources pick the word form for
		// each count.
		final String benchStatus = getString(R.string.scan_bench,
				newFileCount, res.getQuantityString(R.plurals.file, newFileCount),
				scannedDirs, res.getQuantityString(R.plurals.folder, scannedDirs),
				elapsed / 1000f);

		final Application app2 = (Application) getApplication();
		// Reads a drawable resource id from the current theme, 0 if the attribute is unset; the
		// TypedArray must be recycled after use.
		TypedArray ta = app2.getTheme().obtainStyledAttributes(R.styleable.AppTheme);
		final int drawableId = ta.getResourceId(56, 0); // attribute index within the styleable
		ta.recycle();

		// The toast is shown only while the app state counter is above zero, and it is posted to
		// the main looper because this code runs on the worker thread.
		if(app2.getIntState(R.id.state_app_live_activities) > 0) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					Toaster.show(app2, drawableId, getString(R.string.scan_finished), benchStatus, 0);
				}
			});
		}

	}

	/**
	 * The scanner's counters are reset by each scan call, so they are added to the service totals
	 * right after each root.
	 */
	private void scanDirectory(final String dirToScan, FolderScanner scanner) {
		Log.w(TAG, "Starting scan=" + dirToScan);
		scanner.scan(dirToScan, Utils.getVolumeId(dirToScan));

		scannedDirs += scanner.scannedDirs;
		newFileCount += scanner.scannedFiles;
	}

	/**
	 * Removes every folder row on the listed volumes whose updated_at is older than the run start,
	 * CUE folder rows included, since nothing in this run touched them.
	 */
	private static void deleteOldFolders(SQLiteDatabase db, long updateTime, String volumeIds) {
		int rowsDeleted;
		rowsDeleted = db.delete("folders", "volume_id IN " + volumeIds + " AND updated_at < ?", new String[]{Long.toString(updateTime)});
		Log.w(TAG, "Old folders deleted from DB: " + rowsDeleted);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	/**
	 * Once a row has been seen the result is cached in StartupActivity.libraryNotEmpty, and later
	 * calls return false without querying. The sort-order argument carries LIMIT 1 so at most one
	 * id is read; a null cursor counts as empty.
	 */
	public static synchronized boolean isDatabaseEmpty(final Context context) {
		if(StartupActivity.libraryNotEmpty) { // already known to have data
			return false;
		}

		Cursor cursor = context.getContentResolver().query(
				MediaUris.FOLDERS, new String[]{"_id"}, null, null, "_id LIMIT 1");
		boolean empty = true;

		if(cursor != null) {
			empty = !cursor.moveToFirst();
			cursor.close();
		}
		StartupActivity.libraryNotEmpty = !empty;
		return empty;
	}

	/**
	 * Returned by onBind; getService is private to this class.
	 */
	public final class ScanBinder extends Binder {
		@SuppressWarnings("unused")
		private DirectoryScanService getService() {
			return DirectoryScanService.this;
		}
	}

	/**
	 * Per-directory state: startDirectory pushes one on dirStack, fileFound fills it and
	 * endDirectory pops it to write the folder row. CUE virtual folders get their own instance,
	 * which is never pushed.
	 */
	public static final class DirContext {
		/**
		 * File name of the chosen cover image, or null when none qualified.
		 */
		String coverName;

		long parentId;
		public String parentName;
		public String path;
		/**
		 * 0 means no art, 1 a fallback jpg, 10 folder.jpg or cover.jpg, 100 albumart.pamp; a
		 * higher value is never replaced by a lower one.
		 */
		int artPriority;

		int pendingCount;
		/**
		 * Set by fileFound when a CUE in this directory parsed, which makes endDirectory link and
		 * count CUE files for this folder.
		 */
		public boolean hasCueFiles;

		long folderId;
		boolean isNew; // is inserted just now
		/**
		 * Audio files in a real folder, or track rows written for a CUE folder.
		 */
		int fileCount;
		/**
		 * Incremented by each child's startDirectory through peek on dirStack.
		 */
		int subfolderCount;
	}

	/**
	 * Built on DirScanner with SCAN_EXTENSIONS, so fileFound's extensionIndex is an index into
	 * that array. For each directory the calls come as startDirectory, fileFound for its matching
	 * files, then endDirectory.
	 */
	final class FolderScanner extends DirScanner {

		private static final int MAX_DEPTH_UNUSED = 1;
		/**
		 * Priority of folder.jpg or cover.jpg in DirContext.artPriority.
		 */
		private static final int MAX_FILE_PRIORITY = 10;
		/**
		 * Priority of albumart.pamp; once reached, later images are ignored.
		 */
		private static final int MAX_ART_PRIORITY = 100;

		/**
		 * Per-root counters, reset at the start of each scan call.
		 */
		public int scannedDirs;
		public int scannedFiles;
		public int subfolderCount;

		/**
		 * Absolute path of the current root; rootOffset is the index of the last slash before its
		 * final name, where parentName substrings begin.
		 */
		private String rootPath;
		private int rootOffset;

		private int volumeId;
		/**
		 * Seconds; written into every row touched in this root and compared by the deletes.
		 */
		private long scanTime;
		/**
		 * Raw Stack of DirContext; its top is the directory whose files are being reported.
		 */
		private Stack dirStack = new Stack();

		/**
		 * Scratch buffer for CUE path resolution; a prefix length passed to resolveCueFiles marks
		 * where file names are appended.
		 */
		private StringBuilder pathBuilder = new StringBuilder();

		private SQLiteDatabase db;

		/**
		 * Compiled once per FolderScanner and rebound for each use; closeStatements releases them
		 * all.
		 */
		private SQLiteStatement findFolderStatement;
		private SQLiteStatement updateFolderStatement;
		private SQLiteStatement touchFolderStatement;
		private SQLiteStatement insertFolderStatement;
		private SQLiteStatement changesStatement;

		private SQLiteStatement updateFileStatement;
		private SQLiteStatement insertFileStatement;
		private SQLiteStatement deleteFilesStatement;
		private SQLiteStatement findCueFolderStatement;
		private SQLiteStatement touchCueStatement;

		private SQLiteStatement insertTrackStatement;
		private SQLiteStatement scratchStatement;
		private SQLiteStatement findCueByDirStatement;
		private SQLiteStatement linkCueStatement;
		private SQLiteStatement updateCueCountStatement;

		/**
		 * Names of audio files that CUE sheets produced track rows for.
		 */
		private HashSet linkedCueIds = new HashSet(20);

		private TagReader tagReader;

		public FolderScanner(SQLiteDatabase db) {
			super(SCAN_EXTENSIONS, true, true);

			this.db = db;

			// prepare statements
			findFolderStatement = db.compileStatement("SELECT _id FROM folders WHERE path = ? COLLATE NOCASE AND volume_id = ? AND is_cue=0");
			// Nine parameters, in order: file count, thumb flag, cover name, scan time, parent
			// name, parent id, subfolder count, modification time and row id.
			updateFolderStatement = db.compileStatement("UPDATE folders SET num_files=?, thumb_status=?, thumb=?, updated_at=?, parent_name=?, parent_id=?, num_subfolders=?, dir_modified_at=? " +
					"WHERE _id=?");
			touchFolderStatement = db.compileStatement("UPDATE folders SET updated_at=? WHERE _id=?");

			insertFolderStatement = db.compileStatement("INSERT INTO folders (name,  path, dir_modified_at, updated_at, volume_id, is_cue) VALUES (?, ?, ?, ?, ?, ?)");
			// SQLite's changes() gives the rows changed by the last statement on this connection;
			// fileFound uses it to tell whether its update hit a row.
			changesStatement = this.db.compileStatement("SELECT changes()");
			insertFileStatement = this.db.compileStatement("INSERT INTO folder_files (folder_id, name, updated_at, file_type, track_number, name_without_number, file_created_at) VALUES (?, ?, ?, ?, ?, ?, ?)");
			// In an UPDATE the CASE reads the stored value, so tag_status resets to 0 only when
			// the file's new lastModified (parameter 4) differs from the stored file_created_at,
			// making tags be read again.
			updateFileStatement = this.db.compileStatement("UPDATE folder_files SET updated_at=?, file_type=?, file_created_at=?, tag_status=(CASE WHEN file_created_at != ? THEN 0 ELSE tag_status END) " +
					" WHERE folder_id=? AND name=? COLLATE NOCASE");

			// Removes a folder's file rows not touched in this pass, because touched rows carry
			// scanTime.
			deleteFilesStatement = db.compileStatement("DELETE FROM folder_files WHERE folder_id=? AND updated_at < ?");
			findCueFolderStatement = db.compileStatement("SELECT _id FROM folders WHERE path = ? COLLATE NOCASE AND volume_id = ? AND name=? COLLATE NOCASE AND is_cue=1");

			touchCueStatement = db.compileStatement("UPDATE folders SET updated_at=? WHERE _id=?");
			insertTrackStatement = this.db.compileStatement("INSERT INTO folder_files (folder_id, name, updated_at, file_type, track_number, name_without_number, file_created_at, offset_ms, tag_status, artist_tag, album_tag, title_tag, duration) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			// Matches a CUE folder only if the CUE's modification time is unchanged, so an edited
			// CUE misses here and is parsed again.
			findCueByDirStatement = db.compileStatement("SELECT _id FROM folders WHERE path=? COLLATE NOCASE AND name=? COLLATE NOCASE AND dir_modified_at=? AND is_cue=1");

			// Sets cue_folder_id on the real folder's file rows named as a file of the CUE folder.
			// As a scalar, the subquery yields only the first name SQLite returns.
			linkCueStatement = this.db.compileStatement("UPDATE folder_files SET cue_folder_id=? WHERE folder_id=? AND name=(SELECT DISTINCT name FROM folder_files WHERE folder_id=?) COLLATE NOCASE");
			// Recounts a folder's file rows that carry a cue_folder_id.
			updateCueCountStatement = this.db.compileStatement("UPDATE folders SET num_cue_files=(SELECT COUNT(*) FROM folder_files WHERE folder_files.folder_id=folders._id AND cue_folder_id IS NOT NULL) WHERE _id=?");

			tagReader = new TagReader(DirectoryScanService.this);
		}

		/**
		 * Order matters: the root is pushed by startDirectory before the walk so its children find
		 * it as parent, and endDirectory pops it last.
		 */
		public final void scan(String dirToScan, int volumeId) {
			this.volumeId = volumeId;
			dirStack.clear();
			scanTime = System.currentTimeMillis() / 1000; // in seconds
			scannedDirs = scannedFiles = subfolderCount = 0;

			File dir = new File(dirToScan);
			long lastModified = dir.lastModified() / 1000;

			rootPath = dir.getAbsolutePath();
			// A trailing slash is skipped when searching, so "/sdcard/Music" and "/sdcard/Music/"
			// both give 7; a negative result is clamped to 0.
			rootOffset = rootPath.lastIndexOf('/', rootPath.endsWith("/") ? rootPath.length() - 2 : rootPath.length() - 1);
			if(rootOffset < 0) {
				rootOffset = 0;
			}

			startDirectory(dirToScan, lastModified);
			super.scan(dirToScan);
			endDirectory(dirToScan, lastModified);
		}

		/**
		 * Each statement is closed once and nulled, so a second call does nothing.
		 */
		public final void closeStatements() {
			if(findFolderStatement != null) {
				findFolderStatement.close();
				findFolderStatement = null;
			}
			if(updateFolderStatement != null) {
				updateFolderStatement.close();
				updateFolderStatement = null;
			}
			if(insertFolderStatement != null) {
				insertFolderStatement.close();
				insertFolderStatement = null;
			}
			if(changesStatement != null) {
				changesStatement.close();
				changesStatement = null;
			}
			if(insertFileStatement != null) {
				insertFileStatement.close();
				insertFileStatement = null;
			}
			if(updateFileStatement != null) {
				updateFileStatement.close();
				updateFileStatement = null;
			}
			if(deleteFilesStatement != null) {
				deleteFilesStatement.close();
				deleteFilesStatement = null;
			}
			if(touchFolderStatement != null) {
				touchFolderStatement.close();
				touchFolderStatement = null;
			}
			if(findCueByDirStatement != null) {
				findCueByDirStatement.close();
				findCueByDirStatement = null;
			}
			if(insertTrackStatement != null) {
				insertTrackStatement.close();
				insertTrackStatement = null;
			}
			if(scratchStatement != null) {
				scratchStatement.close();
				scratchStatement = null;
			}
			if(findCueFolderStatement != null) {
				findCueFolderStatement.close();
				findCueFolderStatement = null;
			}
			if(touchCueStatement != null) {
				touchCueStatement.close();
				touchCueStatement = null;
			}
			if(linkCueStatement != null) {
				linkCueStatement.close();
				linkCueStatement = null;
			}
			if(updateCueCountStatement != null) {
				updateCueCountStatement.close();
				updateCueCountStatement = null;
			}
		}

		@Override
		public final boolean startDirectory(String path, long dirModified) {
			if(aborted) {
				return false;
			}

			DirContext dirContext = new DirContext();
			final String dirName;
			// The name is the last segment with any trailing slash dropped: for "/a/b/" the last
			// slash is at 4, the end moves to 4, the previous slash is at 2, giving "b".
			int lastIndexOf = path.lastIndexOf('/');
			if(lastIndexOf == -1) {
				dirName = path;
			} else {
				int dirNameStartsAt = lastIndexOf + 1;
				int dirNameEndsAt = path.length();
				if(lastIndexOf == dirNameEndsAt - 1) {
					dirNameEndsAt--;
					lastIndexOf = path.lastIndexOf('/', dirNameEndsAt - 1);
					dirNameStartsAt = lastIndexOf + 1;
				}
				dirName = path.substring(dirNameStartsAt, dirNameEndsAt);
			}

			// IMPORTANT: check trailing/vs not trailing slash, as it takes 1 char in path and we need just the name
			int endIndex = path.length() - dirName.length() - 2;

			// With a trailing-slash path: "/sdcard/Music/A/B/" (length 18), name "B", endIndex 15,
			// rootOffset 7 gives "/Music/A". The root itself, or an endIndex before rootOffset,
			// gives "".
			dirContext.parentName = (path.length() == rootPath.length()) ? "" : rootOffset > endIndex ? "" : path.substring(rootOffset, endIndex);
			dirContext.path = path;

			try {
				// The root has no parent on the stack, so peek throws and parentId becomes 0.
				DirContext parentContext = (DirContext) dirStack.peek();
				dirContext.parentId = parentContext.folderId;
				parentContext.subfolderCount++;
			} catch(EmptyStackException e) {
				dirContext.parentId = 0;
			}

			SQLiteStatement findStatement = findFolderStatement;

			findStatement.bindString(1, path);
			findStatement.bindLong(2, volumeId);
			try {
				// simpleQueryForLong throws SQLiteDoneException when no row matches, which leads
				// to the insert.
				dirContext.folderId = findStatement.simpleQueryForLong();
				dirContext.isNew = false;
			} catch(SQLiteDoneException e) {
				// insert
				SQLiteStatement insertStatement = insertFolderStatement;
				insertStatement.bindString(1, dirName);
				insertStatement.bindString(2, path);
				insertStatement.bindLong(3, dirModified);
				insertStatement.bindLong(4, scanTime);
				insertStatement.bindLong(5, volumeId);
				insertStatement.bindLong(6, 0); // IS_CUE=0

				// The new row already has updated_at = scanTime, and endDirectory later fills the
				// rest.
				dirContext.folderId = insertStatement.executeInsert();
				dirContext.isNew = true;
			}

			dirStack.push(dirContext);
			return true;
		}

		@Override
		public final boolean endDirectory(String path, long modTime) {
			try {
				DirContext dirContext = (DirContext) dirStack.pop();
				if(dirContext == null) {
					Log.e(TAG, "dirContext == null");
					return false;
				}

				if(aborted) {
					return false;
				}

				// Priority 100 gives flag 1, priority 1 or 10 gives 10, and 0 gives 0.
				int thumbFlag = (dirContext.artPriority == MAX_ART_PRIORITY) ? 1 : (dirContext.artPriority != 0) ? 10 : 0;

				SQLiteStatement update = updateFolderStatement;

				update.bindLong(1, dirContext.fileCount);
				update.bindLong(2, thumbFlag);

				if(dirContext.coverName != null) {
					update.bindString(3, dirContext.coverName);
				} else {
					update.bindNull(3);
				}

				update.bindLong(4, scanTime);

				if(dirContext.parentName != null) {
					update.bindString(5, dirContext.parentName);
				} else {
					update.bindNull(5);
				}
				update.bindLong(6, dirContext.parentId);

				update.bindLong(7, dirContext.subfolderCount);

				update.bindLong(8, modTime);
				update.bindLong(9, dirContext.folderId);

				// Writes updated_at = scanTime, which marks the folder as seen for
				// deleteOldFolders.
				update.execute();

				// remove old entries
				SQLiteStatement deleteFilesStatement = this.deleteFilesStatement;
				// Runs after all fileFound calls for this directory, so only rows not updated or
				// inserted in this pass are removed.
				deleteFilesStatement.bindLong(1, dirContext.folderId);
				deleteFilesStatement.bindLong(2, scanTime);
				deleteFilesStatement.execute();

				// CUE folders point to this folder through parent_id, set from the stack in
				// fileFound; each one is linked, then the count is recomputed.
				if(dirContext.hasCueFiles) {
					ContentResolver cr = getContentResolver();
					long folderId = dirContext.folderId;
					Cursor cursor = cr.query(MediaUris.FOLDERS, new String[]{"_id"}, "is_cue=1 AND parent_id=?", new String[]{Long.toString(folderId)}, null);
					if(cursor != null) {
						// link CUE with .FLAC in the same folder
						while(cursor.moveToNext()) {
							long cueId = cursor.getLong(0);
							SQLiteStatement linkCueStatement = this.linkCueStatement;
							linkCueStatement.bindLong(1, cueId);
							linkCueStatement.bindLong(2, folderId);
							linkCueStatement.bindLong(3, cueId);
							linkCueStatement.execute();
						}

						cursor.close();
					}

					// and update count
					SQLiteStatement updateCueCountStatement = this.updateCueCountStatement;
					updateCueCountStatement.bindLong(1, folderId);
					updateCueCountStatement.execute();
				}

				// Counts directories whose row was finished.
				scannedDirs++;

			} catch(EmptyStackException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * Links each CUE folder under dirContext's folder, then recounts its CUE-linked files,
		 * with the same steps endDirectory runs when hasCueFiles is set.
		 */
		private void linkCueFiles(DirContext dirContext) {
			ContentResolver cr = getContentResolver();
			long folderId = dirContext.folderId;
			Cursor cursor = cr.query(MediaUris.FOLDERS, new String[]{"_id"}, "is_cue=1 AND parent_id=?", new String[]{Long.toString(folderId)}, null);
			if(cursor != null) {
				// link CUE with .FLAC in the same folder
				while(cursor.moveToNext()) {
					long cueId = cursor.getLong(0);
					SQLiteStatement linkCueStatement = this.linkCueStatement;
					linkCueStatement.bindLong(1, cueId);
					linkCueStatement.bindLong(2, folderId);
					linkCueStatement.bindLong(3, cueId);

					linkCueStatement.execute();
				}

				cursor.close();
			}

			// and update count
			SQLiteStatement updateCueCountStatement = this.updateCueCountStatement;
			updateCueCountStatement.bindLong(1, folderId);
			updateCueCountStatement.execute();
		}

		@Override
		public final boolean fileFound(String path, int extensionIndex, int trackNum, long size, long lastModified, String withoutDigits) {
			if(aborted) {
				return false; // abort
			}
			// With no directory context the file is ignored, but the walk goes on.
			if(dirStack.isEmpty()) {
				Log.e(TAG, "mPathStack is empty");
				return true;
			}

			DirContext dirContext = (DirContext) dirStack.peek();

			// Counts every matched file, images and CUE sheets included.
			scannedFiles++;

			String fileName = Utils.getFileName(path);

			// check art
			if(extensionIndex == 0) { // JPEG
				// 512 × 1024 = 524288 bytes. Within a folder the first folder.jpg or cover.jpg
				// wins; a fallback needs 4096 bytes and is replaced only by those two names.
				if(size > 512 * 1024 || dirContext.artPriority == MAX_ART_PRIORITY) { // skip larger than 512KB or when best art is already found
					return true;
				}
				if(dirContext.artPriority < MAX_FILE_PRIORITY && (fileName.equalsIgnoreCase("folder.jpg") || fileName.equalsIgnoreCase("cover.jpg"))) {
					dirContext.artPriority = MAX_FILE_PRIORITY;
					dirContext.coverName = fileName;
					return true;
				}
				// first image of at least 4KB as fallback
				if(dirContext.artPriority == 0 && size >= 4096) {
					dirContext.artPriority = 1;
					dirContext.coverName = fileName;
					return true;
				}

			} else if(extensionIndex >= 0 && extensionIndex < ALBUMART_EXT_INDEX) {
				int dbFileType = extensionIndex - 1;
				SQLiteStatement update;
				SQLiteStatement insert;
				boolean noUpdate = true;

				if(!dirContext.isNew) { // don't search in new dirs, they have 100% no such files
					update = updateFileStatement;
					update.bindLong(1, scanTime);

					update.bindLong(2, dbFileType);
					update.bindLong(3, lastModified);
					update.bindLong(4, lastModified);

					update.bindLong(5, dirContext.folderId);
					update.bindString(6, fileName);
					update.execute();

					// Zero changes means no row with this folder id and name exists, so the insert
					// below runs.
					long changes = changesStatement.simpleQueryForLong();
					if(changes != 0) {
						noUpdate = false;
					}
				}

				if(noUpdate) { // no prev record found in DB, insert
					insert = insertFileStatement;
					insert.bindLong(1, dirContext.folderId);
					insert.bindString(2, fileName);
					insert.bindLong(3, scanTime);
					insert.bindLong(4, dbFileType);
					// A negative track number is stored as NULL.
					if(trackNum < 0) {
						insert.bindNull(5);
					} else {
						insert.bindLong(5, trackNum);
					}

					insert.bindString(6, withoutDigits);
					insert.bindLong(7, lastModified);
					insert.execute();
				}

				dirContext.fileCount++;

			} else if(extensionIndex == ALBUMART_EXT_INDEX) {
				// The name must match exactly, case included; coverName is left as it was.
				if(dirContext.artPriority < MAX_ART_PRIORITY && fileName.equals("albumart.pamp")) {
					dirContext.artPriority = MAX_ART_PRIORITY;
					return true;
				}

			} else if(extensionIndex == CUE_EXT_INDEX) { // .cue
				// Any exception from one CUE is logged here, so a bad sheet does not stop the
				// walk.
				try {
					long parentId;
					DirContext parentDir;
					String parentPath;
					try {
						parentDir = (DirContext) dirStack.peek();
						parentId = parentDir.folderId;
						parentPath = parentDir.path;
					} catch(EmptyStackException e) {
						parentPath = rootPath;
						parentDir = null;
						parentId = 0;
					}

					// The CUE's file name becomes the name of its virtual folder row.
					String dirName = Utils.getFileName(path);
					CueSheet cue = null;

					// check for CUE file already in folders, compare name/modification time
					try {
						SQLiteStatement findCueByDir = findCueByDirStatement;
						findCueByDir.bindString(1, parentPath);
						findCueByDir.bindString(2, dirName);
						findCueByDir.bindLong(3, lastModified);
						long cueId = findCueByDir.simpleQueryForLong();

						// update old
						SQLiteStatement touchCue = touchCueStatement;
						touchCue.bindLong(1, scanTime);
						touchCue.bindLong(2, cueId);
						touchCue.execute();

					} catch(SQLiteDoneException e) { // parse CUE, scan, resolve & update DB
						try {
							System.currentTimeMillis();
							// An IOException leaves cue null, which is logged below.
							cue = cueReader.read(new File(path));
						} catch(IOException e1) {
							e1.printStackTrace();
						}

						if(cue == null) { // just ignore bad CUE
							Log.e(TAG, "cue is null");
						} else {
							// no matching record found, add new CUE
							DirContext cueDirContext = new DirContext();
							cueDirContext.parentId = parentId;

							// parentPath is the prefix, and resolveCueFiles appends each FILE name
							// right after it.
							pathBuilder.setLength(0);
							pathBuilder.append(parentPath);
							// resolve FILEs
							if(resolveCueFiles(path, cue, pathBuilder.length())) {
								writeCueFolder((int) lastModified, cue, cueDirContext, parentPath, dirName);
							}
							// Set once the sheet parsed, even when none of its files resolved.
							if(parentDir != null) {
								parentDir.hasCueFiles = true; // let endDir handle DB override
							}
						}
					}
				} catch(Exception e) {
					Log.e(TAG, "failed to scan CUE=" + path, e);
				}

			}
			return true;
		}

		/**
		 * Takes the same steps as the CUE branch of fileFound, returning early for an unchanged or
		 * unreadable sheet, and writes tracks through writeCueTracks plus an inline folder update.
		 */
		private void handleCueFile(String path, int lastModified) {
			long parentId;
			DirContext parentDir;
			String parentPath;
			try {
				parentDir = (DirContext) dirStack.peek();
				parentId = parentDir.folderId;
				parentPath = parentDir.path;
			} catch(EmptyStackException e) {
				parentDir = null;
				parentId = 0;
				parentPath = rootPath;
			}

			String dirName = Utils.getFileName(path);

			// 0. check for CUE file already in folders, compare name/modification time
			try {
				SQLiteStatement findCueByDir = this.findCueByDirStatement;

				findCueByDir.bindString(1, parentPath);
				findCueByDir.bindString(2, dirName);
				findCueByDir.bindLong(3, lastModified);
				// A match means the CUE is unchanged, so its row is touched and nothing is parsed.
				long cueId = findCueByDir.simpleQueryForLong();

				// update old
				SQLiteStatement touchCue = touchCueStatement;
				touchCue.bindLong(1, scanTime);
				touchCue.bindLong(2, cueId);
				touchCue.execute();
				return;

			} catch(SQLiteDoneException e) {
				// do nothing, parse CUE
			}

			// 1. read CUE file
			CueSheet cue = null;

			try {
				System.currentTimeMillis();
				cue = cueReader.read(new File(path));
			} catch(IOException e1) {
				e1.printStackTrace();
			}

			if(cue == null) { // just ignore bad CUE
				Log.e(TAG, "cue is null");
				return;
			}

			// 2. resolve FILEs
			DirContext cueDirContext = new DirContext();
			cueDirContext.parentId = parentId;

			pathBuilder.setLength(0);
			pathBuilder.append(parentPath);

			if(resolveCueFiles(path, cue, pathBuilder.length())) {
				// The last character of parentPath is dropped: "/sdcard/Music/A/" with rootOffset
				// 7 gives "/Music/A", the same form startDirectory produces.
				cueDirContext.parentName = (parentPath.length() == rootPath.length()) ? "" : rootOffset > parentPath.length() ? "" : parentPath.substring(rootOffset, parentPath.length() - 1);

				// check for old/existing records
				SQLiteStatement findCueFolder = findCueFolderStatement;
				findCueFolder.bindString(1, parentPath);
				findCueFolder.bindLong(2, volumeId);
				findCueFolder.bindString(3, dirName);
				try {
					// An existing CUE folder's track rows are all rewritten, so the older ones are
					// deleted first.
					cueDirContext.folderId = findCueFolder.simpleQueryForLong();
					cueDirContext.isNew = false;
					// remove old FILE entries
					SQLiteStatement deleteFiles = deleteFilesStatement;
					deleteFiles.bindLong(1, cueDirContext.folderId);
					deleteFiles.bindLong(2, scanTime);
					deleteFiles.execute();
				} catch(SQLiteDoneException e) {
					// insert CUE folder
					SQLiteStatement insertStatement = insertFolderStatement;
					insertStatement.bindString(1, dirName);
					// A CUE folder row stores the directory containing the sheet as its path and
					// the sheet's file name as its name, with is_cue=1.
					insertStatement.bindString(2, parentPath);
					insertStatement.bindLong(3, lastModified);
					insertStatement.bindLong(4, scanTime);
					insertStatement.bindLong(5, volumeId);
					insertStatement.bindLong(6, 1); // IS_CUE=1

					cueDirContext.folderId = insertStatement.executeInsert();
					cueDirContext.isNew = true;
				}

				// 3. write tracks (tag status, name, duration, file, type etc)
				writeCueTracks(lastModified, cue, cueDirContext);

				// 4. update the CUE folder's record
				final SQLiteStatement update = updateFolderStatement;
				update.bindLong(1, cueDirContext.fileCount);
				update.bindLong(2, 0); // no thumb
				if(cueDirContext.coverName != null) {
					update.bindString(3, cueDirContext.coverName);
				} else {
					update.bindNull(3);
				}
				update.bindLong(4, scanTime);
				if(cueDirContext.parentName != null) {
					update.bindString(5, cueDirContext.parentName);
				} else {
					update.bindNull(5);
				}
				update.bindLong(6, cueDirContext.parentId);
				update.bindLong(7, cueDirContext.subfolderCount);
				// dir_modified_at holds the CUE's modification time, which findCueByDirStatement
				// compares on the next pass.
				update.bindLong(8, lastModified);
				update.bindLong(9, cueDirContext.folderId);
				update.execute();
			}

			// Set even when no FILE resolved, so endDirectory still links and recounts the parent.
			if(parentDir != null) {
				parentDir.hasCueFiles = true; // let endDir handle DB override
			}
		}

		/**
		 * Resolves the FILE entries of the passed CUE against files on disk and writes the resolved paths back.
		 *
		 * @return false if the CUE has no files, a file couldn't be found or no file was resolved
		 */
		private boolean resolveCueFiles(String cuePath, CueSheet cue, int startLengthCount) {
			List<CueFile> files = cue.getFiles();
			final int filesCount = files.size();
			if(filesCount == 0) {
				Log.e(TAG, "no cue files");
				return false;
			}

			int resolvedFiles = 0;
			for(CueFile file : files) {
				String filePath = file.getRawName();
				String fileName = Utils.getFileName(filePath);

				int tracksCount = file.getTracks().size();
				// Files with fewer than 2 tracks are not counted as resolved, and they do not
				// reject the sheet.
				if(tracksCount < 2) {
					continue; // skip files with less than 2 tracks
				}

				int extensionIndex;
				String baseName = null;

				// merge file name with path
				pathBuilder.setLength(startLengthCount);
				pathBuilder.append(fileName);

				// locate the actual file
				// 1. exact path
				filePath = pathBuilder.toString();
				// This matcher is built from AudioExtensions.AUDIO_EXTENSIONS, not SCAN_EXTENSIONS, so
				// its indices are unshifted FileTypes indices and jpg, pamp and cue never match
				// here.
				extensionIndex = DirectoryScanService.this.extensionIndex.getExt(filePath);

				// When the named extension is not an audio one, getExt is tried for the same base
				// name with flac, ape, wv, wav and mp3 in turn, and the first in-range index wins.
				if(extensionIndex < 0 || extensionIndex >= AudioExtensions.AUDIO_EXTENSIONS.length) { // 2. try other extensions with same basename
					baseName = Utils.removeExtension(fileName);
					// primary extensions, ordered by priority
					for(final String ext : new String[]{"flac", "ape", "wv", "wav", "mp3"}) {
						pathBuilder.setLength(startLengthCount);
						pathBuilder.append(baseName);
						pathBuilder.append('.');
						pathBuilder.append(ext);

						filePath = pathBuilder.toString();
						extensionIndex = DirectoryScanService.this.extensionIndex.getExt(filePath);
						if(extensionIndex >= 0 && extensionIndex < AudioExtensions.AUDIO_EXTENSIONS.length) { // found!
							fileName = Utils.getFileName(filePath); // use new file name
							break;
						}
					}
				}
				// The stored file type is the unshifted AudioExtensions index, the same scale
				// fileFound stores as dbFileType.
				if(extensionIndex >= 0 && extensionIndex < AudioExtensions.AUDIO_EXTENSIONS.length) { // found!
					// write back
					file.reset();
					file.setPath(filePath);
					file.setFileType(extensionIndex);
					file.setName(fileName);

					resolvedFiles++;

				} else if(extensionIndex < 0) {
					Log.e(TAG, "no file/ext found for CUE=" + cuePath);
					return false; // skip cues with unidentified files
				}
			}

			// For example, a sheet whose files all have one track resolves nothing and is rejected
			// here.
			if(resolvedFiles == 0) {
				Log.e(TAG, "no FILES resolved for CUE=" + cuePath);
				return false; // no resolved files (!)
			}

			return true;
		}

		/**
		 * Finds or inserts the CUE folder row, writes one track row per usable track of each
		 * resolved file, then updates the folder row with the track count. Callers must first run
		 * resolveCueFiles so paths, names and types are set.
		 */
		private void writeCueFolder(int lastModified, CueSheet cue, DirContext cueDirContext, String parentPath, String dirName) {
			// 2. write folder for CUE file
			cueDirContext.parentName = (parentPath.length() == rootPath.length()) ? "" : rootOffset > parentPath.length() ? "" : parentPath.substring(rootOffset, parentPath.length() - 1);

			// check for old/existing records
			SQLiteStatement findCueFolder = findCueFolderStatement;

			findCueFolder.bindString(1, parentPath);
			findCueFolder.bindLong(2, volumeId);
			findCueFolder.bindString(3, dirName);
			try {
				cueDirContext.folderId = findCueFolder.simpleQueryForLong();
				cueDirContext.isNew = false;

				// remove old entries
				SQLiteStatement deleteFiles = deleteFilesStatement;
				deleteFiles.bindLong(1, cueDirContext.folderId);
				deleteFiles.bindLong(2, scanTime);
				deleteFiles.execute();
			} catch(SQLiteDoneException e) {
				// insert
				SQLiteStatement insertStatement = insertFolderStatement;
				insertStatement.bindString(1, dirName);
				insertStatement.bindString(2, parentPath);
				insertStatement.bindLong(3, lastModified);
				insertStatement.bindLong(4, scanTime);
				insertStatement.bindLong(5, volumeId);
				insertStatement.bindLong(6, 1); // IS_CUE=1

				cueDirContext.folderId = insertStatement.executeInsert();
				cueDirContext.isNew = true;
			}

			// 3. now fill the real tracks
			for(CueFile file : cue.getFiles()) {
				// Files that isResolved rejects, such as those skipped during resolution, produce
				// no rows.
				if(file.isResolved()) { // file is resolved

					List tracks = file.getTracks();
					final int tracksCount = tracks.size();
					if(tracksCount == 0) {
						Log.e(TAG, "no TRACKs");
						continue;
					}

					// 3a. read tags/duration
					int stat = tagReader.scanFile(file.getPath(), null, false, file.getFileType(), 895);

					// Without bit 2 in the result there is no duration, so the file's tracks are
					// skipped.
					if((stat & 2) == 0) { // properties not read
						Log.e(TAG, "failed to read props for FILE " + file.getPath());
						continue;
					}

					// PAmp wants it in ms
					final int fileDurationMs = tagReader.tagAndMeta.durationMS;

					// 3b. for each track, get next offset and write
					for(int i = 0; i < tracksCount; i++) {
						CueTrack track = (CueTrack) tracks.get(i);
						if(track.getIndices().size() == 0) {
							Log.e(TAG, "skipping TRACK " + track.getNumber() + " - no indices");
							continue;
						}

						// Duration is the gap to the next track's start: 0 and 245000 give 245000
						// ms; for the last track, a file of 600000 ms and a start of 480000 give
						// 120000.
						int trackOffset = track.getStartMs();
						int trackDuration;

						// calc duration
						// find next track with indices
						CueTrack nextTrack = null;
						int nextTrackStartMS = -1;
						// Tracks without indices are skipped over. If every later track lacks
						// them, nextTrack is left non-null with nextTrackStartMS still -1, and
						// this track is skipped below.
						for(int j = i + 1; j < tracksCount; j++) {
							nextTrack = (CueTrack) tracks.get(j);
							if(nextTrack.getIndices().size() > 0) {
								// got next track with indices, read offset from CUE
								nextTrackStartMS = nextTrack.getStartMs();
								if(nextTrackStartMS == -1) { // no index found
									Log.e(TAG, "invalid INDEX for TRACK " + nextTrack.getNumber());
								}
								break;
							}
						}

						// nextTrack is null only when i is the last position, so the last track
						// ends at the file's duration.
						if(nextTrack == null) {
							nextTrackStartMS = fileDurationMs; // use from tag/properties
						}

						if(nextTrackStartMS == -1) {
							Log.e(TAG, "nextTrackStartMS != -1");
							continue;
						}

						trackDuration = nextTrackStartMS - trackOffset;
						if(trackDuration == -1) {
							Log.e(TAG, "invalid duration for TRACK " + track.getNumber());
							continue;
						}

						// 3c. write, override tags if any in track
						List trackIndices = track.getIndices();

						int indicesCount = trackIndices.size();
						if(indicesCount == 0) {
							Log.e(TAG, "skipping TRACK " + track.getNumber() + " - no indices");
						}
						// Tracks with no indices were skipped above, so the list has at least one
						// entry; with several, the second one, index 01 after a 00 pregap, is
						// used.
						int indexNumber = (indicesCount == 1) ? 0 : 1; // prefer index 01
						CueIndex index = (CueIndex) trackIndices.get(indexNumber);
						// The stored offset comes from the chosen index, while the duration above
						// comes from getStartMs.
						int offsetMS = index.getOffsetMs();

						SQLiteStatement insertStmt = insertTrackStatement;
						insertStmt.bindLong(1, cueDirContext.folderId);
						insertStmt.bindString(2, file.getName());
						insertStmt.bindLong(3, scanTime);
						insertStmt.bindLong(4, file.getFileType()); // FLAC, etc
						insertStmt.bindLong(5, track.getNumber()); // track num in CUE
						insertStmt.bindString(6, track.getTitle()); // name w/o number
						insertStmt.bindLong(7, lastModified); // same as CUE file

						insertStmt.bindLong(8, offsetMS);
						insertStmt.bindLong(9, 1); // TAG_STATE_TRACK

						String artist = track.getPerformer(); // track artist
						if(TextUtils.isEmpty(artist)) { // track artist falls back to CUE
							artist = cue.getPerformer();
						}
						insertStmt.bindString(10, artist);
						insertStmt.bindString(11, cue.getTitle());
						insertStmt.bindString(12, track.getTitle());
						insertStmt.bindLong(13, trackDuration);
						insertStmt.execute();

						cueDirContext.fileCount++;
					}
					// Added once per file, after all its tracks are written.
					linkedCueIds.add(file.getName());
				}
			}

			// 4. update the CUE folder's record
			final SQLiteStatement update = updateFolderStatement;
			// fileCount now equals the number of track rows written for this CUE folder.
			update.bindLong(1, cueDirContext.fileCount);
			update.bindLong(2, 0); // no thumb
			if(cueDirContext.coverName != null) {
				update.bindString(3, cueDirContext.coverName);
			} else {
				update.bindNull(3);
			}
			update.bindLong(4, scanTime);
			if(cueDirContext.parentName != null) {
				update.bindString(5, cueDirContext.parentName);
			} else {
				update.bindNull(5);
			}

			update.bindLong(6, cueDirContext.parentId);
			update.bindLong(7, cueDirContext.subfolderCount);
			update.bindLong(8, lastModified);
			update.bindLong(9, cueDirContext.folderId);
			update.execute();
		}

		/**
		 * Writes track rows for every resolved file of the sheet into cueDirContext's folder,
		 * raising fileCount by one per row; the caller then updates the folder row. The per-track
		 * rules are the same as in writeCueFolder.
		 */
		private void writeCueTracks(int lastModified, CueSheet cue, DirContext cueDirContext) {
			// 3. now fill the real tracks
			for(CueFile file : cue.getFiles()) {
				if(file.isResolved()) { // file is resolved

					List tracks = file.getTracks();
					final int tracksCount = tracks.size();
					if(tracksCount == 0) {
						Log.e(TAG, "no TRACKs");
						continue;
					}

					// 3a. read tags/duration
					int stat = tagReader.scanFile(file.getPath(), null, false, file.getFileType(), 895);

					if((stat & 2) == 0) { // properties not read
						Log.e(TAG, "failed to read props for FILE " + file.getPath());
						continue;
					}

					// PAmp wants it in ms
					final int fileDurationMs = tagReader.tagAndMeta.durationMS;

					// 3b. for each track, get next offset and write
					for(int i = 0; i < tracksCount; i++) {
						CueTrack track = (CueTrack) tracks.get(i);
						if(track.getIndices().size() == 0) {
							Log.e(TAG, "skipping TRACK " + track.getNumber() + " - no indices");
							continue;
						}

						int trackOffset = track.getStartMs();
						int trackDuration;

						// calc duration
						// find next track with indices
						CueTrack nextTrack = null;
						int nextTrackStartMS = -1;
						// The next track with indices gives the end of this one; if all later
						// tracks lack them, this track is skipped.
						for(int j = i + 1; j < tracksCount; j++) {
							nextTrack = (CueTrack) tracks.get(j);
							if(nextTrack.getIndices().size() > 0) {
								// got next track with indices, read offset from CUE
								nextTrackStartMS = nextTrack.getStartMs();
								if(nextTrackStartMS == -1) { // no index found
									Log.e(TAG, "invalid INDEX for TRACK " + nextTrack.getNumber());
								}
								break;
							}
						}

						if(nextTrack == null) {
							nextTrackStartMS = fileDurationMs; // use from tag/properties
						}

						if(nextTrackStartMS == -1) {
							Log.e(TAG, "nextTrackStartMS != -1");
							continue;
						}

						trackDuration = nextTrackStartMS - trackOffset;
						if(trackDuration == -1) {
							Log.e(TAG, "invalid duration for TRACK " + track.getNumber());
							continue;
						}

						// 3c. write, override tags if any in track
						List trackIndices = track.getIndices();

						int indicesCount = trackIndices.size();
						if(indicesCount == 0) {
							Log.e(TAG, "skipping TRACK " + track.getNumber() + " - no indices");
						}
						// Picks index 01 when there are several indices, otherwise the only one.
						int indexNumber = (indicesCount == 1) ? 0 : 1; // prefer index 01
						CueIndex index = (CueIndex) trackIndices.get(indexNumber);
						int offsetMS = index.getOffsetMs();

						SQLiteStatement insertStmt = insertTrackStatement;
						insertStmt.bindLong(1, cueDirContext.folderId);
						insertStmt.bindString(2, file.getName());
						insertStmt.bindLong(3, scanTime);
						insertStmt.bindLong(4, file.getFileType()); // FLAC, etc
						insertStmt.bindLong(5, track.getNumber()); // track num in CUE
						insertStmt.bindString(6, track.getTitle()); // name w/o number
						insertStmt.bindLong(7, lastModified); // same as CUE file

						insertStmt.bindLong(8, offsetMS);
						insertStmt.bindLong(9, 1); // TAG_STATE_TRACK

						String artist = track.getPerformer(); // track artist
						if(TextUtils.isEmpty(artist)) { // track artist falls back to CUE
							artist = cue.getPerformer();
						}
						insertStmt.bindString(10, artist);
						insertStmt.bindString(11, cue.getTitle());
						insertStmt.bindString(12, track.getTitle());
						insertStmt.bindLong(13, trackDuration);
						insertStmt.execute();

						cueDirContext.fileCount++;
					}
					linkedCueIds.add(file.getName());
				}
			}
		}

		/**
		 * Inserts one track row with the same bindings as the track loops, using fileModTime as
		 * file_created_at; the caller must raise cueDirContext.fileCount itself.
		 */
		private void writeTrack(DirContext cueDirContext, CueSheet cue, CueFile file, CueTrack track, int fileModTime, int trackDuration) {
			// 3c. write, override tags if any
			List trackIndices = track.getIndices();

			int indicesCount = trackIndices.size();
			if(indicesCount == 0) {
				Log.e(TAG, "skipping TRACK " + track.getNumber() + " - no indices");
			}
			int indexNumber = (indicesCount == 1) ? 0 : 1; // prefer index 01
			CueIndex index = (CueIndex) trackIndices.get(indexNumber);
			// The track's offset is taken from the chosen index.
			int offsetMS = index.getOffsetMs();

			SQLiteStatement insertStmt = insertTrackStatement;
			insertStmt.bindLong(1, cueDirContext.folderId);
			insertStmt.bindString(2, file.getName());
			insertStmt.bindLong(3, scanTime);
			insertStmt.bindLong(4, file.getFileType()); // FLAC, etc
			insertStmt.bindLong(5, track.getNumber()); // track num in CUE
			insertStmt.bindString(6, track.getTitle()); // name w/o number
			insertStmt.bindLong(7, fileModTime); // same as CUE file

			insertStmt.bindLong(8, offsetMS);
			insertStmt.bindLong(9, 1); // TAG_STATE_TRACK

			String artist = track.getPerformer(); // track artist
			if(TextUtils.isEmpty(artist)) { // track artist falls back to CUE
				artist = cue.getPerformer();
			}
			insertStmt.bindString(10, artist);
			insertStmt.bindString(11, cue.getTitle());
			insertStmt.bindString(12, track.getTitle());
			insertStmt.bindLong(13, trackDuration);
			insertStmt.execute();
		}

	}

}

/*
 * Runs library scans one request at a time on the service's worker thread, in two stages. A
 * folder-scan request runs FolderScanner with the whole intent, then queues a tag-scan request to
 * this same service carrying the stats the folder scanner left. The tag stage runs LibraryScanner
 * on the provider's writable database under a partial wake lock. It compares file counts and
 * highest ids from before and after to decide whether content changed, then posts that on the app
 * message bus and sends a finished broadcast. The static scanState lets the static entry points
 * drop requests while a stage runs.
 */
package com.lanvobex.audioplayer.scanner;

import android.Manifest;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.RestProvider;

import unnamed.FolderScanner;
import unnamed.FolderScanner.DbStats;
import unnamed.LibraryScanner;
import unnamed.MessageBus;
import unnamed.RestLibrary;
import common.AppState;

public class ScanDispatcherService extends IntentService {
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Only ever set to true, by shutdownReceiver; being static it outlives this service instance,
	 * so every later request in the process is dropped at the top of onHandleIntent.
	 */
	public static boolean shutdownRequested = false;

	/** This service's component, for the API entries that start a scan. */
	public static android.content.ComponentName serviceComponent(Context context) {
		return new android.content.ComponentName(context, ScanDispatcherService.class);
	}

	/**
	 * Registered for ACTION_SHUTDOWN in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			shutdownRequested = true;
		}
	};

	public ScanDispatcherService() {
		super("ScanDispatcherService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public final class LocalBinder extends Binder {
	}

	/** Set once the db is known to be not empty */
	private static volatile boolean dbEmptyChecked = false;

	/**
	 * Written by onHandleIntent and resetScanState; volatile so the static entry points, which may
	 * run on other threads, read the current stage.
	 */
	private static volatile int scanState = 0;

	/** Can be either SCAN_STATE_IDLE or SCAN_STATE_FOLDERS_RUNNING or SCAN_STATE_TAGS_RUNNING
	 */
	public static int getScanState() {
		return scanState;
	}

	/** Starts a folder scan, which is followed by a tag scan
	 */
	public static void scanDirs(Context context, final String caller) {
		scanDirsFast(context, caller, false, false);
	}

	public static void scanDirsFast(Context context, final String caller, boolean onlyIfEmptyDb, boolean fastTagScan) {
		startDirScan(context, caller, onlyIfEmptyDb, fastTagScan, false, false);
	}

	/** scanDirsFast under the name that the scanner support and the storage receiver call */
	public static void requestScan(Context context, final String cause, boolean force, boolean full) {
		// force maps to onlyIfEmptyDb and full maps to fastTagScan, so force=true scans only when
		// the library has no files.
		scanDirsFast(context, cause, force, full);
	}

	public static void startDirScan(Context context, final String caller, boolean onlyIfEmptyDb, boolean fastTagScan,
			boolean eraseTags, boolean forceTagScan) {

		// Only a running folder stage blocks a request; during a tag stage the request is still
		// queued and runs after the tag stage ends.
		if (scanState == SCAN_STATE_FOLDERS_RUNNING) return;


		Intent intent = new Intent(context, ScanDispatcherService.class).setAction("com.lanvobex.audioplayer.ACTION_SCAN_DIRS");

		// Extras are added only when true; onHandleIntent and FolderScanner.scanFolders both
		// receive this intent and read absent flags as false.
		if (onlyIfEmptyDb) intent.putExtra("onlyIfEmpty", true);
		if (fastTagScan) intent.putExtra("fastScan", true);
		if (eraseTags) intent.putExtra("eraseTags", true);
		if (forceTagScan) intent.putExtra("fullRescan", true);
		intent.putExtra("cause", caller);

		// A failure to start the service is logged and not thrown back to the caller.
		try {
			context.startService(intent);
		} catch (Throwable t) {
			Log.w(TAG, "", t);
		}
	}


	public static final int SCAN_STATE_IDLE = 0;
	public static final int SCAN_STATE_FOLDERS_RUNNING = 1;
	public static final int SCAN_STATE_TAGS_RUNNING = 2;
	private static String TAG = "ScanDispatcherService";

	public static void startTagScan(Context context, final String caller) {
		// Stricter than startDirScan: any running stage blocks the request, and the tag scan is
		// always the fast kind.
		if (scanState != SCAN_STATE_IDLE) return;
		Intent intent = new Intent(context, ScanDispatcherService.class).setAction("com.lanvobex.audioplayer.ACTION_SCAN_TAGS");

		intent.putExtra("fastScan", true);
		intent.putExtra("cause", caller);

		try {
			context.startService(intent);
		} catch (Throwable t) {
			Log.w(TAG, "", t);
		}

	}

	/**
	 * Sort order "1 LIMIT 1" fetches at most one row. A null cursor counts as empty and a failed
	 * query as not empty. Only a non-empty result is cached: an empty library returns true and
	 * queries again next time, while once files are found every later call returns false without
	 * querying.
	 */
	public static boolean isDbEmpty(Context context) {
		boolean empty = false;
		if (!dbEmptyChecked) {
			try {
				Cursor c = context.getContentResolver().query(RestLibrary.get(context).files.getContentUri(), null, null, null,
						"1 LIMIT 1");
				if (c != null) {
					empty = !c.moveToFirst();
					c.close();
				} else {
					empty = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
				empty = false;
			}
			dbEmptyChecked = !empty;
		}
		return empty;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Poweramp scan");
		// With reference counting off, the single release in the tag stage frees the lock however
		// many acquire calls came before.
		wakeLock.setReferenceCounted(false);

		// stop accepting scans once the device starts shutting down
		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		registerReceiver(shutdownReceiver, filter);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Checks run in order: shutdown flags, null intent, storage permission, mounted storage,
		// native libraries; any failure drops the request.
		if (shutdownRequested) return;

		if (((Application) getApplication()).shutdown) {
			Log.e(TAG, "skipping scan, device is shutting down");
			return;
		}
		if (intent == null) {
			Log.e(TAG, "null intent");
			return;
		}

		// On M and later, a negative result from the permission helper is followed by a direct
		// WRITE_EXTERNAL_STORAGE check, and the scan is skipped only if that is denied too.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !_u5c5.PermissionUtils.hasStoragePermission(this)) {
			int permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				Log.w(TAG, "skipping scan, no WRITE_EXTERNAL_STORAGE permission");
				return;
			}
		}

		try {
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				Log.w(TAG, "Media not mounted");
				return;
			}
			String action = intent.getAction();

			Log.w(TAG, "Scan requested: " + intent.getStringExtra("cause") + " " + action);

			if (!AppState.libsLoaded()) { // ensure native libs not missing
				Log.e(TAG, "libs not loaded, skipping scan");
				return;
			}

			if ("com.lanvobex.audioplayer.ACTION_SCAN_DIRS".equals(action)) {
				boolean onlyIfEmpty = intent.getBooleanExtra("onlyIfEmpty", false);
				if (onlyIfEmpty && !isDbEmpty(this)) {
					Log.e(TAG, "db is not empty, skipping scan");
					return;
				}
				// Set before scanFolders so that startDirScan calls made during the folder scan
				// return early.
				scanState = SCAN_STATE_FOLDERS_RUNNING;

				FolderScanner scanner = new FolderScanner(this);
				scanner.scanFolders(intent);

				DbStats stats;
				stats = scanner.dbStats;

				Bundle extras = intent.getExtras();
				// The remaining extras (cause, fastScan, eraseTags and others) are copied into the
				// tag request.
				extras.remove("onlyIfEmpty");

				// start tag scan
				Intent tintent = new Intent(this, ScanDispatcherService.class).setAction("com.lanvobex.audioplayer.ACTION_SCAN_TAGS").putExtras(extras)
						.putExtra("pre_scan_files", stats == null ? 0 : stats.count)
						.putExtra("pre_scan_max_files_id", stats == null ? 0L : stats.maxId)
						;
				// Queued behind any pending requests; it runs after this call returns and the
				// outer finally has reset the state to idle.
				startService(tintent);
			} else if ("com.lanvobex.audioplayer.ACTION_SCAN_TAGS".equals(action)) {
				scanState = SCAN_STATE_TAGS_RUNNING;

				LibraryScanner scanner = new LibraryScanner(this);
				scanner.fastScan = intent.getBooleanExtra("fastScan", false);
				scanner.eraseTags = intent.getBooleanExtra("eraseTags", false);

				MessageBus bus = MessageBus.MessageBusHelper.getBus(scanner.context, R.id.bus_app);
				Intent tscanSticky = null;
				if (!scanner.fastScan) {
					// full tag scan: announce its start
					bus.postAsync(R.id.msg_scan_progress, 0, 0, null);

					tscanSticky = new Intent("com.lanvobex.audioplayer.ACTION_TAGS_SCAN_STARTED");
					scanner.service.sendStickyBroadcast(tscanSticky);
				}

				// Limited to 30 seconds and converted to milliseconds: a setting of 45 gives
				// 30000, 10 gives 10000, and 0 or less gives -1.
				if (TypedPrefs.scan_min_track_duration > 0) {
					//noinspection ResourceType
					scanner.minDuration = Math.min(TypedPrefs.scan_min_track_duration, 30) * 1000;
				} else {
					scanner.minDuration = -1;
				}

				// Requests from startTagScan lack these extras, so the count is -1. Once stats are
				// read, the post-scan count differs from -1 and contentChanged is true.
				int preScanFilesCount = intent.getIntExtra("pre_scan_files", -1);
				long preScanMaxFilesId = intent.getLongExtra("pre_scan_max_files_id", 0L);


				// Zeroed before scanning so the finally block reports this run's counts even when
				// scanLibrary throws early.
				scanner.committedFiles = scanner.savedCueTracks = scanner.deletedMinTracks = scanner.removedFileCount = 0;
				DbStats stats = null;
				PowerManager.WakeLock lock = null;
				try {
					lock = scanner.service.wakeLock;
					if (lock != null) lock.acquire();
					RestProvider prov = (RestProvider)scanner.service.getApplicationContext().getSystemService("__RestProvider");
					// Returning here still runs the finally block, so the state resets and a
					// finished broadcast is sent.
					if (prov == null) {
						Log.e("LibraryScanner", "no prov", new Exception());
						return;
					}
					SQLiteDatabase db = prov.getWritableDatabase();
					if (db == null) {
						Log.e("LibraryScanner", "no prov", new Exception());
						return;
					}

					if (db.isOpen()) {
						scanner.scanLibrary(prov, db);
						stats = FolderScanner.readDbStats(db);
					} else {
						Log.e("LibraryScanner", "db is closed, skipping scan");
					}
				} catch (Exception e) {
					Log.e("LibraryScanner", "failed to scan", e);
				} finally {

					// Set before reporting so receivers of the bus message or broadcast can start
					// another scan.
					scanState = SCAN_STATE_IDLE;

					int committedFiles = scanner.committedFiles;
					// Without stats the count is -1. Then tracksDeleted is false, but the count
					// still differs from any non-negative pre-scan count, so contentChanged is
					// true.
					int postScanFilesAndEntriesCount = stats == null ? -1 : stats.count;
					long postScanMaxId = stats == null ? 0 : stats.maxId;

					int totalCommittedFileCount = committedFiles + scanner.savedCueTracks;

					// Example: pre 100, post 98, same max id gives tracksDeleted true. Pre 100,
					// post 100 but max id 500 → 520 gives contentChanged true through the id check
					// alone.
					boolean tracksDeleted = postScanFilesAndEntriesCount != -1 && postScanFilesAndEntriesCount < preScanFilesCount;
					boolean newTracksCommitted = totalCommittedFileCount - scanner.deletedMinTracks - scanner.removedFileCount > 0;
					boolean contentChanged = tracksDeleted || newTracksCommitted || postScanFilesAndEntriesCount != preScanFilesCount || postScanMaxId != preScanMaxFilesId;
					// Also true when tracks were dropped for being too short or files were
					// removed, even if totals match.
					boolean contentChangedDetectedInFolderScan = contentChanged || scanner.deletedMinTracks > 0 || scanner.removedFileCount > 0;

					Log.w("LibraryScanner", "committedFiles=" + committedFiles + " committedCueFiles=" + scanner.savedCueTracks + " totalCommitted="
							+ totalCommittedFileCount
							+ " deletedMinTracks=" + scanner.deletedMinTracks
							+ " deletedCueTracks=" + scanner.removedFileCount
							+ " preScanFilesAndEntriesCount=" + preScanFilesCount
							+ " postScanFilesAndEntriesCount=" + postScanFilesAndEntriesCount
							+ " tracksDeleted=" + tracksDeleted
							+ " newTracksCommitted=" + newTracksCommitted
							+ " preScanMaxFilesId=" + preScanMaxFilesId
							+ " postScanMaxId=" + postScanMaxId
							+ " changedAfterFoldersScan=>" + contentChangedDetectedInFolderScan
							+ " tracksChanged=>" + contentChanged);

					Intent finished;
					// A full scan clears its sticky started broadcast and sends the finished
					// action; a fast scan sends its own finished action.
					if (!scanner.fastScan) {
						if (tscanSticky != null) {
							scanner.service.removeStickyBroadcast(tscanSticky);
						}
						finished = new Intent("com.lanvobex.audioplayer.ACTION_TAGS_SCAN_FINISHED");
					} else {
						finished = new Intent("com.lanvobex.audioplayer.ACTION_FAST_TAGS_SCAN_FINISHED");
					}

					// UI notifications
					bus.postAsync(R.id.msg_app_tag_scan_finished, contentChanged ? 1 : 0, contentChangedDetectedInFolderScan ? 1 : 0, null);

					// Receivers see the extra only when contentChanged was true.
					if (contentChanged) finished.putExtra("trackContentChanged", true);
					scanner.service.sendBroadcast(finished);
					if (lock != null) lock.release();
				}
			}

		} catch (UnsatisfiedLinkError t) {
			Log.e(TAG, "", t);
		} catch (Throwable t) {
			Log.e(TAG, "failed to scan", t);
		} finally {
			// Runs on every exit, including the early returns in the folder branch, so the state
			// returns to idle.
			scanState = SCAN_STATE_IDLE;
		}
	}

	/**
	 * Created in onCreate; it is null before that.
	 */
	public PowerManager.WakeLock wakeLock;

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(shutdownReceiver);
		} catch (Exception e) {
			// ignore
		}
		// Releases the lock if it is still held so it does not outlive the service.
		if (wakeLock.isHeld()) wakeLock.release();
		super.onDestroy();
	}


	/**
	 * Forces idle, so both static entry points accept requests again whatever the worker thread is
	 * doing.
	 */
	public static void resetScanState() {
		scanState = SCAN_STATE_IDLE;
	}
}

/*
 * Runs preset scans on the IntentService worker thread. startScan queues a scan of all containers
 * and carries along the container keys marked true in the "vis_presets" preferences as disabled.
 * startContainerScan queues a scan or erase of one named container. onHandleIntent checks storage
 * permission and the intent, then sets scanState to 1 and broadcasts the start. It takes a timed
 * partial wake lock and lowers thread priority before handing the opened database to a
 * PresetScanner.PresetDbWriter. A finally block always resets state and priority, broadcasts the
 * finish and releases the lock. isDatabaseEmpty probes the presets URI through the content
 * resolver.
 */
package com.lanvobex.milk.scanner;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MilkRestUris;
import unnamed.MilkPresetScanner;
import unnamed.PresetScanner;

public class MilkScanService extends IntentService {
	/**
	 * Volatile static, so getScanState on other threads sees the value this worker writes; it is 1
	 * only while a scan is being handled.
	 */
	private static volatile int scanState = 0;
	/** This service's component, made once by the API entries that start a scan. */
	public static android.content.ComponentName componentName;

	public MilkScanService() {
		super("MilkScanService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Before API 23 permissions are granted at install time, so they are treated as held; so is write storage where
		// the music may be read (READ_MEDIA_AUDIO from T, where write storage is not granted).
		boolean hasPermission = Build.VERSION.SDK_INT >= 23 && !_u5c5.PermissionUtils.hasStoragePermission(this) ? checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED : true;

		if (!hasPermission) {
			Log.w("MilkScanService", "skipping scan, no WRITE_EXTERNAL_STORAGE permission");

			return;
		}

		if (intent == null) {
			Log.e("MilkScanService", "!intent", new Exception());

			return;
		}

		// Set before the start broadcast so a receiver reading getScanState sees 1.
		scanState = 1;

		sendBroadcast(new Intent(ACTION_SCAN_STARTED));

		PowerManager.WakeLock wakeLock = null;
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		try {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Milk preset scan");
			// The lock is not reference counted and times out after 60000 ms, so it lapses during
			// long scans. If it cannot be created, the scan still runs without it.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(60000);
		} catch (Throwable t) {
			Log.e("MilkScanService", "", t);
		}

		// The original priority is saved so the finally block can restore it on this worker
		// thread, which is shared by later intents.
		int prio = Process.getThreadPriority(0);

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		try {
			Thread.sleep(20); // Little break
		} catch (InterruptedException e) {
		}

		try {
			PresetScanner presetScanner = new PresetScanner(this);

			String cause = intent.getStringExtra("cause");
			// The "erase" extra is only added when true, so its absence means a normal scan.
			boolean eraseAll = intent.getBooleanExtra("erase", false);

			if (ACTION_SCAN_CONTAINER.equals(intent.getAction())) {
				String container = intent.getStringExtra("container");

				if (container == null) {
					Log.e("MilkScanService", "onHandleIntent bad container=" + container, new Exception());

					// Returning here still runs the outer finally, so the state reset, finish
					// broadcast and lock release happen on every exit path.
					return;
				}

				Log.w("MilkPresetScanner", "Milk presets scan requested: " + cause + " container=" + container);

				long in = System.currentTimeMillis();
				SQLiteDatabase db;

				try {
					db = presetScanner.getDatabase();

					if (db == null || !db.isOpen()) {
						Log.e("MilkPresetScanner", "db is closed, skipping scan");

						return;
					}

					// When waitUntilUnlocked reports false, the scan is abandoned without touching
					// the database.
					if (!PresetScanner.waitUntilUnlocked(db)) {
						return;
					}

					PresetScanner.PresetDbWriter dbWriter = new PresetScanner.PresetDbWriter(presetScanner.context, db);

					try {
						if (eraseAll) {
							// Erasing needs a non-empty container key; deleteContainerPresets is
							// given 0 here, while the scan path passes the scan time.
							if (container.length() == 0) {
								Log.e("MilkPresetScanner", "eraseContainer bad container=" + container);

								return;
							}

							Log.w("MilkPresetScanner", "eraseContainer=" + container + " deleted presets=" + dbWriter.deleteContainerPresets(container, 0));
						} else {
							// The scan time is in seconds and is passed to deleteContainerPresets
							// after the container has been scanned.
							dbWriter.scanTime = System.currentTimeMillis() / 1000;

							dbWriter.commitBatchIfNeeded();

							if (container.equals("builtin:")) {
								dbWriter.scanNative(false);
							} else if (container.equals("compiled:")) {
								dbWriter.scanNative(true);
							} else if (container.equals("dir:")) {
								String dirPath = PresetScanner.getPresetsDir(dbWriter.context).getPath();

								if (dirPath == null || dirPath.length() <= 0) {
									Log.e("MilkPresetScanner", "scanContainer bad dir=" + dirPath);
								} else {
									File presetsDir = new File(dirPath);

									if (!presetsDir.isDirectory() || !presetsDir.canRead()) {
										Log.e("MilkPresetScanner", "scanContainer unreadable dir=" + dirPath);
									} else {
										dbWriter.scanDirectory(dirPath);
									}
								}
							} else if (container.startsWith("apk://")) {
								// Scan a container of apk package.
								// Example: apk://com.my.vis.thing
								String pakName = Uri.decode(container.substring(6));

								if (pakName != null && pakName.length() > 0) {
									// This app's own package is scanned from its publicSourceDir;
									// any other package must first be found by findPresetApk,
									// otherwise it is only logged.
									if (pakName.equals(dbWriter.context.getPackageName())) {
										// Scan my own apk
										dbWriter.scanApk(dbWriter.context.getApplicationInfo().publicSourceDir, pakName, 8, null);
									} else {
										// Scan another apk
										new MilkPresetScanner();
										MilkPresetScanner.PresetApk apk = MilkPresetScanner.findPresetApk(dbWriter.context, pakName);

										if (apk != null) {
											dbWriter.scanApk(apk.path, apk.packageName, 10, null);
										} else {
											Log.e("MilkPresetScanner", "scanContainer invalid presets pak=" + pakName);
										}
									}
								}
							} else {
								Log.e("MilkPresetScanner", "scanContainer bad container=" + container, new Exception());
							}

							// The finally block below calls endTransaction again, covering early
							// returns and exceptions.
							dbWriter.endTransaction();

							Log.w("MilkPresetScanner", "deleted presets=" + dbWriter.deleteContainerPresets(container, dbWriter.scanTime));
							Log.w("MilkPresetScanner", "added presets=" + dbWriter.presetsAdded);
							Log.w("MilkPresetScanner", "updated presets=" + dbWriter.presetsUpdated);
						}
					} finally {
						dbWriter.endTransaction();
						dbWriter.closeStatements();
					}
				} catch (Exception e) {
					Log.e("MilkPresetScanner", "failed to scan", e);
				} finally {
					long out = System.currentTimeMillis();
					Log.w("MilkPresetScanner", "scan in=" + (out - in) + "ms");
				}
			} else {// All containers
				// This list is filled by startScan from the preferences.
				@SuppressWarnings("unchecked") ArrayList<String> disabledContainers = intent.getStringArrayListExtra("disabled_containers");
				Log.w("MilkPresetScanner", "Milk presets scan requested: " + cause);

				long in = System.currentTimeMillis();

				SQLiteDatabase db;
				String presetsDir = PresetScanner.getPresetsDir(presetScanner.context).getPath();

				// Preset APKs are discovered before the database is opened, so this work happens
				// even when the scan later stops on a closed or locked database.
				MilkPresetScanner presetDiscovery = new MilkPresetScanner();
				presetDiscovery.scanApks(presetScanner.context);
				ArrayList<MilkPresetScanner.PresetApk> apks = presetDiscovery.apks;

				HashSet<String> disabledContainersSet = new HashSet<String>();
				if (disabledContainers != null) {
					disabledContainersSet.addAll(disabledContainers);
				}

				try {
					db = presetScanner.getDatabase();

					if (db == null || !db.isOpen()) {
						Log.e("MilkPresetScanner", "db is closed, skipping scan");

						return;
					}

					if (!PresetScanner.waitUntilUnlocked(db)) {
						return;
					}

					final PresetScanner.PresetDbWriter dbWriter = new PresetScanner.PresetDbWriter(presetScanner.context, db);
					try {
						dbWriter.scanAll(eraseAll, presetsDir, apks, disabledContainersSet);
					} finally {
						dbWriter.closeStatements();
					}
				} catch (Exception e) {
					Log.e("MilkPresetScanner", "failed to scan", e);
				} finally {
					long out = System.currentTimeMillis();
					Log.w("MilkPresetScanner", "scan in=" + (out - in) + "ms");
				}
			}
		} finally {
			// These steps run in this order after every handled intent, including failures and
			// early returns.
			scanState = 0;

			Process.setThreadPriority(prio);

			sendBroadcast(new Intent(ACTION_SCAN_FINISHED));

			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}

	public static final String ACTION_SCAN_STARTED = "com.lanvobex.milk.ACTION_SCAN_STARTED";
	public static final String ACTION_SCAN_FINISHED = "com.lanvobex.milk.ACTION_SCAN_FINISHED";

	private static final String ACTION = "com.lanvobex.milk.ACTION_SCAN";
	private static final String ACTION_SCAN_CONTAINER = "com.lanvobex.milk.ACTION_SCAN_CONTAINER";

	public static int getScanState() {
		return scanState;
	}

	/**
	 * Any preference key containing ":" with a true value is sent as a disabled container; for
	 * example, "dir:"=true adds "dir:" to the list.
	 */
	public static void startScan(Context context, @NonNull String cause, boolean eraseAll) {
		Intent si = new Intent(context, MilkScanService.class);
		si.setAction(ACTION);
		si.putExtra("cause", cause);
		if (eraseAll) si.putExtra("erase", true);

		SharedPreferences preferences = context.getSharedPreferences("vis_presets", 0);
		Set<String> keys = preferences.getAll().keySet();
		ArrayList<String> disabledContainers = new ArrayList<>();
		for (String k : keys) {
			if (k.contains(":")) { // Container key
				if (preferences.getBoolean(k, false)) { // Disabled
					disabledContainers.add(k);
				}
			}
		}

		si.putExtra("disabled_containers", disabledContainers);

		try {
			// startService can throw, for example when the app may not start services from the
			// background; the failure is only logged and no scan runs.
			context.startService(si);
		} catch (Throwable t) {
			Log.e("MilkScanService", "", t);
		}
	}

	public static void startContainerScan(Context context, @NonNull String cause, boolean eraseAll, @NonNull String container, boolean resetPref) {
		// Removing the key stops startScan from treating that container as disabled.
		if (resetPref) {
			SharedPreferences preferences = context.getSharedPreferences("vis_presets", 0);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(container);
			editor.apply();
		}

		Intent si = new Intent(context, MilkScanService.class);
		si.setAction(ACTION_SCAN_CONTAINER);
		si.putExtra("cause", cause);
		if (eraseAll) si.putExtra("erase", true);
		si.putExtra("container", container);

		try {
			context.startService(si);
		} catch (Throwable t) {
			Log.e("MilkScanService", "", t);
		}
	}

	/**
	 * Goes through the provider with a null projection, so its default columns apply. A null
	 * cursor counts as empty, while an exception returns false.
	 */
	public static boolean isDatabaseEmpty(Context c) {
		try {
			// Sort order carries a LIMIT so at most one row is read
			Cursor cursor = c.getContentResolver().query(MilkRestUris.presets.contentUri, null, null, null, "1 LIMIT 1");
			if (cursor != null) {
				boolean empty = !cursor.moveToFirst();
				cursor.close();
				return empty;
			} else {
				Log.e("MilkScanService", "got empty db");
				return true;
			}
		} catch (Exception e) {
			Log.e("MilkScanService", "", e);
			return false;
		}
	}
}

/*
 * Runs library scans one intent at a time on the IntentService worker thread. A folder scan
 * (ACTION_SCAN_DIRS) ends by starting a tags scan (ACTION_SCAN_TAGS) with a copy of its extras.
 * Each intent must pass shutdown, permission, mount, target and native-library checks, and is
 * dropped with a log line when one fails. Volatile companion flags share state across threads:
 * scanMode tells startScan whether a scan is running, and shuttingDown, set from the app bus,
 * makes queued intents return early. A targeted tags scan is accepted only with a one-time id
 * minted by a targeted folder scan.
 */
package com.lanvobex.audioplayer.scanner

import common.ActiveScan
import common.ActivityUtils
import common.AppContextHolder
import common.AppState
import common.FolderScanner
import common.NoBranchException
import common.PermissionUtils
import common.ScanBinder
import common.ScanStatus
import common.ScanUtils
import common.StateBusHost
import common.StopReason
import common.StorageCompat
import common.TagScanner

import android.Manifest
import android.annotation.SuppressLint
import android.app.IntentService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.util.Log

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.scanner.folder.DirAndSAFScanner
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class ScanDispatcherService : IntentService("ScanDispatcherService"), MsgBusSubscriber {
  /**
   * Returned from every onBind call, so all bound clients get this one instance.
   */
  val binder = ScanBinder()

  override fun onBind(intent: Intent?): IBinder {
    return binder
  }

  override fun onBusMsg(bus: MsgBus?, msgId: Int, flags: Int, extras: Int, passObj: Any?) {
    when (msgId) {
      R.id.msg_app_device_shutdown -> {
        // Stop scanner if we are shutting down.
        shuttingDown = true
        // The active scans are copied under the registry lock, where shutdownRequested is also
        // set. They are stopped after the lock is released, so stop() never runs while it is held.
        val registry = DirAndSAFScanner.scanRegistry

        val activeScans = synchronized(registry.lock as Any) {
          DirAndSAFScanner.shutdownRequested = true
          ArrayList(registry.scans as HashSet<ActiveScan>)
        }
        for (scan in activeScans) {
          scan.stop(StopReason.SHUTDOWN)
        }
      }
    }
  }

  override fun onCreate() {
    super.onCreate()

    // Subscribes for the shutdown message; onDestroy unsubscribes from the same bus.
    MsgBusHelper.fromContextOrNoop(this, R.id.bus_app).subscribe(this)
  }

  override fun onDestroy() {
    MsgBusHelper.fromContextOrNoop(this, R.id.bus_app).unsubscribe(this)
    super.onDestroy()
  }

  @SuppressLint("NewApi")
  override fun onHandleIntent(intent: Intent?) {
    if (shuttingDown) {
      return
    }

    val host = application as StateBusHost

    // Checks the app-wide shutdown state as well as the local flag.
    if (host.getStateBus(R.id.bus_app).getBooleanState(R.id.state_app_shutdown)) {
      Log.e("ScanDispatcherService", "skipping scan, device is shutting down")
      return
    }

    if (intent == null) {
      Log.e("ScanDispatcherService", "null intent")
      return
    }

    // The scan is skipped only on API 23+, when storage access is missing and
    // WRITE_EXTERNAL_STORAGE is not granted. From API 33 on, this applies only when legacy storage
    // is in use.
    if (SDK_INT >= Build.VERSION_CODES.M
      && !PermissionUtils.hasStorageAccess(this)
      && (SDK_INT < Build.VERSION_CODES.TIRAMISU || StorageCompat.usesLegacyStorage(this))
      && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      Log.w("ScanDispatcherService", "skipping scan, no storage permission(s)")
      return
    }

    try {
      // The mount check runs only below API 26, and read-only media still allows a scan.
      if (SDK_INT < Build.VERSION_CODES.O) {
        val storageState = Environment.getExternalStorageState()
        if (storageState != Environment.MEDIA_MOUNTED && storageState != Environment.MEDIA_MOUNTED_READ_ONLY) {
          Log.w("ScanDispatcherService", "Media not mounted, storageState=$storageState")
          return
        }
      }

      val target = ActivityUtils.parseScanTarget(
        intent.getStringExtra("provider"),
        intent.getStringExtra("path"),
      )
      // 0: whole library, 1: targeted folder, 2: invalid target
      val targetType = target.type.ordinal
      // A targeted scan with no folder returns quietly. Otherwise the folder is handed to
      // ScanUtils.putTarget before the extras are copied for the follow-up.
      val targetedFolderScan = when (targetType) {
        0 -> false
        1 -> {
          val targetFolder = target.folder ?: return
          ScanUtils.putTarget(intent, targetFolder)
          true
        }
        2 -> {
          Log.e("ScanDispatcherService", "Invalid targeted scan intent=${AUtils.intentToString(intent)}")
          return
        }
        else -> throw NoBranchException()
      }

      val action = intent.action
      if (
        action == "com.lanvobex.audioplayer.ACTION_SCAN_TAGS" &&
        targetedFolderScan
      ) {
        val followupId = intent.getLongExtra("internal_targeted_tag_followup", 0L)
        // The id is removed when used, so each minted id admits one tags scan. A missing id (0) or
        // a reused one is rejected.
        if (followupId == 0L || !targetedFollowups.remove(followupId)) {
          Log.e("ScanDispatcherService", "Ignoring unsupported direct targeted tags scan path=${intent.getStringExtra("path")}")
          return
        }
      }

      Log.w("ScanDispatcherService", "Scan requested: ${intent.getStringExtra("cause")} $action target=${target.folder}")

      if (!AppState.libsLoaded()) {
        Log.e("ScanDispatcherService", "libs not loaded, skipping scan")
        return
      }

      // Computed once and stored on the intent. Because the follow-up tags scan copies these
      // extras, it sees whether the database was empty before this folder scan ran.
      val dbWasEmpty = if (intent.hasExtra(PARAM_DB_WAS_EMPTY)) {
        intent.getBooleanExtra(PARAM_DB_WAS_EMPTY, false)
      } else {
        ScanUtils.isDbEmpty(this).also {
          intent.putExtra(PARAM_DB_WAS_EMPTY, it)
        }
      }

      try {
        if (action == "com.lanvobex.audioplayer.ACTION_SCAN_DIRS") {
          if (intent.getBooleanExtra("onlyIfEmpty", false)) {
            if (!dbWasEmpty) {
              Log.e("ScanDispatcherService", "db is not empty, skipping scan")
              return
            }
          }
          // startScan refuses to queue while this is non-zero. The finally below resets it to 0 on
          // every exit, including early returns and exceptions.
          scanMode = 1

          AppContextHolder.ensureInitialized()

          val scanPlan = FolderScanner(this).scan(intent)
          val targetedScanStats = scanPlan.stats
          // A targeted scan that did not complete starts no tags scan; a whole-library scan goes
          // on whatever its status.
          if (targetedFolderScan && scanPlan.status != ScanStatus.COMPLETED) {
            Log.e("ScanDispatcherService", "Targeted folder scan stopped status=${scanPlan.status}")
            return
          }

          // onlyIfEmpty is dropped from the copy, so the flag does not carry over to the tags
          // scan.
          val tagsScanIntent = Bundle(intent.extras ?: Bundle.EMPTY).also {
            it.remove("onlyIfEmpty")
            if (targetedFolderScan) {
              it.putString("path", scanPlan.path)
              // Non-zero id that the follow-up tags scan must present to be accepted
              val followupId = generateSequence {
                random.nextLong()
              }.first { it != 0L && targetedFollowups.add(it) }
              it.putLong("internal_targeted_tag_followup", followupId)
            }
          }
          // pre_scan_stats carries the folder scan's stats array, or null when there are none.
          startService(
            Intent()
              .setComponent(ScanUtils.getScannerComponent(this))
              .setAction("com.lanvobex.audioplayer.ACTION_SCAN_TAGS")
              .putExtras(tagsScanIntent)
              .putExtra("pre_scan_stats", targetedScanStats?.values as LongArray?)
          )
        } else if (action == "com.lanvobex.audioplayer.ACTION_SCAN_TAGS") {
          scanMode = 2

          TagScanner(this).scan(intent)
        }
      } finally {
        scanMode = 0
      }
    } catch (e: UnsatisfiedLinkError) { // Library not loaded
      Log.e("ScanDispatcherService", "", e)
    } catch (t: Throwable) {
      Log.e("ScanDispatcherService", "failed to scan", t)
    }
  }

  companion object {
    @Volatile
    var pendingScan = false
    @Volatile
    var scanMode = 0
    @Volatile
    var shuttingDown = false
    var scannerComponent: ComponentName? = null
    private const val PARAM_DB_WAS_EMPTY = "dbWasEmpty"

    /**
     * Starts a tags scan, unless a scan is already running.
     */
    @JvmStatic
    fun startScan(context: Context, cause: String, erase: Boolean, fastScan: Boolean, rescan: Boolean, dataChangedFlags: Int) {
      // Returns without queuing while a folder or tags scan is running, since scanMode is 0 only
      // between scans.
      if (scanMode != 0) {
        return
      }

      val intent = Intent("com.lanvobex.audioplayer.ACTION_SCAN_TAGS").setComponent(ScanUtils.getScannerComponent(context))
      // Each flag is added only when set, and data_changed_flags only when non-zero.
      if (fastScan) {
        intent.putExtra("fastScan", true)
      }
      if (erase) {
        intent.putExtra("eraseTags", true)
      }
      if (rescan) {
        intent.putExtra("rescanLyricsTags", true)
      }
      intent.putExtra("cause", cause)
      if (dataChangedFlags != 0) {
        intent.putExtra("data_changed_flags", dataChangedFlags)
      }
      // Any failure to start the service is logged and not rethrown.
      try {
        context.startService(intent)
      } catch (t: Throwable) {
        Log.w("ScanDispatcherService", "", t)
      }
    }

    @JvmStatic
    fun scanWithOptions(
      context: Context,
      cause: String,
      deleteAbsentFiles: Boolean,
      fastScan: Boolean,
      erase: Boolean,
      eraseOnlyRenewableTags: Boolean,
      rescanLyrics: Boolean,
      regenerateFileHashes: Boolean,
      onlyIfDBEmpty: Boolean,
    ) {
      ScanUtils.scan(context, cause, false, deleteAbsentFiles, fastScan, erase, eraseOnlyRenewableTags, rescanLyrics,
        regenerateFileHashes, onlyIfDBEmpty)
    }

    /**
     * Holds the ids minted by targeted folder scans that no tags scan has used yet. SecureRandom
     * draws the ids, and 0 is never used because it marks a missing id.
     */
    private val targetedFollowups: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    private val random = SecureRandom()
  }
}

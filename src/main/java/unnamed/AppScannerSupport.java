/*
 * Turns media-change signals into debounced directory scans run through ScanDispatcherService, and
 * starts MilkScanService scans on a version change or an empty database. A content observer on
 * external audio and a receiver for the system media scanner's finished broadcast both call
 * scheduleScan, which replaces any pending request with a delayed message. The main-looper handler
 * later hands that message to runScanRequest, which makes the final checks. Every request uses
 * message what 1, with flag bits in arg1 and the cause in obj, so removeMessages(1) cancels
 * whichever request is queued. The observer and receiver get no events until registerObservers is
 * called.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.milk.scanner.MilkScanService;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class AppScannerSupport {
    /**
     * runScanRequest compares this against the wall clock and drops any request that arrives less
     * than 5000 ms after it.
     */
    public long lastScanRequestTime;
    /**
     * While this is above zero, runScanRequest logs and drops every queued request instead of
     * starting a scan.
     */
    public int disableScanRequestCount;
    /**
     * Bound to the main looper, so handleMessage, the observer and the receiver all run on the
     * main thread and share these fields without locking.
     */
    @NonNull
    public final Handler handler;
    @Nullable
    private ContentObserver contentObserver;
    /**
     * Wall-clock time of the last scan actually started; 0 means none yet, which the observer
     * treats as old enough.
     */
    protected long lastScanTime;
    /**
     * Updated on every observer change, whether or not that change scheduled a scan.
     */
    protected long lastObserverScanTime;
    private BroadcastReceiver scanFinishedReceiver;

    public AppScannerSupport(@NonNull Context context) {
        this.handler = new Handler(Looper.getMainLooper()) {
            public final void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        AppScannerSupport.this.runScanRequest(message.arg1, (String) message.obj);
                    default:

                }
            }
        };
        // A change schedules a scan only when the last started scan and the previous change are
        // both about 15 s or more in the past, and each change restarts that quiet window. With
        // changes at 0 s, 10 s and 20 s and no recent scan, only the first one schedules.
        this.contentObserver = new ContentObserver(this.handler) {
            public final void onChange(boolean selfChange, Uri uri) {
                long currentTimeMillis = System.currentTimeMillis();
                if ((AppScannerSupport.this.lastScanTime == 0 || currentTimeMillis - AppScannerSupport.this.lastScanTime >= 15000) &&
                        (AppScannerSupport.this.lastObserverScanTime == 0 || currentTimeMillis - AppScannerSupport.this.lastObserverScanTime > 15000)) {
                    AppScannerSupport.this.scheduleScan(2000, "content observer scan event");
                }
                AppScannerSupport.this.lastObserverScanTime = currentTimeMillis;
            }
        };
        // Each broadcast that matches the filter asks for a scan 3000 ms out, subject to the
        // checks in scheduleScan.
        this.scanFinishedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppScannerSupport.this.scheduleScan(3000, "system media scanner event");
            }
        };
        // Assigned after the callbacks are built; they reach it only later, through
        // runScanRequest.
        this.context = context;
    }

    @NonNull
    protected final Context context;

    public final void registerObservers() {
        ContentResolver contentResolver = this.context.getContentResolver();
        try {
            // Passing false for notifyForDescendants limits notifications to this URI itself
            // rather than its child item URIs.
            contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, this.contentObserver);
        } catch (Exception e) {
            Log.e("AppScannerSupport", "", e);
        }
        IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_SCANNER_FINISHED");
        // The finished broadcast carries a file: data URI, and a filter without a data scheme does
        // not match intents that carry data.
        intentFilter.addDataScheme("file");
        this.context.registerReceiver(this.scanFinishedReceiver, intentFilter);
    }

    public final void onDbLoaderScanRequest(boolean rescanTags) {
        // An empty database while the scan state is 0 starts a fast scan at once and drops any
        // pending request. Otherwise rescanTags queues an immediate request with flag 4.
        if (ScanDispatcherService.getScanState() == 0 && ScanDispatcherService.isDbEmpty(this.context)) {
            Log.w("AppScannerSupport", "dbLoaderScanRequest empty db, requesting scan");
            this.handler.removeMessages(1);
            ScanDispatcherService.scanDirsFast(this.context, "db loader - empty db", true, false);
        } else if (rescanTags) {
            Log.w("AppScannerSupport", "dbLoaderScanRequest requesting tags re-scan");
            this.handler.removeMessages(1);
            Message message = this.handler.obtainMessage(1, 4, 0, "db loader - initial rescan");
            message.setAsynchronous(true);
            this.handler.sendMessage(message);
        }
        // Runs whichever branch was taken, and also when neither branch fired.
        checkMilkScan();
    }

    /**
     * If the database is not empty and initial_scan and auto_scan are both set, this queues a
     * request with flags 0, so runScanRequest starts a plain scan with all three options off.
     */
    public final void requestInitialScan() {
        if (ScanDispatcherService.getScanState() == 0 && ScanDispatcherService.isDbEmpty(this.context)) {
            Log.w("AppScannerSupport", "Empty db, requesting scan");
            this.handler.removeMessages(1);
            ScanDispatcherService.scanDirsFast(this.context, "empty db", true, false);
        } else if (TypedPrefs.initial_scan && TypedPrefs.auto_scan) {
            Log.w("AppScannerSupport", "Performing initial scan");
            this.handler.removeMessages(1);
            int delay;
            // uptimeMillis counts from boot, so during the first minute after boot the wait is
            // 10000 ms instead of 2000 ms.
            if (SystemClock.uptimeMillis() > 60000) {
                delay = 2000;
            } else {
                delay = 10000;
            }
            Message message = this.handler.obtainMessage(1, 0, 0, "initial scan");
            // Asynchronous messages are not held back by the looper's synchronization barriers.
            message.setAsynchronous(true);
            this.handler.sendMessageDelayed(message, delay);
        }
        checkMilkScan();
    }

    private void checkMilkScan() {
        Application application = (Application) this.context.getApplicationContext();
        // Any build number that differs from the stored previous one counts as a change. A
        // previous code below 795 requests a full scan.
        if (application.getPreviousVersionCode() != Application.getBuildNumber(application)) {
            boolean full;
            if (application.getPreviousVersionCode() < 795) {
                full = true;
            } else {
                full = false;
            }
            Log.w("AppScannerSupport", "Version change, requesting milk scan, full=" + full);
            MilkScanService.startScan(this.context, "version change", full);
        } else if (MilkScanService.isDatabaseEmpty(this.context)) {
            Log.w("AppScannerSupport", "Empty db, requesting milk scan");
            MilkScanService.startScan(this.context, "empty db", false);
        }
    }

    /**
     * Does nothing unless the scan state is 0 and auto_scan and scan_post_system are both set.
     * Dropping the pending message first debounces calls, so only the last call's delay and cause
     * survive. During the first 60 s after boot, the observer's 2000 ms becomes 12000 ms.
     */
    public final void scheduleScan(int delay, String cause) {
        int startupDelay = 0;
        if (ScanDispatcherService.getScanState() == 0 && TypedPrefs.auto_scan && TypedPrefs.scan_post_system) {
            this.handler.removeMessages(1);
            if (SystemClock.uptimeMillis() <= 60000) {
                startupDelay = 10000;
            }
            Handler handler = this.handler;
            // arg1 1 sets only the fastTagScan bit in runScanRequest.
            Message message = this.handler.obtainMessage(1, 1, 0, cause);
            message.setAsynchronous(true);
            handler.sendMessageDelayed(message, delay + startupDelay);
        }
    }

    /**
     * For example, flags 4 from onDbLoaderScanRequest give eraseTags true and the other two
     * options false.
     */
    final void runScanRequest(int flags, String cause) {
        boolean eraseTags = false;
        long deltaTime = System.currentTimeMillis() - this.lastScanRequestTime;
        if (this.disableScanRequestCount > 0) {
            Log.w("AppScannerSupport", "ignoring scan request as mDisableScanRequestCount=" + this.disableScanRequestCount + " cause=" + cause);
        } else if (deltaTime < 5000) {
            Log.w("AppScannerSupport", "ignoring scan request as deltaTime=" + deltaTime + " cause=" + cause);
        } else {
            boolean fastTagScan;
            boolean onlyIfEmptyDb;
            if ((flags & 1) != 0) {
                fastTagScan = true;
            } else {
                fastTagScan = false;
            }
            if ((flags & 2) != 0) {
                onlyIfEmptyDb = true;
            } else {
                onlyIfEmptyDb = false;
            }
            if ((flags & 4) != 0) {
                eraseTags = true;
            }
            this.lastScanTime = System.currentTimeMillis();
            // Bits 1, 2 and 4 of flags become fastTagScan, onlyIfEmptyDb and eraseTags.
            // lastScanTime, set just above, feeds the observer's 15 s throttle.
            ScanDispatcherService.startDirScan(this.context, cause, onlyIfEmptyDb, fastTagScan, eraseTags, false);
        }
    }
}

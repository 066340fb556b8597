/*
 * Turns storage, media-store and system media-scanner events into debounced scan requests for the
 * scan dispatcher. The observer and receiver paths each remove any pending what=1 message on one
 * main-looper handler before posting a new one, so a burst collapses into a single request. arg1
 * carries the flags: value 1 asks for a full scan and value 2 for a forced one. When the message
 * runs, it is dropped if requests are disabled or if lastScanTime is less than five seconds back.
 * checkScanNeeded also starts a milk scan when the version code changed or that database is empty.
 */
package com.lanvobex.audioplayer.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.milk.scanner.MilkScanService;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ScanState;

/** Hosted in Application */
public final class AppScannerSupport {
	@NonNull public final Context context;

	/** Scan requests are ignored while this is positive */
	public int disableScanRequestCount;

	/** Last scan time, System.currentTimeMillis() */
	public long lastScanTime;

	/** This handler is used to handle system media scanner event by this host. */
	@NonNull
	final Handler scanHandler = new Handler(Looper.getMainLooper()) {
		public void jasi2169teamuret() {}

		@Override
		public final void handleMessage(final Message msg) {
			switch(msg.what) {
				case 1: // scan request
					final int flags = msg.arg1;
					final String cause = (String)msg.obj;
					// While lastScanTime is still 0 the difference is huge, so the five-second
					// guard lets the request through.
					long deltaTime = System.currentTimeMillis() - lastScanTime;
					ScanState.check();

					if(disableScanRequestCount > 0) {
						Log.w("AppScannerSupport", "ignoring scan request as mDisableScanRequestCount=" + disableScanRequestCount +
								" cause=" + cause);
						break;
					}
					if(deltaTime < 5000L) {
						Log.w("AppScannerSupport", "ignoring scan request as deltaTime=" + deltaTime + " cause=" + cause);
						break;
					}
					final boolean full = (flags & 1) != 0;
					final boolean force = (flags & 2) != 0;

					ScanDispatcherService.requestScan(context, cause, force, full);
					break;
			}
		}
	};

	/**
	 * Built on scanHandler, so change notifications are delivered on the main looper, the same
	 * thread that handles scan messages.
	 */
	@Nullable public ContentObserver contentObserver = new ContentObserver(scanHandler) {
		public void jasi2169teamuret() {}
		@Override
		public final void onChange(final boolean selfChange, final Uri uri) {
			scheduleScan("content observer scan event");
		}
	};

	public BroadcastReceiver mediaScannerReceiver = new BroadcastReceiver() {
		public void jasi2169teamuret() {}
		@Override
		public void onReceive(final Context context, final Intent intent) {
			scheduleScan("system media scanner event");
		}
	};

	public AppScannerSupport(@NonNull final Context context) {
		this.context = context;
	}

	public void jasi2169teamuret() {}

	final void scheduleScan(final String cause) {
		// Events are ignored while the dispatcher reports a state other than 0, and unless both
		// auto_scan and scan_post_system are set.
		if(ScanDispatcherService.getScanState() == 0) {
			if(TypedPrefs.auto_scan && TypedPrefs.scan_post_system) {
				scanHandler.removeMessages(1);
				int delay = 0;
				// In the first minute of device uptime the request waits 10000 + 3000 = 13000 ms,
				// otherwise 3000 ms; arg1 = 1 asks for a full, unforced scan.
				if(SystemClock.uptimeMillis() <= 1000 * 60) {
					delay = 10000;
				}
				scanHandler.sendMessageDelayed(scanHandler.obtainMessage(1, 1, 0, cause), delay + 3000);
			}
		}
	}

	/** Called to check if scan needs to run. */
	public final void checkScanNeeded(boolean force) {
		// An empty database skips the handler, so neither the disable count nor the five-second
		// guard applies, and a forced, non-full scan is requested at once.
		if(ScanDispatcherService.getScanState() == 0 && ScanDispatcherService.isDbEmpty(context)) {
			Log.w("AppScannerSupport", "Empty db, requesting scan");
			scanHandler.removeMessages(1);
			ScanDispatcherService.requestScan(context, "empty db", true, false);
		} else if(!force && TypedPrefs.initial_scan && TypedPrefs.auto_scan) {
			Log.w("AppScannerSupport", "Performing initial scan");
			scanHandler.removeMessages(1);
			int delay = 0;
			if(SystemClock.uptimeMillis() > 1000 * 60) {
				delay = 2000;
			} else delay = 10000;
			scanHandler.sendMessageDelayed(scanHandler.obtainMessage(1, 0, 0, "initial scan"), delay);
		}

		Application app = (Application)context.getApplicationContext();

		// Runs whichever branch above was taken; any previous version code below 701 asks for a
		// full milk scan, so 650 gives full and 800 does not.
		if(app.getPreviousVersionCode() != Application.getBuildNumber(app)) {
			boolean full = app.getPreviousVersionCode() < 701;
			Log.w("AppScannerSupport", "Version change, requesting milk scan, full=" + full);
			MilkScanService.startScan(context, "version change", full);
		} else if(MilkScanService.isDatabaseEmpty(context)) {
			Log.w("AppScannerSupport", "Empty db, requesting milk scan");
			MilkScanService.startScan(context, "empty db", false);
		}
	}

	public static class StorageBroadcastReceiver extends BroadcastReceiver {
		public void jasi2169teamuret() {}
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The instance is looked up through getSystemService on the application context under
			// a custom name, so the Application must return it; a null result fails with an
			// AssertionError.
			AppScannerSupport scannerSupport = (AppScannerSupport)context.getApplicationContext().getSystemService("__AppScannerSupport");
			if(scannerSupport == null) throw new AssertionError();
			final String action = intent.getAction();

			int delay = 0;
			// Outside the first minute of uptime the request is queued with no delay.
			if(SystemClock.uptimeMillis() <= 1000 * 60) {
				delay = 10000;
			}

			final Handler sh = scannerSupport.scanHandler;
			if(Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				((Application)scannerSupport.context.getApplicationContext()).onMediaMounted();
				if(TypedPrefs.auto_scan && TypedPrefs.scan_post_usb_mount) {
					sh.removeMessages(1);
					sh.sendMessageDelayed(sh.obtainMessage(1, 1, 0, "media mounted"), delay);
				}
			} else if("android.hardware.usb.action.USB_STATE".equals(action)) {
				// A missing extra counts as connected, so only an explicit disconnect queues a
				// full scan.
				boolean connected = intent.getBooleanExtra("connected", true);
				if(!connected) {
					if(TypedPrefs.auto_scan && TypedPrefs.scan_post_usb_mount) {
						sh.removeMessages(1);
						sh.sendMessageDelayed(sh.obtainMessage(1, 1, 0, "usb disconnected"), delay);
					}
				}
			}
		}
	}
}

package com.lanvobex.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

public class StorageBroadcastReceiver extends BroadcastReceiver {
	private static final Runnable mountedScanTask = new Runnable() {
		@Override
		public final void run() {
			// Prefs are checked again here because they may change during the delay.
			if (TypedPrefs.auto_scan && TypedPrefs.scan_post_usb_mount) {
				ScanDispatcherService.requestScan(Application.getInstance(), "mounted", false, false);
			}
			
			// Runs even when scanning is off.
			Application.getInstance().onMediaMounted();
		}
	};
	
	private static final Runnable fileManagerMountScanTask = new Runnable() {
		@Override
		public final void run() {
			if (TypedPrefs.auto_scan && TypedPrefs.scan_post_fm) {
				ScanDispatcherService.requestScan(Application.getInstance(), "filemanager mounted", false, true);
			}
		}
	};
	
	private static final Runnable usbDisconnectScanTask = new Runnable() {
		@Override
		public final void run() {
			if (TypedPrefs.auto_scan && TypedPrefs.scan_post_usb_mount) {
				ScanDispatcherService.requestScan(Application.getInstance(), "usb disconnected", false, false);
			}
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Handler handler;
		Bundle extras = intent.getExtras();
		if (TypedPrefs.auto_scan) {
			String action = intent.getAction();
			// Delay before scanning; shorter once the device has been up for a while
			final int scanScheduleDelay = (SystemClock.uptimeMillis() > 180000) ? 2000 :  10000;
			
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				if (extras != null && extras.containsKey("read-only")) {
					handler = Application.getInstance().getHandler();
					// Without a handler the broadcast is dropped and nothing is retried.
					if (handler != null) {
						// Dropping pending mounted and token-bound scans first collapses a burst
						// of broadcasts into one scan, timed from the last one.
						handler.removeCallbacks(mountedScanTask);
						handler.removeCallbacksAndMessages(Application.SCAN_TOKEN);
						handler.postDelayed(mountedScanTask, scanScheduleDelay);
					}
				} else {
					handler = Application.getInstance().getHandler();
					if (handler != null) {
						// Cancel pending token-bound callbacks before rescheduling
						handler.removeCallbacksAndMessages(Application.SCAN_TOKEN);
						// Posted under SCAN_TOKEN, unlike the other tasks, so the token removals
						// elsewhere can cancel this pending scan.
						handler.postAtTime(fileManagerMountScanTask, Application.SCAN_TOKEN, SystemClock.uptimeMillis() + scanScheduleDelay);
						
					}
				}
			} else if (Build.VERSION.SDK_INT >= 11 && "android.hardware.usb.action.USB_STATE".equals(action)) {
				// A missing "connected" extra defaults to true, so only an explicit disconnect
				// schedules a scan.
				if (intent.getBooleanExtra("connected", true) == false) {
					handler = Application.getInstance().getHandler();
					if (handler != null) {
						handler.removeCallbacks(mountedScanTask);
						handler.removeCallbacksAndMessages(Application.SCAN_TOKEN);
						handler.removeCallbacks(mountedScanTask);
						handler.removeCallbacks(usbDisconnectScanTask);
						handler.postDelayed(usbDisconnectScanTask, scanScheduleDelay);
					}
				}
			}
		}
	}
	
}

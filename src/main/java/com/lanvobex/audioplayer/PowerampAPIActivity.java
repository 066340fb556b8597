/*
 * Routes an incoming intent by its action to a component inside this app, then closes the activity
 * without showing anything. A copy of the intent gets an explicit component. Player commands and
 * search-to-play requests start the player service, and reload and data-permission requests are
 * broadcast to the API receiver. Directory or tag scans and the milk scan start their scan
 * services, and skin verification goes to a helper with the caller's "pak" extra. Actions not
 * listed are ignored, and every path ends in finish.
 */
package com.lanvobex.audioplayer;

import common.ClickHelper;
import common.ScanLauncher;
import core.ApiReceiverHelper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.PowerampAPIReceiver;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.milk.scanner.MilkScanService;

/**
 * Forwards API intents to the matching service or receiver, then finishes immediately.
 */
public class PowerampAPIActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Context context = getApplicationContext();

        if (context == null) {
            Log.e("PowerampAPIActivity", "onCreate FAIL app=" + context + " myIntent=" + intent, new Exception());
            finish();
            return;
        }

        String action = intent.getAction();

        // Switching on a null String throws NullPointerException, so a missing action is logged
        // and the activity closes before the switch is reached.
        if (action == null) {
            Log.e("PowerampAPIActivity", "onCreate FAIL !action myIntent=" + intent, new Exception());
            finish();
            return;
        }

        // The copy keeps the caller's action, data and extras, such as cmd or pak, for the target;
        // only its component is changed below.
        Intent forwardIntent = new Intent(intent);
        switch (action) {
        case "com.lanvobex.audioplayer.API_COMMAND":
        case MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH:
            Log.w("PowerampAPIActivity", action + " for pak=" + intent.getStringExtra("pak"));

            forwardIntent.setComponent(PlayerService.serviceComponent(this));

            try {
                // Starting a service can throw, for example when the app may not start one from
                // the background; catching it lets the activity still reach finish.
                startService(forwardIntent);
            } catch (Throwable th) {
                Log.e("PowerampAPIActivity", "", th);
            }

            break;

        case "com.lanvobex.audioplayer.ACTION_RELOAD_DATA":
        case "com.lanvobex.audioplayer.ACTION_ASK_FOR_DATA_PERMISSION":
            ComponentName receiverName = PowerampAPIReceiver.Companion.getComponent();
            forwardIntent.setComponent(ApiReceiverHelper.receiverComponent(this));
            try {
                sendBroadcast(forwardIntent);
            } catch (Throwable th) {
            }
            break;

        case "com.lanvobex.audioplayer.START_SKIN_VERIFICATION":
            String pak = forwardIntent.getStringExtra("pak");

            Log.w("PowerampAPIActivity", action + " for pak=" + pak);

            // Skin verification is handed straight to the helper with the caller's package extra,
            // so no intent is forwarded on this path.
            ClickHelper.startSkinVerification(0, this, pak);

            break;

        case "com.lanvobex.audioplayer.ACTION_SCAN_DIRS":
        case "com.lanvobex.audioplayer.ACTION_SCAN_TAGS":
            Log.w("PowerampAPIActivity", action + " for pak=" + intent.getStringExtra("pak"));
            boolean shuttingDown = ScanDispatcherService.shutdownRequested;
            forwardIntent.setComponent(ScanLauncher.scanServiceComponent(this));
            try {
                startService(forwardIntent);
            } catch (Throwable th) {
                Log.e("PowerampAPIActivity", "", th);
            }
            break;

        case "com.lanvobex.milk.ACTION_SCAN":
            Log.w("PowerampAPIActivity", action + " for pak=" + intent.getStringExtra("pak"));
            // Component name of the scan service is cached on first use
            ComponentName name = MilkScanService.componentName;
            if (name == null) {
                // Built from this app's own package name and the service class, so the scan
                // request can only reach the service inside this app.
                name = new ComponentName(getPackageName(), MilkScanService.class.getName());
                MilkScanService.componentName = name;
            }
            forwardIntent.setComponent(name);
            try {
                startService(forwardIntent);
            } catch (Throwable th) {
                Log.e("PowerampAPIActivity", "", th);
            }
            break;
        }

        finish();
    }
}

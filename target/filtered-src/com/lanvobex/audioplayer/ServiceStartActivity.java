package com.lanvobex.audioplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import unnamed.PlayerConstants;

/**
 * Redirects com.lanvobex.audioplayer.API_COMMAND intents to the player service.
 */
public class ServiceStartActivity extends Activity {
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Only this action is forwarded. The copy keeps the action and extras, with its target
		// redirected to the player service.
		if("com.lanvobex.audioplayer.API_COMMAND".equals(intent.getAction())) {
			Intent serviceIntent = new Intent(intent);
			serviceIntent.setComponent(PlayerConstants.PLAYER_SERVICE);
			try {
				startService(serviceIntent);
			} catch(Throwable t) {
				// Start failures are logged, not rethrown.
				Log.e("ServiceStartActivity", "", t);
			}
		}
		// Always finishes, whatever the action or outcome, so no UI is shown.
		finish();
	}
}

/*
 * When headset controls are enabled with headset_controls 2 and a running player service reports
 * play state 1, sends media-button command 4 with 2; the activity always finishes immediately.
 */
package com.lanvobex.audioplayer;

import android.app.Activity;
import android.os.Bundle;

import com.lanvobex.audioplayer.player.PlayerMediaButtonReceiver;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;

public class VoiceSearchHelperActivity extends Activity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if( TypedPrefs.enable_headset_controls)
		{
			if( TypedPrefs.headset_controls == 2)
			{
				final PlayerService service = PlayerService.getInstance();
				if( service != null)
				{
					if( service.getPlayState() == 1)
					{
						PlayerMediaButtonReceiver.sendCommand( getApplicationContext(), 4, 2);
					}
				}
			}
		}

		finish();
	}
}

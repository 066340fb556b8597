package common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Turns media buttons into the public API's commands for the player service: play/pause and the
 * headset button toggle (1), pause and stop pause (2), play resumes (3), next (4), previous (5),
 * fast forward and rewind jump 10 s (22, 23).
 */
public final class MediaSessionWrapper {
	public static final String API_COMMAND = "com.lanvobex.audioplayer.API_COMMAND";

	/** Handles a media button intent: the key's press is the command, its release and repeats do nothing. */
	public static void handleReceive(Context context, Intent intent) {
		if(!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if(event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
			return;
		}
		int command;
		switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: command = 1; break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP: command = 2; break;
			case KeyEvent.KEYCODE_MEDIA_PLAY: command = 3; break;
			case KeyEvent.KEYCODE_MEDIA_NEXT: command = 4; break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: command = 5; break;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: command = 22; break;
			case KeyEvent.KEYCODE_MEDIA_REWIND: command = 23; break;
			default: return;
		}
		dispatch(context, command, 0, 0, null, "media_button");
	}

	/** Sends command to the player service; pause 1 asks it to keep the service (keepService), extras go along. */
	public static void dispatch(Context context, int command, int pause, int flags, Bundle extras, String source) {
		Intent i = new Intent(API_COMMAND).setComponent(new ComponentName(context, "com.lanvobex.audioplayer.player.PlayerService"));
		if(extras != null) {
			i.putExtras(extras);
		}
		i.putExtra("cmd", command).putExtra("src", source);
		if(pause == 1) {
			i.putExtra("keepService", true);
		}
		if(flags != 0) {
			i.putExtra("flags", flags);
		}
		context.startService(i);
	}
}

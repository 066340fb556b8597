package common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Media buttons as the public API's commands for the player service. */
public final class MediaSessionWrapper {
	public static final String API_COMMAND = "com.lanvobex.audioplayer.API_COMMAND";

	/** Handles a media button intent as the player's media button receiver does (clicks, long presses, the headset settings). */
	public static void handleReceive(Context context, Intent intent) {
		com.lanvobex.audioplayer.player.PlayerMediaButtonReceiver.handleMediaButton(context, intent);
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

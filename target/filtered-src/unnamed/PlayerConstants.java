package unnamed;

import android.content.ComponentName;
import android.net.Uri;

@SuppressWarnings("WeakerAccess")
public final class PlayerConstants {

	/**
	 * Both content URIs carry only scheme and authority, with no path.
	 */
	public final static Uri DATA_URI = new Uri.Builder().scheme("content").authority("com.lanvobex.audioplayer.data").build();
	public final static Uri ART_URI = new Uri.Builder().scheme("content").authority("com.lanvobex.audioplayer.aa").build();
	public final static ComponentName PLAYER_SERVICE = new ComponentName("com.lanvobex.audioplayer", "com.lanvobex.audioplayer.player.PlayerService");
	/**
	 * Not final, so any code can change this shared default of 200.
	 */
	public static int artSize = 200;

	public static final class Sentinels {
		public static class Placeholder {}
	}
}

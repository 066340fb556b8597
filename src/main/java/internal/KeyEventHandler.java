package internal;

import android.app.Activity;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.view.KeyEvent;

import com.lanvobex.widget.StateBus;

/**
 * Volume keys of the activities: while the activity is joined to the player's media session they change the
 * session's volume, one step per press, and are consumed; otherwise the platform handles them.
 */
public final class KeyEventHandler {
	private KeyEventHandler() {
	}

	public static boolean handle(Activity activity, int keyCode, KeyEvent event, StateBus guiStateBus) {
		MediaController controller = activity.getMediaController();
		if (controller == null) return false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			controller.adjustVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
		return true;
	}
}

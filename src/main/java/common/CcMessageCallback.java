package common;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.lanvobex.audioplayer.output.cc.CcPluginService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cast device's messages on the app's namespace: each one tells what the device takes
 * (hi-res audio, a display, its user agent and buffer watermark), which goes to the player as
 * the output's meta.
 */
public final class CcMessageCallback implements Cast.MessageReceivedCallback {
	private final CcPluginService cc;

	public CcMessageCallback(CcPluginService cc) {
		this.cc = cc;
	}

	@Override
	public void onMessageReceived(CastDevice device, String namespace, String message) {
		try {
			cc.sendOutputMeta(new JSONObject(message));
		} catch(JSONException ex) {
			Log.e("CcPluginService", "bad message=" + message, ex);
		}
	}
}

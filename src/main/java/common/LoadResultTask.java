package common;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.lanvobex.audioplayer.output.cc.CcPluginService;

/**
 * The end of a cast load, on the main thread. A failed or unloaded one lets the device go: the
 * session's listeners leave, the Wi-Fi lock is released, the readiness flags drop and the output
 * leaves the player's bus; a successful one (a reload) keeps the session for the load that follows.
 */
public final class LoadResultTask implements Runnable {
	private final CcPluginService cc;
	private final boolean result;

	public LoadResultTask(CcPluginService cc, boolean result) {
		this.cc = cc;
		this.result = result;
	}

	@Override
	public void run() {
		if(result) {
			return;
		}
		CastContext castManager = cc.castManager;
		if(castManager != null) {
			SessionManager sessionManager = castManager.getSessionManager();
			if(cc.sessionCallback != null) {
				sessionManager.removeSessionManagerListener(cc.sessionCallback, CastSession.class);
				cc.sessionCallback = null;
			}
			CastSession castSession = sessionManager.getCurrentCastSession();
			if(castSession != null && cc.sessionListener != null) {
				castSession.removeCastListener(cc.sessionListener);
			}
		}
		cc.sessionListener = null;
		WifiManager.WifiLock wl = cc.wifiLock;
		if(wl != null && wl.isHeld()) {
			try {
				wl.release();
			} catch(Throwable ex) {
				Log.e("CcPluginService", "", ex);
			}
		}
		cc.deviceReady = cc.remoteReady = cc.connected = false;
		// ... and the output stops following the player until a load starts a session again
		if(cc.msgBus != null) {
			cc.msgBus.unsubscribe(cc);
			cc.msgBus = null;
			cc.stateBus = null;
			cc.commandBus = com.lanvobex.widget.MsgBus.EMPTY;
		}
	}
}

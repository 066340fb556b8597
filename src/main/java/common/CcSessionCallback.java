package common;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.lanvobex.audioplayer.output.cc.CcPluginService;

/** Follows the cast session: a volume changed on the device becomes the player's volume. */
public final class CcSessionCallback extends Cast.Listener {
	private final CcPluginService cc;
	private final CastSession castSession;

	public CcSessionCallback(CcPluginService cc, CastSession castSession) {
		this.cc = cc;
		this.castSession = castSession;
	}

	@Override
	public void onVolumeChanged() {
		cc.updateCurrentVolume(castSession);
	}
}

package common;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.lanvobex.audioplayer.output.cc.CcPluginService;

/** Waits for a cast session while the output is loaded: once one starts (or resumes), the load goes on in it. */
public final class SessionListener implements SessionManagerListener<CastSession> {
	private final CcPluginService cc;

	public SessionListener(CcPluginService cc) {
		this.cc = cc;
	}

	@Override
	public void onSessionStarted(CastSession session, String sessionId) {
		cc.continueSessionLoad();
	}

	@Override
	public void onSessionResumed(CastSession session, boolean wasSuspended) {
		cc.continueSessionLoad();
	}

	@Override
	public void onSessionStarting(CastSession session) {
	}

	@Override
	public void onSessionStartFailed(CastSession session, int error) {
	}

	@Override
	public void onSessionEnding(CastSession session) {
	}

	@Override
	public void onSessionEnded(CastSession session, int error) {
	}

	@Override
	public void onSessionResuming(CastSession session, String sessionId) {
	}

	@Override
	public void onSessionResumeFailed(CastSession session, int error) {
	}

	@Override
	public void onSessionSuspended(CastSession session, int reason) {
	}
}

package _u5c5;

import android.support.v4.media.session.MediaSessionCompat;

/** Hands the session token to the browser service on its handler, so the connected hosts get it. */
public final class SessionTokenTask implements Runnable {
	private final SessionHost host;
	private final MediaSessionCompat.Token token;

	public SessionTokenTask(SessionHost host, MediaSessionCompat.Token token, int what, boolean replace) {
		this.host = host;
		this.token = token;
	}

	@Override
	public void run() {
		host.service.setSessionToken(token);
	}
}

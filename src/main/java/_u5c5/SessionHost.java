package _u5c5;

import android.os.Bundle;

/** What the browser service knows of its connection: the host that calls it and the hints it connected with. */
public final class SessionHost {
	public final BaseBrowserService service;

	public SessionHost(BaseBrowserService service) {
		this.service = service;
	}

	/** The calling host, during a call from it; null otherwise */
	public PlaybackState getPlaybackState() {
		try {
			return new PlaybackState(service.getCurrentBrowserInfo().getPackageName());
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/** The hints of the calling host's connection */
	public Bundle getRootHints() {
		return service.getBrowserRootHints();
	}
}

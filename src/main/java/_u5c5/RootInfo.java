package _u5c5;

import android.os.Bundle;

/** The root that the browser service gives a host: its id and extras (limit: how many children a host is given at most). */
public final class RootInfo {
	public final String rootId;
	public final int limit;
	public final Bundle extras;

	public RootInfo(String rootId, int limit, Bundle extras) {
		this.rootId = rootId;
		this.limit = limit;
		this.extras = extras;
	}
}

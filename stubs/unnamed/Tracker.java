// Stand-in for the support-portal SDK (UserVoice, shrunk into package unnamed; not served by a registry, and its
// server is not reachable from this build): only the members the code calls.
package unnamed;

import android.content.Context;

/** The portal's usage tracking: nothing is sent from this build. */
public final class Tracker {
	private static Context context;

	private Tracker() {
	}

	public static void init(Context context) {
		Tracker.context = context.getApplicationContext();
	}
}

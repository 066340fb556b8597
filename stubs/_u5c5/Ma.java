// Stand-in for the native entry points of the app's licence VM (class _u5c5.Ma, native methods in a library that
// is not part of this build; see also bin.ghost.gho). The VM is not rebuilt: it handles no intent, so the skin and
// licence intents that BaseApplication hands to it are left as they are and nothing is unlocked.
package _u5c5;

import android.content.Context;
import android.content.Intent;

public final class Ma {
	private Ma() {
	}

	/** Hands an intent to the VM; returns 0, "not handled". */
	public static int O(Context context, Intent intent, int flags) {
		return 0;
	}

	/** Asks the VM to run its handler pass; there is none to run. */
	public static void xh(int pass) {
	}
}

// Stand-in for the native side of the app: the "yrf" native library that BasePowerWidgetApplication loads with
// System.loadLibrary (a no-op under Robolectric, the host here) and its Java entry bin.ghost.gho, which no file
// of the tree holds. What the native call does is not visible from its caller, so this stand-in only lets the
// Java code around it run.
package bin.ghost;

public final class gho {
	private gho() {
	}

	/** The native entry called once when the application class loads; here it has nothing to switch on. */
	public static void z(boolean on) {
	}
}

package _u5c5;

/** The display modes of the scenes. Mode 0 is the plain one; the top navigation scene draws dark bars in the modes handled here. */
public final class SceneTransitionManager {
	private SceneTransitionManager() {
	}

	/** Mode 1, the full-screen art mode, is the other one with dark bars. */
	public static boolean isHandled(int mode) {
		return mode == 1;
	}
}

package core;

/**
 * How far the application's start got: 0 running or done, -1 failed (the startup screen then only shows the
 * failure). Read and written under lock.
 */
public final class AppInitState {
	private AppInitState() {
	}

	public static final Object lock = new Object();
	public static int initState;
}

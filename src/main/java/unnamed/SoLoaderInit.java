package unnamed;

import android.content.Context;
import android.opengl.EGL14;
import android.util.Log;

/**
 * Loads the native libraries once.
 */
public final class SoLoaderInit {
	private static final int STATE_NOT_LOADED = 0;
	private static final int STATE_LOADING    = 1;
	private static final int STATE_LOADED     = 2;
	private static final int STATE_FAILED     = -1;

	private static int state;
	private static final Object lock = new Object();


	public static boolean isLoaded() {
		synchronized (lock) {
			return state == STATE_LOADED;
		}
	}

	public static boolean isBroken() {
		synchronized (lock) {
			return state == STATE_FAILED;
		}
	}

	/**
	 * Load ffmpeg and powerampcore
	 * @return true if the libraries are loaded
	 */
	public static boolean loadLibs(Context context) {
		// Under the lock, only the first caller loads. Later calls just report whether that load
		// finished.
		synchronized (lock) {
			if (state != STATE_NOT_LOADED) {
				return state == STATE_LOADED;
			}
			// If a load throws, the state becomes FAILED, so later calls return false and do not
			// retry.
			state = STATE_LOADING;
			try {
				NativeLibLoader loader = new NativeLibLoader();
				loader.loadLibrary(context, "ffmpeg_neon");

				// On devices flagged brokenOpenGlDriverLoad, EGL is queried once before powerampcore
				// is loaded.
				if (DeviceQuirks.brokenOpenGlDriverLoad) {
					Log.w("SoLoader", "tryToLoadLibs BROKEN_OPENGL_DRIVER_LOAD");
					EGL14.eglQueryAPI();
				}

				loader.loadLibrary(context, "powerampcore");

				state = STATE_LOADED;
			} finally {
				if (state == STATE_LOADING) {
					state = STATE_FAILED;
				}
			}
		}
		return true;
	}
}

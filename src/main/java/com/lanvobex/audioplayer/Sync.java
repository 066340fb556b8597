package com.lanvobex.audioplayer;

/**
 * Static wrappers that fill fixed arguments for the native entry points.
 */
public class Sync
{
	public static native int native_process(Application a, Object clz, byte[] iv);
	public static native String native_lock(int timeout_ms);
	public static native int native_unlock(int timeout_ms);
	public static native void load(String name);
	public static native void open(int mode, Object arg);
	public static native void native_close(int mode);
	public static native void native_acquire(String name);
	public static native int native_release(Object targetId, int level);
	public static native int native_release(Object targetId, Object byeId, int level);
	public static native int native_release(Object targetId, Object byeId, Object byeId2, int level);

	/** An instance of the class when one exists; a pipeline is not built then. Nothing here makes one. */
	public static Object instance;

	/** Makes sure the class is loaded and initialized before the player core uses it. */
	public static void ensureInit() {
	}

	public static void acquire(String targetId) {
		native_acquire(targetId);
	}

	public static int release(Object targetId) {
		// Always passes level 1.
		return native_release(targetId, 1);
	}

	public static int releaseWithKey(Object targetId, Object key, int level) {
		return native_release(targetId, key, level);
	}

	public static int process(Application app) {
		// Passes this class and a null byte array.
		return native_process(app, Sync.class, null);
	}
	
	public static String lock() {
		// -1 is passed as the timeout.
		return native_lock(-1);
	}

	public static int unlock() {
		return native_unlock(-1);
	}
}

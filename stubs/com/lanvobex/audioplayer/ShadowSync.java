// Stand-in for the native entry points of Sync (a library that doesn't exist here). A Robolectric shadow:
// the settings file steps ("eS" export, "dS" import: acquire, release the text, lock) hand back the text they
// were given, unchanged, so the settings file holds the zip's Base64 as it is (nothing sealed, nothing opened).
// Every other step, the licence ones among them, refuses: lock answers null, unlock and process -1.
package com.lanvobex.audioplayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Sync.class)
public class ShadowSync {
	private static String step;
	private static Object text;

	@Implementation
	protected static synchronized void native_acquire(String name) {
		step = name;
		text = null;
	}

	@Implementation
	protected static synchronized int native_release(Object targetId, int level) {
		text = targetId;
		return 0;
	}

	@Implementation
	protected static synchronized int native_release(Object targetId, Object byeId, int level) {
		text = null;
		return -1;
	}

	@Implementation
	protected static synchronized int native_release(Object targetId, Object byeId, Object byeId2, int level) {
		text = null;
		return -1;
	}

	@Implementation
	protected static synchronized String native_lock(int timeoutMs) {
		final boolean settingsFile = "eS".equals(step) || "dS".equals(step);
		final Object t = text;
		step = null;
		text = null;
		return settingsFile && t instanceof String ? (String) t : null;
	}

	@Implementation
	protected static synchronized void load(String name) {
		step = name;
		text = null;
	}

	@Implementation
	protected static void open(int mode, Object arg) {
	}

	@Implementation
	protected static void native_close(int mode) {
	}

	@Implementation
	protected static int native_unlock(int timeoutMs) {
		return -1;
	}

	@Implementation
	protected static int native_process(Application a, Object clz, byte[] iv) {
		return -1;
	}
}

package com.lanvobex.audioplayer.data;

/**
 * Facts about the runtime the app runs on.
 */
public final class Platform {
	private Platform() {
	}

	/**
	 * Whether arrays can be pinned in place (dalvik.system.VMRuntime.newNonMovableArray): only on
	 * the Android runtime itself, whose VM names itself Dalvik.
	 */
	public static boolean canPin() {
		return "Dalvik".equals(System.getProperty("java.vm.name"));
	}
}

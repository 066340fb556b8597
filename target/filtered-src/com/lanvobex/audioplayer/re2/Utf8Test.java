package com.lanvobex.audioplayer.re2;

public class Utf8Test {
	/**
	 * This is a static native method, so its library must be loaded before the first call.
	 */
	private static native int native_test_utf(String string);
}

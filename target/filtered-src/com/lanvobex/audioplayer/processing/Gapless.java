package com.lanvobex.audioplayer.processing;

public class Gapless {
	/**
	 * The state and buffer addresses are passed as int, so they are 32-bit native addresses.
	 */
	static native int native_process(int state_ptr, int buffer_ptr, short samples, boolean last);
}

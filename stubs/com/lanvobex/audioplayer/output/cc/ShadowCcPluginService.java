/*
 * Stand-in for the audio core's cast output (native): it keeps the service registered for an
 * output context, and its stream gives silence, a packet at a time (it decodes nothing).
 * Registered in robolectric.properties.
 */
package com.lanvobex.audioplayer.output.cc;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lanvobex.audioplayer.output.cc.CcPluginService")
public class ShadowCcPluginService {
	/** The service registered for each output context. */
	public static final ConcurrentHashMap<Long, Object> registered = new ConcurrentHashMap<>();

	@Implementation
	protected static int native_get_samples(long ptr, byte[] buf) {
		Arrays.fill(buf, (byte)0);
		return buf.length;
	}

	@Implementation
	protected static void native_register(long ptr, CcPluginService output) {
		if(output == null) {
			registered.remove(ptr);
		} else {
			registered.put(ptr, output);
		}
	}
}

/*
 * Stand-in for the audio core's file helpers (native) that the player service uses: the open
 * creates the file as open(2) would and answers a descriptor number; nothing is kept open.
 * Registered in robolectric.properties.
 */
package com.lanvobex.audioplayer.jni;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lanvobex.audioplayer.jni.NativeUtils")
public class ShadowNativeUtils {
	private static int nextFd = 100;

	/** O_CREAT (0100) makes the file; a missing file without it fails with -1. */
	@Implementation
	protected static synchronized int native_open_fd_str(String path, int flags, int mode, boolean closeOnExec) {
		File file = new File(path);
		try {
			if(!file.exists() && ((flags & 0100) == 0 || !file.createNewFile())) {
				return -1;
			}
		} catch(IOException e) {
			return -1;
		}
		return nextFd++;
	}
}

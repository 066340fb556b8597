// Stand-in for the native helpers of NativeUtils (in the audio core library, which doesn't exist here).
// A Robolectric shadow with the members the library scan calls: the extension matcher of ExtContext
// (native_init_ext_context keeps the list, native_get_ext answers the index in it of a name's
// extension, case-insensitive, or -1; data.Utils' shadow hands its same natives on to these), and the file open the player service uses (it creates the file as
// open(2) with O_CREAT would and answers a descriptor number; nothing is kept open).
package com.lanvobex.audioplayer.jni;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeUtils.class)
public class ShadowNativeUtils {
	private static final HashMap<Integer, String[]> extContexts = new HashMap<>();
	private static int lastContext;

	@Implementation
	protected static synchronized int native_init_ext_context(String[] exts) {
		extContexts.put(++lastContext, exts);
		return lastContext;
	}

	@Implementation
	protected static synchronized int native_get_ext(int context, String name, boolean confirmedOnly) {
		String[] exts = extContexts.get(context);
		int dot = name == null ? -1 : name.lastIndexOf('.');
		if (exts == null || dot < 0 || dot < name.lastIndexOf('/')) return -1;
		String ext = name.substring(dot + 1);
		for (int i = 0; i < exts.length; i++) {
			if (exts[i] != null && exts[i].equalsIgnoreCase(ext)) return i;
		}
		return -1;
	}

	@Implementation
	protected static synchronized void native_release_ext_context(int context) {
		extContexts.remove(context);
	}

	@Implementation
	protected static synchronized int native_open_fd_str(String path, int flags, int mode, boolean closeOnExec) {
		File file = new File(path);
		try {
			if (!file.exists() && ((flags & 0100) == 0 || !file.createNewFile())) return -1;
		} catch (IOException e) {
			return -1;
		}
		return ++lastContext + 100;
	}
}

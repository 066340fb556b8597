// Stand-in for the native helpers behind the older data.Utils (in the audio core library, which doesn't
// exist here). A Robolectric shadow of the ones the directory scan calls: the extension context
// (native_init_ext_context keeps the list, native_get_ext gives the index of a path's extension in it,
// matched without case, or -1) and native_get_fat_volume_id, which gives the id of the file system that
// holds the path (its device number, as stat reports it), or 0 when no part of the path exists.
package com.lanvobex.audioplayer.data;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {
	private static final HashMap<Integer, String[]> contexts = new HashMap<Integer, String[]>();
	private static int lastHandle;

	@Implementation
	protected static synchronized int native_init_ext_context(String[] exts) {
		contexts.put(++lastHandle, exts);
		return lastHandle;
	}

	@Implementation
	protected static synchronized int native_get_ext(int handle, String filePath, boolean create) {
		String[] exts = contexts.get(handle);
		int dot = filePath.lastIndexOf('.');
		if (exts == null || dot < 0 || dot < filePath.lastIndexOf('/')) return -1;
		String ext = filePath.substring(dot + 1);
		for (int i = 0; i < exts.length; i++) {
			if (ext.equalsIgnoreCase(exts[i])) return i;
		}
		return -1;
	}

	@Implementation
	protected static synchronized void native_release_ext_context(int handle) {
		contexts.remove(handle);
	}

	@Implementation
	protected static int native_get_fat_volume_id(String path) {
		for (File f = new File(path); f != null; f = f.getParentFile()) {
			if (f.exists()) {
				try {
					return (int) ((Number) Files.getAttribute(f.toPath(), "unix:dev")).longValue();
				} catch (Exception e) {
					return 0;
				}
			}
		}
		return 0;
	}
}

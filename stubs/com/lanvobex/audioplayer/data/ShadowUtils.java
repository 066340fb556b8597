// Stand-in for the native helpers behind the older data.Utils (in the audio core library, which doesn't
// exist here). A Robolectric shadow of the ones the directory scan calls: the extension context, the same
// natives as NativeUtils' and answered by its shadow, and native_get_fat_volume_id, which gives the id of the
// file system that holds the path (its device number, as stat reports it), or 0 when no part of the path exists.
package com.lanvobex.audioplayer.data;

import com.lanvobex.audioplayer.jni.ShadowNativeUtils;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils extends ShadowNativeUtils {
	// Robolectric takes a shadow's own methods only: these hand on to the inherited ones
	@Implementation
	protected static int native_init_ext_context(String[] exts) {
		return ShadowNativeUtils.native_init_ext_context(exts);
	}

	@Implementation
	protected static int native_get_ext(int handle, String filePath, boolean create) {
		return ShadowNativeUtils.native_get_ext(handle, filePath, create);
	}

	@Implementation
	protected static void native_release_ext_context(int handle) {
		ShadowNativeUtils.native_release_ext_context(handle);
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

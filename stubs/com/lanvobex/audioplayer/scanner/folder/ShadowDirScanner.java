// Stand-in for the native directory walker behind the newer scanner.folder.DirScanner (in the audio core
// library, which doesn't exist here). A Robolectric shadow: native_scan walks the path with java.io and
// reports to the callbacks it is given, in the order of DirScanner's own callback names: startDirectory
// (path, name, parent path, time in seconds, depth, parent's token), fileFound for each file (path, type
// 8 as dirent's DT_REG, mode, flags 0, size, time in seconds, id 0, name, folder path, extension, folder
// token) and endDirectory (path, token). Folder paths end in '/'. Hidden names (".x") are skipped unless
// native_init asked for them; a folder whose startDirectory gives null is not entered, and a false from a
// callback ends the walk. No more than 31 levels are entered.
package com.lanvobex.audioplayer.scanner.folder;

import com.lanvobex.audioplayer.scanner.DirScannerAPI;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DirScanner.class)
public class ShadowDirScanner {
	private boolean showHidden;

	@Implementation
	protected long native_init(boolean showHiddenPolicy, boolean followFolderSymlinks, boolean returnEmptyFolders, String[] paths) {
		showHidden = showHiddenPolicy;
		return 1;
	}

	@Implementation
	protected void native_release(long handle) {
	}

	@Implementation
	protected int native_scan(long handle, String path, Object callbackCtx, DirScannerAPI.Callbacks callbacks) {
		return native_scan_dir(handle, path, 31, callbackCtx, callbacks);
	}

	@Implementation
	protected int native_scan_dir(long handle, String path, int maxScanDepth, Object callbackCtx, DirScannerAPI.Callbacks callbacks) {
		File dir = new File(path);
		if (!dir.isDirectory()) return -1;
		try {
			walk(callbacks, dir, path.endsWith("/") ? path : path + "/", dir.getParent(), 0, maxScanDepth, null);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** false once a callback asked to stop */
	private boolean walk(DirScannerAPI.Callbacks cb, File dir, String path, String parentPath, int depth, int maxDepth, Object parentToken) throws IOException {
		Object token = cb.startDirectory(path, dir.getName(), parentPath, dir.lastModified() / 1000, depth, parentToken);
		if (token == null) return true;
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				String name = f.getName();
				if (name.startsWith(".") && !showHidden) continue;
				if (f.isDirectory()) {
					if (depth < maxDepth && !walk(cb, f, path + name + "/", path, depth + 1, maxDepth, token)) return false;
					continue;
				}
				int dot = name.lastIndexOf('.');
				String ext = dot > 0 ? name.substring(dot + 1) : "";
				if (!cb.fileFound(path + name, 8, 0x8000 | 0644, 0, f.length(), f.lastModified() / 1000, 0, name, path, ext, token)) return false;
			}
		}
		return cb.endDirectory(path, token);
	}
}

package com.lanvobex.audioplayer.data;

import com.lanvobex.audioplayer.Application;

import java.io.File;

import unnamed.StorageProvider;

/** The device's storages (the primary external storage, then the mounted ones), as folders. */
public final class StorageDirs {
	private StorageDirs() {
	}

	/** @param rescan looks at the mounts again rather than at the last answer */
	public static File[] getDirs(boolean rescan) {
		final String[] paths = StorageProvider.getStorages(Application.getInstance(), rescan);
		final File[] dirs = new File[paths.length];
		for (int i = 0; i < paths.length; i++) dirs[i] = new File(paths[i]);
		return dirs;
	}
}

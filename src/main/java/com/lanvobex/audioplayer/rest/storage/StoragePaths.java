package com.lanvobex.audioplayer.rest.storage;

import com.lanvobex.app.base.BaseApplication;

import unnamed.StorageProvider;

/**
 * The storages' root paths, as the older data helpers walk them.
 */
public final class StoragePaths {
	private StoragePaths() {
	}

	/** The mounted storages' roots, as StorageProvider found them last */
	public static String[] getPaths() {
		return StorageProvider.getStorages(BaseApplication.getInstance(), false);
	}

	/** The path as a prefix of the paths inside it: with a trailing '/' ("/a" gives "/a/") */
	public static String getPathPrefix(String path) {
		return path.endsWith("/") ? path : path + "/";
	}
}

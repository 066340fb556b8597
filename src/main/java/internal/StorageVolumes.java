package internal;

import android.os.storage.StorageVolume;

/**
 * Reads the entries of StorageManager.getStorageVolumes().
 */
public final class StorageVolumes {
	private StorageVolumes() {
	}

	public static StorageVolume from(Object o) {
		return (StorageVolume) o;
	}
}

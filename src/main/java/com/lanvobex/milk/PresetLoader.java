/*
 * Wraps a native preset engine reached through an int handle kept in nativeContext, which must be
 * nonzero before loadPreset is called. loadPreset wraps each nonzero handle that native code
 * returns in a MilkPresetRef. Two @Keep helpers give another installed package's AssetManager or
 * APK path, logging and returning null on any failure. finalize throws if the handle is still
 * nonzero when the object is collected.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import proguard.annotation.Keep;

/**
 * Loads presets through the native context, using resources from other packages.
 */
@Keep
public final class PresetLoader {
	private PackageManager packageManager;
	private Context context;
	
	/**
	 * Native context handle, where 0 means none; it is not assigned anywhere in this class.
	 */
	int nativeContext;

	public PresetLoader(Context aContext) {
		// Keeps the application context rather than the caller's, so the loader does not hold on
		// to an Activity.
		this.context = aContext.getApplicationContext();
		this.packageManager = context.getPackageManager();
	}

	/**
	 * Load preset.
	 * @param paramPath
	 * @param preset_name
	 * @param preset_format
	 * @param preset_flags
	 * @return the loaded preset, or null if loading failed
	 */
	public final MilkPresetRef loadPreset(final String paramPath, final String preset_name, final int preset_format, final int preset_flags) {
		// Loading without a native context is treated as an error.
		if(nativeContext == 0) throw new RuntimeException();
		if(nativeContext != 0) {
			int handle = native_load_preset_by_uri(nativeContext, paramPath, preset_name, preset_format, preset_flags);
			// A 0 handle from native code means the load failed, and null is returned.
			if(handle != 0) {
				return new MilkPresetRef(handle);
			}
		}
		return null;
	}

	private native int native_load_preset_by_uri(int nativeContext, String paramPath, String preset_name, int preset_format, int preset_flags);

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		// A nonzero handle at collection means the native context was not released and cleared
		// first.
		if(nativeContext != 0) throw new RuntimeException("Leaked native_context");
	}

	@Keep
	protected final AssetManager getAssetManagerForPak(String pak) {
		AssetManager assetManager = null;
		try {
			// Throws NameNotFoundException if the package is not installed; this is caught and
			// logged, and null is returned.
			Resources res = packageManager.getResourcesForApplication(pak);
			assetManager = res.getAssets();
		} catch(Exception e) {
			Log.w("PresetLoader", "", e);
		}
		return assetManager;
	}

	@Keep
	protected final String getAPKPathForPak(String pak) {
		String path = null;
		try {
			ApplicationInfo ai = packageManager.getApplicationInfo(pak, 0);
			// publicSourceDir is the path of the package's publicly readable APK.
			path = ai.publicSourceDir;
		} catch(Exception e) {
			Log.w("PresetLoader", "", e);
		}
		return path;
	}
	
	// Native methods
	
	static native int native_create(AssetManager mgr, String cache_dir, String physical_package_path, String asset_package_path, int w, int h, int sample_rate, int n_channels);
	static native void native_release(int native_context); 
	static native boolean native_set_renderer_egl_context(int native_context, int glContext);
}

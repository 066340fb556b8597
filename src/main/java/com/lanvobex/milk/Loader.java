package com.lanvobex.milk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.Keep;

import unnamed.AaTexture;
import unnamed.BitmapHolder;

/** Loads presets and AA images through the native loader */
@Keep
public final class Loader {
	/**
	 * Handle of the native loader; zero means there is no loader, and then every load method
	 * returns null. It must be back to zero before this object is collected, or finalize throws.
	 */
	int nativeLoader;

	protected float aaBlurSaturation;
	protected int aaBlurScaleSize;
	protected float aaBlurIntensity;
	protected int aaBlurLevel;

	private Context context;
	private PackageManager packageManager;


	static native int native_create(AssetManager apkAssets, String apkPath, String pakPath, int gridWidth, int gridHeight, int maxBlurX, int maxBlurY);

	static native void native_release(int nativeContext);

	private static native int native_load_aa(int native_context, Bitmap bitmap,
			int aaBlurLevel, float aaBlurSaturation, float aaBlurIntensity);

	private native int native_load_preset_by_uri(int native_context, String presetURI,
			String zipName, int scale, int aaBlurScaleSize, boolean shortenMilkdrop);

	static native boolean native_set_renderer_egl_context(int nativeContext, int nrLoadingInEGLContext);

	/**
	 * Only the application context is kept, so the loader does not hold on to an activity.
	 */
	public Loader(Context context) {
		this.context = context.getApplicationContext();
		packageManager = this.context.getPackageManager();
	}

	/**
	 * @param shortenMilkdrop we process milkdrop presets: shorten too long names, etc.
	 */
	public final MilkPresetRef loadPreset(String rootPath, String name, int scale, int aaBlurScaleSize, boolean shortenMilkdrop) {
		if (nativeLoader == 0) return null;

		int ref = native_load_preset_by_uri(nativeLoader, rootPath, name, scale, aaBlurScaleSize, shortenMilkdrop);
		// Zero from native means the preset did not load; otherwise the returned ref owns the
		// native preset.
		if (ref != 0) {
			return new MilkPresetRef(ref);
		}

		return null;
	}

	/**
	 * This throws instead of releasing, so a loader dropped with a live native context gets
	 * reported. native_release and zeroing nativeLoader must come first.
	 */
	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		if (nativeLoader != 0) {
			throw new RuntimeException("Leaked native_context");
		}
	}

	@Keep
	protected final AssetManager getAssetManagerForPak(String resPkgName) {
		// Null, after logging, when the package is not installed or its resources cannot be
		// loaded.
		AssetManager am = null;
		try {
			am = packageManager.getResourcesForApplication(resPkgName).getAssets();
		} catch (Exception e) {
			Log.w("Loader", "", e);
		}
		return am;
	}

	@Keep
	protected final String getAPKPathForPak(String resPkgName) {
		String apkPath = null;
		try {
			apkPath = packageManager.getApplicationInfo(resPkgName, 0).publicSourceDir;
		} catch (Exception e) {
			Log.w("Loader", "", e);
		}
		return apkPath;
	}

	/** The holder, when given, takes precedence over aaBitmap and is always recycled afterwards */
	public final AaTexture loadAABitmap(@Nullable Bitmap aaBitmap, @Nullable BitmapHolder holder) {
		// The finally block recycles the holder on every path, the early null return included.
		try {
			if (nativeLoader == 0) return null;

			// A null bitmap, or a failed scale, is still passed on to native_load_aa.
			Bitmap bitmap = holder != null ? holder.getBitmap() : aaBitmap;
			if (bitmap != null) {
				bitmap = scaleBitmap(bitmap);
			}

			int ref = native_load_aa(nativeLoader, bitmap, aaBlurLevel, aaBlurSaturation, aaBlurIntensity);
			if (ref == 0) return null;

			return new AaTexture(ref);
		} finally {
			if (holder != null) {
				holder.recycle();
			}
		}
	}

	/** Copies hardware bitmaps and scales bigger ones down to a square of aaBlurScaleSize (at most 512),
	 * null on failure */
	@Nullable
	private Bitmap scaleBitmap(@NonNull Bitmap src) {
		Bitmap dst = null;
		try {
			// Target edge: aaBlurScaleSize capped at 512, e.g. 1024 -> 512 and 200 -> 200; zero or
			// negative gives 1.
			int sz = aaBlurScaleSize > 0 ? Math.min(512, aaBlurScaleSize) : 1;
			boolean doScale = src.getWidth() > sz || src.getHeight() > sz;

			// If hardware bitmap we need to copy it
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (src.getConfig() == Bitmap.Config.HARDWARE) {
					// Pixels of a hardware bitmap cannot be read directly, so a software ARGB_8888
					// copy is made first. The copy keeps the source size.
					dst = src.copy(Bitmap.Config.ARGB_8888, false);
					if (dst == null) return null;
					src = dst;
				}
			}

			if (doScale) {
				// The result is always sz x sz and the aspect ratio is not kept, e.g. 800x600 with
				// sz 256 gives 256x256.
				dst = Bitmap.createScaledBitmap(src, sz, sz, false);
				if (dst == null) return null;
			} else {
				dst = src;
			}
			return dst;
		} catch (OutOfMemoryError ignore) {
			return null;
		}
	}
}

package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Discovers installed APKs with Milk presets, see {@link #scanApks(Context)}.
 */
public final class MilkPresetScanner {
	/**
	 * Filled by scanApks, which only appends, so calling it twice lists each qualifying package
	 * twice.
	 */
	@NonNull
	public final ArrayList<PresetApk> apks = new ArrayList<>();
	
	/**
	 * Finds APKs with Milk presets ({@link android.content.pm.PackageManager#GET_META_DATA} flag set).
	 */
	public final void scanApks(@NonNull Context context) {
		// Any failure, even one part way through the package list, is only logged, and apks keeps
		// the entries added before it.
		try {
			PackageManager pacman = context.getPackageManager();
			for (ApplicationInfo inf : pacman.getInstalledApplications(PackageManager.GET_META_DATA)) {
				PresetApk pa = createPresetApk(pacman, inf);
				if (pa != null) apks.add(pa);
			}
		} catch (Throwable ex) {
			Log.e("MilkPresetDiscovery", "Failed to scan presets from apks", ex);
		}
	}
	/**
	 * Checks whether the package is a correct Milk Preset APK and returns a {@link PresetApk} if it is, or null otherwise.
	 */
	@Nullable
	private static PresetApk createPresetApk(@NonNull PackageManager pacman, @NonNull ApplicationInfo inf) {
		// Check if APK really has Milk Presets
		final Bundle bundle = inf.metaData;
		final String dir = inf.publicSourceDir;
		
		// A package counts only if its manifest meta-data holds the key
		// com.lanvobex.PowerampVisPresets; the key's value is never read.
		if (bundle != null && bundle.containsKey("com.lanvobex.PowerampVisPresets") && dir != null) {
			final CharSequence label = pacman.getApplicationLabel(inf);
			final String pak = inf.packageName;
			
			File f = new File(dir);
			// The path is later opened to read presets, so the APK must be a readable regular
			// file; otherwise the package is logged and skipped.
			if (f.isFile() && f.canRead() && pak != null && label != null) {
				return new PresetApk(label.toString(), pak, dir);
			} else {
				Log.e("MilkPresetDiscovery", "pak=" + pak + " can't read APK=" + dir);
			}
		}
		return null;
	}
	/**
	 * @return a {@link PresetApk} with given package name or null.
	 */
	@Nullable 
	public static PresetApk findPresetApk(@NonNull Context context, @NonNull String pak) {
		final PackageManager pacman = context.getPackageManager();
		try {
			// Yields null both for an uninstalled package and for an installed one without the
			// preset meta-data key.
			final ApplicationInfo inf = pacman.getApplicationInfo(pak, PackageManager.GET_META_DATA);
			if (inf != null) {
				return createPresetApk(pacman, inf);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return null;
	}
	/**
	 * Discovered APK that has Milk Presets.
	 */
	public final static class PresetApk {
		/**
		 * Label of the APK
		 */
		public final @NonNull String name;
		/**
		 * Package of the APK
		 */
		public final @NonNull String packageName;
		/**
		 * Path of the main APK file.
		 */
		public final @NonNull String path;
		
		public PresetApk(@NonNull String name, @NonNull String packageName, @NonNull String path) {
			this.name = name;
			this.packageName = packageName;
			this.path = path;
		}
		@Override
		public final String toString() {
			return super.toString() + " name=" + name + " pak=" + packageName + " path=" + path;
		}
	}

}

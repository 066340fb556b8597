package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lanvobex.milk.MilkRenderer;

import java.io.File;
import java.io.IOException;

public final class AppCacheDirs {
    public static File cacheRoot;
    public static File albumArtDir;

    public static File selectedAlbumArtDir;

    public static File artistArtDir;

    public static File selectedArtistDir;

    public static File skinsDir;

    /**
     * cacheRoot must be resolved first because every other directory is created under it.
     */
    public static void init(final Context context) {
        cacheRoot = getCacheDir(context);
        albumArtDir = ensureDir(cacheRoot, "album_art");
        selectedAlbumArtDir = ensureDir(cacheRoot, "selected_aa");
        artistArtDir = ensureDir(cacheRoot, "artist_art");
        selectedArtistDir = ensureDir(cacheRoot, "selected_artist");
        skinsDir = ensureDir(cacheRoot, "skins");
        StorageProvider.createMusicDirs(context);
        MilkRenderer.getShaderCacheDir(context);
        MilkUtils.ensureDir(cacheRoot, "milk_presets/");
    }

    @SuppressLint("SdCardPath")
    public static File getCacheDir(final Context context) {
        File dir;
        // The leading underscore keeps this apart from the platform-managed
        // /Android/data/<package>/ directory.
        final String dirString = "/Android/data/_" + context.getPackageName() + "/";
        try {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dirString);
        } catch (final Throwable e) {
            Log.e("AppCacheDirs", "", e);
            // This yields "/sdcard//Android/…". java.io.File collapses the duplicate separator.
            dir = new File("/sdcard/" + dirString);
        }
        return dir;
    }

    /**
     * Creates the directory and its .nomedia file only when the directory was missing. Returns the
     * File whether or not creation succeeded.
     */
    private static File ensureDir(final File root, final String dirName) {
        final File f = new File(root, dirName);
        try {
            if (!f.exists()) {
                Log.w("AppCacheDirs", "Creating dir=" + f);
                f.mkdirs();
                // .nomedia
                final File nomedia = new File(f, ".nomedia");
                if (!nomedia.exists()) {
                    try {
                        nomedia.createNewFile();
                    } catch (final IOException ignored) {
                        Log.e("AppCacheDirs", "failed to create=" + nomedia);
                    }
                }
            }
        } catch (final Exception e) {
            Log.e("AppCacheDirs", "failed to create=" + f, e);
        }
        return f;
    }
}

package unnamed;

import android.content.Context;

import com.lanvobex.milk.NativePresetNamesIterator;

public final class PresetNamesFactory {

    private Context context;

    public PresetNamesFactory(final Context context) {
        this.context = context;
    }

    public static NativePresetNamesIterator getCompiledNamesIterator(boolean isFullResultsPlaylist) {
        return NativePresetNamesIterator.native_get_compiled_names_iterator(isFullResultsPlaylist);
    }

    public static NativePresetNamesIterator getZipNamesIterator(final String zipPath, final String zipSubdir) {
        return NativePresetNamesIterator.native_get_zip_names_iterator(zipPath, zipSubdir, true);
    }

    public static NativePresetNamesIterator getAssetNamesIterator(final String assetDir) {
        // Asset listing reuses the zip iterator, limited to assets/milk_presets/, and passes false
        // where the zip and dir listings pass true.
        return NativePresetNamesIterator.native_get_zip_names_iterator(assetDir, "assets/milk_presets/", false);
    }

    /**
     * The argument goes to the directory iterator, not the zip one.
     */
    public static NativePresetNamesIterator getDirNamesIterator(final String zipFile) {
        return NativePresetNamesIterator.native_get_dir_names_iterator(zipFile, true);
    }
}

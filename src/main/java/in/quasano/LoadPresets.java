/*
 * Copies every file in the "milk_presets" asset folder into a "milk_presets" directory beside the
 * app's external files directory. Load decides whether to copy, load walks the asset list, and
 * write streams one file. A "Loaded" flag in the "Presets" preferences stops repeat copies into an
 * existing directory, and any exception becomes a toast.
 */
package in.quasano;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LoadPresets {

    // Copies the bundled presets from the assets next to the app's external files directory.
    public static void Load(Context context) {
		try {
			// If getExternalFilesDir returns null, getParentFile throws, and the catch below shows
			// the toast.
			File presetsDir = new File(context.getExternalFilesDir(null).getParentFile(), "milk_presets");
			if (presetsDir.exists()) {SharedPreferences preferences= context.getSharedPreferences("Presets", Context.MODE_PRIVATE);
			// The flag is set only after the copy returns, so a failed copy leaves it false and
			// the next call retries.
			if (!preferences.getBoolean("Loaded", false)){load(presetsDir, context);preferences.edit().putBoolean("Loaded", true).apply();}}
			else {presetsDir.mkdirs();load(presetsDir,context);}
		}catch (Exception e){Toast.makeText(context, "Failed to load presets", Toast.LENGTH_LONG).show();}}

		/**
		 * FileOutputStream overwrites same-named files; the first failure stops the remaining
		 * files.
		 */
		private static void load(File presetsDir, Context context) throws Exception {
			AssetManager assets = context.getAssets();
			for (String fileName : assets.list("milk_presets"))
				write(new BufferedOutputStream(new FileOutputStream(new File(
						presetsDir, fileName))), new BufferedInputStream(
						assets.open("milk_presets/" + fileName)));}

		private static void write(OutputStream o, InputStream i) throws IOException {
			try {
			// A zero available() estimate would give an empty buffer, and read would return 0
			// forever; the floor of 1 prevents that.
			byte[] buffer = new byte[Math.max(i.available(), 1)];
			for (int n; (n = i.read(buffer)) != -1; ) o.write(buffer, 0, n);
			} finally {
			// The nested finally closes the output, flushing its buffer, even if closing the input
			// throws.
			try { i.close(); } finally { o.close(); }
			}
		}}

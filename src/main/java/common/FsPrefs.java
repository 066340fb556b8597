package common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;

/**
 * A preference file kept outside SharedPreferences, in the "fsprefs" folder (_u5c5.FsPrefs.dir): entries by path,
 * saved as one "path TAB time" line each.
 */
public final class FsPrefs {
	public final File file;
	/** Whether the callers collect the paths they change for a settings refresh */
	public boolean enabled;
	private final LinkedHashMap<String, FsEntry> entries = new LinkedHashMap<>();
	private boolean dirty;

	public FsPrefs(File file) {
		this.file = file;
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = in.readLine()) != null) {
				int tab = line.lastIndexOf('\t');
				if (tab > 0) {
					String path = line.substring(0, tab);
					entries.put(path, new FsEntry(path, Long.parseLong(line.substring(tab + 1))));
				}
			}
		} catch (IOException | NumberFormatException e) {
			// A missing or broken file starts empty
		}
	}

	/** The entry of path; with create, a missing one is added (now as its time). Null when missing and not created. */
	public synchronized FsEntry getEntry(String path, boolean create) {
		FsEntry entry = entries.get(path);
		if (entry == null && create) {
			entry = new FsEntry(path, System.currentTimeMillis());
			entries.put(path, entry);
			dirty = true;
		}
		return entry;
	}

	/** Writes the entries when any was added since the last save. */
	public synchronized void save() {
		if (!dirty) {
			return;
		}
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try (Writer out = new FileWriter(file)) {
			for (FsEntry entry : entries.values()) {
				out.write(entry.path + '\t' + entry.time + '\n');
			}
			dirty = false;
		} catch (IOException e) {
			Log.e("FsPrefs", "save FAIL file=" + file, e);
		}
	}
}

// Stand-in for the native side of NativePresetNamesIterator (the visualizer library's preset-name
// iterators), which doesn't exist here. A Robolectric shadow: it lists the MilkDrop preset files
// (*.milk) of a directory (sub-directories included, zip files reported through
// native_get_found_zips) or of a zip file, with Java's file and zip classes. The renderer's own
// compiled-in presets don't exist without the native library, so that iterator is empty. The
// shortenMilkdrop flag is not applied: names keep their path relative to the scanned root.
package com.lanvobex.milk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativePresetNamesIterator.class)
public class ShadowNativePresetNamesIterator {
	private static final class Names {
		final ArrayList<String> names = new ArrayList<>();
		final ArrayList<String> zips = new ArrayList<>();
		int pos;
	}

	private static final HashMap<Integer, Names> contexts = new HashMap<>();
	private static int lastContext;

	private static synchronized NativePresetNamesIterator open(Names names) {
		int ctx = ++lastContext;
		contexts.put(ctx, names);
		return new NativePresetNamesIterator(ctx);
	}

	private static synchronized Names get(int ctx) {
		return contexts.get(ctx);
	}

	private static boolean isPreset(String name) {
		return name.toLowerCase(Locale.ROOT).endsWith(".milk");
	}

	private static void listDir(File dir, String prefix, Names res) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			String name = prefix + f.getName();
			if (f.isDirectory()) {
				listDir(f, name + "/", res);
			} else if (isPreset(name)) {
				res.names.add(name);
			} else if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
				res.zips.add(name);
			}
		}
	}

	@Implementation
	public static NativePresetNamesIterator native_get_compiled_names_iterator(boolean shortenMilkdrop) {
		return open(new Names());
	}

	@Implementation
	public static NativePresetNamesIterator native_get_dir_names_iterator(String presetsPath, boolean shortenMilkdrop) {
		Names res = new Names();
		listDir(new File(presetsPath), "", res);
		return open(res);
	}

	/** Entries under projectMGroup (a folder inside the zip, "" for all): presets, and folders as "name/". */
	@Implementation
	public static NativePresetNamesIterator native_get_zip_names_iterator(String zipPath, String projectMGroup, boolean shortenMilkdrop) {
		Names res = new Names();
		String group = projectMGroup == null ? "" : projectMGroup;
		try (ZipFile zip = new ZipFile(zipPath)) {
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
				String name = en.nextElement().getName();
				if (!name.startsWith(group) || name.length() == group.length()) continue;
				name = name.substring(group.length());
				if (name.endsWith("/") || isPreset(name)) res.names.add(name);
			}
		} catch (IOException e) {
			// not a readable zip: no presets
		}
		return open(res);
	}

	@Implementation
	protected static boolean native_has_next(int nativeContext) {
		Names n = get(nativeContext);
		return n != null && n.pos < n.names.size();
	}

	@Implementation
	public static String native_next(int nativeContext) {
		Names n = get(nativeContext);
		return n != null && n.pos < n.names.size() ? n.names.get(n.pos++) : null;
	}

	@Implementation
	protected static synchronized void native_release(int nativeContext) {
		contexts.remove(nativeContext);
	}

	@Implementation
	protected static boolean native_verify(int nativeContext) {
		return get(nativeContext) != null;
	}

	@Implementation
	public static String[] native_get_found_zips(int nativeContext) {
		Names n = get(nativeContext);
		return n == null ? new String[0] : n.zips.toArray(new String[0]);
	}
}

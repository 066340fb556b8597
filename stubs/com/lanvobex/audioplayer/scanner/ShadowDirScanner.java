// Stand-in for the native directory walker behind DirScanner (in the audio core library, which doesn't
// exist here). A Robolectric shadow: native_scan walks the folder with java.io and reports to the
// scanner's own callbacks the way SafDirScanner's Java walk does for document trees: startDirectory and
// endDirectory with the folder path ending in '/', fileFound with the file's path, the index of its
// extension in the list given to native_init (-2 for every file without a list), the track number and
// title read from the name when asked for, its size and its time in seconds. Names ".", ".." and "._*"
// are skipped, and no more than 31 levels are entered. A false from fileFound ends the folder's files (the folder
// tree's and the art cleaner's scanners answer false to every file); its subfolders are still walked.
package com.lanvobex.audioplayer.scanner;

import java.io.File;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DirScanner.class)
public class ShadowDirScanner {
	@RealObject private DirScanner real;
	private String[] exts;
	private boolean parseTrackNumbers;

	@Implementation
	protected int native_init(String[] exts, boolean followLinks, boolean parseTrackNumbers) {
		this.exts = exts;
		this.parseTrackNumbers = parseTrackNumbers;
		return 1;
	}

	@Implementation
	protected int native_scan(int handle, String root) {
		File dir = new File(root);
		walk(dir, root.endsWith("/") ? root : root + "/", 31);
		return 0;
	}

	@Implementation
	protected void native_finalize(int handle) {
	}

	/** false once a callback asked to stop */
	private boolean walk(File dir, String path, int depth) {
		File[] files = dir.listFiles();
		if (files == null) return true;
		Arrays.sort(files);
		boolean wanted = true;
		for (File f : files) {
			String name = f.getName();
			if (name.equals(".") || name.equals("..") || name.startsWith("._")) continue;
			long time = f.lastModified() / 1000;
			if (f.isDirectory()) {
				if (depth <= 0) continue;
				String sub = path + name + "/";
				if (real.startDirectory(sub, time) && !walk(f, sub, depth - 1)) return false;
				if (!real.endDirectory(sub, time)) return false;
				continue;
			}
			int ext = extensionIndex(name);
			if (ext == -1 || !wanted) continue;
			int track = 0;
			String title = null;
			if (parseTrackNumbers) {
				track = trackNumber(name);
				title = title(name);
			}
			wanted = real.fileFound(path + name, ext, track, f.length(), time, title);
		}
		return true;
	}

	private int extensionIndex(String name) {
		if (exts == null) return -2;
		int dot = name.lastIndexOf('.');
		if (dot <= 0 || dot == name.length() - 1) return -1;
		String ext = name.substring(dot + 1);
		for (int i = 0; i < exts.length; i++) {
			if (exts[i] != null && exts[i].equalsIgnoreCase(ext)) return i;
		}
		return -1;
	}

	/** Leading digits of the name ("07 Song.mp3" gives 7), else 10000 */
	private static int trackNumber(String name) {
		int end = 0;
		while (end < name.length() && end < 4 && Character.isDigit(name.charAt(end))) end++;
		return end > 0 ? Integer.parseInt(name.substring(0, end)) : 10000;
	}

	/** The name without its leading digits, spaces and marks, and without its extension ("01 - Intro.mp3" gives "Intro") */
	private static String title(String name) {
		int start = 0;
		while (start < name.length() && (name.charAt(start) < 'A' || name.charAt(start) == '_')) start++;
		int dot = name.lastIndexOf('.');
		return dot > start ? name.substring(start, dot) : dot > 0 ? name.substring(0, dot) : name;
	}
}

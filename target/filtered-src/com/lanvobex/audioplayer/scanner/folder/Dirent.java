package com.lanvobex.audioplayer.scanner.folder;

import common.DirentCompanion;

/**
 * Filled by native_readdir. The field names follow the POSIX dirent and stat structures.
 */
public final class Dirent {
	public static final DirentCompanion Companion = new DirentCompanion();
	public int d_type;  // native type (/usr/include/dirent.h)
	public String d_name;

	public long st_size;
	public long st_mtime;
	public int st_mode;  // native type (/usr/include/stat.h)

	public static final int S_IFREG = 0x8000; // file (mode flag) /usr/include/stat.h
	public static final int S_IFDIR = 0x4000; // directory (mode flag) /usr/include/stat.h

	public static final int DT_REG = 8; // file
	public static final int DT_DIR = 4; // directory
}

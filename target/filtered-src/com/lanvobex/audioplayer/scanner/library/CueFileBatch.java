package com.lanvobex.audioplayer.scanner.library;

import common.CueFolder;

/**
 * CUE file-level overrides (resolved file name, metadata).
 */
public final class CueFileBatch {
	/**
	 * Plain mutable holder; fields are set and read directly, with no checks.
	 */
	public long sourceFileId;
	public String resolvedFileName;
	public String title;
	public String meta;
	public int trackCount;
	public CueFolder cueFolder;
	public String artist;
	public String albumArtist;
	public String album;
	public String genre;
	public String cueFileName;

	/**
	 * trackCount, cueFileName and the numeric fields declared below are not printed.
	 */
	@Override public final String toString() {
		return super.toString() + " sourceFileId=" + sourceFileId + " resolvedFileName=" + resolvedFileName + " title=" + title + " meta=" + meta + " cueFolder=" + cueFolder + "  artist="
				+ artist + " albumArtist=" + albumArtist + " album=" + album + " genre=" + genre;
	}
	public int fileType;
	public long fileSize;
	public int fileIndex;
	public int trackNumber;
	public int discNumber;
	public int sortOrder;
}

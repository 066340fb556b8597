package com.lanvobex.audioplayer.data.cue;

import java.util.ArrayList;
import java.util.List;

/**
 * One FILE of a CUE sheet with its tracks. The scanner resolves it to an audio file on disk (path,
 * name, type); until then only the raw name written in the sheet is known.
 */
public final class CueFile {
	final String rawName;
	final List<CueTrack> tracks = new ArrayList<CueTrack>();
	private String path;
	private String name;
	private int fileType = -1;

	CueFile(String rawName) {
		this.rawName = rawName;
	}

	/** The name as the sheet's FILE line gives it */
	public String getRawName() {
		return rawName;
	}

	public List<CueTrack> getTracks() {
		return tracks;
	}

	/** Forgets the resolved file */
	public void reset() {
		path = null;
		name = null;
		fileType = -1;
	}

	public boolean isResolved() {
		return path != null;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
}

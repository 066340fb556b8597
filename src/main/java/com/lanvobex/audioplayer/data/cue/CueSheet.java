package com.lanvobex.audioplayer.data.cue;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed CUE sheet: its album-level PERFORMER and TITLE and its FILEs.
 */
public final class CueSheet {
	final List<CueFile> files = new ArrayList<CueFile>();
	String performer;
	String title;

	public List<CueFile> getFiles() {
		return files;
	}

	public String getPerformer() {
		return performer;
	}

	public String getTitle() {
		return title;
	}
}

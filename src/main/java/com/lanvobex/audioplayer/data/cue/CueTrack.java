package com.lanvobex.audioplayer.data.cue;

import java.util.ArrayList;
import java.util.List;

/**
 * One TRACK of a CUE sheet's FILE.
 */
public final class CueTrack {
	final int number;
	final List<CueIndex> indices = new ArrayList<CueIndex>();
	String title;
	String performer;

	CueTrack(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public List<CueIndex> getIndices() {
		return indices;
	}

	/** Where the track starts in its FILE, in ms: its INDEX 01, else its first index; -1 without indices */
	public int getStartMs() {
		for (CueIndex index : indices) {
			if (index.number == 1) return index.offsetMs;
		}
		return indices.isEmpty() ? -1 : indices.get(0).offsetMs;
	}

	public String getTitle() {
		return title;
	}

	public String getPerformer() {
		return performer;
	}
}

package com.lanvobex.audioplayer.data.cue;

/**
 * One INDEX line of a CUE sheet's TRACK: its number and its time in the FILE.
 */
public final class CueIndex {
	final int number;
	final int offsetMs;

	CueIndex(int number, int offsetMs) {
		this.number = number;
		this.offsetMs = offsetMs;
	}

	/** The index's time from the FILE's start, in ms */
	public int getOffsetMs() {
		return offsetMs;
	}
}

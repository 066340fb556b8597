package unnamed;

/**
 * An INDEX line of a cue track: "INDEX 01 03:25:50" is index 1 at 3 min 25 s and 50 frames (75
 * frames a second).
 */
public final class CueIndex {
	/** The index number: 0 is the pregap, 1 the start of the track */
	final int frames;
	private final int timeMs;

	CueIndex(int number, int timeMs) {
		this.frames = number;
		this.timeMs = timeMs;
	}

	/** Position in the file, in ms */
	public int getOffsetMs() {
		return timeMs;
	}
}

package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A TRACK entry of a cue sheet: its number, TITLE, PERFORMER and INDEX points.
 */
public final class CueTrack {
	final int number;
	final List<CueIndex> indexes = new ArrayList<CueIndex>();
	private String title;
	private String performer;

	CueTrack(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public List<CueIndex> getIndices() {
		return indexes;
	}

	/**
	 * Where the track starts in the file, in ms: its INDEX 01, or its first index when there is no
	 * INDEX 01; -1 without indices. The scanners take the next track's value less this one as the
	 * track's duration.
	 */
	public int getStartMs() {
		for (CueIndex index : indexes) {
			if (index.frames == 1) return index.getOffsetMs();
		}
		return indexes.isEmpty() ? -1 : indexes.get(0).getOffsetMs();
	}

	public String getTitle() {
		return title;
	}

	public String getPerformer() {
		return performer;
	}

	void setTitle(String title) {
		this.title = title;
	}

	void setPerformer(String performer) {
		this.performer = performer;
	}
}

package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A TRACK entry of a cue sheet: its number, TITLE, PERFORMER and INDEX points.
 */
final class CueTrack {
	final int number;
	final List<CueIndex> indexes = new ArrayList<CueIndex>();
	private String title;
	private String performer;

	CueTrack(int number) {
		this.number = number;
	}

	/**
	 * Where the track starts in the file, in ms: its INDEX 01, or its first index when there is no
	 * INDEX 01. The scanner takes the next track's value less this one as the track's duration.
	 */
	int getNumber() {
		for (CueIndex index : indexes) {
			if (index.frames == 1) return index.getTime();
		}
		return indexes.isEmpty() ? 0 : indexes.get(0).getTime();
	}

	String getTitle() {
		return title;
	}

	String getPerformer() {
		return performer;
	}

	void setTitle(String title) {
		this.title = title;
	}

	void setPerformer(String performer) {
		this.performer = performer;
	}
}

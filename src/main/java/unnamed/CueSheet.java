package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed cue sheet: the album's PERFORMER and TITLE, its FILE entries with their tracks, the year
 * of REM DATE and the genre of REM GENRE.
 */
public final class CueSheet {
	/** Path of the .cue file, or of the audio file an embedded sheet came from */
	String path;
	final List<CueFile> files = new ArrayList<CueFile>();
	/** REM GENRE; the scanner fills it with the source file's genres when the sheet has none */
	String albumTitle;
	/** REM DATE year, 0 when absent */
	int rate;
	private String performer;
	private String title;

	public List<CueFile> getFiles() {
		return files;
	}

	public String getPerformer() {
		return performer;
	}

	public String getTitle() {
		return title;
	}

	void setPerformer(String performer) {
		this.performer = performer;
	}

	void setTitle(String title) {
		this.title = title;
	}
}

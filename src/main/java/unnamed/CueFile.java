package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A FILE entry of a cue sheet and its tracks. A scanner marks it matched once it finds the audio
 * file in the library, and keeps the path, the name found and the extension index.
 */
public final class CueFile {
	/** The name as the sheet gives it */
	String name;
	final List<CueTrack> tracks = new ArrayList<CueTrack>();
	boolean matched;
	String fullName;
	/** Index of the file's extension in AudioExtensions.AUDIO_EXTENSIONS */
	int categoryId;
	String resolvedName;

	CueFile(String name) {
		this.name = name;
	}

	public String getRawName() {
		return name;
	}

	public List<CueTrack> getTracks() {
		return tracks;
	}

	/** Forgets the file found */
	public void reset() {
		matched = false;
		fullName = null;
		resolvedName = null;
		categoryId = -1;
	}

	public boolean isResolved() {
		return matched;
	}

	public String getPath() {
		return fullName;
	}

	/** Marks the file found at this path */
	public void setPath(String path) {
		fullName = path;
		matched = path != null;
	}

	public String getName() {
		return resolvedName;
	}

	public void setName(String name) {
		resolvedName = name;
	}

	public int getFileType() {
		return categoryId;
	}

	public void setFileType(int fileType) {
		categoryId = fileType;
	}
}

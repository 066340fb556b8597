package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A FILE entry of a cue sheet and its tracks. The scanner marks it matched once it finds the audio
 * file in the library, and keeps the path, the name found and the extension index.
 */
final class CueFile {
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
}

/*
 * Picks one cover image per folder from the jpg, png and jpeg files reported to fileFound.
 * coverPath, coverPriority and coverSize hold the current best pick, and each new file either
 * replaces it or leaves it alone. reset clears the pick, so call it before reusing the scanner on
 * another folder.
 */
package unnamed;

import com.lanvobex.audioplayer.scanner.DirScanner;

public final class CoverFileScanner extends DirScanner {
	private static final String[] imageExtensions = { "jpg", "png", "jpeg" };
	private static final int MAX_COVER_SIZE = 4 * 1024 * 1024;

	public String coverPath;
	public int coverPriority;
	private int coverSize;
	private int filesSeen;

	public CoverFileScanner() {
		super(imageExtensions, false, false);
		reset();
	}

	public final void reset() {
		coverPriority = 0;
		coverSize = 0;
		coverPath = null;
		filesSeen = 0;
	}

	@Override
	public final boolean fileFound(final String location, final int i, final int j, final long size,
			final long mtime, final String ext) {
		filesSeen++;
		// Files over 4 MiB are ignored, which also keeps the int cast of size exact.
		if (size <= MAX_COVER_SIZE) {
			final String fileName = DataUtils.getFileName(location);
			// Files named folder*, cover* or albumart* take priority 10, other images of at least 4096 bytes priority 1
			if (((coverPriority < 10) || ((coverPriority == 10) && (size > coverSize)))
					&& ((fileName.regionMatches(true, 0, "folder", 0, 6))
							|| (fileName.regionMatches(true, 0, "cover", 0, 5))
							|| (fileName.regionMatches(true, 0, "albumart", 0, 8)))) {
				// Example: a 5000-byte scan.jpg first gives priority 1, then a 2000-byte Cover.png
				// replaces it, because the name prefix check ignores case and any prefix match
				// beats priority 1.
				coverSize = (int)size;
				coverPriority = 10;
				coverPath = location;
			} else if ((coverPriority == 1) && (size > coverSize)) {
				coverSize = (int)size;
				coverPath = location;
			} else if ((coverPriority == 0) && (size >= 4096)) {
				coverPriority = 1;
				coverSize = (int)size;
				coverPath = location;
			}
		}
		return true;
	}
}

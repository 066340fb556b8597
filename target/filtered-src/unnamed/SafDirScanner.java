package unnamed;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.lanvobex.audioplayer.scanner.DirScanner;

/**
 * Scans a Storage Access Framework document tree for relative paths, reporting through the
 * DirScanner callbacks. Other paths go to the base scanner.
 */
public class SafDirScanner extends DirScanner {
	private Context context;
	private boolean recursive = true;
	private boolean parseTrackNumbers;
	private StringBuilder pathBuffer;

	public SafDirScanner(Context context, String[] exts, boolean parseTrackNumbers) {
		super(exts, true, parseTrackNumbers);
		this.parseTrackNumbers = parseTrackNumbers;
		this.context = context;
	}

	@Override
	public final void scan(String path) {
		if (!SafUtils.isRelativePath(path)) {
			super.scan(path);
			return;
		}
		// Below API 23 a relative path yields no callbacks and no error.
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}

		String[] outBuf = new String[3];
		Uri treeUri = SafUtils.resolveTreeUri(context, path, outBuf);
		String docId = outBuf[2];
		// Unchecked, so callers of scan() get no compile-time warning.
		if (treeUri == null) {
			throw new UriNotFoundException();
		}
		// The buffer always ends with '/', so "Music" becomes "Music/" and child names append
		// directly.
		this.pathBuffer = new StringBuilder();
		pathBuffer.append(path);
		if (!path.endsWith("/")) {
			pathBuffer.append("/");
		}
		// Recursion stops after 31 nested levels. Deeper directories are skipped without start or
		// end callbacks.
		scanSafDirectory(treeUri, docId, 31);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void scanSafDirectory(Uri treeUri, String docId, int maxDepth) {
		boolean stop = false;
		String name;
		int nameLen;
		char include_hidden;
		int dot;
		int i;

		// Every row truncates back to this length, and the final setLength restores it, so the
		// caller's prefix survives recursion.
		int pathLen = this.pathBuffer.length();
		ContentResolver cr = this.context.getContentResolver();
		Uri docChildrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
		Cursor c = cr.query(docChildrenUri, new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
			DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_FLAGS,
			DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE,
			DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null
		);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					this.pathBuffer.setLength(pathLen);
					name = c.getString(1);
					nameLen = name.length();
					// Skip ".", ".." and "._*" entries
					if (nameLen > 0 && name.charAt(0) == '.') {
						if (nameLen == 1) {
							continue;
						} else if (nameLen > 1) {
							include_hidden = name.charAt(1);
							// Other dot names such as ".hidden" are still scanned.
							if ((nameLen == 2 && include_hidden == '.') || include_hidden == '_') {
								continue;
							}
						}
					}
					docId = c.getString(0);
					int flags = c.getInt(2);
					String mimeType = c.getString(3);
					long size = c.getLong(4);
					// Milliseconds to seconds.
					long time = c.getLong(5) / 1000L;
					pathBuffer.append(name);
					if (mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
						if (!this.recursive || maxDepth <= 0) {
							continue;
						}
						pathBuffer.append('/');
						String path = pathBuffer.toString();
						// A false from startDirectory skips descent, but endDirectory is still
						// called. A false from endDirectory ends only this directory's listing.
						if (startDirectory(path, time)) {
							scanSafDirectory(treeUri, docId, maxDepth - 1);
						}
						stop = !endDirectory(path, time);
						if (!stop) {
							continue;
						}
						break;
					}
					// Once fileFound returns false, later files in this directory are not
					// reported.
					if (!stop) {
						int extPos = -1;
						String displayName = null;
						// extPos is the matching index in paths. -1 skips the file. A null list
						// accepts every file with -2.
						if (this.paths != null) {
							String[] exts = this.paths;
							// lastIndexOf(46) finds '.'. Example: "song.MP3" has dot 4, and "mp3"
							// matches because 3+4+1 == 8, ignoring case.
							if ((nameLen = name.length()) != 0 && (dot = name.lastIndexOf(46)) != -1 && dot != nameLen - 1) {
								i = 0;
								for (int count = exts.length; i < count; i++) {
									String ext = exts[i];
									if (ext != null && ext.length() + dot + 1 == nameLen && name.regionMatches(true, dot + 1, ext, 0, ext.length())) {
										extPos = i;
										break;
									}
								}
							}
						} else {
							extPos = -2;
						}
						if (extPos != -1) {
							int trackNumber = 0;
							if (this.parseTrackNumbers) {
								trackNumber = parseTrackNumber(name);
								displayName = name;
								i = 0;
								// Leading characters below 'A' or '_' are stripped. "01 -
								// Intro.mp3" gives "Intro".
								for (int size2 = name.length(); i < size2; ++i) {
									char ch = name.charAt(i);
									if (ch < 'A' || ch == '_') {
										continue;
									}
									break;
								}
								if ((dot = name.lastIndexOf('.')) > 0 && dot > i) {
									displayName = name.substring(i, dot);
								} else if (dot > 0) {
									displayName = name.substring(0, dot);
								}
							}
							stop = !fileFound(this.pathBuffer.toString(), extPos, trackNumber, size, time, displayName);
						}
					}
				}
			} finally {
				c.close();
			}
		}
		this.pathBuffer.setLength(pathLen);
	}

	/**
	 * Returns leading digits ("07 Song" gives 7), else up to 4 digits before the last dot ("Song
	 * 12.mp3" gives 12). Anything over 1000, or no number, gives 10000. A digit run too long for
	 * int throws, so trailing digits are not tried.
	 */
	private static int parseTrackNumber(String displayName) {
		try {
			int len = displayName.length();

			int start = 0;
			while (start < len && Character.isWhitespace(displayName.charAt(start))) {
				start++;
			}

			int end = start;
			while (end < len && Character.isDigit(displayName.charAt(end))) {
				end++;
			}

			if (end > start && end <= len) {
				int value = Integer.parseInt(displayName.substring(start, end), 10);
				if (value <= 1000) {
					return value;
				}
			}

			// Digits directly before the extension
			int dot = displayName.lastIndexOf('.') - 1;
			if (dot >= 0) {
				int start2 = 0;
				for (; start2 < len && dot >= 0; start2++, dot--) {
					char ch = displayName.charAt(dot);
					if (ch < '0' || ch > '9') {
						break;
					}
				}
				if (start2 > 0 && start2 <= 4 && start2 <= len) {
					int value = Integer.parseInt(displayName.substring(dot + 1, dot + 1 + start2), 10);
					if (value <= 1000) {
						return value;
					}
				}
			}
		} catch (NumberFormatException nfe) {
			/* pass */
		}
		return 10000;
	}

	public final class UriNotFoundException extends RuntimeException {
		private static final long serialVersionUID = 196043151530178666L;

		public UriNotFoundException() {
			super();
		}
	}
}

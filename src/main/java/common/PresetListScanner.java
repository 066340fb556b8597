package common;

import android.database.MatrixCursor;

import com.lanvobex.audioplayer.scanner.folder.DirScanner;

import java.util.regex.Matcher;

/**
 * Lists the preset folder's files into a cursor of MilkPresetsFileProvider.COLUMNS (name,
 * modification time in ms as File.lastModified gives it, size); with a matcher, only the files
 * whose name it matches.
 */
public final class PresetListScanner extends DirScanner {
	private final Matcher matcher;
	private final MatrixCursor cursor;

	public PresetListScanner(Matcher matcher, MatrixCursor cursor) {
		super(false, false, false, null);
		this.matcher = matcher;
		this.cursor = cursor;
	}

	@Override
	public boolean fileFound(String path, int type, int mode, int flags, long size, long modified, long fileId,
			String name, String dirPath, String extension, Object dirToken) {
		if (matcher == null || matcher.reset(name).matches()) {
			cursor.newRow().add(name).add(modified * 1000).add(size);
		}
		return true;
	}
}

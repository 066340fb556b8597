/*
 * Maps each URI path onto a single file name directly inside the presets directory resolved in
 * onCreate, which every other method reads. Paths are normalized, and slashes and ".." are
 * removed, before any file is touched. query either returns one row for an exact name or hands a
 * glob-derived matcher to a directory scanner that fills the same cursor. openFile and delete act
 * only on exact names.
 */
package com.lanvobex.audioplayer.data;

import unnamed.PresetScanner;
import common.GlobUtils;
import common.PathUtils;
import common.PresetListScanner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lanvobex.audioplayer.scanner.folder.DirScanner;
import com.lanvobex.utils.TUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Content provider over the Milk presets directory: lists, opens and deletes preset files.
 */
public class MilkPresetsFileProvider extends ContentProvider {
	/**
	 * The exact-match branch of query adds row values in this same order: name, modification time,
	 * size.
	 */
	public static final String[] COLUMNS = {
		"_display_name", "last_modified",
		"_size",
	};

	public File presetDir;

	@Override
	public final boolean onCreate() {
		presetDir = PresetScanner.getPresetsDir(getContext());
		return true;
	}

	@Override
	public final String getType(Uri uri) {
		return null;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		String path = uri.getPath();
		if (path == null) path = "";
		path = PathUtils.normalize(path);

		// An empty path throws instead of returning 0.
		if (TUtils.isEmpty(path)) throw new RuntimeException("bad uri=" + uri);

		// Check for ".." just in case
		path = path.replace("/", "").replace("..", "");

		// Example: "sub/x.milk" becomes "subx.milk", so the lookup stays directly under presetDir.
		File f = new File(presetDir, path);
		if (f.isFile()) {
			// A failed delete, a directory or a missing file all report 0 rows.
			return f.delete() ? 1 : 0;
		}
		return 0;
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new AssertionError("not implemented");
	}

	@Override
	public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath(); //uri should already be decoded
		if (path == null) path = "";
		path = PathUtils.normalize(path);

		if (TUtils.isEmpty(path)) throw new RuntimeException("bad uri=" + uri);

		// Check for ".." just in case
		path = path.replace("/", "").replace("..", "");

		// Converts a mode string such as "r" or "rw" into descriptor flags and throws
		// IllegalArgumentException for unknown modes.
		int m = ParcelFileDescriptor.parseMode(mode);

		File f = new File(presetDir, path);
		return ParcelFileDescriptor.open(f, m);
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);

		String path = uri.getPath(); //uri should already be decoded
		if (path == null) path = "";
		path = PathUtils.normalize(path);
		// An empty path lists every preset.
		boolean wildcard = TUtils.isEmpty(path);

		// Glob characters turn the path into a filename pattern
		Pattern p = null;
		if (!wildcard) {
			// The first glob character found turns the whole path into a regex and ends the loop,
			// so a path ending in "*.milk" switches to the wildcard branch.
			for (int i = 0, len = path.length(); i < len; i ++) {
				char c = path.charAt(i);
				if (c == '*' || c == '?' || c == '{' || c == '[') {
					try {
						p = Pattern.compile(GlobUtils.toRegex(path));
					} catch (Throwable t) {
						throw new IllegalArgumentException("bad selection=" + selection);
					}
					wildcard = true;
					break;
				}
			}
		}
		if (wildcard) { // wildcard
			File d = presetDir;
			// p is null for an empty path, so no filter is passed. Try-with-resources closes the
			// scanner.
			try(DirScanner sc = new PresetListScanner(p != null ? p.matcher("") : null, cursor)) {
				sc.scan(d.getAbsolutePath());
			}
		} else { // exact
			// Check for ".." just in case
			path = path.replace("/", "").replace("..", "");

			File f = new File(presetDir, path);
			// A missing exact name throws rather than returning an empty cursor.
			if (!f.exists()) throw new RuntimeException("file not found path=" + path);
			MatrixCursor.RowBuilder builder = cursor.newRow();
			builder.add(f.getName());
			builder.add(f.lastModified());
			builder.add(f.length());
		}

		// The caller owns and must close the returned cursor.
		return cursor;
	}
}

/*
 * Static helpers for an Android audio player: reshaping path and file-name strings, naming cached
 * album and artist art under the AppCacheDirs folders, building SQL LIKE clauses and unique names,
 * content resolver queries, raw resource reading and asynchronous stream copying. Art cache names
 * come from sanitizeFileName, and clearAlbumArtCache deletes those files and then broadcasts that
 * the cache was cleared. CopyStreamTask runs a CopyJob off the UI thread and then calls its
 * onDone. NativeExtContext wraps a native handle that is released at most once, and several other
 * members call straight into native code.
 */
package com.lanvobex.audioplayer.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.storage.StoragePaths;
import com.lanvobex.audioplayer.scanner.DirScanner;
import com.lanvobex.audioplayer.widget.listwrappers.tasks.ProgressTask;

import unnamed.AppCacheDirs;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	/**
	 * Matches any character outside word characters, space, underscore, hyphen, digits and the
	 * symbols $ @ ! = . , so a separator such as '/' becomes '_': "A/B - X" gives "A_B - X".
	 */
	private static final Pattern ILLEGAL_FILE_CHARS_PATTERN = Pattern.compile("[^\\w _\\-\\d\\$\\@\\!\\=\\.\\,]");
	public static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");
	public static final Pattern EQUALS_PATTERN = Pattern.compile("=");

	public static String sanitizeFileName(final String file) {
		final Matcher matcher = ILLEGAL_FILE_CHARS_PATTERN.matcher(file);
		return matcher.replaceAll("_");
	}

	public static String getFileName(String path) {
		// A backslash is only looked for when the path has no '/', so "C:\a\b.mp3" gives "b.mp3",
		// and a path with neither separator comes back unchanged.
		int ind = path.lastIndexOf('/');
		if (ind == -1) {
			ind = path.lastIndexOf('\\');
		}
		if (ind != -1) {
			path = path.substring(ind + 1);
		}
		return path;
	}

	/**
	 * Unlike getFileName, a single trailing '/' is ignored: "/music/rock/" gives "rock" and
	 * "/music/rock" gives "rock".
	 */
	public static String getLastPathComponent(String path) {
		int ind = path.lastIndexOf('/');

		if (ind != -1) {
			int end = path.length();

			// handle possibly trailing /

			if (ind == end - 1) {
				end--;
				// Searching from end - 1 skips the trailing slash; if there is no earlier slash,
				// ind becomes -1 and the substring starts at 0.
				ind = path.lastIndexOf('/', end - 1);
			}
			path = path.substring(ind + 1, end);
		}


		return path;
	}

	public static String getDirPath(String path) {
		final int ind = path.lastIndexOf('/');

		// The result keeps its trailing '/': "/music/a.mp3" gives "/music/". A slash at index 0 or
		// 1, or no slash at all, leaves the path unchanged.
		if (ind > 1) {
			path = path.substring(0, ind + 1);
		}

		return path;
	}

	public static String removeExtension(String str) {
		final int ind = str.lastIndexOf('.');
		// A dot at index 0 or 1 is not treated as an extension, so ".mp3" and "a.b" stay whole
		// while "song.mp3" becomes "song".
		if (ind > 1) {
			str = str.substring(0, ind);
		}
		return str;
	}

	public static String getExtension(String str) {
		int pos = str.lastIndexOf('.');
		// Uses the same index rule as removeExtension, and the result includes the dot: "song.mp3"
		// gives ".mp3", while "a.b" gives "".
		if (pos > 1) {
			str = str.substring(pos, str.length());
		} else {
			str = "";
		}
		return str;
	}

	public static String getArtCachePath(String artist, String album) {
		// Null when AppCacheDirs.selectedAlbumArtDir is null or both artist and album are empty. The name is "album -
		// artist.jpg", sanitized.
		return AppCacheDirs.selectedAlbumArtDir != null && (!TextUtils.isEmpty(artist) || !TextUtils.isEmpty(album)) ? 
// @formatter:off
				new StringBuilder(AppCacheDirs.selectedAlbumArtDir.getAbsolutePath()).append('/').
				append(Utils.sanitizeFileName(album + " - " + artist)).append(".jpg").toString() : null;
// @formatter:on
	}

	/**
	 * Builds albumArtDir + "/" + sanitized path + ".jpg", or returns null when that directory is
	 * not set.
	 */
	public static File getCacheArtFile(String path) {
		return AppCacheDirs.albumArtDir != null ?
				// @formatter:off
				new File(new StringBuilder(AppCacheDirs.albumArtDir.getAbsolutePath()).append('/').append(Utils.sanitizeFileName(path)).
				append('.').append("jpg").toString())
				// @formatter:on
		:
				null;
	}

	/**
	 * Same naming as getCacheArtFile, but placed under artistArtDir.
	 */
	public static File getCacheArtFileAlt(String path) {
		return AppCacheDirs.artistArtDir != null ?
				// @formatter:off
				new File(new StringBuilder(AppCacheDirs.artistArtDir.getAbsolutePath()).append('/').append(Utils.sanitizeFileName(path)).
				append('.').append("jpg").toString())
				// @formatter:on
		:
				null;
	}

	public static String composeTitle(final String title, final String artist, final String album) {
		String result = null;

		// With no artist or album, only a title longer than 20 characters that contains '-' is
		// returned; any other title gives null.
		if (TextUtils.isEmpty(artist) && TextUtils.isEmpty(album)) {
			if (title != null && title.length() > 20 && title.contains("-")) {
				result = title;
			}
		} else {
			if (TextUtils.isEmpty(artist)) {
				result = album + " - " + title;
			} else {
				// With an artist, the title is dropped: album "Q" and artist "R" give "Q - R", and
				// no album gives just "R". Without an artist, album "Q" and title "T" give "Q -
				// T".
				result = TextUtils.isEmpty(album) ? artist : album + " - " + artist;
			}
		}
		return result;
	}

	/**
	 * Modifies where and args. If input string is empty do nothing.
	 */
	public static void buildLikeClause(final CharSequence input, final String[] columns, final StringBuilder where, final ArrayList args) {
		if (input == null || input.length() == 0) {
			return;
		}

		// Words are split on single spaces, so two spaces in a row yield an empty word whose
		// pattern "%%" matches any value.
		final String[] searchWords = input.toString().split(" ");
		final java.text.Collator c = java.text.Collator.getInstance();
		c.setStrength(java.text.Collator.PRIMARY);

		for (int j = 0; j < searchWords.length; j++) {
// @formatter:off
			args.add("%" + searchWords[j].replace("\\", "\\\\").
											replace("%", "\\%").
											replace("_", "\\_")
					 + "%");
// @formatter:on
		}

		// The columns are joined with || so each word may match across their concatenation, e.g.
		// "title||artist LIKE ? ESCAPE '\'".
		final StringBuilder clause = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			clause.append(columns[i]);
			if (i < columns.length - 1) {
				clause.append("||");
			}
			else {
				clause.append(" LIKE ? ESCAPE '\\'");
			}
		}
		final StringBuilder specificWhere = clause;
		// The clause is repeated once per word and joined with AND, so "a b" adds two placeholders
		// in the same order as the two args. No leading AND is written, so any existing text in
		// where must already allow it to be appended.
		for (int i = 0; i < searchWords.length; i++) {
			if (i != 0) {
				where.append(" AND ");
			}
			where.append(specificWhere);
		}
	}

	public static final byte[] readRawResource(Context context, int resId) {
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(resId);
			ReadableByteChannel ch = Channels.newChannel(is);

			// @formatter:off
			ByteBuffer buffer = ByteBuffer.allocate(10 * 1024);
			//@formatter:on
			
			while (true) { 
				final int readBytes = ch.read(buffer);
				if (readBytes == -1)
					break;

				// The buffer is doubled whenever less than 10 KB of space is left, so each read
				// has room. For example, 4 KB read into 10 KB leaves 6 KB, and the buffer grows to
				// 20 KB with the 4 KB copied over.
				if (buffer.remaining() < 10 * 1024) { // less than block size remaining, grow the buffer
					// @formatter:off
					ByteBuffer newBuf = ByteBuffer.allocate(buffer.capacity() * 2);
					//@formatter:on

					buffer.flip();
					newBuf.put(buffer);
					buffer = newBuf;
				}
			}
			// position() is the total byte count read, and the data is copied from offset 0. Any
			// IOException returns null instead.
			final byte[] bytes = new byte[buffer.position()];
			buffer.position(0);
			buffer.get(bytes);
			return bytes;
		} catch (IOException e) {
			Log.e("Utils", "e", e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException exception) {
				}
			}
		}
	}

	/**
	 * Returns the chosen column of the first row. It gives null if there is no cursor, no row, or
	 * if any Throwable is thrown, which is logged.
	 */
	public static String queryColumnString(Context context, Uri uri, String column) {
		String result = null;
		try {
			Cursor c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					result = c.getString(0);
				}
				c.close();
			}
		} catch (Throwable th) {
			Log.w("Utils", "", th);
		}
		return result;
	}

	/**
	 * Returns at once; the copy runs in CopyStreamTask, which closes both streams and then runs
	 * onDone on completion.
	 */
	public static void copyStreamAsync(Activity activity, String progressMessage, InputStream input, OutputStream out, Runnable onDone) {
		final CopyStreamTask.CopyJob job = new CopyStreamTask.CopyJob();
		job.input = input;
		job.output = out;
		job.onDone = onDone;
		new CopyStreamTask(activity, progressMessage).execute(new CopyStreamTask.CopyJob[] { job });
	}

	public static void clearAlbumArtCache(final boolean onlyInternal, final boolean cleanUserDefinedArt) {
		if (onlyInternal && AppCacheDirs.albumArtDir != null) {
			// The filter deletes each .jpg file as it is visited and rejects every file, so
			// listFiles is used only for its iteration and its result is discarded.
			AppCacheDirs.albumArtDir.listFiles(new FileFilter() {

						@Override
						public boolean accept(File file) {
							if (file.getName().endsWith(".jpg")) {
								file.delete();
							}
							return false;
						}

					});
		}
		if (cleanUserDefinedArt) {
			if (AppCacheDirs.selectedAlbumArtDir != null) {
				AppCacheDirs.selectedAlbumArtDir.listFiles(new FileFilter() {

							@Override
							public boolean accept(File file) {
								if (file.getName().endsWith(".jpg")) {
									file.delete();
								}
								return false;
							}

						});
			}
			// Walks every storage path and deletes each file named albumart.pamp; fileFound always
			// returns false.
			final DirScanner ds = new DirScanner(new String[] { "pamp" }, true, false) {

				@Override
				public boolean fileFound(String path, int type, int level, long size, long dateModified, String jsonData) {
					if ("albumart.pamp".equals(getFileName(path))) {
						final File file = new File(path);
						file.delete();
					}
					return false;
				}

			};
			for (String folder : StoragePaths.getPaths()) {
				ds.scan(folder);
			}
		}
		// The broadcast is sent after the deletions whatever the flags were, including when
		// nothing was deleted.
		Application.getInstance().sendBroadcast(new Intent("com.lanvobex.audioplayer.BROADCAST_CLEARED_ALBUM_ART_CACHE"));
	}

	public static final class CopyStreamTask extends ProgressTask {
		public CopyStreamTask(Activity activity, String progressMessage) {
			super(activity, progressMessage, 0, null, null);
			progressStyle = 0;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return copyStream((CopyJob[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			final CopyJob result = (CopyJob) o;
			super.onPostExecute(result);
			// onDone runs after the base post-execute handling and is cleared so a second call
			// cannot run it again; it still runs when the copy failed, because copyStream always
			// returns the job.
			if (result.onDone != null) {
				result.onDone.run();
				result.onDone = null;
			}
		}

		/**
		 * Only the first job is copied, in 16 KB chunks, until read returns -1. Errors are logged
		 * rather than thrown.
		 */
		private static CopyJob copyStream(CopyJob... params) {
			final CopyJob job = params[0];
			try {
				final byte[] buf = new byte[0x4000];
				while (true) {
					final int readBytes = job.input.read(buf);
					if (readBytes == -1)
						break;
					job.output.write(buf, 0, readBytes);
				}
			} catch (Exception exception) {
				Log.e("Utils", "", exception);
			} finally {
				// Output is closed before input, and each close swallows its own IOException so
				// the other still runs.
				try {
					job.output.close();
				} catch (IOException e) {
				}
				try {
					job.input.close();
				} catch (IOException e) {
				}
			}
			return job;
		}

		public static final class CopyJob {
			InputStream input;
			OutputStream output;
			Runnable onDone; // on UI thread
		}
	}

	public static String nextUniqueName(RestProvider provider, String prefix, String table) {
		prefix += " ";
		String numCol = "SUBSTR(name, " + (prefix.length() + 1) + ")";
		// SUBSTR is 1-based, so prefix.length() + 1 starts just after "prefix ". For prefix "List"
		// the highest of "List 2" and "List 7" is found by integer value, giving "List 8"; with no
		// match the result is "List 1".
		Cursor c = provider.rawQueryWithArgs("SELECT " + numCol + " FROM " + table + " WHERE name LIKE ? COLLATE NOCASE " + "ORDER BY CAST(" + numCol +
				" AS INTEGER) DESC LIMIT 1", new String[] { prefix + "%" });
		if (c != null) {
			try {
				if (c.moveToNext()) {
					return prefix + (c.getInt(0) + 1);
				}
			} finally {
				c.close();
			}
		}
		return prefix + "1";
	}

	public static File findLongestMatchingFile(File[] files, String path) {
		File result = null;
		int max = -1;
		for (File file : files) {
			final String filePath = file.getAbsolutePath();
			// Matches when path begins with the file's path, ignoring case; a file path longer
			// than path never matches. For files /storage and /storage/emulated and path
			// /storage/emulated/0/a.mp3, the longer one wins. Returns null if none match.
			if (path.regionMatches(true, 0, filePath, 0, filePath.length()) &&
					(max == -1 || filePath.length() > max)) {
				max = filePath.length();
				result = file;
			}
		}
		return result;
	}

	public static boolean allZero(long[] ids) {
		boolean result = true;
		// Returns true for an empty array as well as for one with only zeros.
		for (long id : ids) {
			if (id != 0) {
				result = false;
				break;
			}
		}
		return result;
	}

	public static boolean isExternalVolumeScanned(Context context) {
// @formatter:off
		Cursor cursor = queryResolver(context, MediaStore.getMediaScannerUri(), new String[]{ "volume" });
// @formatter:on
		boolean result = false;
		if (cursor != null) {
			// The media scanner URI reports the volume currently being scanned, so this is true
			// only when exactly one row names "external".
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;

	}

	/**
	 * Returns null when there is no resolver or the query throws UnsupportedOperationException;
	 * the caller must close a non-null cursor.
	 */
	private static Cursor queryResolver(Context context, Uri uri, String[] projection) {
		Cursor cursor = null;
		try {
			final ContentResolver resolver = context.getContentResolver();
			if (resolver != null) {
				cursor = resolver.query(uri, projection, null, null, null);
			}
		} catch (UnsupportedOperationException ex) {
		}
		return cursor;
	}

	/**
	 * Finds the paths not nested in other paths
	 * @param files paths to handle
	 * @return top-level paths if nested or duplicate paths are present, input paths otherwise
	 */
	public static String[] getTopLevelPaths(File[] files) {
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = files[i].getAbsolutePath();
		}
		return removeNestedPaths(paths);
	}

	public static String[] removeNestedPaths(String[] paths) {
		// add to sorted set to remove duplicates 
		TreeSet<String> sortedSet = new TreeSet<String>();
		for (String path1 : paths) {
			boolean foundPrefix = false;
			for (String path2 : paths) {
				// Identical entries skip each other, so duplicates survive this loop and are then
				// merged by the TreeSet.
				if (path1.equals(path2)) {
					continue;
				} else if (path1.startsWith(StoragePaths.getPathPrefix(path2))) {
					foundPrefix = true;
					break;
				}
			}
			if (!foundPrefix) {
				sortedSet.add(path1);
			}
		}

		// A new sorted array is built only when entries were removed; otherwise the input array is
		// returned as is, in its original order.
		if (sortedSet.size() != paths.length) {
			paths = new String[sortedSet.size()];
			sortedSet.toArray(paths);
		}

		return paths;
	}

	public static native boolean native_file_exists(String file);

	public static native int native_find_in_array(long[] array, long value);

	private static native int native_get_ext(int handle, String filePath, boolean create);

	private static native int native_init_ext_context(String[] paths);

	private static native void native_release_ext_context(int handle);

	public static native int native_get_fd(FileDescriptor fd);

	public static native void native_scan_mnt(String mntPath, ArrayList result);

	public static native int native_get_fat_volume_id(String path);

	/**
	 * The id of the volume holding path, as the folders table's volume_id keeps it.
	 */
	public static int getVolumeId(String path) {
		return native_get_fat_volume_id(path);
	}

	/**
	 * Holds a native handle from native_init_ext_context that must be passed back to
	 * native_get_ext and freed through release.
	 */
	public static final class NativeExtContext {
		private int handle;

		public NativeExtContext(String[] paths) {
			handle = native_init_ext_context(paths);
		}

		public final int getExtCreating(String filePath) {
			// Same lookup as getExt, but passes create as true.
			return native_get_ext(handle, filePath, true);
		}

		public final int getExt(String filePath) {
			return native_get_ext(handle, filePath, false);
		}

		public final void release() {
			// The handle is zeroed after freeing, so repeated calls and a later finalize do
			// nothing.
			if (handle != 0) {
				native_release_ext_context(handle);
				handle = 0;
			}
		}

		@Override
		protected final void finalize() throws Throwable {
			// Frees the native handle if release was never called before the object is collected.
			release();
			super.finalize();
		}
	}
}

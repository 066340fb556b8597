/*
 * Finds storage volumes and music folders on the device and exposes them as a "storages" source
 * that can be queried. Mount points come from the primary storage path, then filtered /proc/mounts
 * entries (with a registry scan of /mnt/ if reading fails), then volume infos on API 23 and later.
 * They are cut down to readable, de-duplicated paths, and getStorages caches that list in a static
 * field until a rescan is asked for. getStorageFolders and getFolders build folder lists joined by
 * the path separator from those mounts, while getUnmountedStorages compares a cached scan of
 * /storage/ against the mounted list.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;

@SuppressLint("SdCardPath")
public final class StorageProvider extends LibrarySource {

	/**
	 * Default primary storage path; defaultStoragePaths captures its value at class
	 * initialization, so reassigning this field later leaves that array unchanged.
	 */
	public static String sdcardPath = "/mnt/sdcard";
	public final Uri storageUri;
	public final Uri storagesUri;
	public static final String[] defaultStoragePaths = {sdcardPath};
	/**
	 * Splits path lists joined by the platform path separator, such as the string built by
	 * getStorageFolders.
	 */
	public static final Pattern pathSeparatorPattern = Pattern.compile(File.pathSeparator);
	/**
	 * Holds six placeholders, bound positionally in the column order written here.
	 */
	public static String audioFilesSelection = "is_alarm = ? AND is_music = ? AND is_notification = ? AND is_podcast = ? AND is_ringtone = ? AND mime_type = ?";

	/**
	 * Returned by buildQuery as the projection, whatever projection was requested.
	 */
	private static final String[] idProjection = {"_id"};
	/**
	 * Column that the LIKE clauses in buildQuery match against.
	 */
	private static final String[] pathProjection = {"path"};

	private final static Pattern commentPattern = Pattern.compile("^\\s*#");
	/**
	 * After the "dev_mount" keyword, captures the next token, the mount point without any
	 * ":suffix", and the following token.
	 */
	private final static Pattern devMountPattern = Pattern.compile("^\\s*dev_mount\\s+(\\S+)\\s+(\\S+?)(?::\\S+)?\\s+(\\S+)");

	public StorageProvider(@NonNull final RestLibrary r) {
		super(r);
		// Both URIs extend the library root with one encoded segment, e.g. root plus "/storage".
		this.storageUri = r.rootUri.buildUpon().appendEncodedPath("storage").build();
		this.storagesUri = r.rootUri.buildUpon().appendEncodedPath("storages").build();
	}

	@Override
	public final void registerUris(final UriHandler.UriRegistry uriRegistry) {
		// Registers both path segments with this source under distinct match codes, used as given.
		uriRegistry.addUri("storage", 400, this);
		uriRegistry.addUri("storages", 268435857, this);
	}

	@Override
	public final Uri getParentUri(final Uri data) {
		// Throws unconditionally, like the title, plurals and icon getters below; this source
		// supplies none of these values, so they must not be called on it.
		throw new AssertionError();
	}

	@Override
	public final Uri getRootUri(final Uri data) {
		throw new AssertionError();
	}

	@Override
	public final int getTitleRes() {
		throw new AssertionError();
	}

	@Override
	public final int getPluralsRes() {
		throw new AssertionError();
	}

	@Override
	public final int getIconAttr() {
		throw new AssertionError();
	}

	@Override
	public final Uri getContentUri() {
		// Delegates to the owning library's content URI.
		return library.getContentUri();
	}

	/**
	 * Creates the app-specific Music directory on external storage: API 19+ asks for every volume,
	 * older versions only the primary one. Null entries (unavailable volumes) are skipped, the
	 * mkdirs result is not checked, and a failure on one directory is logged without stopping the
	 * rest.
	 */
	public static void createMusicDirs(final Context context) {
		File[] musicDirs = null;
		try {
			if (Build.VERSION.SDK_INT >= 19)
				musicDirs = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
			else
				musicDirs = new File[]{context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)};
		} catch (final Throwable ex) {
			Log.e("RestStorages", "", ex);
		}
		if (musicDirs != null) {
			for (final File f : musicDirs) {
				if (f != null)
					try {
						f.mkdirs();
					} catch (final Exception ex) {
						Log.e("RestStorages", "failed to create=" + f, ex);
					}
			}
		}
	}

	/**
	 * Provides list of standard folders for music files
	 *
	 * @param context Application context
	 * @return absolute folder paths joined by the path separator
	 */
	public static String getStorageFolders(final Context context) {
		// Candidate folder names probed under each secondary storage; the inner loop below indexes
		// all five.
		final String[] folders = {"Music", "MusicFolders", "MP3", "music", "mp3"};
		final StringBuilder paltBuilder = new StringBuilder();
		File externalStorage = null;
		// Case-insensitive set of canonical paths, so a folder reached through a symlink or with
		// different letter case is appended only once.
		final TreeSet<String> uniqueSorted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		try {
			externalStorage = Environment.getExternalStorageDirectory();
		} catch (final Throwable ex) {
			Log.e("RestStorages", "", ex);
		}
		if (externalStorage != null) {
			try {
				// If canonicalization fails, the unresolved path is kept for both the output and
				// the comparison with mount paths.
				externalStorage = externalStorage.getCanonicalFile();
			} catch (final IOException e1) {
				e1.printStackTrace();
			}
			// The primary storage root goes first, whether or not it holds music folders, and is
			// not entered into the dedupe set.
			paltBuilder.append(externalStorage.getAbsolutePath()).append(File.pathSeparatorChar);
			// get different storage folders excluding external storage
			final String[] storages = getStorages(context, false);
			final StringBuilder builder = new StringBuilder();
			for (final String storage : storages) {
				if ((storage != null)
					&& !(storage.equals(externalStorage.getAbsolutePath()))
					// exclude default storage path
					&& !"/storage/emulated/legacy".equalsIgnoreCase(storage)
					// exclude hardcoded obscure related path
				)
					for (int j = 0; j < 5; j++) {
						final String f = folders[j];
						builder.setLength(0);
						// E.g. storage "/storage/ext" and "Music" give "/storage/ext/Music/"; that
						// form, with its trailing separator, is appended, while dedupe uses the
						// canonical path.
						builder.append(storage)
							.append(File.separatorChar)
							.append(f)
							.append(File.separatorChar);
						final File folder = new File(builder.toString());
						try {
							// append existing folder to result path
							final String canonical = folder.getCanonicalPath();
							if (folder.exists() && uniqueSorted.add(canonical)) {
								paltBuilder.append(builder)
									.append(File.pathSeparatorChar);
							}
						} catch (final IOException e) {
							Log.e("RestStorages", "", e);
						}
					}
			}
		}
		// Adds the app-specific Music directories, deduplicated against the folders found above
		// and appended without a trailing separator.
		File[] musicDirs = null;
		try {
			if (Build.VERSION.SDK_INT >= 19)
				musicDirs = context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
			else
				musicDirs = new File[]{context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)};
		} catch (final Throwable ex) {
			Log.e("RestStorages", "", ex);
		}
		if (musicDirs != null) {
			for (final File f : musicDirs) {
				if (f != null)
					try {
						final String canonical = f.getCanonicalPath();
						if (f.exists()
							&& uniqueSorted.add(canonical)) {
							paltBuilder.append(f.getAbsolutePath())
								.append(File.pathSeparatorChar);
						}
					} catch (final IOException ex) {
						Log.e("RestStorages", "", ex);
					}
			}
		}
		// Strips the final separator, e.g. "/a:/b:" becomes "/a:/b"; an empty builder yields an
		// empty string.
		if (paltBuilder.length() > 0) {
			// Remove last used path separator
			if (paltBuilder.charAt(paltBuilder.length() - 1) == File.pathSeparatorChar)
				paltBuilder.setLength(paltBuilder.length() - 1);
		}

		return paltBuilder.toString();
	}

	/**
	 * A null or empty list falls back to getStorageFolders; the string is split on the path
	 * separator and the parts go through DataUtils.removeRedundantPrefixes, whose result is
	 * returned.
	 */
	public static String[] getFolders(final Context context, String delimitedFolnames) {
		if (TextUtils.isEmpty(delimitedFolnames)) {
			// Fall back to detected music folders
			delimitedFolnames = getStorageFolders(context);
		}
		Log.w("RestStorages", "Using folders=" + delimitedFolnames);
		final String[] folders = StorageProvider.pathSeparatorPattern.split(delimitedFolnames);
		return DataUtils.removeRedundantPrefixes(folders);
	}

	@Override
	public final String[] buildQuery(
		final Uri data,
		final SQLiteQueryBuilder qb,
		final String where,
		final StringBuilder wb,
		final ArrayList<String> filterArgs, final String[] projection) {
		// Turns the caller's where text into LIKE clauses over the path column, appended to wb
		// with their values in filterArgs.
		qb.setTables("storages");
		RestLibrary.appendLikeClauses(where, pathProjection, wb, filterArgs);
		return idProjection;
	}

	/**
	 * Filled once by getKitKatVolumes and never reset, so volumes that appear later are not seen.
	 */
	private static SortedSet kitKatVolumes = null;

	@NonNull
	public static TreeSet getUnmountedStorages(final Context context, final boolean forFilemanager) {
		final String[] storages = getStorages(context, false);
		final TreeSet<String> unmountedStorages = new TreeSet<>(new DataUtils.ReverseCaseInsensitiveComparator());
		for (final String kitkatVolume : (Set<String>) getKitKatVolumes(context)) {
			final File kitkatDir = new File(kitkatVolume);
			// A directory that exists and equals a mount path is skipped; one that does not exist
			// always counts as unmounted. For example, "/storage/x/" compares as "/storage/x",
			// since File drops the trailing slash, and gets its slash back for output.
			if (kitkatDir.exists()) {
				// Skip mounted kitkat volumes
				boolean m = false;
				for (final String sf0 : storages) {
					if (sf0.equals(kitkatDir.getAbsolutePath())) {
						m = true;
						break;
					}
				}
				if (m)
					continue;
			}
			final String kitkatDirPath = DataUtils.withTrailingSlash(kitkatDir.getAbsolutePath());
			if (!unmountedStorages.contains(kitkatDirPath)) {
				if (forFilemanager)
					unmountedStorages.add(kitkatDirPath.toLowerCase(Locale.ROOT));
				else
					unmountedStorages.add(kitkatDirPath);
			}
		}
		String sdStorage = Environment.getExternalStorageState();
		// in case of primary storage folder is missing
		if (!Environment.MEDIA_MOUNTED.equals(sdStorage)
			&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdStorage)) {
			String path = null;
			try {
				path = DataUtils.withTrailingSlash(Environment.getExternalStorageDirectory().getAbsolutePath());
			} catch (final Throwable ex) {
				Log.e("RestStorages", "", ex);
			}
			if ((path != null) && !unmountedStorages.contains(path)) {
				if (forFilemanager)
					unmountedStorages.add(path.toLowerCase(Locale.ROOT));
				else
					unmountedStorages.add(path);
			}
		}
		Log.w("RestStorages", "unmountedStorages=" + Arrays.toString(unmountedStorages.toArray(new String[unmountedStorages.size()])));
		return unmountedStorages;
	}

	private static String[] scanMountPoints(final Context context) {
		final ArrayList<String> mountsArr = new ArrayList<String>(10);

		// Existing primary storage paths
		try {
			mountsArr.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		} catch (final Throwable ex) {
			Log.e("RestStorages", "", ex);
		}

		final Pattern mySpace = Pattern.compile(" ");
		// Residual folders on Root Fs
		final Pattern restrictedFolders = Pattern.compile("^/$"
				+ "|^/(?:dev|data|proc|cache|vendor|odm|dsp|product|version|preinstall|preload|persist|system|sys|sns|mpt|cust|efs|pds|acct|osh|oem|mnt/asec|mnt/obb|mnt/idd|mnt/\\.lfs|firmware|lta-label|\\.)(?:/|$)"
				+ "|/Android/obb$");

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = br.readLine()) != null) {
				// Fields are space separated; a limit of four keeps options and the trailing
				// fields together, e.g. "/dev/block/vold/179:1 /mnt/ext vfat rw,dirsync 0 0".
				// Lines with fewer fields are skipped.
				final String[] tokens = mySpace.split(line, 4);
				final Matcher m = restrictedFolders.matcher("");
				if (tokens.length < 4)
					continue;
				final String dev = tokens[0];
				final String path = tokens[1];
				final String type = tokens[2];
				final String properties = tokens[3];
				// Keeps only vold, fuse or absolute-path devices, which drops pseudo filesystems
				// such as proc.
				if (!((dev != null)
						&& (dev.contains("vold")
						|| dev.contains("fuse")
						|| dev.startsWith("/"))))
					continue;
				if (TextUtils.isEmpty(path))
					continue;
				if ("tmpfs".equals(type))
					continue;
				// Accepts vfat, nfs, sdcardfs or ext* types, or any other type whose options start
				// with "rw,"; tmpfs is rejected before this check and fuse.hwvefs after it, even
				// when read-write.
				if (!("vfat".equals(type)
						|| "nfs".equals(type)
						|| "sdcardfs".equals(type)
						|| ((type != null)
						&& type.startsWith("ext")
				)
						|| ((properties != null)
						&& properties.startsWith("rw,")
				)
					))
					continue;
				if ((type != null) && type.startsWith("fuse.hwvefs"))
					continue;
				if (m.reset(path).find())
					continue;
				mountsArr.add(path);
			}
		} catch (final Exception e) {
			Log.e("RestStorages", "failed to read /proc/mounts, scanning /mnt/ only", e);
			try {
				// Falls back to the registry from the context's system service to register /mnt/
				// with mountsArr; if that also fails, only the error is logged.
				final ProviderRegistry pr = (ProviderRegistry) context.getSystemService("__DataHostUtils");
				pr.register("/mnt/", mountsArr);
			} catch (final Throwable ex) {
				Log.e("RestStorages", "failed to scan /mnt/", ex);
			}
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (final IOException e) {
				}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Keys may be relative identifiers rather than filesystem paths; the loop below keeps
			// those without checking the filesystem.
			for (final String p : (Set<String>) SafUtils.getVolumeInfos(context, true).keySet()) {
				mountsArr.add(p);
			}
		}

		final ArrayList<String> arrArr = new ArrayList<>(mountsArr.size());
		final HashSet<String> mountsSet = new HashSet<>(mountsArr.size());
		for (final String s : mountsArr) {
			// Absolute paths must exist and be readable. Duplicates are dropped by exact string,
			// keeping the first, so the primary path listed again in /proc/mounts appears once.
			if (!SafUtils.isRelativePath(s)) {
				final File f = new File(s);
				if (f.exists() && f.canRead() && mountsSet.add(s)) {
					arrArr.add(f.getAbsolutePath());
				}
			} else if (mountsSet.add(s)) {
				arrArr.add(s);
				Log.w("RestStorages", "Detected non-fs mount point=" + s);
			}
		}

		Log.w("RestStorages", "Available mounts=" + Arrays.toString(arrArr.toArray(new String[arrArr.size()])));
		return arrArr.toArray(new String[arrArr.size()]);
	}

	private static String[] mountPaths = null;

	/**
	 * Every caller gets the same cached array until a rescan replaces it; synchronization keeps
	 * concurrent first calls from scanning twice.
	 */
	public static synchronized String[] getStorages(final Context context, final boolean rescan) {
		if (mountPaths == null || rescan) {
			mountPaths = scanMountPoints(context);
		}
		return mountPaths;
	}

	/**
	 * Scans /storage/ once through the registry's loader and records each reported file and
	 * directory path with a trailing slash, skipping paths ending in /emulated/, /container or
	 * /sdcard0.
	 */
	public static synchronized Set getKitKatVolumes(final Context context) {
		if (kitKatVolumes == null) {
			final SortedSet<String> scanResult = new TreeSet<>(new DataUtils.ReverseCaseInsensitiveComparator());
			{
				final ProviderRegistry pr = (ProviderRegistry) context.getSystemService("__DataHostUtils");
				final ScanListener.Filter sr = new ScanListener.Filter() {
					@Override
					public final boolean acceptFile(final String path) {
						addPath(path);
						return true;
					}

					@Override
					public final boolean acceptDirectory(final String path) {
						addPath(path);
						return false;
					}

					private void addPath(final String path) {
						if (TextUtils.isEmpty(path))
							Log.e("RestStorages", "bad path ignoring");
						else if (!(path.endsWith("/emulated/")
								|| path.endsWith("/container")
								|| path.endsWith("/sdcard0")
						))
							scanResult.add(DataUtils.withTrailingSlash(path));
					}
				};

				pr.createLoader(sr)
					.scan("/storage/");
			}
			Log.w("RestStorages", "readKitKatVolumes=" + Arrays.toString(scanResult.toArray(new String[scanResult.size()])));
			kitKatVolumes = scanResult;
		}
		return kitKatVolumes;
	}

}

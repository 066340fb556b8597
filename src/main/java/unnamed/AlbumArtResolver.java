/*
 * Finds cover art for one library item and stores the bitmap and its path in a ResolveRequest.
 * resolve reads the item's first file row through a per-type cached cursor and takes the tags from
 * the row or from the file. It then tries cached cover files under the app cache, embedded art,
 * and folder or thumb images, in an order set by the type and preferences. resolveRemote runs a
 * search-and-download through a GoogleArtDownloader and then falls back to stored art. Instance
 * methods reuse the same builders, buffers, projection array and cursors without locking, so each
 * call overwrites what the previous call left.
 */
package unnamed;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.jni.NativeUtils;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class AlbumArtResolver {
	/**
	 * Holds the result of the last successful readTags; it is reset before every scan and read
	 * only after a scan reported the needed bits.
	 */
	@Nullable private TagAndMeta tagMeta;

	/**
	 * resolve reads columns by these indexes, so reordering breaks it; slots 8 to 10 are filled
	 * per category just before a fresh query.
	 */
	@NonNull private final String[] projection = new String[] {
			"tag_status", //0
			"title_tag", //1
			"album", //2
			"file_type", //3
			"path||folder_files.name", //4
			"folder_files.aa_status", //5
			"albums._id", //6
			"thumb", //7
			null, //8
			null, //9
			null, //10
			"path", //11
	};
	/**
	 * Shared search text for resolve and findCoverFile; each use clears it first.
	 */
	@NonNull private final StringBuilder textBuilder = new StringBuilder(256);
	/**
	 * Shared target for built cover paths; each build resets its length to 0.
	 */
	@NonNull private final CharArrayBuffer pathBuffer = new CharArrayBuffer(256);
	@NonNull private final CoverFileScanner coverFinder = new CoverFileScanner();
	/**
	 * Single reused selection argument holding the item id as a decimal string.
	 */
	@NonNull private final String[] selectionArgs = new String[1];

	/**
	 * One cached cursor per type, indexed by the type value; a type outside 0 to 11 throws inside
	 * resolve's try and ends as 3.
	 */
	@NonNull private final SQLiteCursor[] cursors = new SQLiteCursor[12];

	/**
	 * Used only by resolveRemote, so a remote lookup does not touch textBuilder or pathBuffer.
	 */
	@NonNull protected final StringBuilder tempBuilder = new StringBuilder();
	@NonNull protected final CharArrayBuffer tempBuffer = new CharArrayBuffer(256);

	private final RestProvider restProvider;
	private final RestLibrary library;
	@NonNull private final TagReader tagReader;
	@NonNull final SkipCheck skipCheck;

	public AlbumArtResolver(Context ctx, RestLibrary library, @NonNull SkipCheck skipCheck){
		final Context app = ctx.getApplicationContext();
		// The provider comes from a custom service name on the application context; its readable
		// database serves the file queries and the status marking.
		restProvider = (RestProvider)app.getSystemService("__RestProvider");
		this.library = library;
		tagReader = new TagReader(app);
		this.skipCheck = skipCheck;
	}

	/**
	 * Resolves the art for the given library item.
	 * @return 0 - nothing found locally, 1 - bitmap loaded, 2 - empty art file found, 3 - failed, 4 - skipped
	 */
	public final int resolve(final int type, final long musicId, @NonNull final ResolveRequest request, @NonNull final BitmapUtils.ScaleContext scaleContext){
		// An unknown category yields 0 without touching the request.
		final LibraryEntity.QueryProvider lookupInfo = (LibraryEntity.QueryProvider)library.getCategory(type);
		if(lookupInfo == null){
			return 0;
		}
		// Stored so that later steps and resolveRemote can reach the category's table names and
		// status marking.
		request.lookupInfo = lookupInfo;

		final String[] projection = this.projection;
		final String[] selectArgs = selectionArgs;
		try {
			selectArgs[0] = Long.toString(musicId);

			Cursor cursor = null;
			SQLiteCursor cachedCursor = cursors[type];
			// A cached cursor is rebound to the new id and requeried instead of building a new
			// query.
			if(cachedCursor != null){
				cachedCursor.setSelectionArguments(selectArgs);
				try {
					if(cachedCursor.requery() && !cachedCursor.isClosed()){
						// getCount forces the window to be filled now, while the cursor is known
						// to be valid.
						cachedCursor.getCount(); // to fill the window
					}else{
						// A failed requery or a closed cursor is dropped, so a fresh query is
						// built below.
						cachedCursor.close();
						cachedCursor = null;
					}
					cursor = cachedCursor;
				}catch(IllegalStateException e){
					// After this exception cursor stays null, so the code falls through to a fresh
					// query.
					Log.e("AAResolver", e.getMessage());
					if(cachedCursor != null){
						cachedCursor.close();
					}
				}
			}
			if(cursor == null){
				// Slots 8 to 10 change only for a fresh query, since a cached cursor keeps the
				// projection it was built with.
				projection[10] = lookupInfo.getAaStatusColumn();
				if(lookupInfo instanceof AlbumArtistsSource){
					projection[9] = "album_artist";
					projection[8] = "album_artists._id";
				}else if(lookupInfo instanceof ComposerHandler){
					projection[9] = "composer";
					projection[8] = "composers._id";
				}else{
					projection[9] = "artist";
					projection[8] = "artists._id";
				}
				cursor = lookupInfo.queryFiles(UiUtils.nonNull(restProvider.getReadableDatabase()), projection, selectArgs, type);
				// Only an SQLiteCursor is cached, because reuse relies on setSelectionArguments
				// and requery.
				if(cursor instanceof SQLiteCursor){
					cursors[type] = (SQLiteCursor)cursor;
				}
			}
			if(cursor != null){
				try {
					// Only the first row is used; an empty result falls through to return 3.
					if(cursor.moveToNext()){
						final int fileType = cursor.getInt(3);
						final String title_tag_or_filename = cursor.getString(4);
						final int tagStatus = cursor.getInt(0);
						final int statusFlag = cursor.getInt(10);
						final String thumb = cursor.getString(7);
						final String path_folder = (String)UiUtils.nonNull(cursor.getString(11));
						// For types 5 and 6 a non-empty thumb decides the result alone: its
						// resolved path goes to tryStoredArt, or the call fails with 3.
						if((type == 5 || type == 6) && thumb != null && thumb.length() > 0){
							String path = resolvePath(path_folder, thumb);
							if(UiUtils.isNotEmpty(path)){
								request.fromFolder = false;
								request.artPath = path;
								return tryStoredArt(request, scaleContext);
							}
							return 3;
						}
						// The joined path and file name are needed for tags, folder lookup and
						// embedded art.
						if(title_tag_or_filename == null){
							return 3;
						}
						request.folderPath = title_tag_or_filename;
						boolean hasAA;
						// A tag status of 1 means the row's stored tags are used; an album or
						// artist id of 1000L leaves that field null.
						if(tagStatus == 1){
							request.title = cursor.getString(1);
							if(cursor.getLong(6) != 1000L){
								request.album = cursor.getString(2);
							}
							if(cursor.getLong(8) != 1000L){
								request.artist = cursor.getString(9);
							}
							// Bit 1 of the folder file's aa_status is taken as embedded art being
							// present.
							hasAA = (cursor.getInt(5) & 1 /* aa_status from folder file level */) != 0;
						}else{
							// Otherwise tags are read from the file: bit 1 of the result means the
							// read succeeded, and bit 4 is taken as embedded art.
							int flags = readTags(title_tag_or_filename, fileType, false);
							if((flags & 1) == 0){
								return 3;
							}
							if(TextUtils.isEmpty(tagMeta.title)) request.title = DataUtils.getTitleFromPath(title_tag_or_filename); else request.title = tagMeta.title;
							request.album = tagMeta.album;
							request.artist = tagMeta.artist;
							hasAA = (flags & 4) != 0;
						}
						// Type 2 looks beside the track through findCoverFile; other types use the
						// thumb path, which may be null.
						if(type == 2){
							request.fromFolder = true;
						}else{
							request.artPath = resolvePath(path_folder, thumb);
						}
						// When set, a missing art is reported as a final failure
						boolean noDownload = (statusFlag & 2) != 0;
						// Uses the same codes as the method's return value; 0 means continue with
						// the generic search below.
						int ret = 0;
						switch(type){
							// Types 3 and 4 look up a cached cover named from "artist - album",
							// first in the primary table and then in the fallback table.
							case 3:
							case 4: {
								String artist = request.artist;
								String album = request.album;
								albumArt: {
									// Id 1000L searches for "Unknown album" with no artist and
									// also sets noDownload below.
									if(musicId == 1000L){
										artist = null;
										album = "Unknown album";
									}else if(UiUtils.isNullOrEmpty(album) || UiUtils.isNullOrEmpty(artist)){
										ret = 0;
										break albumArt;
									}
									final LibraryEntity.TableNames tables = ((LibraryEntity.QueryProvider)UiUtils.nonNull(request.lookupInfo)).getTableNames();
									final StringBuilder sb = textBuilder;
									final CharArrayBuffer buffer = pathBuffer;
									if(buildSearchText(null, album, artist, null, sb) && buildCoverPath(tables.getPrimaryTable(), sb, buffer)){
										if(NativeUtils.fileAccessible(buffer)){
											// A zero-length file is an empty-art marker: it yields
											// the shared fallbackAlpha8 bitmap and code 2.
											if(NativeUtils.fileSize(buffer) == 0L){
												request.outBitmap = BitmapUtils.fallbackAlpha8;
												request.outBitmapPath = BufferUtils.asString(buffer);
												ret = 2;
												break albumArt;
											}
											ret = tryBitmapFile(request, buffer, scaleContext);
											if(ret == 1 || ret == 4){
												break albumArt;
											}
										}
										// Reuses sb, which still holds the "artist - album" text,
										// to build the fallback-table path.
										final CharArrayBuffer fallbackBuffer = pathBuffer;
										if(!buildCoverPath(((LibraryEntity.QueryProvider)UiUtils.nonNull(request.lookupInfo)).getTableNames().getFallbackTable(), sb, fallbackBuffer)){
											ret = 3;
										}else{
											ret = tryBitmapFile(request, fallbackBuffer, scaleContext);
											// Any result other than 1 or 4 becomes 0, so the
											// generic search still runs.
											if(ret != 1 && ret != 4){
												ret = 0;
											}
										}
									}else{
										ret = 0;
									}
								}
								if(musicId == 1000L){
									noDownload = true;
								}
								break;
							}
							// Types 7 and 8 look for "<selectedArtistDir>/<sanitized artist>.jpg";
							// if it is missing or cannot be decoded, resolveArtistArt tries the
							// fallback table.
							case 7:
							case 8: {
								String artist = request.artist;
								if(musicId == 1000L){
									artist = "Unknown artist";
								}
								if(UiUtils.isNullOrEmpty(artist)){
									ret = 0;
								}else{
									final CharArrayBuffer buffer = pathBuffer;
									final String artistName = (String)UiUtils.nonNull(artist);
									BufferUtils.setLength(buffer, 0);
									boolean built;
									if(AppCacheDirs.selectedArtistDir != null && !UiUtils.isNullOrEmpty(artistName)){
										BufferUtils.append(buffer, AppCacheDirs.selectedArtistDir.getPath());
										BufferUtils.appendSlash(buffer);
										final int sanitizeStart = buffer.sizeCopied;
										BufferUtils.append(buffer, artistName);
										// Sanitizing starts at the name's first char and ends
										// before ".jpg" is appended, so the directory and
										// extension stay unchanged.
										DataUtils.sanitize(buffer, sanitizeStart, buffer.sizeCopied - 1);
										BufferUtils.append(buffer, ".jpg");
										built = true;
									}else{
										built = false;
									}
									if(!built){
										ret = 0;
									}else if(NativeUtils.fileAccessible(buffer)){
										if(NativeUtils.fileSize(buffer) == 0L){
											request.outBitmap = BitmapUtils.fallbackAlpha8;
											request.outBitmapPath = BufferUtils.asString(buffer);
											ret = 2;
										}else{
											ret = tryBitmapFile(request, buffer, scaleContext);
											if(ret != 1 && ret != 4){
												ret = resolveArtistArt(pathBuffer, request, scaleContext);
											}
										}
									}else{
										ret = resolveArtistArt(pathBuffer, request, scaleContext);
									}
								}
								// With artist download enabled and allowed, ret is returned as it
								// is, even 0, which skips the generic search and the conversion of
								// 0 to 3.
								if(TypedPrefs.download_artist_art && !noDownload){
									return ret;
								}
								if(musicId == 1000L){
									noDownload = true;
								}
								break;
							}
							default:
								break;
						}

						// Generic search order: the primary-table cover, then embedded art when
						// hasAA, then the fallback-table cover and stored art in the order set by
						// preference.
						if(ret == 0){
							final LibraryEntity.TableNames tables = ((LibraryEntity.QueryProvider)UiUtils.nonNull(request.lookupInfo)).getTableNames();
							final StringBuilder query = textBuilder;
							// For example, title "Song", no album and artist "Band" give "Band -
							// Song".
							buildSearchText(request.title, request.album, request.artist, title_tag_or_filename, query);
							CharArrayBuffer coverPathBuffer = null;
							if(query.length() != 0){
								coverPathBuffer = pathBuffer;
								if(!buildCoverPath(tables.getPrimaryTable(), query, coverPathBuffer) || !NativeUtils.fileAccessible(coverPathBuffer)){
									coverPathBuffer = null;
								}
							}
							if(coverPathBuffer != null){
								if(NativeUtils.fileSize(coverPathBuffer) == 0L){
									request.outBitmap = BitmapUtils.fallbackAlpha8;
									request.outBitmapPath = BufferUtils.asString(coverPathBuffer);
									return 2;
								}
								ret = tryBitmapFile(request, coverPathBuffer, scaleContext);
								if(ret == 1 || ret == 4){
									return ret;
								}
							}
							if(hasAA){
								// The skip check runs before the embedded art is extracted, so a
								// skipped request costs no tag scan.
								if(skipCheck.shouldSkip(request, title_tag_or_filename)){
									return 4;
								}
								Bitmap bitmap = extractEmbeddedArt(title_tag_or_filename, fileType, scaleContext);
								if(bitmap != null){
									// Art bitmaps are marked opaque, as on every other decode path
									// here.
									bitmap.setHasAlpha(false);
									request.outBitmap = bitmap;
									request.outBitmapPath = title_tag_or_filename;
									return 1;
								}
							}
							final CharArrayBuffer fallbackBuffer = pathBuffer;
							// An empty query or an unbuildable path leaves only the stored art to
							// try.
							if(query.length() != 0 && buildCoverPath(tables.getFallbackTable(), query, fallbackBuffer)){
								// The preference decides whether a downloaded cover is tried
								// before or after the folder or thumb image.
								if(TypedPrefs.prefer_downloaded_aa){
									ret = tryBitmapFile(request, fallbackBuffer, scaleContext);
									if(ret != 1 && ret != 4){
										ret = tryStoredArt(request, scaleContext);
										if(ret != 1 && ret != 4){
											ret = 0;
										}
									}
								}else{
									ret = tryStoredArt(request, scaleContext);
									if(ret != 1 && ret != 4){
										ret = tryBitmapFile(request, fallbackBuffer, scaleContext);
										if(ret != 1 && ret != 4){
											ret = 0;
										}
									}
								}
							}else{
								ret = tryStoredArt(request, scaleContext);
								if(ret != 1 && ret != 4){
									ret = 0;
								}
							}
						}
						// With noDownload set, nothing found becomes a final failure instead of a
						// download candidate.
						if(ret == 0 && noDownload){
							ret = 3;
						}
						return ret;
					}
				} finally {
					// A cached cursor is only deactivated so the next call can requery it; any
					// other cursor is closed.
					if(cursor instanceof SQLiteCursor){
						cursor.deactivate();
					}else{
						cursor.close();
					}
				}
			}
		}catch(Throwable e){
			// Any throwable, including a bad type index, is logged and ends as 3.
			Log.e("AAResolver", "", e);
		}
		return 3;
	}

	/**
	 * Creates an absolute path for rPath: a relative path is resolved against basePath, a path into the app's cache folder
	 * is moved to the current cache root.
	 * @param basePath The track's folder path
	 * @param rPath The path to resolve (thumb column)
	 */
	@Nullable
	private static String resolvePath(@NonNull String basePath, @Nullable String rPath){
		// A relative thumb is joined to the track's folder, e.g. "/music/a" and "cover.jpg" give
		// "/music/a/cover.jpg". An absolute path holding "_com.lanvobex.audioplayer" past index 0
		// keeps only the part after that marker, placed under the current cacheRoot.
		if(rPath != null && rPath.length() > 0){
			if(rPath.charAt(0) != '/'){
				rPath = DataUtils.withTrailingSlash(basePath) + rPath;
			}else{
				int local = rPath.indexOf("_com.lanvobex.audioplayer");
				if(local > 0){
					rPath = AppCacheDirs.cacheRoot + rPath.substring(local + "_com.lanvobex.audioplayer".length());
				}
			}
		}
		// A null or empty rPath is returned unchanged.
		return rPath;
	}

	/**
	 * Builds the fallback-table path from request.artist, which must be non-null; returns 3 when
	 * no path can be built, 1 or 4 from the decode, and 0 otherwise.
	 */
	private int resolveArtistArt(@NonNull CharArrayBuffer buffer, @NonNull ResolveRequest request, @NonNull BitmapUtils.ScaleContext scaleContext){
		int resolved;
		if(!buildCoverPath(((LibraryEntity.QueryProvider)UiUtils.nonNull(request.lookupInfo)).getTableNames().getFallbackTable(), (CharSequence)UiUtils.nonNull(request.artist), buffer)){
			resolved = 3;
		}else{
			resolved = tryBitmapFile(request, buffer, scaleContext);
			if(resolved != 1 && resolved != 4){
				resolved = 0;
			}
		}
		return resolved;
	}

	/**
	 * withMeta picks the scan flags; a result that is not positive or lacks bit 1 becomes 0, so
	 * callers see no bits and tagMeta is not replaced.
	 */
	private int readTags(@NonNull String filePath, int fileType, boolean withMeta) {
		int flags = withMeta? 775 : 263;
		if(tagMeta != null){
			tagMeta.reset();
		}
		int ret = tagReader.scanFile(filePath, null, true /* full */, fileType, flags);
		if(ret > 0 && (ret & 1) != 0){
			tagMeta = tagReader.tagAndMeta;
		}else{
			ret = 0;
		}
		return ret;
	}

	@Nullable
	final Bitmap extractEmbeddedArt(@NonNull String filePath, int fileType, BitmapUtils.ScaleContext scaleContext){
		// Needs bit 4 from a full scan; the shared fallbackRgb565 bitmap and any exception both
		// count as no art.
		int flags = readTags(filePath, fileType, true);
		if((flags & 4) != 0){
			try {
				Bitmap bitmap = tagMeta.getAABitmapAndClean(scaleContext);
				if(bitmap != null && bitmap != BitmapUtils.fallbackRgb565) return bitmap;
			}catch(Exception e){
				Log.e("AAResolver", "", e);
			}
		}
		return null;
	}

	/**
	 * Returns 4 when skipped, leaving the outputs alone; on a failed decode it clears
	 * outBitmapPath but not outBitmap, and returns 0.
	 */
	private int tryBitmapFile(@NonNull final ResolveRequest request, final CharArrayBuffer fullResPath, final BitmapUtils.ScaleContext scaleContext) {
		final String path = BufferUtils.asString(fullResPath);
		if(skipCheck.shouldSkip(request, path)){
			return 4;
		}
		Bitmap bitmap = BitmapFdDecoder.decodeFromBuffer(fullResPath, scaleContext);
		if(bitmap != null && bitmap != BitmapUtils.fallbackRgb565) {
			bitmap.setHasAlpha(false);
			request.outBitmapPath = path;
			request.outBitmap = bitmap;
			return 1;
		}
		request.outBitmapPath = null;
		return 0;
	}

	/**
	 * Returns 1, 4 or 0, never 3: fromFolder searches the track's directory by album, otherwise
	 * artPath is decoded.
	 */
	private int tryStoredArt(ResolveRequest request, BitmapUtils.ScaleContext scaleContext) {
		final String path = request.artPath;
		if(request.fromFolder){
			File file = findCoverFile(request.folderPath, request.album);
			if(file != null){
				String absolutePath = (String)UiUtils.nonNull(file.getAbsolutePath());
				if(skipCheck.shouldSkip(request, absolutePath)){
					return 4;
				}
				Bitmap bitmap = BitmapFdDecoder.decodeFromPath(absolutePath, scaleContext);
				if(bitmap != null && bitmap != BitmapUtils.fallbackRgb565) {
					bitmap.setHasAlpha(false);
					request.outBitmapPath = absolutePath;
					request.outBitmap = bitmap;
					return 1;
				}
			}
		}else{
			if(path != null){
				if(skipCheck.shouldSkip(request, path)){
					return 4;
				}
				final Bitmap bitmap = BitmapFdDecoder.decodeFromPath(path, scaleContext);
				if(bitmap != null && bitmap != BitmapUtils.fallbackRgb565) {
					bitmap.setHasAlpha(false);
					request.outBitmapPath = path;
					request.outBitmap = bitmap;
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Uses the parent directory of the given file path: first "<dir>/<sanitized album>.jpg", then
	 * a directory scan accepting only cover priorities 10 and 1; returns null when the path is
	 * null or has no parent.
	 */
	public final File findCoverFile(String ftsFilePath, String album) {
		File ret = null;
		if(ftsFilePath != null){
			File file = new File(ftsFilePath);
			String dirPath = file.getParent();
			if(dirPath != null){
				CoverFileScanner coverFinder = this.coverFinder;
				StringBuilder sb = textBuilder;
				// Clearing textBuilder here drops any search text resolve left in it.
				sb.setLength(0);
				sb.append(dirPath).append(File.separatorChar);
				File coverFile = buildCoverFile(sb, album);
				if (coverFile != null) {
					ret = coverFile;
				}else {
					coverFinder.reset();
					coverFinder.scan(dirPath);
					int priority = coverFinder.coverPriority;
					if(priority == 10 || priority == 1){
						ret = new File(coverFinder.coverPath);
					}
				}
			}
		}
		return ret;
	}

	@Nullable
	private static File buildCoverFile(@NonNull StringBuilder sb, @Nullable String album) {
		File coverFile;
		// The length is restored in finally, so the caller's directory prefix survives both the
		// null and the found cases.
		final int baseLen = sb.length();
		try{
			if(TextUtils.isEmpty(album)) return null;

			final int len = sb.length();
			sb.append(album);
			DataUtils.sanitize(sb, len, sb.length() - 1);
			sb.append(".jpg");

			String candidate = sb.toString();
			coverFile = new File(candidate);
			final long size = coverFile.length();
			// Only readable files from 4096 to 4194304 bytes are accepted; a missing file reports
			// length 0 and is rejected.
			if(!coverFile.canRead() || size < 4096L || size > 4194304L){
				return null;
			}
		}finally{
			sb.setLength(baseLen);
		}
		return coverFile;
	}

	/**
	 * First rechecks the cached downloaded cover; a local result other than 0 (1, 3 or 4) is
	 * returned without downloading.
	 */
	public final int resolveRemote(@NonNull GoogleArtDownloader downloader, @NonNull ResolveRequest request, @NonNull BitmapUtils.ScaleContext scaleContext, @NonNull BitmapUtils.ScaleContext secondaryScaleContext){
		final CharArrayBuffer coverPathBuffer = tempBuffer;
		int local;
		switch(request.type){
			case 7:
			case 8:
				local = resolveArtistArt(coverPathBuffer, request, secondaryScaleContext);
				break;
			default:
				buildSearchText(request.title, request.album, request.artist, request.folderPath, tempBuilder);
				if(!buildCoverPath(((LibraryEntity.QueryProvider)UiUtils.nonNull(request.lookupInfo)).getTableNames().getFallbackTable(), tempBuilder, coverPathBuffer)){
					local = 3;
					break;
				}
				local = tryBitmapFile(request, coverPathBuffer, secondaryScaleContext);
				if(local != 1 && local != 4){
					local = 0;
				}
				break;
		}
		if(local != 0){
			return local;
		}

		// 0 - downloaded, 1 - nothing downloaded and the aa status is touched, 2 - nothing downloaded
		int outcome;
		download: {
			// The download target is the cover path built above, so an empty buffer leaves nothing
			// to write to.
			if(BufferUtils.isEmpty(coverPathBuffer)){
				outcome = 1;
				break download;
			}
			if(downloader.shouldDownload(request.type)){
				final String query = downloader.buildSearchQuery(request);
				if(!UiUtils.isNullOrEmpty(query)){
					// resultCache counts failed searches per query: counts 0 and 1 allow a search,
					// and only a search that finds nothing raises the count.
					Integer countObj = (Integer)downloader.resultCache.get(query);
					int count = countObj != null? countObj : 0;
					if(count < 2){
						// Asks for up to 8 URLs, passing a flag set when the primary scale width
						// is at least 1024.
						String[] urls = downloader.searchImageUrls(query, 8, scaleContext.scaleW >= 1024, downloader.fallbackActive);
						if(urls != null){
							for(String url : urls){
								// A null entry ends the list, while an empty one is only skipped.
								if(url == null) break;
								if(UiUtils.isNullOrEmpty(url)) continue;
								Bitmap bitmap = downloader.downloadBitmap(url, coverPathBuffer, scaleContext, secondaryScaleContext);
								// The fallbackRgb565 bitmap from a download ends the search with
								// outcome 2, without raising the count.
								if(bitmap == BitmapUtils.fallbackRgb565){
									outcome = 2;
									break download;
								}
								if(bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0){
									request.outBitmap = bitmap;
									request.outBitmapPath = DataUtils.bufferToString(coverPathBuffer);
									outcome = 0;
									break download;
								}
							}
						}
						downloader.resultCache.put(query, count + 1);
					}
				}
				// Also reached when the query is empty or its count is used up.
				outcome = 1;
				break download;
			}
			// The downloader declined this type, so the status is left unmarked.
			outcome = 2;
		}
		if(outcome == 0){
			return 1;
		}
		if(outcome == 1){
			LibraryEntity.QueryProvider lookupInfo = request.lookupInfo;
			if(lookupInfo != null){
				// Marks the item's art status as pending through the category.
				lookupInfo.markAaStatusPending(UiUtils.nonNull(restProvider.getReadableDatabase()), request.id);
			}
		}
		// Whatever the download outcome, except success, the folder or thumb image is tried last.
		return tryStoredArt(request, secondaryScaleContext);
	}

	/**
	 * Builds "<cacheRoot>/<dir>/<sanitized search>.jpg" and succeeds only when selectedArtistDir
	 * is set and search is non-empty.
	 */
	public static boolean buildCoverPath(@NonNull String dir, @NonNull CharSequence search, @NonNull CharArrayBuffer buffer){
		boolean ok = false;
		BufferUtils.setLength(buffer, 0);
		if(AppCacheDirs.selectedArtistDir != null && !UiUtils.isNullOrEmpty(search)){
			BufferUtils.append(buffer, AppCacheDirs.cacheRoot.getPath());
			BufferUtils.appendSlash(buffer);
			BufferUtils.append(buffer, dir);
			BufferUtils.appendSlash(buffer);
			final int sanitizeStart = buffer.sizeCopied;
			// A StringBuilder's chars are copied straight into the buffer's array, growing it
			// first, instead of going through a String.
			if(search instanceof StringBuilder){
				StringBuilder sb = (StringBuilder)search;
				if(sb == null){
					BufferUtils.append(buffer, "null");
				}else{
					int length = sb.length();
					int end = buffer.sizeCopied + length;
					if(buffer.data == null || end > buffer.data.length){
						BufferUtils.ensureCapacity(buffer, end);
					}
					sb.getChars(0, length, buffer.data, buffer.sizeCopied);
					buffer.sizeCopied = end;
				}
			}else{
				BufferUtils.append(buffer, String.valueOf(search));
			}
			DataUtils.sanitize(buffer, sanitizeStart, buffer.sizeCopied - 1);
			BufferUtils.append(buffer, ".jpg");
			ok = true;
		}
		return ok;
	}

	/**
	 * Album and artist give "artist - album", a lone album gives "album", and a lone artist gives
	 * "artist - title"; with neither, only a path-derived title longer than 10 chars is used.
	 * Returns whether text was written.
	 */
	public static boolean buildSearchText(@Nullable final CharSequence title, @Nullable final CharSequence album, @Nullable final CharSequence artist, @Nullable String filePathForEllipsize, @NonNull StringBuilder coverName) {
		boolean ok = false;
		coverName.setLength(0);
		boolean nameOrArtist = (TextUtils.isEmpty(album)) && (TextUtils.isEmpty(artist));
		if(!nameOrArtist) {
			if(TextUtils.isEmpty(album)) {
				if(UiUtils.isNullOrEmpty(artist)) {
					if(!UiUtils.isNullOrEmpty(title)) {
						coverName.append(title);
						ok = true;
					}
				}else {
					coverName.append(artist);
					coverName.append(" - ");
					coverName.append(title);
					ok = true;
				}
			}else if(!TextUtils.isEmpty(artist)) {
				coverName.append(artist);
				coverName.append(" - ");
				coverName.append(album);
				ok = true;
			}else {
				coverName.append(album);
				ok = true;
			}
		}else if(!UiUtils.isNullOrEmpty(title) || !UiUtils.isNullOrEmpty(filePathForEllipsize)){
			CharSequence pathTitle = DataUtils.getTitleFromPath(filePathForEllipsize);
			if(pathTitle != null && pathTitle.length() > 10) {
				coverName.append(pathTitle);
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Uses a new TagReader that is closed in finally, and returns the tags only when the scan
	 * reports bit 4 and hasAA is true.
	 */
	@Nullable
	private static TagAndMeta readEmbeddedMeta(Context appCtx, @NonNull String dataPath, int audioFrameSize){
		System.nanoTime();
		final TagReader tagReader = new TagReader(appCtx);
		TagAndMeta tagAndMeta;
		try {
			int ret = tagReader.scanFile(dataPath, null, true, audioFrameSize, 775);
			if(ret <= 0 || (ret & 4) == 0){
				return null;
			}
			tagAndMeta = tagReader.tagAndMeta;
			if(!tagAndMeta.hasAA()){
				return null;
			}
		}finally{
			tagReader.close();
		}
		return tagAndMeta;
	}

	/**
	 * Writes content to the write end of a pipe on a background thread.
	 */
	public static interface PipeWriter {
		public void write(@NonNull ParcelFileDescriptor pipeFd, @Nullable Object inputContent);
	}

	@NonNull
	private static ParcelFileDescriptor writeToPipe(@Nullable final Object inputContent, @NonNull final PipeWriter writer)
			throws FileNotFoundException{
		ParcelFileDescriptor[] pipe;
		try{
			pipe = ParcelFileDescriptor.createPipe();
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params){
					writer.write((ParcelFileDescriptor)UiUtils.nonNull(pipe[1]), inputContent);

					try{
						pipe[1].close();
					}catch(IOException e){
						Log.w("AAResolver", "Failure closing pipe", e);
					}
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		}catch(IOException e){
			// Pipe creation errors are reported as FileNotFoundException.
			throw new FileNotFoundException("failure making pipe");
		}
		return (ParcelFileDescriptor)UiUtils.nonNull(pipe[0]);
	}

	/**
	 * Returns a file descriptor for the embedded art of an audio file, or for the file itself if it isn't an audio file.
	 *
	 * @param dataPathOrContentUri The path of the file to find art for
	 * @return A parcel file descriptor for the art or null if no art was found.
	 */
	@Nullable
	public static ParcelFileDescriptor openAlbumArt(Context ctx, @NonNull String dataPathOrContentUri){
		ParcelFileDescriptor fileDescr = null;
		int fileType = AudioExtensions.findAudioExtensionIndex(dataPathOrContentUri);
		if(fileType != -1){
			TagAndMeta tagAndMeta = readEmbeddedMeta(ctx, dataPathOrContentUri, fileType);
			if(tagAndMeta != null){
				int fd = tagAndMeta.detachAAFD();
				if(fd >= 0){
					// The descriptor detached from the tags is adopted by the
					// ParcelFileDescriptor.
					fileDescr = ParcelFileDescriptor.adoptFd(fd);
				}else if(tagAndMeta.albumArt != null && tagAndMeta.albumArt.length > 0){
					try{
						fileDescr = writeToPipe(tagAndMeta.albumArt, new PipeWriter(){
							@Override public void write(ParcelFileDescriptor pipeFd, Object inputContent){
								byte[] data = (byte[])inputContent;
								// The caller already checked for non-empty bytes; write and close
								// errors are ignored.
								if(data == null || data.length == 0) throw new AssertionError();
								System.nanoTime();
								final FileOutputStream out = new FileOutputStream(pipeFd.getFileDescriptor());
								try{
									out.write(data);
								}catch(IOException e){
								}
								try{
									out.close();
								}catch(IOException e){
								}
							}
						});
					}catch(FileNotFoundException e){
					}
				}
			}
		}else{
			File file = new File(dataPathOrContentUri);
			// Length 0 covers both missing and empty files, and both give null.
			if(file.length() != 0){
				try{
					fileDescr = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				}catch(FileNotFoundException e){
					Log.e("AAResolver", "", e);
				}
			}
		}
		return fileDescr;
	}

	/**
	 * resolve fills the input fields, which resolveRemote and tryStoredArt read back; outBitmap
	 * set to fallbackAlpha8 marks an empty art file.
	 */
	public static class ResolveRequest extends TextureRef {
		@Nullable protected String folderPath;
		int downloadQueueSerial;
		@Nullable public String title;
		@Nullable public Bitmap outBitmap;
		@Nullable public String album;
		@Nullable public String artPath;
		@Nullable public LibraryEntity.QueryProvider lookupInfo;
		public boolean fromFolder;
		@Nullable public String artist;
		@Nullable public String outBitmapPath;

		public ResolveRequest(ResultCallback callback) {
			super(callback);
		}

		@Override
		public String toString() {
			return super.toString() + " downloadQueueSerial=" + downloadQueueSerial + " album=" + album + ", nameOrArtist=" + artist + " title=" + title + " outBitmap=" + outBitmap
					+ (outBitmap == BitmapUtils.fallbackAlpha8? " EMPTY_BITMAP" : "") + " outBitmapPath=" + outBitmapPath;
		}
	}

	/**
	 * Asked with the candidate path before each decode or extraction; true makes that step return
	 * 4. NO_OP never skips.
	 */
	public static interface SkipCheck {
		@NonNull
		public static SkipCheck NO_OP = new SkipCheck() {
				@Override public boolean shouldSkip(@NonNull final ResolveRequest request, @NonNull final String path){ return false; }
			};

		boolean shouldSkip(@NonNull ResolveRequest request, @NonNull final String path);
	}
}

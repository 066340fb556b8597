/*
 * Finds cover images for an album, artist or composer by running a web image search and scraping
 * candidate image URLs out of the result page. loadAlbumArt checks the network and builds a query
 * from the request's tags through buildSearchQuery or buildQueryPart. searchImageUrls then picks a
 * SearchSource, streams the page through ChunkedTextReader and lets extractUrls cut URLs out
 * between that source's markers. downloadImageBytes fetches each URL and the decoded result is
 * posted to a Handler, while downloadBitmap stores accepted bytes in the cache through
 * writeImageFile's temp-file-and-rename step. An instance reuses one Request.Builder, its string
 * buffers, the URL array and the temp path across calls, and the escape matchers are static, so
 * overlapping calls would share that state.
 */
package unnamed;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.jni.NativeUtils;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class GoogleArtDownloader {
	private static final String TAG = "GoogleArtDownloader";

	/**
	 * URL count for the quick pass of loadAlbumArt; IMAGES_TO_READ_HQ is the count for the full
	 * pass that follows it.
	 */
	private static final int IMAGES_TO_READ = 3;
	private static final int IMAGES_TO_READ_HQ = 8;

	/** 1.5 MB */
	private static final long MAX_DOWNLOAD_SIZE = 1572864L;
	/**
	 * Lower bound on the peeked body length; downloads outside 4096 to MAX_DOWNLOAD_SIZE bytes
	 * yield nothing.
	 */
	private static final long MIN_DOWNLOAD_SIZE = 4096L;

	/**
	 * Shorter on SDK 23 and above
	 */
	private static final int timeoutMs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 5000 : 10000;

	/**
	 * Browser-like agent used by the 2018 sources; below Android N the release part is fixed to
	 * "7.0" instead of Build.VERSION.RELEASE.
	 */
	@NonNull
	static final String defaultUserAgent;
	static {
		defaultUserAgent = "Mozilla/5.0 (Linux; Android " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Build.VERSION.RELEASE : "7.0") + "; " + Build.MODEL + " " + Build.ID + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3302.0 Mobile Safari/537.36";
	}

	/**
	 * Captures the two hex digits after a literal backslash-x, lowercase only; unescapeUrl turns
	 * "\x3d" into '='. The matcher is static, so every instance resets and reuses the same object.
	 */
	static final Matcher hexEscapeMatcher = Pattern.compile("\\\\x([\\dabcdef]{2})").matcher("");
	static final Matcher unicodeEscapeMatcher = Pattern.compile("\\\\u([\\dabcdef]{2,4})").matcher("");
	static final Matcher jsonUrlMatcher = Pattern.compile("\\[\"(http.*?)\"\\,\\d+,\\d+]").matcher("");

	private final Context context;
	
	public static enum SearchSource {
		BASE_2016(
				"Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko",
				"https://www.google.com/search?q=", "&newwindow=1&safe=active&source=lnms&sa=X&biw=1398&bih=766&sout=0&tbs=islt:xga,isz:m&tbm=isch", 
				"imgurl=", "&amp;", hexEscapeMatcher, null),
		
		HD_2016(
				"Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko", 
				"https://www.google.com/search?q=", "&newwindow=1&safe=active&source=lnms&tbm=isch&sa=X&biw=1398&bih=766&sout=0&tbs=isz:lt,islt:xga", 
				"imgurl=", "&amp;", hexEscapeMatcher, null),
		
		MOBILE_2016(
				"Mozilla/5.0 (Linux; Android 5.0; SM-900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3302.0 Mobile Safari/537.36", 
				"https://www.google.com/search?q=", "&newwindow=1&hl=en&site=webhp&tbm=isch&prmd=vin&source=lnms&sa=X&biw=400&bih=437&dpr=2&gws_rd=cr,ssl",
				"imgurl=", "&amp;", hexEscapeMatcher, null),
		
		BASE_2016_2(
				"Mozilla/5.0 (Linux; Android 5.0; SM-900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3302.0 Mobile Safari/537.36",
				"https://www.google.com/search?q=", "&newwindow=1&safe=active&source=lnms&sa=X&biw=1398&bih=766&sout=0&tbs=islt:xga,isz:m&tbm=isch", 
				"\"ou\":\"", "\"", unicodeEscapeMatcher, null),
		
		HD_2016_2(
				"Mozilla/5.0 (Linux; Android 5.0; SM-900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3302.0 Mobile Safari/537.36",
				"https://www.google.com/search?q=", "&newwindow=1&safe=active&source=lnms&tbm=isch&sa=X&biw=1398&bih=766&sout=0&tbs=isz:lt,islt:xga", 
				"\"ou\":\"", "\"", unicodeEscapeMatcher, null),
		
		MOBILE_2016_2(
				"Mozilla/5.0 (Linux; Android 5.0; SM-900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3302.0 Mobile Safari/537.36",
				"https://www.google.com/search?q=", "&newwindow=1&hl=en&site=webhp&tbm=isch&prmd=vin&source=lnms&sa=X&biw=400&bih=437&dpr=2&gws_rd=cr,ssl",
				"\"ou\":\"", "\"", unicodeEscapeMatcher, null),
		
		BASE_2018(
				defaultUserAgent,
				"https://www.google.com/search?q=", "&newwindow=1&safe=active&source=lnms&sa=X&biw=1398&bih=766&sout=0&tbs=islt:xga,isz:m&tbm=isch",
				",[\"http", "\",", unicodeEscapeMatcher, "http"),
		
		HD_2018(
				defaultUserAgent,
				"https://www.google.com/search?q=", "&newwindow=1&safe=active&source=lnms&tbm=isch&sa=X&biw=1398&bih=766&sout=0&tbs=isz:lt,islt:xga", 
				",[\"http", "\",", unicodeEscapeMatcher, "http"),
		
		MOBILE_2018(
				defaultUserAgent,
				"https://www.google.com/search?q=", "&newwindow=1&safe=active&source=lnms&tbm=isch&sa=X&biw=1398&bih=766&sout=0&tbs=isz:lt,islt:xga",
				",[\"http", "\",", unicodeEscapeMatcher, "http"),
		
		;
		
		@NonNull
		public final String userAgent; 
		public final String startMarker; 
		public final String endMarker; 
		public final String searchUrl; 
		public final String urlSuffix; 
		public final Matcher escapePattern;
		/**
		 * Null for the 2016 sources, whose markers sit before the URL and leave it whole.
		 */
		public final String urlPrefix;

		/**
		 * googleUrl becomes searchUrl and filtering becomes urlSuffix; the query is placed between
		 * them.
		 */
		private SearchSource(
				@NonNull String userAgent,
				String googleUrl, String filtering, String start, String end, Matcher escape, String prefix) {
			this.userAgent = userAgent;
			this.searchUrl = googleUrl;
			this.urlSuffix = filtering; 
			this.startMarker = start; 
			this.endMarker = end;
			this.escapePattern = escape;
			this.urlPrefix = prefix;
		}
	}
	
	/** Whether the 2016 search sources are used instead of the 2018 ones */
	boolean fallbackActive;
	/**
	 * Set by every searchImageUrls call and read by the download methods for the User-Agent.
	 * Before the first search it is null, and the header step fails inside its own try and is only
	 * logged.
	 */
	private SearchSource currentSource;
	/**
	 * Written by shouldDownload, which also counts Ethernet, and by loadAlbumArt, which counts
	 * only Wi-Fi; searchImageUrls reads it to choose between desktop and mobile sources.
	 */
	private boolean onWifi;
	/**
	 * Counts searches where the first attempt found nothing but the retry did; at 10,
	 * fallbackActive is set.
	 */
	private int failureCount;

	/**
	 * With log set, debugBuilder exists and is handed to ChunkedTextReader. The client keeps up to
	 * 5 idle connections for 20 seconds, follows redirects, does not retry failed connections and
	 * applies timeoutMs to connect, read and write.
	 */
	public GoogleArtDownloader (Context context, boolean log) {
		this.context = context;
		
		if (log) {
			debugBuilder = new StringBuilder();
		}
		httpClient =
				new OkHttpClient.Builder()
				.followSslRedirects(true)
				.followRedirects(true)
				.connectionPool(new ConnectionPool(5, 20, TimeUnit.SECONDS))
				.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.retryOnConnectionFailure(false)
				.build();
		
		requestBuilder = new Request.Builder();

		ConnectivityManager connMan;
		try {
			connMan = ((ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE));
		} catch (Exception e) {
			Log.e(TAG, "", e);
			// A null manager makes shouldDownload return false and makes loadAlbumArt treat the
			// device as not on Wi-Fi.
			connMan = null;
		}
		connectivityManager = connMan;
		
		CharArrayBuffer buf = pathBuffer;
		BufferUtils.setLength(buf, 0);
		boolean ok;
		// Without the album art cache directory there is no temp path, so construction fails with
		// an AssertionError.
		if (AppCacheDirs.albumArtDir == null) {
			Log.e("AAResolver", "Application.ALBUM_ART_CACHE_DIR == null", new Exception());
			ok = false;
		} else {
			BufferUtils.append(buf, AppCacheDirs.albumArtDir.getAbsolutePath());
			BufferUtils.nullTerminate(buf);
			ok = true;
		}
		if (ok) {
			// pathBuffer ends up as the cache directory path followed by "temp." and this
			// instance's hash code, which writeImageFile opens as its temp file.
			BufferUtils.append(pathBuffer,"temp."); 
			BufferUtils.append(pathBuffer, String.valueOf(hashCode()));
		} else {
			throw new AssertionError();
		}
	}
	
	@Nullable
	private final ConnectivityManager connectivityManager;
	
	private final OkHttpClient httpClient;
	/**
	 * Shared by every request: url() and header() overwrite the previous values before each
	 * build().
	 */
	private final Request.Builder requestBuilder;
	public GoogleArtDownloader(Context context) {
		this(context, true);
	}

	/**
	 * Drops the pooled idle connections; in-flight calls are not cancelled by this.
	 */
	public final void evictConnections() {
		httpClient.connectionPool().evictAll();
	}

	final ResultCache resultCache = new ResultCache();
	/**
	 * Null unless the constructor was called with log set.
	 */
	@Nullable
	private StringBuilder debugBuilder;
	
	/**
	 * Reused for every write: writeImageFile points it at a raw fd and resets it to -1 afterwards.
	 */
	@NonNull
	private final FileDescriptor fileDescriptor = new FileDescriptor();
	@NonNull
	private final CharArrayBuffer pathBuffer = new CharArrayBuffer(256);

	/**
	 * Writes to the temp path in pathBuffer and then renames it to cacheFilePath, so the cache
	 * path is only reached by a complete, synced file. It returns false when the fd cannot be
	 * opened or decoding fails, and throws IOException when the rename fails. The thread runs at
	 * background priority for the whole write, and the outer finally restores its original
	 * priority on every exit.
	 */
	private boolean writeImageFile (@NonNull byte[] arr, @NonNull CharArrayBuffer cacheFilePath, @NonNull BitmapUtils.ScaleContext scaleCtx) throws IOException {
		boolean success;
		int fd = -1;
		int tid = Process.myTid();
		int origPrio = Process.getThreadPriority(tid);
		FileOutputStream out = null;
		Process.setThreadPriority(tid, Process.THREAD_PRIORITY_BACKGROUND);
		try {
			try {
				fd = NativeUtils.openFd(pathBuffer);
				if (fd >= 0) {
					NativeUtils.native_set_fd(fileDescriptor, fd);
					out = new FileOutputStream(fileDescriptor);
					success = false;
					// With scaleType 0 the downloaded bytes are stored unchanged and no decode
					// happens.
					if (scaleCtx.scaleType != 0) {
						Bitmap bmp = BitmapUtils.decode(arr, scaleCtx);
						if (bmp != null) {//TODO check mimetype jpg?
							// The image is re-encoded as JPEG at quality 95 only when decoding
							// changed its size. A 1200x1200 source decoded to 600x600 is stored as
							// JPEG, while one decoded at its own size keeps its original bytes.
							if (scaleCtx.originalWidth != bmp.getWidth() || scaleCtx.originalHeight != bmp.getHeight()) {
								success = bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
							}
						} else {
							// This return still passes through both finally blocks, which close
							// the stream and fd and restore priority; no rename happens.
							return false;
						}
					}
					if (!success) {
						out.write(arr, 0, arr.length);
					}
					out.flush();
					// Syncing before close and rename puts the bytes on disk before the file
					// appears under the cache name.
					out.getFD().sync();
				}
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
				if (fd >= 0) {
					// The shared FileDescriptor is cleared to -1 before the raw fd is closed, so
					// the reused object never carries a closed number into the next write.
					NativeUtils.native_set_fd(fileDescriptor, -1);
					NativeUtils.native_close_fd(fd);
				}
			}

			// move the written temp file to the cache file path
			if (fd >= 0) {
				if (NativeUtils.renameFile(pathBuffer, cacheFilePath)) {
					return true;
				} else {
					throw new IOException("failed to rename");
				}
			}
			return false;
		} finally {
			Process.setThreadPriority(tid, origPrio);
		}
	}

	/**
	 * Types 7, 8 and 10 follow the artist-art preference and all others the album-art one. With
	 * the preference on, the result is true on a connected Wi-Fi or Ethernet network; on any other
	 * connected network it is true only if the Wi-Fi-only preference is off. For example, mobile
	 * data with download_aa_wifi_only set returns false. onWifi is preset to true, so it stays
	 * true whenever the network is not inspected.
	 */
	public final boolean shouldDownload(int type) {
		boolean download;
		this.onWifi = true;
		switch (type) {
		case 7:
		case 8:
		case 10:
			download = TypedPrefs.download_artist_art;
			break;
		
		default:
			download = TypedPrefs.download_album_art;
		}
		
		if (download) {
			final ConnectivityManager connMan = this.connectivityManager;
			if (connMan != null) {
				NetworkInfo netinfo = connMan.getActiveNetworkInfo();
				if (netinfo != null && netinfo.isConnected()) {
					switch (netinfo.getType()) {
					case ConnectivityManager.TYPE_WIFI:
					case ConnectivityManager.TYPE_ETHERNET:
						this.onWifi = true;
						break;
					default:
						onWifi = false;
					}
					download = onWifi || !TypedPrefs.download_aa_wifi_only;
				} else {
					download = false;
				}
			} else {
				download = false;
			}
		}

		return download;
	}

	/**
	 * Shared by buildSearchQuery and buildQueryPart; each clears it before use.
	 */
	@NonNull
	private final StringBuilder queryBuilder = new StringBuilder();
	/**
	 * Scratch buffer for unescapeUrl; Matcher.appendReplacement takes a StringBuffer.
	 */
	@NonNull
	private final StringBuffer replaceBuffer = new StringBuffer();
	/**
	 * Read buffer of 8192 chars handed to ChunkedTextReader for the result page.
	 */
	@NonNull
	private final char[] charBuffer = new char[8192];
	
	private final Matcher separatorMatcher = Pattern.compile("[\\-_]").matcher("");
	/**
	 * Case-insensitive cleanup: removes a URL through the end of the text, www hosts, bracketed
	 * text, runs of * + - " ( ), a spaced " by ", EP or LP between non-word characters, and a
	 * space-dot suffix of up to three word characters. For "Blue [Deluxe] (Live)", only the
	 * brackets' content and the parentheses go, giving "Blue" and "Live" separated by spaces.
	 */
	private final Matcher junkMatcher = Pattern.compile("http(s?)://.*$|www\\.[\\w\\d\\.-=_&;]+|\\[[^\\]]*\\]|[*\\+\\-\"()]+|\\sby\\s|\\WEP\\W|\\WLP\\W|\\s\\.[\\w\\d]{1,3}", Pattern.CASE_INSENSITIVE)
		.matcher("");

	/**
	 * Types 7 and 8 search for an artist and type 10 for a composer. Other types build "album OR
	 * cover <artist> <album or title>". The result is null when there is too little to search for.
	 */
	final @Nullable String buildSearchQuery (@NonNull AlbumArtResolver.ResolveRequest req) {
		String query = null;

		switch (req.type) {
		case 7:
		case 8:
			query = buildQueryPart(req, req.artist, "music artist", "unknown artist");
			break;

		case 10:
			query = buildQueryPart(req, req.artist, "music composer", "unknown composer");
			break;

		default:
			// Id 1000 with type 3 or 4 is searched as the literal "unknown album", with no tag
			// checks.
			if (req.id == 1000L && (req.type == 3 || req.type == 4)) {
				query = "unknown album";
				break;
			}
			
			queryBuilder.setLength(0);

			boolean hadArtist, hadAlbum, hadTitle;
			String artist = req.artist, album = req.album, title = req.title;

			// The had flags test the raw tags; the has flags below test them after junk removal.
			// Both require at least two characters.
			hadArtist = !TextUtils.isEmpty(artist) && artist != null && artist.length() > 1;
			hadAlbum = !TextUtils.isEmpty(album) && album != null && album.length() >= 2;
			hadTitle = !TextUtils.isEmpty(title) && title != null && title.length() >= 2;

			if (artist != null) {
				artist = junkMatcher.reset(artist).replaceAll(" ").trim();
			}

			if (album != null) {
				album = junkMatcher.reset(album).replaceAll(" ").trim();
			}

			if (title != null) {
				title = junkMatcher.reset(title).replaceAll(" ").trim();
			}

			boolean hasArtist = !TextUtils.isEmpty(artist) && artist != null && artist.length() > 1;
			boolean hasAlbum = !TextUtils.isEmpty(album) && album != null && album.length() >= 2;
			boolean hasTitle = !TextUtils.isEmpty(title) && title != null && title.length() >= 2;

			// A title longer than 10 characters can stand in for missing tags only when
			// download_if_no_tags is on.
			boolean fallbackToTitle = hasTitle && title != null && title.length() > 10 && TypedPrefs.download_if_no_tags;

			if (hasAlbum || fallbackToTitle) {
				queryBuilder.append("album OR cover ");
			} else if (hasTitle) {
				queryBuilder.append("cover album ");
			}

			// The query must end at least 4 characters past the prefix. With "album OR cover " (15
			// chars) the minimum is 19: artist "Ana" and album "Blue" give 23 characters, so
			// "album OR cover Ana Blue" passes.
			int minDiff = queryBuilder.length() + 4;

			if (hasArtist) {
				queryBuilder.append(artist);
			}

			if (hasAlbum) {
				queryBuilder.append(" ").append(album);
			} else if (hasTitle) {
				queryBuilder.append(" ").append(title);
			}

			// check if got enough info
			if ((hasArtist || hadArtist) && (hasAlbum || hasTitle || hadAlbum || hadTitle)) {
				// replace hyphens and underscores with spaces
				String raw = separatorMatcher.reset(queryBuilder).replaceAll(" ");
				// check if what's left is enough
				if (raw.length() >= minDiff) {
					query = raw.toString();
				}
			} else if (fallbackToTitle) {
				query = queryBuilder.toString();
			}
			break;
		}
		
		return query;
	}

	/**
	 * @param artistOverride the artist name to search for
	 * @param websiteSuffix - Added after the quoted artist ("music artist", "music composer")
	 * @param unknownText - Returned as is for the unknown album id
	 * @return the composed query, or null if the cleaned artist name is too short
	 */
	@Nullable
	private String buildQueryPart (@NonNull AlbumArtResolver.ResolveRequest rr, @Nullable String artistOverride, @NonNull String websiteSuffix, @NonNull String unknownText) {
		// Id 1000 returns unknownText unchanged. Otherwise the cleaned artist needs at least 3
		// characters, a stricter limit than the album path's 2. "Ana Mar" with "music artist"
		// gives "Ana Mar" in double quotes, then a space and music artist.
		String query = null;
		if (rr.id == 1000L) {
			query = unknownText;
			return query;
		}
		queryBuilder.setLength(0);
		String artist = artistOverride != null ? artistOverride : null;
		if (artist != null) {
			artist = junkMatcher.reset(artist).replaceAll(" ").trim();
		}
		if (artist != null && artist.length() >= 3) {
			queryBuilder.append("\"");queryBuilder.append(artist); queryBuilder.append("\" "); queryBuilder.append(websiteSuffix);
			query = queryBuilder.toString();
		} else {
			return null;
		}
		return query;
	}

	/**
	 * Returns null on any failure: a non-200 status, a wrong or missing content type, a size out
	 * of range, an exception or an OutOfMemoryError. Body and response are closed on every path.
	 */
	private byte[] downloadImageBytes (String url) {
		Response response = null;
		ResponseBody body = null;
		byte[] imgBytes = null;
		try {
			requestBuilder.url(url);
			try {
				requestBuilder.header("User-Agent", currentSource.userAgent);
			} catch (Throwable th) {
				Log.e(TAG, th.getMessage());
			}
			okhttp3.Request request = requestBuilder.build();
			response = httpClient.newCall(request).execute();
			if (response.isSuccessful() && !response.isRedirect()) {
				// isSuccessful accepts any 2xx status, so this also rejects statuses such as 204
				// or 206.
				if (response.code() == HttpURLConnection.HTTP_OK) {
					String contentType = response.header("Content-Type");
					if (contentType != null) {
						if (
								contentType.startsWith("image")
								&& (contentType.endsWith("jpeg") || contentType.endsWith("jpg") || contentType.endsWith("png") || contentType.endsWith("gif"))
								) {
							// peekBody buffers one byte past MAX_DOWNLOAD_SIZE, so a longer body
							// fails the check. Bodies shorter than 4096 bytes are dropped, and only
							// an HTTP 200 whose Content-Type starts with "image" and ends in jpeg,
							// jpg, png or gif is read.
							body = response.peekBody(MAX_DOWNLOAD_SIZE + 1);
							if (body.contentLength() <= MAX_DOWNLOAD_SIZE && body.contentLength() >= MIN_DOWNLOAD_SIZE) {
								imgBytes = body.bytes();
							}
						}
					}
				}
			}
		} catch (OutOfMemoryError oom) {
			System.gc();
			System.runFinalization();
		} catch (Exception unknownError) {
		} finally {
			if (body != null) {
				body.close();
			}
			if (response != null) {
				try {
					response.close();
				} catch (Throwable th) {
				}
			}
		}
		
		return imgBytes;
	}

	/**
	 * Applies the same status, type and size checks as downloadImageBytes, then stores the bytes
	 * through writeImageFile with scaleCtx. Only after a successful store does it decode again
	 * with hardlimitCtx for the returned bitmap. A failed rename or any other throwable yields
	 * null.
	 */
	@Nullable 
	final Bitmap downloadBitmap(@NonNull String imgUrl, @NonNull CharArrayBuffer cacheFilePath, 
			@NonNull BitmapUtils.ScaleContext scaleCtx, @NonNull BitmapUtils.ScaleContext hardlimitCtx) {
		boolean success;
		Bitmap bmp = null;

		Response response = null;
		ResponseBody body = null;

		try {
			requestBuilder.url(imgUrl);
			try {
				requestBuilder.header("User-Agent", currentSource.userAgent);
			} catch (Throwable th) {
				Log.e(TAG, th.getMessage());
			}
			okhttp3.Request request = requestBuilder.build();
			response = httpClient.newCall(request).execute();
			if (response.isSuccessful() && !response.isRedirect()) {
				if (response.code() == HttpURLConnection.HTTP_OK) {
					String contentType = response.header("Content-Type");
					if (contentType != null) {
						if (
								contentType.startsWith("image")
								&& (contentType.endsWith("jpeg") || contentType.endsWith("jpg") || contentType.endsWith("png") || contentType.endsWith("gif"))
								) {
							body = response.peekBody(MAX_DOWNLOAD_SIZE + 1);
							if (body.contentLength() <= MAX_DOWNLOAD_SIZE && body.contentLength() >= MIN_DOWNLOAD_SIZE) {
								byte[] imgBytes = body.bytes();
								if (imgBytes != null && imgBytes.length != 0) {
									success = writeImageFile(imgBytes, cacheFilePath, scaleCtx);
									if (success) {
										bmp = BitmapUtils.decode(imgBytes, hardlimitCtx);
									}
								}
							}
						}
					}
				}
			}
		} catch (OutOfMemoryError oom) {
			System.gc();
			System.runFinalization();
		} catch (Throwable unknownError) {
		} finally {
			if (body != null) {
				body.close();
				body = null;
			}
			if (response != null) {
				try {
					response.close();
				} catch (Throwable th) {
					Log.w(TAG, "", th);
				}
			}
		}

		return bmp;
	}

	/**
	 * Each match is replaced by the single char its hex group encodes, so "a\x3db" becomes "a=b"
	 * with the hex matcher. Any exception during the replacement returns url unchanged.
	 */
	private final String unescapeUrl (String url, Matcher matcher) {
		String escaped;
		try {
			StringBuffer b = replaceBuffer;
			b.setLength(0);
			matcher.reset(url);
			while (matcher.find()) {
				matcher.appendReplacement(b, String.valueOf((char) Integer.parseInt(matcher.group(1), 16)));
			}
			matcher.appendTail(b);
			escaped = b.toString();
		} catch (Exception e) {				
			escaped = url; 
		}
		return escaped;
	}

	/**
	 * Grown only when too small and otherwise cleared with nulls. The returned array can therefore
	 * be longer than maxUrlAmount, holds nulls after the last URL, and is overwritten by the next
	 * search.
	 */
	private String[] imageUrls;
	final String[] searchImageUrls(String query, int maxUrlAmount, boolean hq, boolean fallback) {
		String url;
		String[] resultUrls;
		// Selection: on Wi-Fi, or with the mobile agent preference off, hq picks HD and otherwise
		// BASE; the remaining case uses MOBILE. Each choice takes the 2016 variant only when
		// fallbackActive is set; the fallback parameter plays no part here.
		currentSource = onWifi || !TypedPrefs.aa_mobile_agent
				? hq ? 
						fallbackActive ? SearchSource.HD_2016 : SearchSource.HD_2018 
						: fallbackActive ? SearchSource.BASE_2016 : SearchSource.BASE_2018
						: fallbackActive ? SearchSource.MOBILE_2016 : SearchSource.MOBILE_2018;
		
		if (imageUrls == null || imageUrls.length < maxUrlAmount) {
			imageUrls = new String[maxUrlAmount];
		} else {
			Arrays.fill(imageUrls, null);
		}
		
		// A configured aa_search_url replaces only the base URL; the source's suffix is still
		// appended. Uri.encode turns "Ana Blue" into "Ana%20Blue".
		url = (TypedPrefs.aa_search_url != null ? TypedPrefs.aa_search_url : currentSource.searchUrl) + Uri.encode(query) + currentSource.urlSuffix;
		
		int index = 0;

		requestBuilder.url(url);
		try {
			requestBuilder.header("User-Agent", currentSource.userAgent);
		} catch (Throwable th) {
			Log.e(TAG, th.getMessage());
		}
		okhttp3.Request request = requestBuilder.build();

		Response response = null;
		ChunkedTextReader reader = null;
		try {
			response = httpClient.newCall(request).execute();
			if (response.isSuccessful() && !response.isRedirect()) {
				reader = new ChunkedTextReader(response.body().charStream(), charBuffer, debugBuilder);
				
				// Chunks are read until enough URLs are collected or readChunk returns null at the
				// end of the page. index carries over, so URLs from later chunks fill the slots
				// after earlier ones.
				while (index < maxUrlAmount) {
					StringBuilder chunk = reader.readChunk();
					if (chunk == null) {
						break;//no content
					}
					chunk.length();
					index = extractUrls(chunk, imageUrls, maxUrlAmount, currentSource.startMarker, currentSource.endMarker, index, currentSource.escapePattern, currentSource.urlPrefix);
				}
			}
			
			if (index > 0) {
				resultUrls = imageUrls;
				
				// reset the failure counter while the primary sources work
				if (!fallbackActive) {
					failureCount = 0;
				}
			} else {
				// When nothing was found and this is not already a retry, the search runs once
				// more with fallback set, which stops further recursion. Only a retry that returns
				// URLs counts toward the threshold of 10.
				if (!fallback) {
					resultUrls = searchImageUrls(query, maxUrlAmount, hq, true);
					if (resultUrls != null && resultUrls.length > 0) {
						failureCount++;
						// enable fall back at threshold level
						if (failureCount >= 10) {
							fallbackActive = true;
						}
					}
				} else {
					resultUrls = null;
				}
			}
			
			// The finally block still closes the response and reader before this value is
			// returned; exceptions skip to the null at the end.
			return resultUrls;
		} catch (OutOfMemoryError oom) {
			System.gc();
			System.runFinalization();
		} catch (Throwable th) {
			
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (Throwable th) {
					Log.w(TAG, "", th);
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.w(TAG, "", e);
				}
			}
		}

		return null;
	}

	private int extractUrls(StringBuilder src, String[] urlArr, int maxUrlAmount, String start, String end, int index, Matcher escapeMatcher, String selectorPrefix) {
		int fromIndex = 0;
		int iIndex;
		int iHttp;
		int iEnd;
		String payload;
		String fin;

		while (index < maxUrlAmount) {
			iIndex = src.indexOf(start, fromIndex);
			if (iIndex == -1) {
				break;
			}
			iHttp = iIndex + start.length();
			iEnd = src.indexOf(end, iHttp);
			if (iEnd == -1) {
				break;
			}
			payload = src.substring(iHttp, iEnd);
			if (payload.contains("gstatic")) {// skip gstatic-hosted URLs
				fromIndex = iEnd + end.length();
				continue;
			}
			fin = unescapeUrl(payload, escapeMatcher);
			fin = Uri.decode(fin);
			
			if (selectorPrefix != null) {
				fin = selectorPrefix + fin;
			}
			
			urlArr[index] = fin;
			index++;
			
			fromIndex = iEnd + end.length();
		}

		return index;
	}
	
	/** Set to stop an ongoing {@link #loadAlbumArt} */
	public volatile boolean cancelled;
	/**
	 * The method resets cancelled on entry, so a cancel set before the call is cleared. For each
	 * URL up to the first null, it downloads the bytes, decodes them with preview and posts a 1000
	 * message carrying the bitmap and its width and height. cancelled is checked after each step.
	 * A quick call then runs a full pass with 8 URLs and hq off, unless it returned early. The
	 * finally block posts 1001 with the request on every exit, so a quick call that reaches the
	 * full pass posts 1001 twice.
	 */
	public final void loadAlbumArt(@NonNull final AlbumArtResolver.ResolveRequest request, final boolean quick, final BitmapUtils.ScaleContext preview, final Handler handler) {
		cancelled = false;
		
		final String query;
		String[] imgUrls;
		try {
			if (connectivityManager != null) {
				final NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
				// Unlike shouldDownload, only TYPE_WIFI counts here, so Ethernet selects the
				// mobile sources when the mobile agent preference is on.
				onWifi = netinfo != null && netinfo.isConnected() && netinfo.getType() == ConnectivityManager.TYPE_WIFI;
			} else {
				onWifi = false;
			}
			
			query = buildSearchQuery(request);
			
			Runtime rt = Runtime.getRuntime();
			long maxMem = Runtime.getRuntime().maxMemory();
			
			if (!TextUtils.isEmpty(query)) {
				// The quick flag is passed as hq, and fallbackActive as fallback, which disables
				// the retry once the 2016 sources are active.
				imgUrls = searchImageUrls(query, quick ? IMAGES_TO_READ : IMAGES_TO_READ_HQ, quick, fallbackActive);
				if (imgUrls != null) {
					String imgUrl;
					Bitmap bmp;
					byte[] imgBytes;
					int len = imgUrls.length;
					int k = 0;
					
					while (k < len && (imgUrl = imgUrls[k]) != null) { 
						if (cancelled) {
							return;
						}
						if (!TextUtils.isEmpty(imgUrl)) {
							imgBytes = downloadImageBytes(imgUrl);
							if (cancelled) {
								return;
							}
							if (imgBytes != null && imgBytes.length > 0) {
								bmp = BitmapUtils.decode(imgBytes, preview);
								if (cancelled) {
									return;
								}

								if (bmp != null) {
									Message obtainMessage = handler.obtainMessage(1000);
									obtainMessage.setAsynchronous(true);
									obtainMessage.obj = bmp;
									obtainMessage.arg1 = bmp.getWidth();
									obtainMessage.arg2 = bmp.getHeight();
									handler.sendMessage(obtainMessage);
								}

								// Headroom is the maximum heap minus what is in use; with a 256 MB
								// limit and 250 MB used, 6 MB remains and loading stops. The
								// explicit collection runs only up to Android M.
								long avail = maxMem - (rt.totalMemory() - rt.freeMemory());
								if (avail < 8388608L) { // 8 MB
									Log.e(TAG, "Not enough mem="+ avail+" to load more images, canceling...");
									if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
										System.gc();
									}
									return;
								}
							}
						}
						k++;
					}
				}
			}
			if (quick) {
				loadAlbumArt(request, false, preview, handler);
			}
		} catch (Throwable th1) {
			Log.e(TAG, "", th1);
			return;
		} finally {
			handler.obtainMessage(1001, request).sendToTarget();
		}
	}

}

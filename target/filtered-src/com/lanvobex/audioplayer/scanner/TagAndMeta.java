package com.lanvobex.audioplayer.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvobex.audioplayer.jni.NativeUtils;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

import unnamed.BitmapFdDecoder;
import unnamed.BitmapUtils;

/**
 * In-memory container for scan results: audio properties, code-tag strings and embedded Album Art.
 * <p>
 * Filled in for each file scan, cleared between scans.
 * Album Art reference is held via a ashmem file descriptor and should be properly closed. Failing to do so
 * causes memory leak.
 *
 * @see {@link #release()}
 */
@Keep
@KeepClassMembers
public class TagAndMeta {
	private static final boolean LOG = false;

	private static final String TAG = "TagAndMeta";

	/**
	 * Invalid track tag value
	 */
	public static final int INVALID_TRACK_TAG = 10000;

	/**
	 * Not scanned or un-scannable file
	 */
	public static final int NOT_SCANNED = 0x0;

	/**
	 * Code (meta, id3) tags were found
	 */
	public static final int HAS_TAG = 0x1;

	/**
	 * Audio properties were found
	 */
	public static final int HAS_PROPERTIES = 0x1 << 1;

	/**
	 * Embedded album art was found
	 */
	public static final int HAS_AA = 0x1 << 2;

	/**
	 * Bit set of HAS_TAG, HAS_PROPERTIES and HAS_AA; NOT_SCANNED (0) when nothing was found.
	 */
	public int scanRes;

	// Tags

	public String title;
	public String artist;
	public String albumArtist;
	public String album;
	public String genre;
	public String comment;
	public String composer;
	public String lyrics;
	public String cueSheet;
	public int year;
	public int track;

	// Audio properties

	public int durationMS;
	public int bitrate;
	public int sampleRate;
	public int bitsPerSample;
	public int channels;

	// Album art

	protected int albumArtFD = -1;

	/**
	 * Album Art is held either in this array or in albumArtFD, which is -1 when there is none; an
	 * empty array counts as no art.
	 */
	public byte[] albumArt;


	public String codec;

	@Override
	public String toString() {
		return super.toString() + " scanRes=0x" + Integer.toHexString(scanRes) + " title=" + title + " artist=" + artist + " albumArtist=" + albumArtist + " genre=" + genre + " durationMS=" + durationMS + " bitrate=" + bitrate + " sampleRate=" + sampleRate + " bitsPerSample=" + bitsPerSample + " channels=" + channels + " year=" + year + " track=" + track + " comment=" + comment + " lyrics=" + lyrics + " composer=" + composer + " cueSheet=" + cueSheet + " albumArt=" + albumArt + " albumArtFD=" + albumArtFD;
	}

	/**
	 * Reset all attributes, effectively clearing the object.
	 */
	public void reset() {
		scanRes = 0;

		title = null;
		artist = null;
		albumArtist = null;
		album = null;
		genre = null;
		comment = null;
		lyrics = null;
		composer = null;
		cueSheet = null;
		year = 0;
		track = 0;
		durationMS = 0;
		bitrate = 0;
		sampleRate = 0;
		bitsPerSample = 0;
		channels = 0;

		// Must run before albumArtFD is set to -1, otherwise the open descriptor would be dropped
		// without being closed.
		releaseAA();
		albumArt = null;
		albumArtFD = -1;

		codec = null;
	}

	/**
	 * Release all native resources that are potentially held
	 */
	public void release() {
		releaseAA();
	}

	/**
	 * Can be called repeatedly: albumArtFD is set to -1 after closing, so the same descriptor is
	 * never closed twice.
	 */
	protected void releaseAA() {
		final int fd = albumArtFD;
		if (fd >= 0) {
			NativeUtils.native_close_fd(fd);
			albumArtFD = -1;
		}
		albumArt = null;
	}

	public boolean hasAA() {
		return albumArtFD >= 0 || (albumArt != null && albumArt.length > 0);
	}

	/**
	 * Returns ashmem file descriptor of the embedded Album Art.
	 *
	 * @note File descriptor ownership is not transferred. For debugging only.
	 */
	public int debugGetAAFD() {
		return albumArtFD;
	}

	/**
	 * Returns Album Art ashmem file descriptor for the embedded image.
	 *
	 * @note You should call native_close_fd() to close the descriptor.
	 */
	public int detachAAFD() {
		// Ownership moves to the caller: after this, release() and reset() no longer close the
		// descriptor. Returns -1 when there is none.
		final int fd = albumArtFD;
		albumArtFD = -1;
		return fd;
	}

	/**
	 * @return Album Art Bitmap decoded either from the ashmem descriptor or from the byte array.
	 * @note Should be properly recycled to avoid leaks. Access to Album Art will be revoked i.e. hasAA() will return false after this call.
	 */
	public Bitmap getAABitmapAndClean(BitmapUtils.ScaleContext scaleContext) {
		// The descriptor takes priority over the byte array. The finally block closes the
		// descriptor and drops the array even when decoding throws or returns null.
		try {
			if (albumArtFD >= 0) {
				return BitmapFdDecoder.decodeFromFd(albumArtFD, scaleContext);
			}
			else {
				return albumArt != null ? BitmapUtils.decode(albumArt, scaleContext) : null;
			}
		}
		finally { // Cleaning up resources
			if (albumArtFD >= 0) {
				NativeUtils.native_close_fd(albumArtFD);
				albumArtFD = -1;
			}
			albumArt = null;
		}
	}

	public BitmapFactory.Options getAAOpts(int[] outSizeInBytes_1_int) {
		BitmapFactory.Options opts = null;
		// Unlike getAABitmapAndClean(), the byte array is checked before the descriptor. Returns
		// null and leaves outSizeInBytes_1_int untouched when there is no art.
		if (albumArt != null && albumArt.length > 0) {
			opts = BitmapUtils.readBounds(albumArt);
			if (outSizeInBytes_1_int != null && outSizeInBytes_1_int.length > 0) {
				outSizeInBytes_1_int[0] = albumArt.length;
			}
		}
		else if (albumArtFD >= 0) {
			opts = BitmapFdDecoder.decodeBounds(albumArtFD);
			if (outSizeInBytes_1_int != null && outSizeInBytes_1_int.length > 0) {
				outSizeInBytes_1_int[0] = NativeUtils.native_ashmem_size_fd(albumArtFD);
			}
		}
		return opts;
	}

	/**
	 * Expands two-digit years to four digits; returns INVALID_TRACK_TAG for no year.
	 */
	public int getNormalizedYear() {
		// E.g. 1985 stays 1985, 85 becomes 1985, 21 becomes 1921, 20 becomes 2020, 5 becomes 2005;
		// 0 or negative gives INVALID_TRACK_TAG (10000).
		return year > 99 ? year : year > 20 ? 1900 + year : year > 0 ? 2000 + year : INVALID_TRACK_TAG;
	}

	////////////////////////////////
	// Setters
	////////////////////////////////

	/**
	 * Audio properties setter
	 */
	public void setAudioProperties(int durationMS, int bitrate, int sampleRate, int channels, int bitsPerSample) {
		this.durationMS = durationMS;
		this.bitrate = bitrate;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitsPerSample = bitsPerSample;
	}

	/**
	 * Tags setter
	 */
	public void setTags(String title, String artist, String albumArtist, String album, String genre, String comment, String composer, String lyrics, String cueSheet,
		int track, int year) {
		this.title = title;
		this.artist = artist;
		this.albumArtist = albumArtist;
		this.album = album;
		this.genre = genre;
		this.comment = comment;
		this.composer = composer;
		this.lyrics = lyrics;
		this.cueSheet = cueSheet;
		this.track = track;
		this.year = year;
	}

	/**
	 * Album Art data setter
	 */
	public void setAlbumArt(int albumArtFD, byte[] albumArt) {
		// The descriptor is then owned by this object and closed by release(), reset() or
		// getAABitmapAndClean().
		this.albumArtFD = albumArtFD;
		this.albumArt = albumArt;
	}
}

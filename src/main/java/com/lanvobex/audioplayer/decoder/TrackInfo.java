/*
 * Mutable record of a stream's properties, filled by a decoder's native_open. Integer constants
 * encode the sample format and the rgType choice, and getSampleFmtBits turns a format code into a
 * bit width.
 */
package com.lanvobex.audioplayer.decoder;

public class TrackInfo {
	/** 8-bit unsigned int */
	public static final int SAMPLE_FMT_U8 = 0;

	/** 16-bit signed int */
	public static final int SAMPLE_FMT_S16 = 1;

	/** 32-bit signed int */
	public static final int SAMPLE_FMT_S32 = 2;

	/** 32-bit float */
	public static final int SAMPLE_FMT_FLT = 3;

	/** 64-bit float */
	public static final int SAMPLE_FMT_DBL = 4;

	/**
	 * Not matched by any case in getSampleFmtBits, so it falls to the 16-bit default.
	 */
	public static final int SAMPLE_FMT_NONE = -1;


	/**
	 * Codes for rgType, choosing none, the track values or the album values.
	 */
	public static final int RG_NONE = 0;
	public static final int RG_TRACK = 1;
	public static final int RG_ALBUM = 2;

	/** filled by decoder's {@link DecoderBase#native_open(String, TrackInfo) native_open} */
	public int sampleRate;
	/** the actual sample rate of decoded PCM data */
	public int outputSampleRate;
	/** one of SAMPLE_FMT_ */
	public int sampleFormat;
	public int channels;
	public int duration;
	public String codec;
	public int bitRate;

	public int encDelay;
	public int encPadding;

	public int rgType;
	public float rgTrackGain;
	public float rgAlbumGain;
	public float rgTrackPeak;
	public float rgAlbumPeak;
	public int bitsPerSample;

	@Override
	public String toString() {
		// Starts with the default identity string, so two instances can be told apart in logs.
		return super.toString() + " sampleRate=" + sampleRate + " outputSampleRate=" + outputSampleRate + " sampleFormat=" + sampleFormat +
				" channels=" + channels + " duration=" + duration + " bitRate=" + bitRate + " codec=" + codec +
				" encDelay=" + encDelay + " encPadding=" + encPadding
				+ " rgType=" + rgType + " rgTrackGain=" + rgTrackGain + " rgAlbumGain=" + rgAlbumGain +
				" rgTrackPeak=" + rgTrackPeak + " rgAlbumPeak=" + rgAlbumPeak;
	}

	/**
	 * Maps a format code to its bit width: SAMPLE_FMT_S32 (2) gives 32, while SAMPLE_FMT_S16,
	 * SAMPLE_FMT_NONE (-1) and any other unlisted code fall through to 16.
	 */
	public static int getSampleFmtBits(int idx) {
		switch(idx) {
		case SAMPLE_FMT_U8: return 8;
		case SAMPLE_FMT_FLT: return 32;
		case SAMPLE_FMT_S32: return 32;
		case SAMPLE_FMT_DBL: return 64;
		default: return 16;
		}
	}
}

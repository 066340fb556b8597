package com.lanvobex.audioplayer.scanner.library;

/**
 * Audio file tags of one track.
 */
public final class FileTagBatch {
	public long id;
	public String titleTag;
	public int durationMs;
	public int trackTag;
	public int trackNumber;
	public int discNumber;
	/**
	 * -1 until a sort key is assigned.
	 */
	public int sortKey = -1;
	/**
	 * Tags are enabled by default.
	 */
	public boolean tagsEnabled = true;
	public int aaStatus;
	public int year;
	public String artistTag;
	public String albumArtistTag;
	public String albumTag;
	public String genreTag;
	public String composerTag;
	public String extraTag;
	public boolean hasLyricsTag;
	public String meta;

	public int channels;
	public int bitrate;
	public float[] replayGain;

	public boolean hasArtwork;

	/**
	 * sortKey, tagsEnabled, extraTag, channels, bitrate, replayGain and hasArtwork are not
	 * printed.
	 */
	@Override public final String toString() {
		return super.toString() + " id=" + id + " title_tag=" + titleTag + " duration_ms=" + durationMs + " track_tag=" + trackTag + " track_number=" + trackNumber + " disc=" + discNumber + " aa_status="
				+ aaStatus + " year=" + year + " artist_tag=" + artistTag + " album_artist_tag=" + albumArtistTag + " album_tag=" + albumTag + " genre_tag=" + genreTag + " composer_tag=" + composerTag
				+ " has_lyrics_tag=" + hasLyricsTag + " meta=" + meta;
	}
}

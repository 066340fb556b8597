/*
 * Holds one track's library ids, its place in a list, its paths, URIs and tag text, plus technical
 * fields such as sample rate and bit rate that stay mutable so they can be filled in later. The
 * static resolve methods turn raw tag strings into display text with fallbacks, and the instance
 * getters feed them this track's fields. buildTrackUri and getTrackLabel derive a URI and a "n /
 * count" label from the ids and position. equals compares the identity fields and tag strings, and
 * subclasses supply parseFromBuffer.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import java.nio.ByteBuffer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class Track extends StringHolder implements core.TrackState {
	public int bitsPerSample;
	public int trackChannels;
	public int bitRate;
	public boolean isGapless;
	public int rgType;
	public float rgTrackGain;
	public float rgAlbumGain;
	public float rgTrackPeak;
	public float rgAlbumPeak;
	public final long fileId;
	public final long entryId;
	public final long folderId;
	public final long albumId;
	public final long albumArtistId;
	public final long artistId;
	public final int npSerial;
	public final int trackCount;
	public final int position;
	public final @NonNull String path;
	private final @Nullable String displayPath;
	public final int catUriMatch;
	public final @NonNull String sourceTag;
	public final int sourceType;
	public final int sourceId;
	public final @Nullable String cuePath;
	public final @Nullable String playlistName;
	public final boolean isCompilation;
	public final int rating;
	public int durationMs;
	public final int fileType;
	public final boolean isCue;
	public final int cueOffsetMs;
	public final long genreId;
	public final @Nullable String artworkPath;
	public @Nullable float[] waveform;
	public @Nullable String genre;
	public @Nullable String title;
	public @Nullable String album;
	public @Nullable String artist;
	public @Nullable String albumArtist;
	public @Nullable String albumArtistName;
	public @Nullable String codec;
	public @Nullable String mimeType;
	/**
	 * The constructor never sets this; while it stays 0, getDurationMs ignores trackDurationMs and
	 * uses durationMs.
	 */
	public int trackSampleRate;
	public int trackDurationMs;
	public @Nullable final String sourceUrl;
	protected int mediaFlags;
	public int tagStatus;
	public int flags;
	public final @NonNull Uri fileUri;
	public final @NonNull Uri cueUri;
	public final int sampleFormat;
	public int playbackOrder;
	/**
	 * Filled on the first getTrackLabel call; position and trackCount are final, so the cached
	 * text stays valid.
	 */
	@Nullable private String trackLabelCache;

	public Track( long fileId
				, long entryId
				, long folderId
				, long albumId
				, long albumArtistId
				, long artistId
				, int npSerial
				, int trackCount
				, int position
				, @NonNull String path
				, String displayPath
				, int catUriMatch
				, @NonNull String sourceTag
				, int sourceType
				, int sourceId
				, @NonNull String title
				, String album
				, String artist
				, String albumArtistName
				, int durationMs
				, int rating
				, int playbackOrder
				, int mediaFlags
				, int tagStatus
				, String genreText
				, String playlistName
				, String cuePath
				, boolean isCompilation
				, float[] waveform
				, int fileType
				, boolean isCue
				, int cueOffsetMs
				, long genreId
				, String artworkPath
				, String sourceUrl
				, @NonNull Uri fileUri
				, @NonNull Uri cueUri
				, int sampleFormat
				){
		// genreText goes to StringHolder, not to the genre field, which the constructor leaves
		// null.
		super(genreText);

		this.fileId = fileId;
		this.entryId = entryId;
		this.folderId = folderId;
		this.albumId = albumId;
		this.albumArtistId = albumArtistId;
		this.artistId = artistId;
		this.npSerial = npSerial;
		this.trackCount = trackCount;
		this.position = position;
		this.path = path;
		// Empty display paths become null, so resolveDisplayName needs only a null test to fall
		// back to path.
		this.displayPath = !TextUtils.isEmpty(displayPath) ? displayPath : null;
		this.catUriMatch = catUriMatch;
		this.sourceTag = sourceTag;
		this.sourceType = sourceType;
		this.sourceId = sourceId;
		this.cuePath = cuePath;
		this.playlistName = playlistName;
		this.isCompilation = isCompilation;
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.albumArtistName = albumArtistName;
		this.rating = rating;
		this.durationMs = durationMs;
		this.tagStatus = tagStatus;
		this.waveform = waveform;
		this.fileType = fileType;
		this.isCue = isCue;
		this.cueOffsetMs = cueOffsetMs;
		this.playbackOrder = playbackOrder;
		this.genreId = genreId;
		this.artworkPath = artworkPath;
		this.sourceUrl = sourceUrl;
		this.mediaFlags = mediaFlags;
		this.fileUri = fileUri;
		this.cueUri = cueUri;
		this.sampleFormat = sampleFormat;
	}

	public final int getDurationMs(){

		// Cue tracks always use durationMs; other tracks switch to trackDurationMs once
		// trackSampleRate is non-zero, e.g. isCue false, rate 44100 and trackDurationMs 180000
		// give 180000.
		return !isCue && trackSampleRate != 0 ? trackDurationMs : durationMs;
	}

	/** The place in the list as shown, one-based: position 4 of 12 reads "5/12". */
	public final @NonNull String getTrackPosText(){
		return (position + 1) + "/" + trackCount;
	}

	public final boolean isCueTrack(){

		// Tests fileId -2, not the isCue field; the two are set independently, and buildTrackUri
		// and getTrackLabel go by this test.
		return fileId == -2;
	}

	public final boolean isInLibrary(){

		return fileId > 0;
	}

	final public int getMediaFlags(){

		return mediaFlags;
	}

	public final long getPlayableId(){

		// A non-zero entryId wins over fileId; buildTrackUri picks its id by the same rule.
		return entryId != 0 ? entryId : fileId;
	}

	public final @NonNull String getDisplayName(@Nullable final String nullInput, final boolean replaceExtWithUnderscore){
		return resolveDisplayName( title, displayPath, path, nullInput, replaceExtWithUnderscore );
	}

	/** Returns the title, or (when forced or the title is empty) the last path segment, else the fallback. */
	public static final @NonNull String resolveDisplayName(@Nullable final String title,
		@Nullable final String displayPath, @NonNull final String path, @Nullable final String nullInput,
		final boolean replaceExtWithUnderscore){
		var result = title;

		// The title is returned only when replaceExtWithUnderscore is false and the title is
		// non-empty; otherwise the title is ignored entirely.
		if( !replaceExtWithUnderscore && result != null && result.length() > 0 ) return result;

		final String tmpPath = displayPath != null ? displayPath : path;

		result = null;

		if( tmpPath.length() > 0 ){
			final int idx0 = tmpPath.lastIndexOf('/');
			// Keeps the text after the last slash, so "/music/a.mp3" gives "a.mp3"; with no slash,
			// or with a trailing slash as in "/music/", the whole path is kept.
			result = idx0 != -1 && idx0 != tmpPath.length() - 1 ? tmpPath.substring(idx0 + 1)
				: tmpPath;
		}
		// Reached only when the chosen path is empty; a null fallback becomes "", so the result is
		// never null.
		if( result == null ) result = nullInput == null ? "" : nullInput;
		return result;
	}

	public final @NonNull String getArtistName(final boolean replaceArtistWithTitle,
		@Nullable final String nullInput){
		// Passes artistId into the parameter named albumId and artist into artist, so the id 1000
		// test there applies to the artist id.
		return resolveAlbumName( artistId, artist, albumArtistId, albumArtistName,
			replaceArtistWithTitle, nullInput );
	}

	public static final @NonNull String resolveAlbumName(final long albumId,
		@Nullable final String artist, final long albumArtistId, @Nullable final String albumArtist,
		final boolean replaceArtistWithTitle, @Nullable final String nullInput){
		@Nullable
		String result;

		// The album artist is used only when replaceArtistWithTitle is true, albumArtistId is not
		// 1000 and albumArtist is non-null; an empty albumArtist still wins here.
		if( !replaceArtistWithTitle || albumArtistId == 1000 || albumArtist == null ){
			// Otherwise the result is the artist text, or nullInput when the first id is 1000 or
			// the artist is null or empty; id 1000 with artist "X" still yields nullInput.
			result = albumId == 1000 || artist == null || artist.length() <= 0 ? nullInput : artist;
		}else result = albumArtist;

		if( result == null ) result = "";

		return result;

	}

	public final @NonNull String getAlbumName(@Nullable final String nullInput,
		final boolean replaceArtistWithTitle){
		// Hands albumId and album to resolveArtistName, whose id parameter is named artistId.
		return resolveArtistName( albumId, album, nullInput, replaceArtistWithTitle );
	}

	public static final @NonNull String resolveArtistName(final long artistId,
		@Nullable final String album, @Nullable final String nullInput,
		final boolean replaceArtistWithTitle){
		@Nullable
		String result;

		// With replaceArtistWithTitle set and id 1000 the result is "" even when nullInput is
		// given; without the flag, id 1000 or an empty album gives nullInput.
		if( replaceArtistWithTitle && artistId == 1000 ){
			result = "";
		}else result = artistId == 1000 || album == null || album.length() <= 0 ? nullInput
			: album;

		if( result == null ) result = "";

		return result;
	}

	@Override
	public String getTitle(String unknown, core.TrackFormatter.Field field){
		// Uses the title whenever it is non-empty and never forces the path form; the field
		// argument is not used.
		return getDisplayName(unknown, false);
	}

	@Override
	public String getArtistAndAlbum(String unknownArtist, String unknownAlbum){
		// Null and empty tags both take the fallback: artist null and album "X" give unknownArtist
		// followed by " - X".
		return (TextUtils.isEmpty(artist) ? unknownArtist : artist) + " - " + (TextUtils.isEmpty(album) ? unknownAlbum : album);
	}

	public final boolean hasFileFlag(){
		// Only the low three bits count: flags 0b1011 gives 3 and so true, while 0b1101 gives 5
		// and false.
		final int flagsKey = flags & 0b111;

		return flagsKey == 4 || flagsKey == 3;
	}

	public final @NonNull Uri.Builder buildTrackUri(){
		final Uri.Builder b = (isCueTrack() ? cueUri : fileUri).buildUpon();

		final long id = entryId != 0 ? entryId : fileId;

		// Fragment and query are cleared before pos is added, so any query on the base URI is
		// dropped but pos survives; base .../files with entryId 0, fileId 42 and position 3 gives
		// .../files/42?pos=3, and position -1 adds no pos.
		b.appendEncodedPath(Long.toString(id)).encodedFragment(null).encodedQuery(null);

		if( position != -1 ) b.appendQueryParameter("pos", Integer.toString(position));

		return b;
	}

	public final String getTrackLabel(){
		String result;
		// Cue tracks and lists with trackCount 0 always read "- / -" and never fill the cache.
		if( isCueTrack() || trackCount == 0 ) result = "- / -";
		else{
			// Concatenation runs left to right, so position + 1 is added as an int first: position
			// 4 of 12 yields "5 / 12".
			if( trackLabelCache == null ) trackLabelCache = position + 1 + " / " + trackCount;
			result = trackLabelCache;
		}

		return result;
	}

	@Override
	public String toString(){
		final StringBuilder sb = new StringBuilder();
		sb.append("Track ").append(hashCode())
			.append(" npSerial=").append(npSerial).append(" mFilesUri=").append(fileUri)
			.append(" catUriMatch=").append(catUriMatch).append(" fileId=").append(fileId)
			.append(" entryId=").append(entryId).append(" folderId=").append(folderId)
			.append(" path=").append(path).append(" title=").append(title).append(" album=")
			.append(album).append(" artist=").append(artist).append(" durationMS=")
			.append(getDurationMs()).append(" tagStatus=").append(tagStatus).append(" fileType=")
			.append(fileType).append(" position=").append(position).append(" isCue=").append(isCue)
			.append("  cueOffsetMs=").append(cueOffsetMs).append(" flags=0x")
			.append(Integer.toHexString(flags)).append("  trackSampleRate=").append(trackSampleRate)
			.append(" trackChannels=").append(trackChannels).append(" trackDurationMS=")
			.append(trackDurationMs).append(" bitRate=").append(bitRate)
			.append(" bitsPerSimple=").append(bitsPerSample).append(" codec=").append(codec)
			.append(" isGapless=").append(isGapless).append(" rgType=").append(rgType);

		return sb.toString();
	}

	@SuppressWarnings( "boxing")
	@Override
	public boolean equals(final Object o){
		if( o == this ) return true;
		// The pattern binds t, and null or non-Track objects return false.
		if( !(o instanceof final Track t) ) return false;

		// Only ids, list position, flags, path and tag strings are compared; rating, bitRate,
		// sampleFormat, the URIs and genre are not. TextUtils.equals treats two nulls as equal.
		if( position != t.position || npSerial != t.npSerial || fileId != t.fileId
			|| folderId != t.folderId || artistId != t.artistId || albumId != t.albumId
			|| entryId != t.entryId || catUriMatch != t.catUriMatch || trackCount != t.trackCount
			|| isCue != t.isCue || cueOffsetMs != t.cueOffsetMs
			|| playbackOrder != t.playbackOrder || fileType != t.fileType
			|| tagStatus != t.tagStatus || mediaFlags != t.mediaFlags || !TextUtils.equals( path, t.path )
			|| sourceId != t.sourceId ||

			!TextUtils.equals( album, t.album ) || !TextUtils.equals( artist, t.artist ) || !TextUtils.equals( albumArtistName, t.albumArtistName ) || !TextUtils.equals( title, t.title ) )

			return false;
		return true;
	}

	@Override
	public int hashCode(){

		return super.hashCode();
	}

	abstract public int parseFromBuffer(@NonNull ByteBuffer buf);
}

package unnamed;

import java.nio.ByteBuffer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Pairs a byte buffer with its header; both references are final and non-null.
 */
public final class DataBlock {
	@NonNull
	public final ByteBuffer buffer;
	@NonNull
	public final Header header;
	public DataBlock(@NonNull ByteBuffer buffer, @NonNull Header header) {
		this.buffer = buffer;
		this.header = header;
	}
	
	
	/**
	 * Immutable; every field is set once in the constructor.
	 */
	public static final class Header {
		public final int version;
		
		public final int count;
		public final int sampleRate;
		public final int channels;
		public final int bitrate;
		public final int minBlockSize;
		public final int blockSize;
		public final int flags;
		@Nullable
		public final String title;
		@Nullable
		public final String artist;
		@Nullable
		public final String album;
		@Nullable
		public final String genre;
		public final int trackNumber;
		public final int year;
		public final int discNumber;
		public final int codecId;
		@Nullable
		public final String encoder;
		@Nullable
		public final String extra;
		
		/**
		 * Every number is 0 and every string is null.
		 */
		public Header() {
			this(0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, 0, 0, 0, null, null);
		}
		
		/**
		 * Parameter order differs from field order: trackNumber comes before flags, and year,
		 * discNumber and codecId follow genre. Check positions when calling.
		 */
		public Header(int version, int count, int sampleRate, int channels, int bitrate, int minBlockSize, int blockSize, int trackNumber, int flags, @Nullable String title, @Nullable String artist, @Nullable String album, @Nullable String genre,  int year, int discNumber, int codecId, @Nullable String encoder, @Nullable String extra) {
			this.version = version;
			this.count = count;
			this.sampleRate = sampleRate;
			this.channels = channels;
			this.bitrate = bitrate;
			this.minBlockSize = minBlockSize;
			this.blockSize = blockSize;
			this.trackNumber = trackNumber;
			this.flags = flags;
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.genre = genre;
			this.year = year;
			this.discNumber = discNumber;
			this.codecId = codecId;
			this.encoder = encoder;
			this.extra = extra;
		}
	}
}

package unnamed;

import android.graphics.Bitmap;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The player's state as the home-screen widgets and the external API read it: the current track, its
 * place in the list, the play modes and the album art.
 */
public final class PlayerState {
	public int version;
	public int apiLevel;
	public int apiVersion;
	public int mode;
	public int flags;
	public int stateFlags;

	public boolean active;
	public boolean enabled;
	public boolean playing;
	public boolean isPlaying;
	public boolean playedOnce;
	public boolean refresh;
	public long timestamp;

	public boolean hasTrack;
	public @Nullable String title;
	public @Nullable String album;
	public @Nullable String artist;
	public boolean isCompilation;
	public boolean catNav;

	public int position;
	public int listSize;
	public int posHint;
	public int trackIndex;
	public int trackCount;
	public boolean hasQueue;
	public int queueSize;

	public int shuffle;
	public int repeat;
	public int shuffleMode;
	public int repeatMode;

	public boolean artPresent;
	public boolean artForced;
	public long artId;
	public @Nullable Bitmap albumArt;
}

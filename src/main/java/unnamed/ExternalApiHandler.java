/*
 * Runs on its own handler thread and turns player events into outgoing notifications: broadcasts
 * for track, status, playing mode and equalizer changes, media session metadata, widget state and
 * scrobbler intents. Callers post work through the schedule methods, which drop any queued message
 * of the same kind and deliver the new one after a delay. onMessage then builds the intents and
 * keeps the shared PlayerState, Bundle and MediaMetadata.Builder current. Album art is requested
 * through the Arena and the Dispatcher, and onResult publishes it to the session, to the old-style
 * art broadcast and to the widget state. MSG_EXTAPI_LOAD_IO_RESULT leads to shutdown, which may
 * first wait for pending art and finally sets released under lock for threads waiting on it.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import java.util.List;

public final class ExternalApiHandler extends PlayerHandler implements ResultCallback
{
	/**
	 * Message codes handled by onMessage. Each schedule method removes queued messages of its code
	 * first, so only the latest request of a kind is delivered.
	 */
	private static final int MSG_EXTAPI_SEND_TRACK = 1;
	private static final int MSG_EXTAPI_SEND_STATUS = 2;
	private static final int MSG_EXTAPI_LOAD_ART = 3;
	private static final int MSG_EXTAPI_SEND_MODE_CHANGED = 4;
	private static final int MSG_EXTAPI_SEND_EQUALIZER_STATE_CHANGED = 5;
	private static final int MSG_EXTAPI_SCROBBLE_PLAYSTATE = 6;
	private static final int MSG_EXTAPI_LOAD_IO_RESULT = 7;
	private static final int MSG_EXTAPI_LOAD_IO_TIMEOUT = 8;
	private static final int MSG_EXTAPI_LOAD_IO_RESULT2 = 9;
	private static final int MSG_EXTAPI_UPDATE_STATE = 10;
	
	/**
	 * Delay in milliseconds for the coalesced widget update, so several state changes within this
	 * window lead to a single updateScrobble call.
	 */
	private static final int SCROBBLE_UPDATE_DELAY = 16;
	/**
	 * Milliseconds that the final step waits for pending art before shutdown proceeds anyway.
	 */
	private static final int MAX_ART_RETRY_DELAY = 900;
	
	
	/**
	 * Size budget of 524288, used as the byte limit in scaleBitmap. In loadArt it is halved and
	 * square-rooted into a side length of 512.
	 */
	private static final int SCALE_PIXELS = 512 * 1024;
	
	/**
	 * Static, so every instance shares it. Once any art result has arrived, later track changes
	 * load art only with the screen on, unless aa_always is set.
	 */
	private static boolean artUpdated;
	/**
	 * Receives playState in updateScrobble. shutdown sets it to null, so no widget update goes out
	 * afterwards.
	 */
	protected WidgetNotifier scrobbler;
	
	/**
	 * The thread behind the looper passed in, which shutdown quits. The constructor's cast fails
	 * if that looper does not run on a HandlerThread.
	 */
	@NonNull
	public final HandlerThread	thread;
	
	/**
	 * Written only inside synchronized (lock), by shutdown.
	 */
	public boolean released;
	
	/**
	 * Synchronized to wait for a release confirmation.
	 */
	@NonNull
	public final Object lock = new Object();
	@NonNull
	private final String packageName;
	/**
	 * Routes art loader replies back onto this handler as MSG_EXTAPI_LOAD_IO_RESULT2 messages,
	 * which onMessage hands back to it.
	 */
	private final BitmapLoader.Dispatcher messageRouter;
	@NonNull
	private final RestLibrary catalog;
	/**
	 * Wraps the loader given to the constructor. It is cleared before every art request and again
	 * on shutdown.
	 */
	@NonNull
	private final Arena artLoader;
	/**
	 * Reused options for scaleBitmap, with scaleType 3 set in the constructor.
	 */
	@NonNull
	private BitmapUtils.ScaleContext scaleOptions;
	/**
	 * Reused for every track change; it is cleared and refilled on each MSG_EXTAPI_SEND_TRACK.
	 */
	@NonNull
	private Bundle trackExtras;
	/**
	 * Widget state updated by the track, mode, status and art handling, and passed to the
	 * scrobbler by updateScrobble.
	 */
	@NonNull
	private PlayerState playState;
	
	/**
	 * Kept across tracks, so art put in by onResult stays in the builder until it is replaced or
	 * cleared.
	 */
	@NonNull
	private final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
	
	/**
	 * AA refresh request flag.
	 */
	private boolean artPending;
	/**
	 * Art kept referenced while it is published. When new art replaces it, the previous one is
	 * released, and shutdown releases the last one.
	 */
	@Nullable
	private BitmapWrapper currentArt;
	/**
	 * Created lazily for the first blurred lock screen art and released by shutdown.
	 */
	@Nullable
	private BitmapBlur blurrer;
	/**
	 * Source string of the last art sent. onResult republishes art only when the new source
	 * differs; MSG_EXTAPI_LOAD_ART sets it to "__reload__" to force a resend.
	 */
	@NonNull
	private String artKey = "_";
	/**
	 * Number of track changes sent, used to flag the first one.
	 */
	private int sendCount = 0;
	/**
	 * True until the first MSG_EXTAPI_SEND_TRACK with a track. Only then is the sticky broadcast
	 * compared against the new track.
	 */
	private boolean firstTrack = true;
	/**
	 * Last track passed in a track change, used for the Simple Last.fm Scrobbler.
	 */
	@Nullable
	private Track lastTrack;
	/**
	 * Package names of the receivers of the explicit broadcasts.
	 */
	@Nullable
	private ChildList packageReceivers;
	/**
	 * currentTimeMillis of the last receiver query made in broadcast.
	 */
	private long packageScanTime;
	/**
	 * Set when the widget notification was not delivered.
	 */
	private boolean needsRefresh;
	/**
	 * Allocated and reused if needed for the Simple Last.fm Scrobbler.
	 */
	@Nullable
	private Intent simpleLastFmIntent;
	/**
	 * Target config for old-api art. scaleBitmap compares pixel sizes against it.
	 */
	@NonNull
	private static final Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;
	/**
	 * Set when the shutdown waits for a pending art load.
	 */
	private boolean retryArt;
	
	
	/**
	 * The looper must belong to a HandlerThread. The api value 700 is stored in playState and
	 * matches the "api" extra sent on the broadcasts.
	 */
	public ExternalApiHandler(@NonNull Looper looper, @NonNull PlayerService srv, BitmapLoader artLoader)
	{
		super(looper, srv);
		this.thread = (HandlerThread) UiUtils.assertNonNull(looper.getThread());
		this.trackExtras = new Bundle(25); // Overestimate actual numElements to avoid a resize.
		this.playState = new PlayerState();
		this.playState.apiVersion = 700;
		this.packageName = UiUtils.assertNonNull(srv.getPackageName());
		this.catalog = RestLibrary.get(srv);
		this.artLoader = new Arena(artLoader);
		this.messageRouter = new BitmapLoader.Dispatcher(this, artLoader, this, MSG_EXTAPI_LOAD_IO_RESULT2);
		this.scaleOptions = new BitmapUtils.ScaleContext();
		scaleOptions.scaleType = 3;
		this.scrobbler = new PlayerStateLoader(srv);
	}
	
	/**
	 * Schedules a track change broadcast after the given delay.
	 */
	public final void scheduleTrack(int what, @Nullable Track song, boolean explicitIntent, int playPos)
	{
		// The what argument is the delay in milliseconds. arg1 holds explicitIntent as 1 or 0,
		// arg2 the position in milliseconds and obj the track.
		removeMessages(MSG_EXTAPI_SEND_TRACK);
		sendMessageDelayed(
				obtainMessage(MSG_EXTAPI_SEND_TRACK, explicitIntent ? 1 : 0, playPos, song),
				what);
	}
	
	public final void scheduleStatus(int what, int state, @Nullable Track song, int playPos)
	{
		// Uses the same replace-and-delay pattern; the state goes in arg1 and sendStatus
		// interprets it.
		removeMessages(MSG_EXTAPI_SEND_STATUS);
		sendMessageDelayed(
				obtainMessage(MSG_EXTAPI_SEND_STATUS, state, playPos, song),
				what);
	}
	
	public final void scheduleEqualizer(int what)
	{
		// Queues an equalizer broadcast after what milliseconds, dropping any that is already
		// queued.
		removeMessages(MSG_EXTAPI_SEND_EQUALIZER_STATE_CHANGED);
		sendMessageDelayed(obtainMessage(MSG_EXTAPI_SEND_EQUALIZER_STATE_CHANGED), what);
	}
	
	public static void sendTposSync(@NonNull PlayerService srv, int ms)
	{
		// A negative ms means the player's current position is used.
		if (ms < 0)
		{
			ms = srv.getCurrentPosition();
		}
		final Intent intent = new Intent("com.lanvobex.audioplayer.TPOS_SYNC");
		intent.putExtra("api", 700);
		// Rounds to the nearest second, e.g. 1499 gives 1 and 1500 gives 2.
		int sec = (ms + 500) / 1000;
		intent.putExtra("pos", sec);
		srv.sendBroadcast(intent);
	}
	
	@Override
	public final void onMessage(Message msg, @NonNull PlayerService srv)
	{
		final int mid = msg.what;
		switch (mid)
		{
			default:
			{
				return;
			}
			case MSG_EXTAPI_SEND_TRACK:
			{
				final Track song = (Track) msg.obj;
				final int explicitIntent = msg.arg1;
				final int playPos = msg.arg2;
				// A null track sends nothing here but still becomes lastTrack below.
				if (song != null)
				{
					if (TypedPrefs.send_metachanged)
					{
						putTrackExtras(srv, song, new Intent("com.android.music.metachanged"));
					}
					
					// Values 2 and 3 select the other action strings. Any other non-zero value
					// keeps the default action.
					if (TypedPrefs.send_metachanged_cm != 0)
					{
						String cm = "android.media.MediaPlayer.action.METADATA_CHANGED";
						switch (TypedPrefs.send_metachanged_cm)
						{
							default:
							{
								break;
							}
							case 2:
							{
								cm = "qualcomm.MediaPlayer.action.METADATA_CHANGED";
								break;
							}
							case 3:
							{
								cm = "com.qualcomm.MediaPlayer.action.METADATA_CHANGED";
								break;
							}
						}
						final Intent iCM = new Intent(cm);
						iCM.putExtra("com.lanvobex.audioplayer.source", "com.lanvobex.audioplayer");
						srv.sendBroadcast(iCM);
					}
					
					final String title = song.title;
					final String album = song.getAlbumName("", TypedPrefs.hide_unknown_album);
					final String artist = song.getArtistName(false, "");
					
					final Bundle b = trackExtras;
					b.clear();
					b.putLong("id", song.getPlayableId());
					b.putLong("realId", song.fileId);
					// Keeps the low 28 bits of catUriMatch.
					b.putInt("cat", song.catUriMatch & 0xfffffff);
					b.putParcelable("catUri", catalog.getContentUri());
					b.putBoolean("supportsCatNav", song.isCompilation);
					b.putInt("fileType", song.fileType);
					b.putBoolean("isCue", song.isCue);
					b.putString("path", song.path);
					b.putString("title", title);
					b.putString("album", album);
					b.putString("artist", artist);
					// Duration rounded to whole seconds, e.g. 215600 ms gives 216.
					b.putInt("dur", (song.getDurationMs() + 500) / 1000);
					b.putInt("posInList", song.position);
					b.putInt("listSize", song.trackCount);
					// Format extras are added only when a sample rate is known.
					if (song.trackSampleRate != 0)
					{
						b.putInt("sampleRate", song.trackSampleRate);
						b.putInt("channels", song.trackChannels);
						b.putInt("bitsPerSample", song.bitsPerSample);
						b.putInt("bitRate", song.bitRate);
						b.putString("codec", song.codec);
					}
					int flags = song.flags;
					// Only the first track change this handler sends gets 0x40. sendCount keeps
					// counting afterwards.
					if (sendCount == 0)
					{
						flags |= 0x40; // first track sent
					}
					b.putInt("flags", flags);
					
					sendCount++;
					
					// notify WidgetNotifier
					final PlayerState s = this.playState;
					// The PlayerState is reset and refilled in place. The playing, mode and art
					// fields keep their earlier values.
					s.hasTrack = false;
					s.artist = s.album = s.title = null;
					s.isCompilation = false;
					s.position = s.listSize = 0;
					s.hasTrack = true;
					s.title = title;
					s.album = album;
					s.artist = artist;
					s.isCompilation = song.isCompilation;
					s.listSize = song.trackCount;
					s.position = song.position;
					s.flags = flags; // calculated above
					
					// on the first track, skip the broadcast if the sticky one already describes this track
					boolean alreadySent = false;
					if (firstTrack)
					{
						// registerReceiver with a null receiver registers nothing and returns the
						// current sticky TRACK_CHANGED intent, if there is one. When its id, path
						// and catalog uri match this track, the broadcast is skipped.
						final Intent sticky = srv.registerReceiver(null, WidgetNotifier.trackChangedFilter);
						if (sticky != null)
						{
							final Bundle prevTrack = (Bundle) sticky.getParcelableExtra("track");
							if (prevTrack != null)
							{
								final String prevPath = prevTrack.getString("path");
								final Uri prevCatUri = (Uri) prevTrack.get("catUri");
								final long prevId = prevTrack.getLong("id");
								final Uri catUri = catalog.getContentUri();
								alreadySent = prevId == song.getPlayableId() && TextUtils.equals(song.path, prevPath)
										&& catUri.equals(prevCatUri);
							}
						}
					}
					if (!alreadySent)
					{
						final Intent iPowerperMe = new Intent("com.lanvobex.audioplayer.TRACK_CHANGED");
						iPowerperMe.putExtra("api", 700);
						iPowerperMe.putExtra("track", trackExtras);
						// Position in whole seconds, rounded; a negative position sends 0.
						iPowerperMe.putExtra("pos", playPos < 0 ? 0 : (playPos + 500) / 1000);
						// Sent sticky, then once per package from the cached receiver list for the
						// explicit action. That list is not rescanned here, since tryUpdate is
						// false.
						sendTimestamped(srv, iPowerperMe, true, false, "com.lanvobex.audioplayer.TRACK_CHANGED_EXPLICIT");
						scheduleUpdate();
					}
					firstTrack = false;

					//
					// widgets, scrobblers
					// don't load AA while the screen is off, unless always requested
					boolean canLoadAA;
					// When art is not loaded now, artPending defers it to
					// MSG_EXTAPI_SCROBBLE_PLAYSTATE.
					if (artUpdated && !TypedPrefs.aa_always)
					{
						canLoadAA = srv.powerManager.isScreenOn();
					} else canLoadAA = true;
					final boolean skipAA = !canLoadAA;
					final String displayTitle = song.getDisplayName(srv.unknownTitle, TypedPrefs.title_filename);
					final String displayArtist = song.getArtistName(false, srv.unknownArtist);
					final String unknownArtist = srv.unknownArtist;
					String albumArtist = song.albumArtistName;
					// The album artist falls back to the unknown artist text, or to an empty
					// string, when it is missing or blank, or when albumArtistId is 1000.
					if (song.albumArtistId == 1000L ||
							albumArtist == null || albumArtist.length() <= 0) albumArtist = unknownArtist == null ? "" : unknownArtist;
					final String displayAlbum = song.getAlbumName(srv.unknownAlbum, TypedPrefs.hide_unknown_album);
					
					final MediaMetadata.Builder mb = this.metadataBuilder;
					mb.putString(MediaMetadata.METADATA_KEY_ARTIST, displayArtist);
					mb.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, albumArtist);
					mb.putString(MediaMetadata.METADATA_KEY_ALBUM, displayAlbum);
					mb.putString(MediaMetadata.METADATA_KEY_TITLE, displayTitle);
					// position is zero based, so the first track reports 1.
					mb.putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, song.position + 1);
					mb.putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, song.trackCount);
					mb.putLong(MediaMetadata.METADATA_KEY_DURATION, song.getDurationMs());
					
					mb.putRating(MediaMetadata.METADATA_KEY_USER_RATING, Rating.newStarRating(Rating.RATING_5_STARS, song.getMediaFlags()));
					if (skipAA)
					{
						// Clears the previous track's art while loading is deferred.
						mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, null);
					}
					boolean artGiven;
					if (canLoadAA)
					{
						artGiven = loadArt(song, 0);
					} else
					{
						artPending = true;
						artGiven = false;
					}
					// When loadArt returns true, onResult is left to push the metadata. Otherwise
					// it is pushed now without new art.
					if (skipAA || !artGiven) pushMetadata(srv);
					
					if (TypedPrefs.scrobble_to_last_fm)
					{
						srv.sendBroadcast(buildLastFmIntent(song));
					}
					if (TypedPrefs.scrobble_to_simple_last_fm)
					{
						Intent si;
						// Same track again: report the previous play as complete
						if (lastTrack == song)
						{
							si = buildSimpleLastFmIntent(song, 3);
							srv.sendBroadcast(si);
						}
						// The current play start is then reported with state 0.
						si = buildSimpleLastFmIntent(song, 0);
						srv.sendBroadcast(si);
					}
				}
				// lastTrack is compared by reference, so only the same Track object counts as a
				// repeat.
				lastTrack = song;
				break;
			}
			case MSG_EXTAPI_SEND_STATUS:
			{
				sendStatus(srv, msg.arg1, (Track) msg.obj, msg.arg2);
				break;
			}
			case MSG_EXTAPI_LOAD_ART:
			{
				// used to force update requests
				artKey = "__reload__";
				
				final TrackEntry song = srv.getCurrentTrackHolder();
				loadArt(song, 0);
				// If shutdown is waiting on art, it proceeds right after this request instead of
				// waiting for the timeout.
				if (retryArt)
				{
					sendMessage(obtainMessage(MSG_EXTAPI_LOAD_IO_TIMEOUT));
					retryArt = false;
				}
				break;
			}
			case MSG_EXTAPI_SEND_MODE_CHANGED:
			{
				// arg1 is the repeat mode and arg2 the shuffle mode. Both are also kept in
				// playState for the widgets.
				final int repeatMode = msg.arg1;
				final int shuffleMode = msg.arg2;
				
				final Intent intent = new Intent("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED");
				intent.putExtra("repeat", repeatMode);
				intent.putExtra("shuffle", shuffleMode);
				
				playState.repeatMode = repeatMode;
				playState.shuffleMode = shuffleMode;
				
				sendTimestamped(srv, intent, true, false, null);
				scheduleUpdate();
				break;
			}
			case MSG_EXTAPI_SEND_EQUALIZER_STATE_CHANGED:
			{
				final EqualizerState es = srv.getPipelineEq();
				if (es != null)
				{
					final Intent intent = new Intent("com.lanvobex.audioplayer.EQU_CHANGED");
					final String gains = es.formatGainText();
					final long timestamp = es.getTimestamp();
					// The name and id extras are added only when the equalizer reports a non-zero
					// timestamp.
					if (timestamp != 0)
					{
						intent.putExtra("name", gains);
						intent.putExtra("id", timestamp);
					}
					intent.putExtra("value", es.getEqualizerState());
					intent.putExtra("equ", es.isEqOn());
					intent.putExtra("tone", es.isSpatialOn());
					intent.putExtra("ts", System.currentTimeMillis());
					// Not sticky and with no explicit action, so a single plain broadcast goes
					// out.
					broadcast(srv, intent, false, false, null);
				}
				break;
			}
			case MSG_EXTAPI_SCROBBLE_PLAYSTATE:
			{
				// Retries a widget update that was not delivered last time.
				if (needsRefresh) scheduleUpdate();
				// load the art deferred while the screen was off
				if (!TypedPrefs.aa_always)
				{
					final TrackEntry song = srv.getCurrentTrackHolder();
					// Passes 16 here and 20 in the final step; loadArt ORs its own bits into
					// either value.
					if (song != null && artPending) loadArt(song, 16);
				}
				break;
			}
			case MSG_EXTAPI_LOAD_IO_RESULT:
			{
				final Track song = (Track) msg.obj;
				// Drops every queued message, including pending track, status and update messages,
				// before the final status.
				removeCallbacksAndMessages(null);
				// State 0 takes the stop branch in sendStatus.
				sendStatus(srv, 0, song, -1);
				
				// If art is still owed and loadArt returns false, shutdown waits up to
				// MAX_ART_RETRY_DELAY ms, for either MSG_EXTAPI_LOAD_ART or the timeout.
				if (artPending && !loadArt(song, 20))
				{
					retryArt = true;
					sendMessageDelayed(obtainMessage(MSG_EXTAPI_LOAD_IO_TIMEOUT), MAX_ART_RETRY_DELAY);
					break;
				}
				shutdown();
				break;
			}
			case MSG_EXTAPI_LOAD_IO_TIMEOUT:
			{
				shutdown();
				break;
			}
			case MSG_EXTAPI_LOAD_IO_RESULT2:
			{
				// Art loader replies posted through messageRouter come back here and are passed to
				// it on this thread.
				this.messageRouter.deliverMessage(msg);
				break;
			}
			case MSG_EXTAPI_UPDATE_STATE:
			{
				updateScrobble();
				break;
			}
		}
	}
	
	private void shutdown()
	{
		// Sends the last widget state before the notifier is dropped.
		if (scrobbler != null)
		{
			updateScrobble();
			scrobbler = null;
		}
		super.release(); // clears queue
		if (currentArt != null)
		{
			artLoader.releaseBitmap(currentArt);
			currentArt = null;
		}
		if (blurrer != null)
		{
			blurrer.release();
			blurrer = null;
		}
		this.artLoader.clearArena();
		this.trackExtras.clear();
		// The looper is quit only after cleanup, and released is set last, so threads waiting on
		// lock wake after all of it has run.
		thread.quit();
		synchronized (lock)
		{
			this.released = true;
			lock.notifyAll();
		}
	}
	
	/**
	 * Fills the legacy metadata extras and sends the intent; with a null track only the source
	 * extra goes out. The vendor flags add more keys, and the else-if branch replaces the duration
	 * with a decimal string.
	 */
	private static void putTrackExtras(@NonNull PlayerService srv, @Nullable Track song, @NonNull Intent iOut)
	{
		if (song != null)
		{
			iOut.putExtra("id", song.getPlayableId());
			
			final String artist = song.getArtistName(RestLibrary.LibraryConstants.use_albumartist, srv.unknownArtist);
			final String album = song.getAlbumName(srv.unknownAlbum, TypedPrefs.hide_unknown_album);
			final String track = song.getDisplayName(srv.unknownTitle, TypedPrefs.title_filename);
			
			iOut.putExtra("artist", artist);
			iOut.putExtra("album", album);
			iOut.putExtra("track", track);
			iOut.putExtra("duration", (long) song.getDurationMs());
			
			if (DeviceQuirks.isDefaultVendor)
			{
				iOut.putExtra("mediaCount", song.trackCount);
				iOut.putExtra("listPos", song.position + 1);
				iOut.putExtra("trackLength", (long) song.getDurationMs());
				iOut.putExtra("listpos", (long) (song.position + 1));
				iOut.putExtra("currentSongLoaded", true);
				iOut.putExtra("ListPosition", (long) (song.position + 1));
				iOut.putExtra("ListSize", (long) song.trackCount);
				iOut.putExtra("local", false);
				iOut.putExtra("preparing", false);
				iOut.putExtra("inErrorState", false);
				// Both extras are true only when the player state is 1.
				iOut.putExtra("playstate", srv.getPlayState() == 1);
				iOut.putExtra("playing", srv.getPlayState() == 1);
			} else if (DeviceQuirks.isMotorola)
			{
				iOut.putExtra("totaltrack", Integer.toString(song.trackCount, 10));
				iOut.putExtra("trackno", Integer.toString(song.position + 1, 10));
				iOut.putExtra("duration", Integer.toString(song.getDurationMs(), 10));
			}
		}
		iOut.putExtra("scrobbling_source", "com.lanvobex.audioplayer");
		srv.sendBroadcast(iOut);
	}
	
	private void pushMetadata(@NonNull PlayerService srv)
	{
		final android.media.MediaMetadata md = this.metadataBuilder.build();
		
		final MediaSession ms = srv.getMediaSession();
		// With no media session, nothing is published.
		if (ms == null || md == null)
		{
			return;
		}
		try
		{
			ms.setMetadata(md);
		} catch (Throwable t)
		{
			Log.e("ExternalAPI", "", t);
			// If setMetadata throws while art is present, the art is removed from the builder and
			// the metadata is set once more without it.
			if (md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != null)
			{
				// retry without the album art
				this.metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, null);
				ms.setMetadata(this.metadataBuilder.build());
				return;
			}
		}
	}
	
	private boolean loadArt(@Nullable Track song, int flags)
	{
		// A null track counts as handled and returns true. Every other call clears the arena
		// first, so only the latest request remains.
		if (song == null) return true;
		final Arena lg = this.artLoader;
		lg.clearArena();
		final boolean hiRes;
		if (TypedPrefs.aa_hi_res_for_apis)
		{
			hiRes = true;
		} else
		{
			// Side length from the pixel budget: 524288 / 2 = 262144, whose root is 512, or 500000
			// / 2 = 250000, whose root is 500. Bit 1 is set only when this exceeds the provider's
			// thumbDimension.
			final int maxSide = (int) Math.sqrt((TypedPrefs.send_old_api_aa ? 500000 : SCALE_PIXELS) / 2);
			hiRes = maxSide > lg.getProvider().thumbDimension;
		}
		if (hiRes) flags |= 1;
		// Fixed bits added to every request.
		flags |= 0x68;
		// Cue tracks use match value 2 and all others 1.
		final int catUriMatch = song.isCueTrack() ? 2 : 1;
		return lg.submit(flags, song.fileId, catUriMatch, song.sampleFormat, this.messageRouter);
	}
	
	@Override
	public final boolean onResult(boolean immediate, long fileId, int fileType, int catUriMatch, @NonNull BitmapWrapper bw,
									@Nullable Object token)
	{
		// Returns false without publishing once the service is gone.
		if (this.playerService == null) return false;
		
		final String newArtKey = bw.getSource();
		
		final boolean isNoRef = bw.isNoRef();
		// Placeholder art is suppressed when ls_default_aa is off. The bitmap becomes null, so the
		// session and the widget get no art.
		final boolean ls_no_icon = !TypedPrefs.ls_default_aa && isNoRef;
		final Bitmap bitmap = ls_no_icon ? null : bw.getBitmap();
		
		Bitmap aaBitmap = null;
		Intent iPowerper = null;
		final boolean artChanged;
		// Only a new source republishes art. The same source still schedules a widget update and
		// pushes metadata below.
		final boolean needsArtKey = !TextUtils.equals(newArtKey, artKey);
		boolean artSent = false;
		if (needsArtKey)
		{
			if (TypedPrefs.send_old_api_aa) iPowerper = new Intent("com.lanvobex.audioplayer.AA_CHANGED");
			artKey = newArtKey;
			if (bitmap != null)
			{
				// Old-api art is scaled to fit SCALE_PIXELS. scaleBitmap returns null when out of
				// memory, and the extra is then sent as null.
				if (TypedPrefs.send_old_api_aa) aaBitmap = scaleBitmap(bitmap);
			}
			artChanged = true;
			if (TypedPrefs.ics_ls_aa)
			{
				Bitmap ibmp = bitmap;
				// Bitmaps with a zero side are treated as no art.
				if (ibmp != null && ibmp.getWidth() > 0 && ibmp.getHeight() > 0)
				{
					if (TypedPrefs.ls_aa_blur)
					{
						BitmapBlur bb = this.blurrer;
						if (bb == null)
						{
							this.blurrer = bb = new BitmapBlur(this.playerService);
						}
						// Only the session gets the blurred copy; the widget state keeps the
						// original bitmap.
						ibmp = bb.blur(ibmp);
					}
				} else ibmp = null;
				
				this.metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, ibmp);
				artSent = true;
				pushMetadata(this.playerService);
			}
			if (TypedPrefs.send_old_api_aa)
			{
				if (iPowerper != null)
				{
					iPowerper.putExtra("aaBitmap", aaBitmap);
					// The ordered argument is !send_old_api_aa, which is false inside this branch,
					// so this goes out as a plain, non-sticky broadcast.
					sendTimestamped(this.playerService, iPowerper, !TypedPrefs.send_old_api_aa, false, null);
				}
			}
			PlayerState ps = this.playState;
			// Art is marked present even when the bitmap is null, so updateScrobble can still run.
			ps.artPresent = true;
			ps.albumArt = bitmap;
			ps.timestamp = System.currentTimeMillis();
		} else artChanged = false;
		// notify widgets, did AA apply changes or not
		scheduleUpdate();
		// Metadata is published here when it was not already pushed above.
		if (!artSent)
		{
			pushMetadata(this.playerService);
		}
		// Setting artUpdated turns on the screen-off check for later track changes.
		artUpdated = true;
		artPending = false;
		// keep the new art referenced, release the previous one
		if (artChanged)
		{
			if (currentArt != null)
			{
				artLoader.releaseBitmap(currentArt);
				currentArt = null;
			}
			currentArt = bw;
		}
		// True only for a new art source.
		return artChanged;
	}
	
	/**
	 * @param bmp
	 *            Must be a valid bitmap, not recycled yet.
	 * @return the scaled bitmap, the given one if no scaling is needed, or null when out of memory.
	 */
	private Bitmap scaleBitmap(@NonNull Bitmap bmp)
	{
		Bitmap scaled = bmp;
		try
		{
			final int width = bmp.getWidth();
			final int height = bmp.getHeight();
			int byteCount = bmp.getByteCount();
			int outWidth = width;
			int outHeight = height;
			
			final Bitmap.Config bmpConfig = bmp.getConfig();
			final int bmpPixelSize = BitmapUtils.bytesPerPixel(bmpConfig);
			final int prefPixelSize = BitmapUtils.bytesPerPixel(preferredConfig);
			
			BitmapFactory.Options opts = this.scaleOptions.decodeOptions;
					
			opts.inPreferredConfig = preferredConfig;
			
			// Example: if bytesPerPixel gives 4 for the source and 2 for RGB_565, a 1000x1000
			// bitmap of 4000000 bytes counts as 2000000 bytes.
			if (bmpPixelSize > prefPixelSize)
			{
				// for instance ARGB vs RGB
				float scaleMul = (float) bmpPixelSize / (float) prefPixelSize;
				if (scaleMul < (1.0f / 100)) scaleMul = 1.0f;
				byteCount = (int) ((float) byteCount / scaleMul + 0.5f);
			} else if (bmpPixelSize < prefPixelSize)
			{
				// Alpha_8 etc
				opts.inPreferredConfig = bmpConfig;
			}
			
			// Continuing the example: 524288 / 2000000 is about 0.262, whose root is 0.512, so the
			// output is 512x512.
			if (byteCount > SCALE_PIXELS)
			{
				float scaleMul = (float) SCALE_PIXELS / (float) byteCount;
				float sqrt = (float) Math.sqrt(scaleMul);
				outWidth = Math.max(1, (int) ((float) width * sqrt + 0.5f));
				outHeight = Math.max(1, (int) (sqrt * (float) height + 0.5f));
			}
			// Rescales only when a side changes by 4 pixels or more, or when the pixel size
			// shrinks. Smaller changes return the original bitmap.
			if (Math.abs(width - outWidth) >= 4 || Math.abs(height - outHeight) >= 4 || (bmpPixelSize > prefPixelSize))
			{
				this.scaleOptions.scaleW = outWidth;
				this.scaleOptions.scaleH = outHeight;
				scaled = BitmapUtils.applyScaleType(bmp, this.scaleOptions);
				// The scaled result is marked opaque.
				scaled.setHasAlpha(false);
			}
		} catch (OutOfMemoryError e)
		{
			Log.e("ExternalAPI", "", e);
			return null;
		}
		
		return scaled;
	}
	
	/**
	 * Adds the current time as "ts", then broadcasts. ordered is passed on as the sticky flag.
	 */
	private void sendTimestamped(@NonNull PlayerService srv, @NonNull Intent intent, boolean ordered, boolean tryUpdate,
			@Nullable String actionAddition)
	{
		intent.putExtra("ts", System.currentTimeMillis());
		broadcast(srv, intent, ordered, tryUpdate, actionAddition);
	}
	
	private void scheduleUpdate()
	{
		// Each call moves the pending update 16 ms out, so a burst of calls sends one update.
		removeMessages(MSG_EXTAPI_UPDATE_STATE);
		sendMessageDelayed(obtainMessage(MSG_EXTAPI_UPDATE_STATE), SCROBBLE_UPDATE_DELAY);
	}
	
	private void updateScrobble()
	{
		final WidgetNotifier ss = this.scrobbler;
		// Sends only once both a track and art are present. A false result from notifyIfAwake sets
		// needsRefresh, which MSG_EXTAPI_SCROBBLE_PLAYSTATE retries.
		if (ss != null && this.playState.hasTrack && this.playState.artPresent)
		{
			needsRefresh = !ss.notifyIfAwake(this.playState, false);
		}
	}
	
	private void sendStatus(@NonNull PlayerService srv, int state, @Nullable Track song, int playPos)
	{
		final Intent iPowerper = new Intent("com.lanvobex.audioplayer.STATUS_CHANGED");
		iPowerper.putExtra("api", 700);
		
		// A negative position leaves out the pos extra.
		if (playPos >= 0)
		{
			iPowerper.putExtra("pos", (playPos + 500) / 1000);
		}
		iPowerper.putExtra("ts", System.currentTimeMillis());
		
		iPowerper.putExtra("state", state);
		final boolean play;
		final boolean diff;
		// State 1 is play, 2 is pause and any other value is stop. Each branch records whether
		// playing changed, so the widget update is scheduled only on a real change.
		switch (state)
		{
			case 1:
			{
				iPowerper.putExtra("status", 1);
				iPowerper.putExtra("paused", false);
				//
				diff = !this.playState.playing;
				this.playState.playing = true;
				play = true;
				break;
			}
			case 2:
			{
				iPowerper.putExtra("status", 2);
				iPowerper.putExtra("paused", true);
				//
				diff = this.playState.playing;
				this.playState.playing = false;
				play = false;
				break;
			}
			default: // All STOPS
			{
				iPowerper.putExtra("status", 3);
				iPowerper.putExtra("paused", true);
				//
				diff = this.playState.playing;
				this.playState.playing = false;
				this.simpleLastFmIntent = null; // rebuilt on next use
				play = false;
				break;
			}
		}
		// Sent sticky. When playing, queryAlways lets the receivers for the explicit action be
		// rescanned, at most every 2500 ms.
		sendTimestamped(srv, iPowerper, true, play, "com.lanvobex.audioplayer.STATUS_CHANGED_EXPLICIT");
		
		if (diff)
		{
			scheduleUpdate();
		}
		final Intent iClassic = new Intent("com.android.music.playstatechanged");
		iClassic.putExtra("playing", state == 1);
		// The legacy play state broadcast is sent even for a null track, with only the source
		// extra in that case.
		putTrackExtras(srv, song, iClassic);
		
		if (song != null)
		{
			if (TypedPrefs.scrobble_to_last_fm)
			{
				Intent iLastFM;
				switch (state)
				{
					case 1:
					{
						iLastFM = buildLastFmIntent(song);
						// On play, the position in milliseconds is added when it is known.
						if (playPos >= 0)
						{
							iLastFM.putExtra("position", (long) playPos);
						}
						break;
					}
					case 2:
					{
						iLastFM = new Intent("fm.last.android.playbackpaused");
						break;
					}
					default:
					{// All STOPS
						iLastFM = new Intent("fm.last.android.playbackcomplete");
						break;
					}
				}
				srv.sendBroadcast(iLastFM);
			}
			// Simple Last.fm notification
			if (TypedPrefs.scrobble_to_simple_last_fm)
			{
				final int playstate;
				// Maps 1 to play, 2 to pause and every other state to 3.
				switch (state)
				{
					case 1:
					{
						playstate = 1;
						break;
					}
					case 2:
					{
						playstate = 2;
						break;
					}
					default:
					{// All STOPS
						playstate = 3;
						break;
					}
				}
				Intent iSimpleLastfm = buildSimpleLastFmIntent(song, playstate);
				srv.sendBroadcast(iSimpleLastfm);
			}
		}
	}
	
	@NonNull
	private static Intent buildLastFmIntent(@NonNull Track song)
	{
		// A new intent on each call, with the position always 0.
		Intent res = new Intent("fm.last.android.metachanged");
		res.putExtra("artist", song.getArtistName(false, "Unknown Artist"));
		res.putExtra("album", song.getAlbumName("Unknown Album", false));
		res.putExtra("track", song.getDisplayName("unknown", false));
		res.putExtra("duration", (long) song.getDurationMs());
		res.putExtra("position", 0L);
		return res;
	}
	
	@NonNull
	private Intent buildSimpleLastFmIntent(@NonNull Track song, int playstate)
	{
		// One intent is reused across calls, and its extras are overwritten on each call. A stop
		// in sendStatus clears the cache, so a new one is built next time.
		Intent res = this.simpleLastFmIntent;
		if (res == null)
		{
			res = new Intent("com.adam.aslfms.notify.playstatechanged");
			res.putExtra("app-name", "Poweramp");
			res.putExtra("app-package", this.packageName);
			
			this.simpleLastFmIntent = res;
		}
		res.putExtra("state", playstate);
		
		if (song != null)
		{
			final String artist = song.getArtistName(false, "Unknown Artist");
			final String album = song.getAlbumName("Unknown Album", false);
			res.putExtra("artist", artist);
			res.putExtra("album", album);
			res.putExtra("track", song.getDisplayName("unknown", false) );
			res.putExtra("duration", (song.getDurationMs() + 500) / 1000);
			// playbackOrder is sent as the track number.
			res.putExtra("track-number", song.playbackOrder);
			res.putExtra("source", "P");
		}
		return res;
	}
	
	private void broadcast(@NonNull PlayerService srv, @NonNull Intent intent, boolean sticky, boolean queryAlways,
							@Nullable String actionAddition)
	{
		// A sticky send is used when requested; otherwise there is a plain send only when there is
		// no explicit action.
		if (sticky)
		{
			try
			{
				srv.sendStickyBroadcast(intent);
			} catch (Throwable t)
			{
				Log.e("ExternalAPI", "", t);
			}
		} else if (actionAddition == null)
		{
			try
			{
				srv.sendBroadcast(intent);
			} catch (Throwable t)
			{
				Log.e("ExternalAPI", "", t);
			}
		}
		
		if (actionAddition != null)
		{
			// Changes the action of the caller's intent in place.
			intent.setAction(actionAddition);
			// Use receiver lists for exact delivery
			try
			{
				ChildList pn = this.packageReceivers;
				// The receiver list is built on first use. It is rescanned only when queryAlways
				// is set and at least 2500 ms have passed, e.g. a scan at t is reused by a call at
				// t+2000.
				if (pn == null || queryAlways && System.currentTimeMillis() - this.packageScanTime >= 2500)
				{
					if (pn == null)
					{
						pn = new ChildList();
						this.packageReceivers = pn;
					} else pn.clear();
					
					this.packageScanTime = System.currentTimeMillis();
					final List<ResolveInfo> receivers = srv.getPackageManager().queryBroadcastReceivers(intent, 0);
					for (ResolveInfo ri : receivers)
					{
						if (ri.activityInfo != null && ri.activityInfo.packageName != null)
						{
							pn.add(ri.activityInfo.packageName);
						}
					}
				}
				for (int i = 0; i < pn.size; i++)
				{
					try
					{
						// Sets an explicit package for each send, and one failing receiver does
						// not stop the rest.
						intent.setPackage((String) pn.items[i]);
						srv.sendBroadcast(intent);
					} catch (Throwable t)
					{
						Log.e("ExternalAPI", "", t);
					}
				}
			} catch (Throwable t)
			{
				Log.e("ExternalAPI", "", t);
			}
		}
	}
}

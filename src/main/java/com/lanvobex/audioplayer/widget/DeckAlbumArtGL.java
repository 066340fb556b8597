/*
 * Shows album art as GL-rendered pages that follow the player's current queue position and turns
 * the user's swipes into player commands. Display prefs are applied once in the constructor
 * without reload and again on each pref change with reload. Player callbacks post delayed messages
 * to handler2, and handler2 calls applyTrackPosition, which either just moves to a page or
 * rebuilds the pages with a transition effect. Swipes go the other way: a settled page is sent to
 * the player with playAt, and drags or edge swipes call previous, next or a category change, with
 * a page reset as fallback. The fields seekPending and pendingTrackPosition gate onTrackChanged so
 * that notifications arriving during a swipe are ignored until the awaited position comes back.
 */
package com.lanvobex.audioplayer.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.Application;
import unnamed.Track;
import com.lanvobex.audioplayer.dialogs.SelectAlbumArtActivity;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.widget.gl.AlbumArtAnimatorBase;
import com.lanvobex.audioplayer.widget.gl.AlbumArtEntry;

public class DeckAlbumArtGL extends AlbumArtAnimatorBase implements AlbumArtHost
{
	/**
	 * Delay in milliseconds before a track change from the player is applied; earlier pending
	 * changes are removed first, so bursts collapse into one update.
	 */
	private static int trackChangeDelay = Application.highPerformance ? 10 : 30;
	
	protected PlayerClient player;
	
	/**
	 * Set when a drag asks the player for the previous or next track; the next rebuild then passes
	 * track.flags & 7 unchanged as the effect, and applyTrackPosition clears it.
	 */
	private boolean playPauseRequested;
	
	/**
	 * Vertical (category) swiping is enabled only when this and catNavigationEnabled are both
	 * true, see updateNavigation().
	 */
	private boolean playerNavigationAvailable;
	private boolean catNavigationEnabled;
	
	/** Queue id of the last applied track position */
	private int lastQueueId;
	
	/**
	 * The first page rebuild always uses effect 0 and then clears this flag.
	 */
	private boolean firstLoad = true;
	/**
	 * When false, moves within the same queue never animate, and setAnimationEnabled sets both
	 * durations to 0.
	 */
	private boolean animationEnabled = true;
	
	/** Set while a swipe-triggered page change is waiting to be sent to the player */
	private boolean seekPending;
	/** Track position expected from the player after a swipe, or -1 */
	private int pendingTrackPosition = -1;
	
	/**
	 * Called from onSingleTap; when it is null, taps are ignored.
	 */
	private View.OnClickListener singleTapListener;
	
	public DeckAlbumArtGL( Context context, AttributeSet attrs )
	{
		this( context, attrs, 2130771997 );
	}
	
	public DeckAlbumArtGL( Context context, AttributeSet attrs, int defStyleRes )
	{
		super( context, attrs, defStyleRes );
		
		// Both thresholds are multiplied by screen density, so 5 and 33 are density-independent
		// units.
		moveThreshold = 5 * Application.density;
		longPressSlop = 33 * Application.density;
		
		// reload is false here because no pages exist yet; onPreferenceChanged passes true for the
		// same setters.
		setZoomPercent( TypedPrefs.aa_scale, false );
		applyBackground( !TypedPrefs.aa_no_shadow, false );
		setCacheDisabled( !TypedPrefs.aa_enabled, false );
		setGridSpacing( TypedPrefs.aa_blur, TypedPrefs.aa_blur_intensity, false );
		// Stores the initial flag bits in lastRenderFlags, so a later updatePages only reports a
		// change if the prefs differ from these.
		updateRenderFlags();
		
		hapticFeedback = Application.hapticFeedback;
	}
	
	@Override
	protected final void onInitialize()
	{
		// A config with 8 bits per RGBA channel and no depth or stencil buffer is requested only
		// on SDK 9 or later, in high performance mode, with render mode 1 or 5, and only if GL has
		// not failed before and is neither blacklisted nor legacy.
		if( Build.VERSION.SDK_INT >= 9 && Application.highPerformance )
		{
			int renderPerfPref = Application.renderMode;
			
			if( ( renderPerfPref == 1 || renderPerfPref == 5 ) && !TypedPrefs.gl_failed && !Application.glBlacklisted && !Application.legacyGl )
			{
				setEGLConfigChooser( 8, 8, 8, 8, 0, 0 );
			}
		}
	}
	
	@Override
	protected final void onGlFailed()
	{
		// Remember the failure, so the GL config is not requested again
		Application app = Application.getInstance();
		SharedPreferences.Editor edit = app.getPrefs().edit();
		edit.putBoolean( "gl_failed", true );
		// commit() writes synchronously, so the flag is stored before this method returns.
		edit.commit();
	}
	
	@Override
	public final void onPreferenceChanged( String key )
	{
		if( "aa_scale".equals( key ) )
		{
			setZoomPercent( TypedPrefs.aa_scale, true );
		}
		else if( "aa_no_shadow".equals( key ) )
		{
			applyBackground( !TypedPrefs.aa_no_shadow, true );
		}
		else if( "aa_enabled".equals( key ) )
		{
			setCacheDisabled( !TypedPrefs.aa_enabled, true );
		}
		else if( "aa_blur".equals( key ) || "aa_blur_intensity".equals( key ) )
		{
			setGridSpacing( TypedPrefs.aa_blur, TypedPrefs.aa_blur_intensity, true );
		}
	}
	
	
	@Override
	protected final synchronized void setGridSpacing( int px, int intensity, boolean reload )
	{
		super.setGridSpacing( px, intensity, reload );
		if( reload )
		{
			lastQueueId = -1; // Forces the pages update on the next track position (see applyTrackPosition())
		}
	}
	
	@Override
	protected final synchronized void setCacheDisabled( boolean disabled, boolean reload )
	{
		super.setCacheDisabled( disabled, reload );
		if( reload )
		{
			lastQueueId = -1; // Forces the pages update on the next track position (see applyTrackPosition())
		}
	}
	
	@Override
	public final void onPlayerConnected( PlayerClient client )
	{
		player = client;
		// The adapter must be set before refreshPlayback, because applyTrackPosition reads its
		// state and load status.
		adapter = PlayerClient.getAdapter();
		
		invalidatePages();
		
		// force is true, so the connect-time rebuild uses effect 0 and does not animate.
		refreshPlayback( true );
		
		if( player != null )
		{
			playerNavigationAvailable = player.isNavigationAvailable();
			updateNavigation();
		}
	}
	
	private void refreshPlayback( boolean force )
	{
		final PlayerClient pc = player;
		final PlayerService ps = PlayerService.getInstance();
		// pos is -1 when there is no service instance; any negative position falls back to the
		// background bitmap.
		final int pos = ps == null ? -1 : ps.getCurrentIndex();
		
		if( pos >= 0 )
		{
			applyTrackPosition( pos, PlayerClient.getNpSerial(), PlayerClient.getQueueId(), PlayerClient.getPlayingTrack(), force );
		}
		else
		{
			loadBackgroundBitmap();
		}
	}
	
	private void applyTrackPosition( int position, int token, int queueId, Track track, boolean force )
	{
		// Cancels pending track changes, retries and resets, so a stale delayed message cannot
		// override the position applied now.
		handler2.removeMessages( 2 );
		handler2.removeMessages( 3 );
		handler2.removeMessages( 4 );
		
		if( position < 0 )
		{
			// A negative position retries after 150 ms through message 3 (refreshPlayback(false));
			// this early return leaves playPauseRequested set.
			handler2.sendEmptyMessageDelayed( 3, 150 );
			return;
		}
		
		boolean queueChanged = lastQueueId != queueId;
		// Same token and queue: only moves. It animates when flags & 7 is non-zero and the
		// position differs, jumps when only the position differs, and otherwise re-applies the
		// current page, passing true as the last argument only when the adapter state is 1.
		if( token == requestToken && !queueChanged )
		{
			// Same queue and serial: just move to the position
			if( track != null && ( track.flags & 7 ) != 0 && Math.abs( currentPosition - position ) > 0 )
			{
				setPosition( position, animationEnabled && !force );
			}
			else if( currentPosition != position )
			{
				setPosition( position, false );
			}
			else
			{
				setPosition( position, false, false, adapter != null && adapter.getState() == 1 );
			}
		}
		else
		{
			boolean reload = false;
			// Token changed but queue and page did not: if the current page entry has a non-zero
			// id that the adapter has not loaded, the page is reset and updatePages is asked to
			// force a reload.
			if( !queueChanged && currentPosition == position )
			{
				final AlbumArtEntry aae = (AlbumArtEntry)pages.get( currentPosition );
				if( aae != null )
				{
					long requestedPosition = aae.getId();
					if( requestedPosition != 0 )
					{
						if( adapter != null )
						{
							if( !adapter.isLoaded( currentPosition, requestedPosition ) )
							{
								setPosition( position, false, false, false );
								reload = true;
							}
						}
					}
				}
			}
			requestToken = token;
			
			currentPosition = position;
			int effect;
			// Effect choice: firstLoad or force gives 0; a drag passes flags & 7 directly;
			// otherwise 1 or 3 map to 1, 2 or 4 map to 2, and 0, 5, 6 and 7 map to 0. A null track
			// always gives 0.
			if( firstLoad || force )
			{
				firstLoad = false;
				effect = 0;
			}
			else if( track != null )
			{
				int fileType = track.flags & 7;
				if( playPauseRequested )
				{
					effect = fileType;
				}
				else switch( fileType )
				{
					case 1:
					case 3:
						effect = 1;
						break;
					case 2:
					case 4:
						effect = 2;
						break;
					default:
						effect = 0;
						break;
				}
			}
			else
			{
				effect = 0;
			}
			// Stored before updatePages, so the next call with the same queue id takes the
			// move-only branch.
			lastQueueId = queueId;
			updatePages( effect, reload, false );
		}
		
		playPauseRequested = false;
	}
	
	
	
	@Override
	protected final void onPageChanged( int loc, boolean byUser )
	{
		// Only user page changes are sent, and only with a player. Each new page cancels the
		// previous message 1, so only a page held for 150 ms reaches playAt.
		if( byUser && player != null )
		{
			handler2.removeMessages( 2 ); // drop pending track change
			handler2.removeMessages( 3 ); // drop pending reset
			handler2.removeMessages( 1 ); // drop pending page change, the swipe is still going on
			
			// Blocks onTrackChanged until handler2 has sent the position to the player.
			seekPending = true;
			Message msg = handler2.obtainMessage( 1, loc, 0 );
			handler2.sendMessageDelayed( msg, 150 );
		}
	}
	
	@Override
	protected final boolean canDragPage( boolean fromLeft )
	{
		// Returning false refuses the local drag and asks the player instead; message 4 resets the
		// page after 1000 ms unless applyTrackPosition removes it first. With no player, the drag
		// proceeds locally.
		handler2.removeMessages( 4 );
		
		final PlayerClient pc = player;
		if( pc != null ) // Perform swipe
		{
			playPauseRequested = true;
			if( fromLeft )
			{
				pc.previous();
			}
			else pc.next();
			
			// Reset the page in case no response comes from the player:
			handler2.sendEmptyMessageDelayed( 4, 1000 );
			
			return false;
		}
		
		return true;
	}
	
	@Override
	protected final boolean onEdgeSwipe( boolean fromLeft )
	{
		// A swipe from the right edge goes to the next category, and one from the left to the
		// previous; unlike canDragPage it leaves playPauseRequested unset.
		handler2.removeMessages( 4 );
		
		final PlayerClient pc = player;
		if( pc != null ) // Perform swipe
		{
			if( !fromLeft )
			{
				pc.nextCategory( false, false, false );
			}
			else pc.previousCategory( false );
			
			// Reset the page in case no response comes from the player:
			handler2.sendEmptyMessageDelayed( 4, 1000 );
			return false;
		}
		return true;
	}
	
	@Override
	public void setCatNavigationEnabled( boolean enabled )
	{
		catNavigationEnabled = enabled;
		updateNavigation();
	}
	
	private void updateNavigation()
	{
		swipeY = playerNavigationAvailable && catNavigationEnabled;
	}
	
	@Override
	public void setTrackNavigationEnabled( boolean enabled )
	{
		swipeX = enabled;
	}

	@Override
	public final void onPlayerDisconnected()
	{
		player = null;
		adapter = null;
		releasePages();
	}

	@Override
	public final void refreshView()
	{
		invalidatePages();
	}

	@Override
	public final void resetState()
	{
		// Reset the requestToken, so the next update is not skipped:
		requestToken = -1;
	}

	@Override
	public final void onTrackChanged( final Track track )
	{
		// Skip while a swipe seek is pending or another position is awaited
		if( !seekPending && ( pendingTrackPosition == -1 || pendingTrackPosition == track.position ) )
		{
			handler2.removeMessages( 2 );
			handler2.removeMessages( 3 );

			// The message carries the position, the serial used as the request token, and the
			// track for applyTrackPosition.
			Message msg = handler2.obtainMessage( 2, track.position, track.npSerial, track );
			handler2.sendMessageDelayed( msg, trackChangeDelay );

			if( player != null )
			{
				playerNavigationAvailable = player.isNavigationAvailable();
				updateNavigation();
			}
			pendingTrackPosition = -1;
		}
	}

	@Override
	public final void onPlayStateChanged( boolean initial, boolean initiatingTrack )
	{
		if( initial )
		{
			pendingTrackPosition = -1;// Drop any pending track change
		}
	}

	@Override
	public final void onTrackInfoChanged( Track t )
	{

	}

	@Override
	public final void onTrackUpdated()
	{
	}

	@Override
	public final void onQueueChanged()
	{
		if( player != null )
		{
			playerNavigationAvailable = player.isNavigationAvailable();
			updateNavigation();
		}
	}

	@Override
	public final void onRefreshRequested()
	{
		// Rebuilds with no effect and no forced reload.
		updatePages( 0, false, false );
	}

	/**
	 * Packs aa_hd into bit 1, aa_8888 into bit 2 and aa_enabled into bit 4, and returns true when
	 * the bits differ from the last call. Example: hd and enabled give 5, and turning on 8888
	 * gives 7, which returns true once.
	 */
	private boolean updateRenderFlags()
	{
		boolean dim = TypedPrefs.aa_hd;
		setDimmed( dim );

		int x;
		x = ( ( dim? 1: 0 ) ) | ( ( TypedPrefs.aa_8888? 2: 0 ) ) | ( ( TypedPrefs.aa_enabled? 4: 0 ) );
		boolean equal = x == lastRenderFlags;
		lastRenderFlags = x;
		return !equal;
	}

	@Override
	protected final void updatePages( int effect, boolean force, boolean finishAnimators )
	{
		// The caller's finishAnimators value is replaced, so animators are finished only when a
		// render pref changed since the last update.
		super.updatePages( effect, force, updateRenderFlags() );
	}
	
	private int lastRenderFlags;
	
	
	@Override
	public final void selectAlbumArt()
	{
		// Reset the artwork position immediately
		setPosition( currentPosition, false, false, true );
		final Intent intent = new Intent( getContext(), SelectAlbumArtActivity.class );
		// The view must be hosted in an Activity; the picker is started with request code 1000.
		Activity activity = (Activity)getContext();
		activity.startActivityIfNeeded( intent, 1000 );
	}
	
	
	@Override
	protected final void onSingleTap()
	{
		if( singleTapListener != null )
		{
			singleTapListener.onClick( this );
		}
	}
	
	@Override
	public void setOnSingleTapListener( View.OnClickListener listener )
	{
		singleTapListener = listener;
	}
	
	@Override
	public void setAnimationEnabled( boolean enable )
	{
		animationEnabled = enable;
		
		if( enable )
		{
			animationDuration = 600;
			flingDuration = 800;
		}
		else
		{
			animationDuration = flingDuration = 0;
		}
	}
	
	@Override
	protected final void reloadPages()
	{
		final PlayerClient pc = player;
		if( pc != null )
		{
			// Syncing the token with the current serial before reloading makes the next position
			// with that serial and queue take the move-only branch instead of rebuilding again.
			requestToken = PlayerClient.getNpSerial();
		}
		super.reloadPages();
	}

	@Override
	public final void onServiceStateChanged()
	{
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the view. Message
	 * 1 sends a swiped position to the player, 2 applies a position from the service, 3 retries
	 * refreshPlayback, and 4 resets the current page.
	 */
	private Handler handler2 = new Handler()
	{
		@Override
		public final void handleMessage( Message msg )
		{
			final PlayerClient pc = player;
			switch( msg.what )
			{
			case 1: // swipe-triggered page change
				if( pc != null )
				{
					handler2.removeMessages( 2 );// drop pending track change
					handler2.removeMessages( 3 );// drop pending reset
					// Recorded before playAt, so onTrackChanged filters out notifications for any
					// other position; seekPending is cleared only after the request is sent.
					pendingTrackPosition = msg.arg1;
					pc.playAt( msg.arg1 );
					seekPending = false;
				}
				break;
			
			case 2: // service-triggered page change
				int position = msg.arg1;
				int serial = msg.arg2;
				Track track = (Track)msg.obj;
				// Passing lastQueueId means a service-triggered change never counts as a queue
				// change; only a new serial forces a rebuild.
				applyTrackPosition( position, serial, lastQueueId, track, false );
				break;
			case 3:
				refreshPlayback( false );
				break;
			
			case 4:
				resetCurrentPage();
				break;
			}
		}
	};
}

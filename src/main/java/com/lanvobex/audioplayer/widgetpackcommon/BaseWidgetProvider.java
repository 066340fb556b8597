/*
 * Renders the audio player's state into home-screen widgets. readState collects the latest sticky
 * broadcasts for track, album art, play status and shuffle/repeat into one TrackState.
 * updateWidgets takes that state, or one the caller supplies, finds the widget ids of the concrete
 * subclass, and pushes the subclass's buildViews result for each id to AppWidgetManager. The
 * static bind helpers fill text, icons and click targets for buildViews to use. onUpdate draws
 * nothing itself; it starts WidgetUpdaterService with "updateByOs" set.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
	
	/**
	 * Built once and shared by every bindClickHandlers call as the intent behind request code 2.
	 */
	private static final Intent playPauseIntent = new Intent( "com.lanvobex.audioplayer.API_COMMAND" ).putExtra( "cmd", 1 );

	/**
	 * Snapshot read once per update and handed to buildViews for every widget id; the defaults
	 * mean no track, not playing, and shuffle and repeat 0.
	 */
	public static final class TrackState {
		Bundle track = null;
		
		boolean playing = false;
		int shuffle = 0;
		int repeat = 0;
		
		int apiVersion;
		
		Bitmap albumArt;
		String albumArtPath;
		/**
		 * Taken from the "ts" extra; stays 0 when the extra or the broadcast is absent.
		 */
		public long albumArtTimestamp;
	}
	
	/**
	 * Static, so shared by all provider instances; bindStateIcons draws nothing while it is null.
	 */
	protected static WidgetService provider;
	public static boolean active;
	
	/**
	 * @see android.appwidget.AppWidgetProvider#onDisabled(android.content.Context)
	 */
	@Override
	public void onDisabled( Context context ) {
		super.onDisabled( context );
	}
	
	/**
	 * @see android.appwidget.AppWidgetProvider#onDeleted(android.content.Context, int[])
	 */
	@Override
	public void onDeleted( Context context, int[] appWidgetIds ) {		
		super.onDeleted( context, appWidgetIds );
	}
	
	@Override
	public void onAppWidgetOptionsChanged( Context context,	AppWidgetManager	appWidgetManager,
													  int 					appWidgetId,
													  Bundle				newOptions) {
		
		super.onAppWidgetOptionsChanged( context, appWidgetManager, appWidgetId, newOptions );
	}
	
	/**
	 * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive( Context context, Intent intent ) {		
		super.onReceive( context, intent );
	}
	
	/**
	 * Registering a null receiver only returns the current sticky Intent for the filter, or null,
	 * so each missing broadcast leaves its fields at the TrackState defaults.
	 */
	public static TrackState readState( Context context, boolean paused ) {
		final TrackState state = new TrackState();			
		
		// track
		Intent sticky = context.registerReceiver( null, WidgetUpdaterService.TRACK_FILTER );
		if ( sticky != null )
			state.track = sticky.getParcelableExtra( "track" );
		
		sticky = context.registerReceiver( null, WidgetUpdaterService.ALBUM_ART_FILTER );

		if ( sticky != null ) {
			// If unparcelling the bitmap runs out of memory, the error is logged and the state is
			// still returned without the remaining art fields.
			try {				
				state.albumArt = sticky.getParcelableExtra( "aaBitmap" );
				state.albumArtPath = sticky.getStringExtra( "aaPath" );
				state.albumArtTimestamp = sticky.getLongExtra( "ts", 0 );
				
			} catch ( OutOfMemoryError e ) {
				Log.e( "BaseWidgetProvider", "", e);
			}
		}
		
		// paused
		if ( paused ) {
			state.playing = false;
			sticky = context.registerReceiver( null, WidgetUpdaterService.STATUS_FILTER );
			if ( sticky != null )
				state.apiVersion = sticky.getIntExtra( "api", 0 );
		} else {
			sticky = context.registerReceiver( null, WidgetUpdaterService.STATUS_FILTER );
			if ( sticky != null ) {
				int status = sticky.getIntExtra( "status", 0 );
				// The default of true makes a missing "paused" extra count as paused, so status 1
				// with the extra absent gives playing false, and status 1 with paused false gives
				// true.
				boolean playerPaused = sticky.getBooleanExtra( "paused", true );
				state.playing = ( status == 1 && !playerPaused );
				
				state.apiVersion = sticky.getIntExtra( "api", 0 ); 
			} 
		}
		
		sticky = context.registerReceiver( null, WidgetUpdaterService.SHUFFLE_REPEAT_FILTER );
		if ( sticky != null ) {
			
			state.shuffle = sticky.getIntExtra( "shuffle", 0 );
			state.repeat = sticky.getIntExtra( "repeat", 0 );
		}		 
		
		return state;
	}
		
	/**
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])
	 */
	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {		
		// An empty id array starts no service.
		if ( appWidgetIds.length != 0 ) {
			context.startService( new Intent( context, WidgetUpdaterService.class ).putExtra( "updateByOs", true ) );
		}
	}

	/**
	 * @param context
	 * @param prefs
	 * @param ids
	 * @param paused
	 * @return last updated state or null
	 */
	public final TrackState updateWidgets( Context context, SharedPreferences prefs, int[] ids, boolean paused, boolean override, TrackState currentTrackState ) {		
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
		int[] appWidgetIds = ids;
		TrackState state = null;
		
		if ( appWidgetIds == null ) {
			// Looks up ids by the runtime subclass, so each concrete provider only updates its own
			// widgets.
			appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName( context, getClass() ) );
		}
	
		// Returning null with no widgets lets the caller tell that nothing was drawn and no state
		// was read.
		if ( appWidgetIds == null || appWidgetIds.length == 0 )
			return null;
		
		// A caller updating several providers can pass the state returned from an earlier call so
		// the sticky broadcasts are read once.
		if ( currentTrackState == null ) {
			state = readState( context, paused );
		} else {
			state = currentTrackState;
		}	
	
		// Rendering runs at the lowest thread priority; the finally block restores the old value
		// even when buildViews throws.
		int priority = Process.getThreadPriority( Process.myTid() );
		Process.setThreadPriority( Process.myTid(), Process.THREAD_PRIORITY_LOWEST );
		
		// An exception on one widget ends the loop, so later ids are left unchanged, but the state
		// is still returned.
		try {
			for ( int appWidgetId : appWidgetIds ) {
				final RemoteViews views = buildViews( context, state, prefs, appWidgetId, override );
				appWidgetManager.updateAppWidget( appWidgetId, views );
			}
		} catch (Exception e) {
			Log.e( "BaseWidgetProvider", "", e );
		} finally {
			Process.setThreadPriority( Process.myTid(), priority );
		}
				
		return state;
	}	
	
	/**
	 * Builds the complete views for one widget id; override is passed through unchanged from
	 * updateWidgets.
	 */
	abstract public RemoteViews buildViews( Context context, TrackState state, SharedPreferences prefs, int appWidgetId, boolean override );
	
	/**
	 * Binds click handlers to provided views
	 */
	protected static void bindClickHandlers( Context context, RemoteViews rv ) {		
		// prev
		rv.setOnClickPendingIntent( R.id._0x0, PendingIntent.getService( context, 1, new Intent( "com.lanvobex.audioplayer.API_COMMAND" ).putExtra( "cmd", 6 ), PendingIntent.FLAG_UPDATE_CURRENT ) );
		// play/pause
		rv.setOnClickPendingIntent( R.id.c, PendingIntent.getService( context, 2, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT ) );
		// next
		rv.setOnClickPendingIntent( R.id.x, PendingIntent.getService( context, 3, new Intent( "com.lanvobex.audioplayer.API_COMMAND" ).putExtra( "cmd", 7 ), PendingIntent.FLAG_UPDATE_CURRENT ) );

		// toggle shuffle
		rv.setOnClickPendingIntent( R.id._______12, PendingIntent.getService( context, 4, new Intent( "com.lanvobex.audioplayer.API_COMMAND" ).putExtra( "cmd", 4 ), PendingIntent.FLAG_UPDATE_CURRENT ) );
		// toggle repeat
		rv.setOnClickPendingIntent( R.id._______9, PendingIntent.getService( context, 5, new Intent( "com.lanvobex.audioplayer.API_COMMAND" ).putExtra( "cmd", 5 ), PendingIntent.FLAG_UPDATE_CURRENT ) );
	}
	
	/**
	 * Both null and the empty string take the fallback.
	 */
	private static String ifStrEmpty( String s, String ifEmpty ) {
		return ( s != null && s.length() > 0 )? s : ifEmpty;
	}
	
	protected static void bindTrackInfo( Context context, TrackState state, RemoteViews rv, boolean combineArtistAlbum ) {
		final Bundle track = state.track;			
		if ( track != null ) {
			final StringBuilder trackInfo = new StringBuilder();
			// title
			rv.setTextViewText( R.id.null__2, ifStrEmpty( track.getString( "title" ), context.getString( R.string._______12 ) ) ); 
			
			// Combined mode puts artist and album in one view, e.g. a missing artist gives the
			// fallback string followed by " - " and the album.
			if ( combineArtistAlbum ) {
				trackInfo.append( ifStrEmpty( track.getString( "artist" ), context.getString( R.string._______10 ) ) );
				trackInfo.append( " - " );
				trackInfo.append( ifStrEmpty( track.getString( "album" ), context.getString( R.string._0x0 ) ) );
				rv.setTextViewText( R.id.A, trackInfo.toString() ); 
				
				trackInfo.setLength( 0 );
			} else {
				// artist
				rv.setTextViewText( R.id.A, ifStrEmpty( track.getString( "artist" ), context.getString( R.string._______10 ) ) ); 
				// album
				rv.setTextViewText( R.id.z, ifStrEmpty( track.getString( "album" ), context.getString( R.string._0x0 ) ) );
			}
			
			// play/pause			
			rv.setImageViewResource( R.id.c, state.playing? R.drawable._0xA1_2 : R.drawable.f );		
			
			// Prev and next are disabled while shuffle is 1; both branches set the flag explicitly
			// so the views never keep a value from an earlier state.
			if ( Build.VERSION.SDK_INT >= 8 ) {
				if ( state.shuffle == 1 ) {
					rv.setBoolean( R.id._0x0, "setEnabled", false ); 
					rv.setBoolean( R.id.x, "setEnabled", false ); 
				} else {
					rv.setBoolean( R.id._0x0, "setEnabled", true ); 
					rv.setBoolean( R.id.x, "setEnabled", true ); 
				}
			}
			
			// The position counter appears only for API version 200 and up; posInList 0 with
			// listSize 12 shows "1/12", while a negative position or a size of 0 hides it.
			if ( state.apiVersion >= 200 ) {								
				int posInList = track.getInt( "posInList", 0 ); 
				int listSize = track.getInt( "listSize", 0 );
				
				if ( posInList >= 0 && listSize > 0 ) {
					rv.setTextViewText( R.id.l, "" + ( posInList + 1 ) + "/" + listSize );
					rv.setViewVisibility( R.id.l, View.VISIBLE );
				} else {
					rv.setViewVisibility( R.id.l, View.GONE );
				}
			} else {
				rv.setViewVisibility( R.id.l, View.GONE );
			}					
		} else {
			// With no track, placeholder texts and the non-playing icon are set; the counter and
			// the prev/next enabled state are left as they were.
			rv.setTextViewText( R.id.null__2, context.getString( R.string._______11 ) );
			rv.setTextViewText( R.id.A, context.getString( R.string._______9 ) );
			
			rv.setImageViewResource( R.id.c, R.drawable.f );
		}
	}
	
	/**
	 * Draws from the shuffle and repeat parameters, not from the state's own fields; state only
	 * supplies the API version.
	 */
	protected static void bindStateIcons( int shuffle, int repeat, RemoteViews rv, TrackState state ) {
		if ( provider == null ) {
			return;
		}
		
		int _shuffle, _repeat;
		
		if ( state.apiVersion >= 200 ) {			
			_shuffle = shuffle;			
			_repeat = repeat;
			
		} else { // backward compatibility
			// Older API versions use different codes, remapped here, e.g. shuffle 2 becomes level
			// 3 and repeat 3 becomes level 4; any unknown value becomes 0.
			switch ( shuffle ) {
				case 1:
				case 3:
					_shuffle = 1;
					break;
				case 2:
					_shuffle = 3;
					break;
				default:
					_shuffle = 0;
			}
			
			switch ( repeat ) {
				case 1:
					_repeat = 1;
					break;
				case 2:
					_repeat = 2;
					break;
				case 3:
					_repeat = 4;
					break;
				default:
					_repeat = 0;
			}
		}
		
		// The values are image levels, so the drawables shown depend on level-list ranges in the
		// resources.
		rv.setInt( R.id.u, "setImageLevel", _shuffle );
		rv.setInt( R.id.y, "setImageLevel", _repeat );			
	}
	
	protected static void bindOpenPlayer( Context context, RemoteViews rv, int clickable ) {
		// Targets the player activity by explicit component; CLEAR_TOP with SINGLE_TOP brings an
		// existing instance forward instead of stacking a new one.
		rv.setOnClickPendingIntent( clickable, PendingIntent.getActivity( 
				context, 
				0, 
				new Intent()
					.setComponent( new ComponentName( "com.lanvobex.audioplayer", "com.lanvobex.audioplayer.PlayerUIActivity" ) )
					.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP ), 
				PendingIntent.FLAG_UPDATE_CURRENT ) );
	}
	
	// backward compatibility
	protected static void bindShowList( Context context, RemoteViews rv, int clickable, int apiVersion ) {
		// Below API version 200 the click opens the list action with list_type 1; from 200 on it
		// opens the current-item action instead.
		rv.setOnClickPendingIntent( clickable, PendingIntent.getActivity( 
				context, 
				0, 
				apiVersion < 200? 
						new Intent( "com.lanvobex.audioplayer.ACTION_SHOW_LIST" ).putExtra( "list_type", 1 ).setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ) :
						new Intent( "com.lanvobex.audioplayer.ACTION_SHOW_CURRENT" ).setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ),
				PendingIntent.FLAG_UPDATE_CURRENT ) );
	}	
}

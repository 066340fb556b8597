/*
 * Keeps a list of widgets and pushes a PlayerState to each one; notifyIfAwake does so only when
 * forced, while the screen is on, or until some state has reported playedOnce. A static playedOnce
 * flag and a static cached SharedPreferences are shared by every instance. readState builds the
 * state from the last sticky status and playing-mode broadcasts, then lets the subclass fillState
 * add the rest.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.lanvobex.poweramp.widgetpackcommon.BaseWidgetProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class WidgetNotifier{
	public final static IntentFilter trackChangedFilter = new IntentFilter("com.lanvobex.audioplayer.TRACK_CHANGED");
	public final static IntentFilter emptyFilter = null;
	public final static IntentFilter statusChangedFilter = new IntentFilter(
		"com.lanvobex.audioplayer.STATUS_CHANGED");
	public final static IntentFilter playingModeFilter = new IntentFilter(
		"com.lanvobex.audioplayer.PLAYING_MODE_CHANGED");


	public final Context context;
	@NonNull public final Object lock = new Object();
	/**
	 * A raw list; notifyWidgets casts every entry to WidgetUpdater, so anything added must
	 * implement it or a ClassCastException follows.
	 */
	@NonNull public final List widgets = new ArrayList();
	private static boolean playedOnce;
	private static @Nullable SharedPreferences prefs;
	@NonNull private final PowerManager powerManager;

	public WidgetNotifier(final Context context){
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// Construction fails at once if no PowerManager is available, so notifyIfAwake can call it
		// without a null check.
		if( powerManager == null ) throw new AssertionError();
		this.context = context;
	}

	public WidgetNotifier(final Context context, @NonNull final BaseWidgetProvider widget){
		this( context );
		synchronized( lock ){
			widgets.add( widget );
		}
	}

	public final void notifyWidgets(@NonNull final PlayerState playerState, final int[] onlyTheseIds){
		final SharedPreferences prefs = getPrefs( context );
		for( final Iterator iterator = widgets.iterator(); iterator.hasNext(); ){
			final WidgetUpdater widget = (WidgetUpdater)iterator.next();
			widget.updateWidgets( context, prefs, onlyTheseIds, false, playerState );
		}
		// Latches the static flag: once any state has played, later screen-off updates are skipped
		// unless forced.
		if( playerState.playedOnce && !playedOnce ) playedOnce = true;
	}

	public final boolean notifyIfAwake(@NonNull final PlayerState playerState, final boolean force){
		synchronized( lock ){
			boolean result;
			if( force || powerManager.isScreenOn() || !playedOnce ){
				notifyWidgets( playerState, null );
				result = true;
			}else result = false;
			return result;
		}
	}

	/** Lazily opens the shared widget preferences of the application. */
	public static @NonNull SharedPreferences getPrefs(final Context context){
		var result = prefs;
		// The first call fixes the preferences for the process, and contexts passed later are
		// ignored; mode 0 is private mode.
		if( result == null ){
			final Context appContext = context.getApplicationContext();
			result = appContext
				.getSharedPreferences( appContext.getPackageName() + "_appwidgets", 0 );
			prefs = result;
		}
		return result;
	}

	public final @NonNull PlayerState readState(final Context context){
		final PlayerState result = new PlayerState();

		// A null receiver registers nothing and just returns the current sticky broadcast, or null
		// if there is none; "paused" defaults to true, so a missing extra reads as not playing.
		final Intent is = context.registerReceiver(null, statusChangedFilter);
		if( is != null ){
			result.playing = !is.getBooleanExtra( "paused", true );
			result.apiLevel = is.getIntExtra( "api", 0 );
		}
		final Intent im = context.registerReceiver(null, playingModeFilter);
		if( im != null ){
			result.repeatMode = im.getIntExtra( "repeat", 0 );
			result.shuffleMode = im.getIntExtra( "shuffle", 0 );
		}

		fillState( context, result );

		return result;
	}

	public abstract void fillState(final Context context, @NonNull PlayerState result);

}

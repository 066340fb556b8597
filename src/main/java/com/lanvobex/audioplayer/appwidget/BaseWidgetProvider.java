/*
 * Common base for the player's home screen widget providers. onUpdate reads the current track,
 * play state and repeat and shuffle modes from the PlayerService singleton, falling back to
 * defaults when the service is absent. updateWidgetsForState takes the modes from its caller
 * instead. Both paths pass through updateWidgetsLowPriority, which lowers the thread priority
 * while the subclass's updateWidgetViews builds and pushes the views. The static helpers fill in
 * the view ids that the widget layouts share: background, track text, play icon, next and previous
 * buttons and their click intents.
 */
package com.lanvobex.audioplayer.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import lib.PlayerQueue;
import lib.TrackInfo;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.Player;

public abstract class BaseWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "BaseWidgetProvider";

	/**
	 * Subclasses that show art return true; AlbumArtWidgetProvider does so.
	 */
	public boolean usesAlbumArt() {
		return false;
	}

	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (appWidgetIds.length == 0) {
			Log.e(TAG, "no widget ids");
			return;
		}

		PlayerService service = PlayerService.getInstance();
		TrackInfo track = null;
		boolean running = false;
		int shuffleMode = 0;
		int repeatMode = 0;
		if (service != null) {
			track = service.getCurrentTrack();
			// Shows as playing only when the service reports play state 1.
			running = (service.getPlayState() == 1);
			// Repeat and shuffle stay 0 when the service has no queue.
			final PlayerQueue positionObject =  service.getPlaybackPosition();
			if (positionObject != null) {
				repeatMode = positionObject.getRepeatMode();
				shuffleMode = positionObject.getShuffleMode();
			}
		} else {
			Log.w("widget", "service is null");
		}
		// Only this system-driven path passes checkAlbumArt as true.
		updateWidgetsLowPriority(ctx, appWidgetManager, appWidgetIds, track, running, repeatMode, shuffleMode, true);
	}

	private void updateWidgetsLowPriority(final Context ctx,
			final AppWidgetManager appWidgetManager, final int[] appWidgetIds,
			final TrackInfo track, final boolean playing, final int repeatMode,
			final int shuffleMode, boolean checkAlbumArt) {
		// Widget building runs at the lowest priority. The caller's priority is restored in
		// finally so an exception cannot leave the thread slowed.
		final int tid = Process.myTid(), priority = Process.getThreadPriority(tid);
		Process.setThreadPriority(tid, Process.THREAD_PRIORITY_LOWEST);
		try {
			updateWidgetViews(ctx, appWidgetManager, appWidgetIds, track, playing, repeatMode, shuffleMode, checkAlbumArt);
		} finally {
			Process.setThreadPriority(tid, priority);
		}
	}

	/**
	 * Looks up this class's own widget ids, then updates them at low priority without the album
	 * art check. When no widget is placed it calls onNoWidgets instead.
	 */
	private void updateWidgetsNow(final Context ctx, TrackInfo track,
			final boolean playing, final int repeatMode, final int shuffleMode) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		final ComponentName thisWidget = new ComponentName(ctx, getClass());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		if (appWidgetIds.length > 0) {
			updateWidgetsLowPriority(ctx, appWidgetManager, appWidgetIds, track, playing, repeatMode, shuffleMode, false);
		} else {
			onNoWidgets();
		}
	}

	/**
	 * Hook for when this provider has no placed widgets; by default it does nothing.
	 */
	public void onNoWidgets() {

	}

	private void notifyNoWidgets() {
		onNoWidgets();
	}

	public final void updateWidgetsForState(final Context ctx, final TrackInfo track, boolean fadeOut,
			final int repeatMode, final int shuffleMode) {
		PlayerService service = PlayerService.getInstance();
		// fadeOut forces the paused look even while the service still reports playing. A missing
		// service also counts as not playing.
		boolean playing = !fadeOut && service != null && service.getPlayState() == 1;
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		final ComponentName thisWidget = new ComponentName(ctx, getClass());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		if (appWidgetIds.length > 0) {
			updateWidgetsLowPriority(ctx, appWidgetManager, appWidgetIds, track, playing, repeatMode, shuffleMode, false);
		} else {
			onNoWidgets();
		}
	}

	/**
	 * No-op for widgets without art; AlbumArtWidgetProvider overrides it.
	 */
	public void updateAlbumArt(Context ctx, TrackInfo track) {
	}

	protected static void setControlClicks(Context ctx, RemoteViews views) {
		views.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT));

		// Intent extras do not make PendingIntents distinct, so each button gets its own request
		// code (1 to 5). Otherwise FLAG_UPDATE_CURRENT would merge them into one command.
		views.setOnClickPendingIntent(R.id.folder_next_button, PendingIntent.getService(ctx, 1,new Intent("com.lanvobex.audioplayer.API_COMMAND").setClass(ctx, PlayerService.class).putExtra("cmd", 6), PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.play_button, PendingIntent.getService(ctx, 2,new Intent("com.lanvobex.audioplayer.API_COMMAND").setClass(ctx, PlayerService.class).putExtra("cmd", 1), PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.folder_prev_button, PendingIntent.getService(ctx,3,new Intent("com.lanvobex.audioplayer.API_COMMAND").setClass(ctx, PlayerService.class).putExtra("cmd", 7), PendingIntent.FLAG_UPDATE_CURRENT));

		views.setOnClickPendingIntent(R.id.ff_button, PendingIntent.getService(ctx,4,new Intent("com.lanvobex.audioplayer.API_COMMAND").setClass(ctx, PlayerService.class).putExtra("cmd", 4), PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.rw_button, PendingIntent.getService(ctx, 5,new Intent("com.lanvobex.audioplayer.API_COMMAND").setClass(ctx, PlayerService.class).putExtra("cmd", 5), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	protected static void setBackground(Context ctx, RemoteViews views) {
		// The no_bg_widgets preference defaults to false, which gives the matte background.
		boolean transparent = ((android.content.SharedPreferences) ctx.getApplicationContext().getSystemService("__prefs")).getBoolean("no_bg_widgets", false);
		if (transparent) {
			views.setImageViewResource(R.id.widget_bg, R.drawable.transparent);
		} else {
			views.setImageViewResource(R.id.widget_bg, R.drawable.matte_widget_bg);
		}
	}
	
	/**
	 * showAA chooses between a combined artist and album line and the artist alone. With a null
	 * track, placeholder text and the play icon are set, and the button visibility keeps its
	 * layout defaults because each update builds fresh views.
	 */
	protected static void bindTrackInfo(Context ctx, TrackInfo track, boolean playing, int repeatMode, RemoteViews views, boolean showAA) {
		if (track != null) {
			views.setTextViewText(R.id.title, track.getTitle(ctx.getString(R.string.unknown), core.TrackFormatter.Field.TITLE));

			if (showAA) {
				views.setTextViewText(R.id.line2, track.getArtistAndAlbum(ctx.getString(R.string.unknown_artist_name), ctx.getString(R.string.unknown_album_name)));
			} else {
				// An empty or null artist falls back to the unknown-artist string.
				views.setTextViewText(R.id.line2, android.text.TextUtils.isEmpty(track.artist) ? ctx.getString(R.string.unknown_artist_name) : track.artist);
			}
			views.setImageViewResource(R.id.play_button, playing ? R.drawable.matte_pause_big_selector : R.drawable.matte_play_big_selector);

			views.setViewVisibility(R.id.title, View.VISIBLE);
			views.setViewVisibility(R.id.line2, View.VISIBLE);

			// Enabling views through RemoteViews.setBoolean is only done on FROYO and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// With repeat mode 1 the folder buttons stay visible but disabled.
				if (repeatMode == 1) {
					views.setBoolean(R.id.folder_next_button, "setEnabled", false);
					views.setBoolean(R.id.folder_prev_button, "setEnabled", false);
				} else {
					views.setBoolean(R.id.folder_next_button, "setEnabled", true);
					views.setBoolean(R.id.folder_prev_button, "setEnabled", true);
				}
			}

			Player.BrowseMode by = Player.getBrowseMode();
			// Folder modes get folder icons. Other modes get next and previous in-category icons
			// only when hasNextPrevInBy allows it. A null mode or any other mode hides both
			// buttons.
			if (by == Player.BrowseMode.FOLDER || by == Player.BrowseMode.FOLDER_PLAYLIST) {
				views.setImageViewResource(R.id.folder_next_button, R.drawable.matte_folder_next_selector);
				views.setImageViewResource(R.id.folder_prev_button, R.drawable.matte_folder_prev_selector);
				views.setViewVisibility(R.id.folder_next_button, View.VISIBLE);
				views.setViewVisibility(R.id.folder_prev_button, View.VISIBLE);
			} else if (by != null && by.hasNextPrevInBy()) {
				views.setImageViewResource(R.id.folder_next_button, R.drawable.matte_next_in_by_selector);
				views.setImageViewResource(R.id.folder_prev_button, R.drawable.matte_prev_in_by_selector);
				views.setViewVisibility(R.id.folder_next_button, View.VISIBLE);
				views.setViewVisibility(R.id.folder_prev_button, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.folder_next_button, View.GONE);
				views.setViewVisibility(R.id.folder_prev_button, View.GONE);
			}

		} else {
			views.setTextViewText(R.id.title, ctx.getString(R.string.widget_no_songs_selected));
			views.setTextViewText(R.id.line2, ctx.getString(R.string.widget_tap_to_open_power_amp));
			views.setImageViewResource(R.id.play_button, R.drawable.matte_play_big_selector);
		}
	}

	/**
	 * Implementations must build the complete view set and call updateAppWidget themselves;
	 * nothing here pushes views.
	 */
	protected abstract void updateWidgetViews(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds, TrackInfo track, boolean playing, int repeatMode, int shuffleMode, boolean checkAlbumArt);
}

package com.lanvobex.poweramp.widgetpackcommon;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.widgetpackcommon.WidgetUpdaterService;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.PlayerState;
import unnamed.WidgetNotifier;

/**
 * Base of the widget pack providers: builds the RemoteViews of each placed widget from a player
 * state, which the updater service and the player's notifier hand in.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider implements WidgetUpdater, unnamed.WidgetUpdater {

	/** Kept per widget id across builds. */
	public static class WidgetInfo {
		public int widgetId;
		public long lastArtId = -1;
	}

	/** Null and "" both give ifEmpty. */
	protected static String splitString(@Nullable String s, String ifEmpty) {
		return s != null && s.length() > 0 ? s : ifEmpty;
	}

	@NonNull protected abstract WidgetNotifier getNotifier(Context context);

	@NonNull public abstract RemoteViews buildViews(Context context, @NonNull PlayerState state, @NonNull SharedPreferences prefs, int widgetId);

	/**
	 * Widgets placed or restored by the launcher get their views through the updater service,
	 * which reads the current state.
	 */
	@Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (appWidgetIds.length != 0) {
			context.startService(new Intent(context, WidgetUpdaterService.class).putExtra("updateByOs", true));
		}
	}

	@Override public final void update(Context context, SharedPreferences prefs, int[] ids, boolean storageUnmounted, boolean fullUpdate, boolean updateByOs) {
		updateWidgets(context, prefs, ids, fullUpdate, getNotifier(context).readState(context));
	}

	@Override public final PlayerState updateWidgets(Context context, @NonNull SharedPreferences prefs, int[] onlyTheseIds, boolean fontsChanged, @NonNull PlayerState playerState) {
		return buildState(context, prefs, onlyTheseIds, fontsChanged, playerState);
	}

	/**
	 * Builds and pushes the views of the given widgets, or of every placed widget of this provider
	 * when ids is null. Returns the state, or null when a build failed.
	 */
	@Nullable public PlayerState buildState(Context context, @NonNull SharedPreferences prefs, @Nullable int[] widgetIds, boolean forcedFullInit, @NonNull PlayerState state) {
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (widgetIds == null) {
			widgetIds = manager.getAppWidgetIds(new ComponentName(context, getClass()));
		}
		try {
			for (int widgetId : widgetIds) {
				manager.updateAppWidget(widgetId, buildViews(context, state, prefs, widgetId));
			}
		} catch (Exception e) {
			Log.e("BaseWidgetProvider", "", e);
			return null;
		}
		return state;
	}
}

/*
 * Drives the plain 4x1 widget without art: each update builds fresh views with background,
 * artist-and-album track text and control clicks, and pushes them to every given widget id.
 */
package com.lanvobex.audioplayer.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.R;
import lib.TrackInfo;

public class Widget4x1Provider extends BaseWidgetProvider {

	@Override
	public final void updateWidgetViews(final Context ctx, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final TrackInfo track, boolean playing,
			final int repeatMode, final int shuffleMode, final boolean checkAlbumArt) {
		final RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.appwidget_4x1);

		setBackground(ctx, views);
		bindTrackInfo(ctx, track, playing, repeatMode, views, true);
		setControlClicks(ctx, views);

		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

}

/*
 * Drives a 4x1 widget with album art. onUpdate clears the remembered art source and then runs the
 * base flow. updateWidgetViews builds the whole view set: background, track text with artist and
 * album, controls, the art, and a click on the art frame that opens the player. bindAlbumArt shows
 * either the art or the logo, depending on what loadAlbumArt returns, and records which source is
 * on screen.
 */
package com.lanvobex.audioplayer.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.R;
import lib.TrackInfo;

public class Widget4x1AAProvider extends AlbumArtWidgetProvider {

	/**
	 * Static, so it is shared across instances of this provider; null means no art is recorded as
	 * shown.
	 */
	private static String lastAlbumArtSource;

	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Cleared before the base update so the full refresh records the art source anew.
		lastAlbumArtSource = null;
		super.onUpdate(ctx, appWidgetManager, appWidgetIds);
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.appwidget_4x1_aa;
	}

	@Override
	protected final void updateWidgetViews(final Context ctx, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final TrackInfo track, boolean playing,
			final int repeatMode, final int shuffleMode, final boolean checkAlbumArt) {
		final RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.appwidget_4x1_aa);

		setBackground(ctx, views);
		bindTrackInfo(ctx, track, playing, repeatMode, views, true);
		setControlClicks(ctx, views);
		
		// Runs after bindTrackInfo so it overrides the visibility that method set; this layout
		// never shows the previous-folder button.
		views.setViewVisibility(R.id.folder_prev_button, View.GONE);

		bindAlbumArt(ctx, track, views);
		setOpenPlayerClick(ctx, views, R.id.album_art_outer_frame);

		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
	
	@Override
	protected final void bindAlbumArt(Context ctx, TrackInfo track, RemoteViews views) {
		// Loaded art hides the logo; no art shows the logo. RESULT_UNCHANGED leaves both views and
		// the recorded source as they are.
		switch (loadAlbumArt(track, views)) {
			case RESULT_LOADED:
				views.setViewVisibility(R.id.album_art, View.VISIBLE);
				views.setViewVisibility(R.id.logo, View.INVISIBLE);
				if (track != null) lastAlbumArtSource = track.albumArtSource;
				break;
			case RESULT_UNCHANGED:
				break;
			case RESULT_NONE:
				lastAlbumArtSource = null;
				views.setViewVisibility(R.id.album_art, View.GONE);
				views.setViewVisibility(R.id.logo, View.VISIBLE);
				break;
		}
	}

}

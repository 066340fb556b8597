/*
 * Base for home screen widgets that show album art. updateAlbumArt refreshes only the art: it
 * finds this provider's placed widgets, builds fresh views from the subclass's getLayoutId, and
 * lets the subclass's bindAlbumArt fill them. bindAlbumArt normally calls loadAlbumArt, which
 * drops art that is too small, shrinks art that is too large and reports the outcome as a RESULT_
 * code. The static iconsHelper is shared by every subclass and must be created by one of them
 * before updateIcons can set the repeat and shuffle icons.
 */
package com.lanvobex.audioplayer.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Process;
import android.util.Log;
import android.widget.RemoteViews;

import unnamed.UiUtils;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import lib.TrackInfo;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.Player;
import com.lanvobex.audioplayer.widget.IconsHelper;

public abstract class AlbumArtWidgetProvider extends BaseWidgetProvider {

	/**
	 * Shared by all providers. It stays null until a subclass creates it; updateIcons only logs an
	 * error until then.
	 */
	protected static IconsHelper iconsHelper;

	// larger album art is scaled down to fit this size (in dp)
	private static final float albumArtSizeDp = 116;
	/**
	 * Pixel cap for the art on this device, set per instance by the initializer below from
	 * UiUtils.density.
	 */
	protected int maxArtSize;
	/**
	 * Art narrower or shorter than this many pixels is not shown at all.
	 */
	protected final static int MIN_ART_SIZE = 100;
	protected final static int DEFAULT_ART_SIZE = 100;

	/**
	 * Outcomes of loadAlbumArt, which subclasses switch on in bindAlbumArt.
	 */
	protected final int RESULT_NONE = 0;
	protected final int RESULT_LOADED = 1;
	protected final int RESULT_UNCHANGED = 2;
	{
		// Pixel cap for the art, rounded and then plus one. For example, with UiUtils.density at
		// 1.5: 116 * 1.5 = 174, + 0.5 rounds to 174, + 1 gives 175.
		maxArtSize = (int)(albumArtSizeDp * UiUtils.density + 0.5) + 1;
	}

	private static final String TAG4 = "AlbumArtWidgetProvider";

	public AlbumArtWidgetProvider() {
	}

	protected abstract void bindAlbumArt(Context context, TrackInfo track, RemoteViews views);
	protected abstract int getLayoutId();

	/** Updates the album art of this provider's widgets, running at the lowest thread priority meanwhile */
	@Override
	public final void updateAlbumArt(final Context ctx, final TrackInfo track) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		// The runtime class, so each subclass updates only its own widgets.
		final ComponentName thisWidget = new ComponentName(ctx, getClass());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		if (appWidgetIds.length > 0) {
			// The old priority is saved so the finally block can restore it even if binding or the
			// update throws.
			final int tid = Process.myTid(), priority = Process.getThreadPriority(tid);
			Process.setThreadPriority(tid, Process.THREAD_PRIORITY_LOWEST);
			try {
				// A new view set holding only what bindAlbumArt puts into it.
				final RemoteViews views = new RemoteViews(ctx.getPackageName(), getLayoutId());
				bindAlbumArt(ctx, track, views);
				appWidgetManager.updateAppWidget(appWidgetIds, views);
			} finally {
				Process.setThreadPriority(tid, priority);
			}
		}
	}

	@Override
	public final boolean usesAlbumArt() {
		return true;
	}

	protected static void setOpenPlayerClick(Context ctx, RemoteViews views, int resId) {
		// The intent carries no action or extras, so it matches the one setControlClicks uses with
		// request code 0. FLAG_UPDATE_CURRENT lets both share a single PendingIntent.
		views.setOnClickPendingIntent(resId, PendingIntent.getActivity(ctx,0, new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	protected static void setPlayListClick(Context ctx, RemoteViews views) {
		// The action and list_type extra tell MainActivity to show a list. The action also keeps
		// this PendingIntent apart from the plain open-player one, which uses the same request
		// code.
		views.setOnClickPendingIntent(R.id.playing_now,PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class).setAction("com.lanvobex.audioplayer.ACTION_SHOW_LIST").putExtra("list_type", 1).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	/**
	 * Puts the track's bitmap into album_art and returns RESULT_LOADED. A null track, missing art,
	 * the stub bitmap, art under MIN_ART_SIZE or a failed scale all give RESULT_NONE.
	 */
	protected final int loadAlbumArt(TrackInfo track, RemoteViews views) {
		try {
			if (track != null) {
				Bitmap bitmap = track.bitmapAlbumArt;
				// The decoders' stub bitmap counts as no art.
				if (bitmap != null && track.bitmapAlbumArt != unnamed.BitmapUtils.fallbackRgb565) {
					int imgW = bitmap.getWidth(), imgH = bitmap.getHeight();
					if (imgW < MIN_ART_SIZE || imgH < MIN_ART_SIZE) { // too small image is not shown
						bitmap = null;
					} else if (imgW > maxArtSize || imgH > maxArtSize) { // need resize
						// One scale is used for both sides so the aspect ratio is kept. Example
						// with maxArtSize 175 and a 500x250 image: scaleX 0.35 and scaleY 0.7 give
						// 0.35, so the result is 175x87 (87.5 truncated).
						final float scaleX = (float)maxArtSize / imgW;
						final float scaleY = (float)maxArtSize / imgH;
						final float maxScale = Math.min(scaleX, scaleY);

						final int dstW = (int)(imgW * maxScale);
						final int dstH = (int)(imgH * maxScale);

						try {
							// The scaled copy can fail for lack of memory. The art is then dropped
							// rather than sending the full size bitmap.
							bitmap = Bitmap.createScaledBitmap(bitmap, dstW, dstH, true);
						} catch (OutOfMemoryError e) {
							Log.e(TAG4, "oom", e);
							bitmap = null;
						}
					}
					if (bitmap != null) {
						views.setImageViewBitmap(R.id.album_art, bitmap);
						return RESULT_LOADED;
					}
				}
			}

		} catch (OutOfMemoryError e) {
			Log.e(TAG4, "oom", e);
		}
		return RESULT_NONE;
	}

	/**
	 * Sets the repeat and shuffle icons from the browse mode and the two modes. If no subclass has
	 * created iconsHelper yet, the icons keep their layout defaults.
	 */
	protected static void updateIcons(Player.BrowseMode by, int shuffleMode, int repeatMode, RemoteViews views) {
		if (iconsHelper != null) {
			views.setImageViewResource(R.id.repeat_icon, iconsHelper.getRepeatIcon(by, repeatMode));
			views.setImageViewResource(R.id.shuffle_icon, iconsHelper.getShuffleIcon(by, shuffleMode));
		} else {
			Log.e(TAG4, "sIconsHelper == null");
		}
	}
}

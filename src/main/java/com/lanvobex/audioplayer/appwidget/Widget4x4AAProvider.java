/*
 * Builds the 4x4 home-screen widget: updateWidgetViews picks a layout from the theme, wires the
 * button and open-player clicks, fills the track text and icons, then calls bindAlbumArt and
 * pushes one RemoteViews to every widget id. Album art goes either straight into the frame or
 * inside a flipper layout, and loadArtImage sets it by URI for small .jpg files or as a bitmap
 * scaled down to maxArtSize. The static flipperShown and lastAlbumArtSource are shared by all
 * instances, and onNoWidgets clears them so that the next bind builds the flipper again.
 */
package com.lanvobex.audioplayer.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import lib.TrackInfo;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.player.Player;
import com.lanvobex.audioplayer.widget.IconsHelper;

/**
 * 4x4 widget.
 */
public class Widget4x4AAProvider extends AlbumArtWidgetProvider {
	private static final boolean DEBUG = false;
	private static final int MAX_ART_DIM = 600;

	private static final boolean flipperEnabled = true;
	private static boolean flipperShown;
	private static String lastAlbumArtSource;
	private static final String EMPTY = "";

	public static float ART_SIZE_DP = 300;

	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	private int layoutRes;

	public Widget4x4AAProvider() {
		// Art side in pixels, rounded, plus one; at density 1.0, (int)(300 + 0.5) + 1 = 301.
		maxArtSize = (int)(ART_SIZE_DP * unnamed.UiUtils.density + 0.5) + 1;

		decodeOptions.inJustDecodeBounds = true;
 	}

	@Override
	protected final int getLayoutId() {
		// Returns 0 until updateWidgetViews has chosen a layout, and after that the layout of the
		// last build.
		return layoutRes;
	}

	@Override
	protected final void updateWidgetViews(Context context,
			AppWidgetManager appWidgetManager,
			int[] appWidgetIds,
			TrackInfo t,
			boolean isPlaying,
			int repeatMode,
			int shuffleMode,
			boolean fullUpdate) {

		// A full update resets the flipper state, so bindAlbumArt below rebuilds the flipper
		// instead of reusing static art.
		if(fullUpdate) {
			onNoWidgets();
		}

		Application app = Application.getInstance();
		if(iconsHelper == null) {
			iconsHelper = new IconsHelper(app);			
		}		
		
		// Any theme not listed falls back to the matte layout.
		switch(common.UiPrefs.theme.getValue()) {
		case R.style.ActivityTheme_Alu:
			layoutRes = R.layout.appwidget_4x4_alu;
			break;
		case R.style.ActivityTheme_White:
			layoutRes = R.layout.appwidget_4x4_white;
			break;
		case R.style.ActivityTheme_Black:
			layoutRes = R.layout.appwidget_4x4_black;
			break;
		default:
			layoutRes = R.layout.appwidget_4x4_matte;
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);

		setControlClicks(context, views);
		
		// Shuffle
		views.setOnClickPendingIntent(R.id.shuffle_button, PendingIntent.getService(context, 6,
				new Intent("com.lanvobex.audioplayer.API_COMMAND").setClass(context, PlayerService.class).putExtra("cmd", 9),
				0));
		
		// Repeat
		views.setOnClickPendingIntent(R.id.repeat_button, PendingIntent.getService(context, 7,
				new Intent("com.lanvobex.audioplayer.API_COMMAND").setClass(context, PlayerService.class).putExtra("cmd", 8),
				0));

		if(t != null) {
			Player.BrowseMode browseMode = Player.getBrowseMode();

			boolean showLine2 = true;
			if(browseMode != null) {
				showLine2 = !browseMode.hasSubItems() && browseMode != Player.BrowseMode.QUEUE;
			}

			bindTrackInfo(context, t, isPlaying, repeatMode, views, showLine2);

			if(browseMode == Player.BrowseMode.FOLDER) {
				views.setTextViewText(R.id.line3, t.getReadableByName(context));
			} else if(browseMode == Player.BrowseMode.FOLDER_PLAYLIST) {
				views.setTextViewText(R.id.line3, t.getReadableByName(context));
			} else if(browseMode == Player.BrowseMode.NONE_RAW_FILE) {
				views.setTextViewText(R.id.line3, EMPTY);
			} else {
				views.setTextViewText(R.id.line3, t.getReadableAlbum(context.getString(R.string.unknown_album_name)));
			}

			views.setImageViewResource(R.id.type_image, iconsHelper.getTypeIcon(browseMode, t.isCue));

			updateIcons(browseMode, shuffleMode, repeatMode, views);
		} else {
			bindTrackInfo(context, t, isPlaying, repeatMode, views, false);
			views.setImageViewResource(R.id.type_image, 0);
			views.setTextViewText(R.id.line3, EMPTY);
		}

		setOpenPlayerClick(context, views, R.id.flipper_frame);

		// FLAG_UPDATE_CURRENT makes a reused PendingIntent take these extras.
		views.setOnClickPendingIntent(R.id.playing_now, PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class).setAction("com.lanvobex.audioplayer.ACTION_SHOW_LIST")
				.putExtra("list_type", 1).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_UPDATE_CURRENT));

		bindAlbumArt(context, t, views);

		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	@Override
	public final void onNoWidgets() {
		flipperShown = false;
		lastAlbumArtSource = null;
	}

	@Override
	protected final void bindAlbumArt(Context context, TrackInfo t, RemoteViews views) {
		int artLayout = R.layout.appwidget_4x4_aa_layout;

		Application app = Application.getInstance();
		// The "widget4_alt" preference swaps in the alternative art layout.
		if(((android.content.SharedPreferences) app.getSystemService("__prefs")).getBoolean("widget4_alt", false)) {
			artLayout = R.layout.appwidget_4x4_aa_layout_alt;
		}

		// Clearing the frame first keeps repeated updates from stacking art views.
		views.removeAllViews(R.id.flipper_frame);

		// Static art is used when animation is off or when the flipper is already shown for the
		// same art source (TextUtils.equals also matches two nulls); otherwise the flipper is
		// built below.
		if(!TypedPrefs.aa_anim || !flipperEnabled || (flipperShown && t != null && TextUtils.equals(t.albumArtSource, lastAlbumArtSource))) {
			if(t != null) {
				Bitmap bmp = t.bitmapAlbumArt;
				// Art is added only for a real bitmap of at least 100x100 that is not the shared
				// fallback; otherwise, or on OutOfMemoryError, the frame stays empty.
				if(bmp != null && t.bitmapAlbumArt != unnamed.BitmapUtils.fallbackRgb565 && bmp.getHeight() >= 100 && bmp.getWidth() >= 100) {
					RemoteViews aaViews = new RemoteViews(context.getPackageName(), artLayout);
					try {
						loadArtImage(t, aaViews);
						views.addView(R.id.flipper_frame, aaViews);
					} catch(OutOfMemoryError e) {
						Log.e(EMPTY, "oom", e);
					}
				}
			}
			return;
		}

		flipperShown = true;

		RemoteViews flipper = new RemoteViews(context.getPackageName(), R.layout.appwidget_4x4_flipper);
		boolean load = false;
		if(t != null) {
			Bitmap bmp = t.bitmapAlbumArt;
			if(bmp != null && t.bitmapAlbumArt != unnamed.BitmapUtils.fallbackRgb565 && bmp.getHeight() >= 100 && bmp.getWidth() >= 100) {
				// The source is recorded only for art that qualifies, so the next update for the
				// same source takes the static branch.
				lastAlbumArtSource = t.albumArtSource;

				RemoteViews aaViews = new RemoteViews(context.getPackageName(), artLayout);
				// The art layout joins the flipper before loading, so after an OutOfMemoryError
				// the flipper holds it without an image.
				flipper.addView(R.id.view_flipper, aaViews);
				try {
					loadArtImage(t, aaViews);
					load = true;
				} catch(OutOfMemoryError e) {
					Log.e(EMPTY, "oom", e);
				}
			}
		}

		// Clearing the source when nothing loaded makes the next update with art build the flipper
		// again.
		if(!load) {
			lastAlbumArtSource = null;
		}

		views.addView(R.id.flipper_frame, flipper);
	}

	private void loadArtImage(TrackInfo t, RemoteViews aaViews) {
		// Small jpg files are set directly by uri
		String albumArtPath = t.albumArtPath;
		boolean setOk = false;
		// A path longer than 5 chars ending in ".jpg" (any case) with original sides of at most
		// 600 is set by URI without touching the bitmap.
		if(albumArtPath != null && albumArtPath.length() > 5 && albumArtPath.regionMatches(true, albumArtPath.length()-4, ".jpg", 0, 4)
				&& t.albumArtOrigW <= MAX_ART_DIM && t.albumArtOrigH <= MAX_ART_DIM) {
			aaViews.setImageViewUri(R.id.image, Uri.parse(albumArtPath));
			setOk = true;
		}
		if(!setOk) {
			Bitmap bitmap = t.bitmapAlbumArt;
			if(bitmap != null) {
				if(bitmap.getWidth() > maxArtSize || bitmap.getHeight() > maxArtSize) {
					System.currentTimeMillis();

					float origW = bitmap.getWidth();
					float origH = bitmap.getHeight();

					// The smaller ratio keeps the aspect and fits both sides; with maxArtSize 301,
					// a 602x301 bitmap gets ratio 0.5 and becomes 301x150.
					float ratio = Math.min(maxArtSize/origW, maxArtSize/origH);

					bitmap = Bitmap.createScaledBitmap(bitmap, (int)(origW * ratio), (int)(origH * ratio), true);
				}
			}
			// A null bitmap is passed through as is.
			aaViews.setImageViewBitmap(R.id.image, bitmap);
		}
	}
}

/*
 * Drives the 4x2 album art widget. Each update builds fresh views with background, artist-only
 * track text and controls. It then adds the art, the album line, a folder line that depends on the
 * browse mode, a sample rate, bit rate and codec line, the type icon and the repeat and shuffle
 * icons. It creates the shared iconsHelper on first use, before anything reads it. bindAlbumArt
 * records the art source and toggles the art frame.
 */
package com.lanvobex.audioplayer.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import lib.TrackInfo;
import com.lanvobex.audioplayer.player.Player;
import com.lanvobex.audioplayer.widget.IconsHelper;

public class Widget4x2AAProvider extends AlbumArtWidgetProvider {


    @Override
    public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        lastAlbumArtSource = null;
        super.onUpdate(ctx, appWidgetManager, appWidgetIds);
    }

    private static String lastAlbumArtSource;

    @Override
    protected final int getLayoutId() {
        return R.layout.appwidget_4x2;
    }

    @Override
    protected final void updateWidgetViews(final Context ctx, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, final TrackInfo track, boolean playing,
            final int repeatMode, final int shuffleMode, final boolean checkAlbumArt) {
        final RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.appwidget_4x2);
        Application app = Application.getInstance();

        // Must happen before getTypeIcon and updateIcons below, which both read the shared helper.
        if (iconsHelper == null) {
            iconsHelper = new IconsHelper(app);
        }

        setBackground(ctx, views);
        bindTrackInfo(ctx, track, playing, repeatMode, views, false);
        setControlClicks(ctx, views);

        bindAlbumArt(ctx, track, views);

        if (track != null) {
            views.setTextViewText(R.id.line3, track.getReadableAlbum(ctx.getString(R.string.unknown_album_name)));
            Player.BrowseMode by = Player.getBrowseMode();
            // Folder modes show the folder or playlist name. Modes that hide the folder name, and
            // NONE_RAW_FILE, blank it. Any other mode leaves the layout's text.
            if (by == Player.BrowseMode.FOLDER) {
                views.setTextViewText(R.id.folder, track.getReadableByName(ctx));
            } else if (by == Player.BrowseMode.FOLDER_PLAYLIST) {
                views.setTextViewText(R.id.folder, track.getReadableByName(ctx));
            } else if (by != null && by.hidesFolderName()) {
                views.setTextViewText(R.id.folder, "");
            } else if (by == Player.BrowseMode.NONE_RAW_FILE) {
                views.setTextViewText(R.id.folder, "");
            }

            TrackInfo trackInfo = track;
            if (trackInfo != null) {
                // For example, 44100 Hz shows as 44.1 and 320000 bps as 320; integer division
                // drops any remainder of the bit rate. A null codec shows as an empty string.
                float sampleRate = trackInfo.sampleRate / 1000.f;
                int bitRate = trackInfo.bitRate / 1000;
                views.setTextViewText(R.id.meta, ctx.getResources().getString(R.string.now_playing_meta, sampleRate, bitRate, trackInfo.codec == null ? "" : trackInfo.codec));
                views.setViewVisibility(R.id.meta, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.meta, View.INVISIBLE);
            }

            views.setImageViewResource(R.id.type_image, iconsHelper.getTypeIcon(by, track.isCue));
            updateIcons(by, shuffleMode, repeatMode, views);
        } else {
            // Resource 0 clears the type image when no track is loaded.
            views.setImageViewResource(R.id.type_image, 0);
            views.setTextViewText(R.id.line3, "");
        }

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }


    @Override
    protected final void bindAlbumArt(Context ctx, TrackInfo track, RemoteViews views) {
        // The recorded source follows the result: set when art loaded, cleared when none, kept
        // when unchanged.
        final int res = loadAlbumArt(track, views);
        if (res == RESULT_LOADED && track != null) {
            lastAlbumArtSource = track.albumArtSource;
        } else if (res == RESULT_NONE) {
            lastAlbumArtSource = null;
        }
        // frame visibility is left as is when the album art is unchanged
        if (res != RESULT_UNCHANGED) {
            views.setViewVisibility(R.id.album_art_frame, res == RESULT_LOADED ? View.VISIBLE : View.INVISIBLE);
        }


    }


}

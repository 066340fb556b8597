package com.lanvobex.widget.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.widget.DialogBehavior;
import com.lanvobex.widget.FastCheckBox;

import unnamed.AppUtils;
import unnamed.ArtCallback;
import unnamed.ArtProvider;
import unnamed.ArtResult;
import unnamed.BitmapUtils;
import unnamed.DeviceFlags;
import unnamed.ItemInfo;
import unnamed.LibraryUris;
import unnamed.PlaylistSelectListLayout;

/**
 * Playlist select plus shuffle shortcut stuff
 */
@SuppressWarnings("deprecation")
public class PlaylistSelectShortcutListLayout extends PlaylistSelectListLayout {
    public PlaylistSelectShortcutListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaylistSelectShortcutListLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadPlaylists();
    }

    /**
     * Builds a launcher shortcut for the tapped playlist and returns it as the activity result.
     */
    @Override
    public final void onPlaylistItemClick(final ItemInfo info) {
        // Clicks are ignored until the playlist loader is in state 0 and an adapter exists.
        if (playlistLoader == null || playlistLoader.getState() != 0) {
            return;
        }
        final PlaylistSelectListLayout.PlaylistAdapter a = (PlaylistSelectListLayout.PlaylistAdapter) playlistAdapter;
        if (a == null) {
            return;
        }
        final long playlistId = a.getPlaylistId(info.position);
        final String name = a.getPlaylistName(info.position);
        // No shortcut is made for a playlist id of 0 or an empty name.
        if (playlistId == 0 || !AppUtils.isNotEmpty(name)) {
            return;
        }
        final boolean shuffle = ((FastCheckBox) getRootView().findViewById(2131559114)).isChecked();
        // The playlist URI gets the id appended and "shf" set to 2 when the shuffle box is
        // checked, or 0 when it isn't.
        Uri.Builder builder = LibraryUris.get(getContext())
            .playlists.buildUri(playlistId, 0L, -1)
            .appendEncodedPath(Long.toString(playlistId));
        if (shuffle) {
            builder.appendQueryParameter("shf", Integer.toString(2));
        } else {
            builder.appendQueryParameter("shf", Integer.toString(0));
        }
        final Uri uri = builder.build();
        // Created on the calling thread. The art result is posted back through it, so the activity
        // result is set and the dialog closed on this thread.
        final Handler handler = new Handler();
        // ShortcutManager is used on O and above when the service exists. Devices flagged
        // limitedShortcuts also need P. Everything else gets the EXTRA_SHORTCUT_* intent.
        final boolean shortcutSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && (ShortcutManager) getContext().getSystemService(Context.SHORTCUT_SERVICE) != null
            && (!DeviceFlags.limitedShortcuts || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);

        final ArtProvider provider = (ArtProvider) AppUtils.cast(getContext().getApplicationContext().getSystemService("__AAProvider"));
        // Balanced by the delayed release at the end of this method.
        provider.acquire();

        provider.requestArt(-1, 52, playlistId, 9, 0, new ArtCallback() {
            @Override
            public final boolean onArtLoaded(boolean activeType, long keyId, int activeState, int requestedWidth, ArtResult art, Object urlRequestOptions) {
                Bitmap bm = null;
                if (!(art instanceof ArtResult.Empty)) {
                    bm = art.getBitmap();
                    if (bm != null) {
                        try {
                            // The bitmap is copied as immutable RGB_565. For the EXTRA_SHORTCUT_*
                            // intent it is also capped at 256 px. If anything fails, whichever
                            // bitmap was reached so far is used.
                            bm = bm.copy(Bitmap.Config.RGB_565, false);
                            if (!shortcutSupported && bm != null) {
                                BitmapUtils.Options options = new BitmapUtils.Options();
                                options.flags = 5;
                                options.setMaxSize(256);
                                bm = BitmapUtils.transform(bm, options);
                            }
                        } catch (Throwable t) {
                            Log.e("PlaylistSelectShortcutListLayout", "", t);
                        }
                    }
                }

                final Bitmap bitmap = bm;

                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Intent i = new Intent(getContext(), StartupActivity.class).setAction(Intent.ACTION_VIEW).setData(uri);
                        if (shortcutSupported) {
                            try {
                                Icon icon = null;
                                if (bitmap != null) {
                                    icon = Icon.createWithAdaptiveBitmap(bitmap);
                                }
                                if (icon == null) { //Fallback
                                    icon = Icon.createWithResource(getContext(), 2130903042);
                                }

                                // The id is the URI string, so the same playlist with the same
                                // shuffle setting always gives the same id.
                                ShortcutInfo info = new ShortcutInfo.Builder(getContext(), uri.toString())
                                    .setIntent(i)
                                    .setShortLabel(name)
                                    .setIcon(icon)
                                    .build();
                                ShortcutManager shortcutManager = (ShortcutManager) getContext().getSystemService(Context.SHORTCUT_SERVICE);
                                Intent intent = shortcutManager.createShortcutResultIntent(info);
                                // -1 is RESULT_OK.
                                AppUtils.getActivity(getContext()).setResult(-1, intent);
                            } catch (Throwable t) {
                                Log.e("PlaylistSelectShortcutListLayout", "", t);
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
                            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                            if (bitmap == null) {
                                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                        Intent.ShortcutIconResource.fromContext(getContext(), 2130837990));
                            } else {
                                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                            }
                            AppUtils.getActivity(getContext()).setResult(-1, intent);
                        }
                        DialogBehavior.from(getContext()).setOpen(false);
                    }
                });

                return false;
            }
        }, null);

        // Releases the provider after 1000 ms whether or not the art has arrived.
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                provider.release();
            }
        }, 1000L);
    }

}

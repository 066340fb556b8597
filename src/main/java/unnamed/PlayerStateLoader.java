package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.lanvobex.audioplayer.widgetpackcommon.Widget2x2Provider;
import com.lanvobex.audioplayer.widgetpackcommon.Widget4x1Provider;
import com.lanvobex.audioplayer.widgetpackcommon.Widget4x2Provider;
import com.lanvobex.audioplayer.widgetpackcommon.Widget4x4Provider;
import com.lanvobex.audioplayer.widgetpackcommon.Widget4x2ProviderCover;
import com.lanvobex.audioplayer.widgetpackcommon.Widget4x4ProviderCover;
import com.lanvobex.audioplayer.widgetpackcommon.WidgetKg4x1Provider;
import com.lanvobex.audioplayer.widgetpackcommon.WidgetKeyguardProvider;
import com.lanvobex.poweramp.widgetpackcommon.BaseWidgetProvider;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A helper for fetching and loading saved player state
 * from prefs.
 *
 */
public final class PlayerStateLoader extends WidgetNotifier {
    /**
     * Default ctor that will populate {@link #widgets} with the 4x1, 4x4, 4x2 and 2x2
     * widget providers, the 4x2 and 4x4 cover ones and the keyguard ones.
     */
    public PlayerStateLoader(final Context context) {
        super(context);
        // Providers are added under lock in this order: 4x1, 4x4, 4x2, 2x2, then the covers and keyguards.
        synchronized (lock) {
            widgets.add(new Widget4x1Provider());
            widgets.add(new Widget4x4Provider());
            widgets.add(new Widget4x2Provider());
            widgets.add(new Widget2x2Provider());
            widgets.add(new Widget4x2ProviderCover());
            widgets.add(new Widget4x4ProviderCover());
            widgets.add(new WidgetKg4x1Provider());
            widgets.add(new WidgetKeyguardProvider());
        }
    }

    /**
     * Ctor taking a single widget provider.
     */
    public PlayerStateLoader(final Context context, final @NonNull BaseWidgetProvider widget) {
        super(context, widget);
    }

    /**
     * Fetches saved player state from prefs and fills passed state
     * instance.
     *
     * @param context A context
     * @param state   Player state to be filled
     */
    @Override
    public final void fillState(final Context context, final @NonNull PlayerState state) {
        final SharedPreferences prefs = context.getSharedPreferences("PlayerService", Context.MODE_PRIVATE);
        final String uri = prefs.getString("uri", null);
        // A missing or empty uri both count as no track, and no other key is read.
        if (uri != null && uri.length() > 0) {
            state.hasTrack = true;
            state.title = prefs.getString("title", "");
            state.album = prefs.getString("album", "");
            state.artist = prefs.getString("artist", "");
            state.listSize = prefs.getInt("listSize", 0);
            state.position = prefs.getInt("posHint", 0);
            state.catNav = prefs.getBoolean("isCatNav", false);
            state.mode = 0x40;
            state.shuffle = prefs.getInt("shuffle", 0);
            state.repeat = prefs.getInt("repeat", 0);
            final long fileId = prefs.getLong("fileId", 0);
            // A fileId of 0 skips the art lookup and leaves albumArt unchanged; -2 passes 2 as the
            // fourth argument, any other id passes 1.
            if (fileId != 0) {
                final PoolProvider pool = (PoolProvider) context.getApplicationContext().getSystemService("__AAProvider");
                pool.acquire();
                pool.enqueue(-1, 36, fileId, fileId == -2 ? 2 : 1, 1, new ResultCallback() {
                    @Override
                    public final boolean onResult(final boolean fromMemory, final long key, final int id, final int length, final BitmapWrapper bitmap, final Object payload) {
                        // Non-recyclable wrappers are ignored, so albumArt is not set and nothing
                        // is notified.
                        if (!(bitmap instanceof BitmapWrapper.NonRecyclableWrapper)) {
                            state.albumArt = bitmap.getBitmap();
                            state.timestamp = System.currentTimeMillis();
                            pool.setMemoryLimit(id, key);
                            // Only results not served from memory trigger a notify.
                            if (!fromMemory)
                                PlayerStateLoader.this.notifyIfAwake(state, true);
                        }
                        return false;
                    }
                }, null);
                // new Handler() binds to the calling thread's Looper, so this needs a Looper
                // thread; the trim runs 5000 ms later whether or not the result arrived.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        pool.trimMemory();
                    }
                }, 5000L);
            }
        } else {
            // Only hasTrack, shuffle and repeat are reset; title, album, artist and art keep
            // earlier values.
            state.hasTrack = false;
            state.shuffle = 0;
            state.repeat = 0;
        }

        // Set on both branches.
        state.version = 200;
    }
}

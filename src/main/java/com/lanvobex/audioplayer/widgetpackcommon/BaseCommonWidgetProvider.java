/*
 * Builds the home-screen widget views for an audio player from a player state and per-widget style
 * settings kept in shared preferences. buildViews records each widget id in a queue set supplied
 * by the subclass, reloads that widget's StyleSettings, and hands off to buildRemoteViews.
 * buildRemoteViews picks text row layouts, fills track text, tints buttons, binds PendingIntents
 * that send numbered commands to the player service or open activities, and sets album art.
 * buildState replays the queued ids when it is given none, and a lone 0 entry in the queue marks a
 * failed build. The lifecycle callbacks clear the queue, and delete and restore also remove or
 * copy per-widget preference keys.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvobex.poweramp.widgetpackcommon.BaseWidgetProvider;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.IntArraySet;
import unnamed.PlayerConstants;
import unnamed.PlayerState;
import unnamed.PlayerStateLoader;
import unnamed.SparseStateCache;
import unnamed.StyleSettings;
import unnamed.WidgetNotifier;

public abstract class BaseCommonWidgetProvider extends BaseWidgetProvider {
  @NonNull
  private static final SparseStateCache stateCache = new SparseStateCache(2);

  @Nullable
  private PlayerStateLoader stateLoader;

  /**
   * Static and filled by the first buildRemoteViews call. updateAlbumArt also reads it, which
   * works because buildRemoteViews sets it before calling updateAlbumArt.
   */
  protected static String cachedPackageName;

  /**
   * Returned by getConfigureClass. setupControls calls getName() on the result, so a subclass must
   * set this field or override that method before any views are built.
   */
  protected Class activityClass;

  protected int layoutId;
  /**
   * Bit set that decides which secondary rows exist. Bit 2 adds a row showing the artist, bit 4 a
   * row showing the album, bit 8 a combined artist and album row, and 0x10 a track position row.
   */
  protected int hiddenViews;

  /**
   * Scratch array reused by buildRemoteViews for the HSV conversion of the text color, so no array
   * is allocated per build. It is not guarded by a lock.
   */
  @NonNull private final float[] hsvBuffer = new float[3];

  /**
   * Subtracted, in sp, from the small font size before the position row's size is scaled.
   */
  protected float secondaryTextOffset = 2.0f;

  public abstract String getProviderName();

  @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
  }

  /**
   * Each deleted id loses its four preference keys in a single edit. The queue is then emptied so
   * a later id-less buildState does not replay deleted ids.
   */
  @Override public void onDeleted(Context context, int[] appWidgetIds) {
    SharedPreferences.Editor editor = WidgetNotifier.getPrefs(context).edit();
    for (int widgetId : appWidgetIds) {
      removeWidgetPrefs(editor, widgetId);
    }
    // commit() writes synchronously, so the keys are gone before the queue reset and the super
    // call.
    editor.commit();

    resetQueue();
    super.onDeleted(context, appWidgetIds);
  }

  /**
   * Only the size is zeroed. Old entries stay in the array but are ignored, because every reader
   * stops at size. This also clears the lone-0 failure marker.
   */
  private void resetQueue() {
    IntArraySet stateQueue = getQueueState();
    synchronized (stateQueue) {
      stateQueue.size = 0;
    }
  }

  /**
   * Keys are the widget id concatenated with a suffix, for example widget 17 gives "17colors" and
   * "17flags".
   */
  protected void removeWidgetPrefs(SharedPreferences.Editor editor, int widgetId) {
    editor.remove(widgetId + "colors");
    editor.remove(widgetId + "flags");
    editor.remove(widgetId + "style_bits");
    editor.remove(widgetId + "font_family");
  }

  @Override public void onDisabled(Context context) {
    resetQueue();
    super.onDisabled(context);
  }

  @Override public void onEnabled(Context context) {
    resetQueue();
    super.onEnabled(context);
  }

  /**
   * Synchronized on the provider, so concurrent first calls still create only one loader per
   * instance. The loader is returned as the WidgetNotifier.
   */
  @NonNull @Override protected synchronized final WidgetNotifier getNotifier(Context context) {
    PlayerStateLoader loader = stateLoader;
    if (loader == null) {
      loader = stateLoader = new PlayerStateLoader(context, this);
    }

    return loader;
  }

  /**
   * Every queue operation locks on the returned object, so the subclass must hand back the same
   * instance on each call for the locking and the queued ids to hold.
   */
  protected abstract @NonNull IntArraySet getQueueState();

  /**
   * Hook that lets subclasses supply their own settings type. loadWidgetState fills whatever this
   * returns.
   */
  protected StyleSettings createWidgetState() {
    return new StyleSettings();
  }

  protected int getLayoutId() {
    return layoutId;
  }

  /** The configure screen the widget's settings button opens. */
  protected Class getConfigureClass() {
    return activityClass;
  }

  /**
   * Old and new ids are paired by index up to the shorter array. For example, old {5, 9} with new
   * {12} copies only widget 5's settings to widget 12. Settings are read under the old id and
   * saved under the new one, and the old keys are left in place. The queue is reset even when
   * either array is null.
   */
  @Override public void onRestored(Context context, final int[] oldWidgetIds, int[] newWidgetIds) {
    super.onRestored(context, oldWidgetIds, newWidgetIds);

    if (oldWidgetIds != null && newWidgetIds != null) {
      final SharedPreferences prefs = WidgetNotifier.getPrefs(context);
      final SharedPreferences.Editor editor = prefs.edit();
      final int len = Math.min(oldWidgetIds.length, newWidgetIds.length);
      for (int i = 0; i < len; i++) {
        final int newWidgetId = newWidgetIds[i];
        final int oldWidgetId = oldWidgetIds[i];

        final StyleSettings widgetState = loadWidgetState(context, prefs, oldWidgetId);
        widgetState.saveTo(editor, newWidgetId);
      }

      editor.commit();
    }

    resetQueue();
  }

  /**
   * Drops every cached WidgetInfo. The next build of each widget then starts from a freshly
   * created entry.
   */
  static public void clearStateCache() {
    synchronized (stateCache) {
      stateCache.clear();
    }
  }

  /**
   * Get-or-create under the cache lock. A new entry has only its widgetId set before it is stored.
   */
  @NonNull static private BaseWidgetProvider.WidgetInfo getWidgetState(int widgetId) {
    BaseWidgetProvider.WidgetInfo widgetState;
    synchronized (stateCache) {
      widgetState = (BaseWidgetProvider.WidgetInfo)stateCache.get(widgetId);
      if (widgetState == null) {
        widgetState = new BaseWidgetProvider.WidgetInfo();
        widgetState.widgetId = widgetId;
        stateCache.put(widgetId, widgetState);
      }
    }

    return widgetState;
  }

  /**
   * The queue is emptied before super runs, so ids rebuilt during this update repopulate it rather
   * than stale ones.
   */
  @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    resetQueue();
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  /**
   * Returns the state argument, not the value super returns. It returns null only when the failure
   * marker is found.
   */
  @Override public final PlayerState buildState(Context context, @NonNull SharedPreferences prefs, @Nullable int[] widgetIds, boolean forcedFullInit, @NonNull PlayerState state) {
    if (widgetIds == null) {
      IntArraySet stateQueue = getQueueState();
      synchronized (stateQueue) {
        // A single 0 entry marks a previous failed build
        if (stateQueue.size == 1 && stateQueue.values[0] == 0) {
          return null;
        }

        // The queued ids are copied, so super works on a snapshot outside the lock. An empty queue
        // leaves widgetIds null for super.
        if (stateQueue.size > 0) {
          widgetIds = java.util.Arrays.copyOf(stateQueue.values, stateQueue.size);
        }
      }
    }

    // A null result from super replaces the whole queue with the single 0 marker. The next id-less
    // call then returns null at once, until a lifecycle callback resets the queue.
    if (super.buildState(context, prefs, widgetIds, forcedFullInit, state) == null) {
      IntArraySet stateQueue = getQueueState();
      synchronized (stateQueue) {
        stateQueue.size = 0;
        stateQueue.add(0);
      }
    }

    return state;
  }

  /**
   * Each built widget id is added to the queue once. The scan runs from the last entry backwards
   * and adds the id only if it is absent, so repeated builds of the same widget do not grow the
   * set.
   */
  @NonNull @Override public final RemoteViews buildViews(Context context, @NonNull final PlayerState state, @NonNull SharedPreferences prefs,
                                                             final int widgetId) {
    IntArraySet stateQueue = getQueueState();
    synchronized (stateQueue) {
      int idx = stateQueue.size - 1;
      boolean found = false;
      final int[] values = stateQueue.values;
      while (idx >= 0) {
        final int value = values[idx--];
        if (value == widgetId) {
          found = true;
          break;
        }
      }

      if (!found) {
        stateQueue.add(widgetId);
      }
    }

    // Settings are reloaded from preferences on every build, so a change saved by the configure
    // screen shows on the next build.
    final StyleSettings widgetState = loadWidgetState(context, prefs, widgetId);
    BaseWidgetProvider.WidgetInfo wstate = getWidgetState(widgetId);

    return buildRemoteViews(wrapContext(context), state, widgetState, wstate);
  }

  /**
   * Entry point for callers that already hold loaded settings and a WidgetInfo. It skips queue
   * registration and the preference load.
   */
  public final RemoteViews createRemoteViews(Context context, @NonNull PlayerState state, @NonNull StyleSettings widgetState, @NonNull BaseWidgetProvider.WidgetInfo wstate) {
    return buildRemoteViews(wrapContext(context), state, widgetState, wstate);
  }

  /** The context the views are built with; the cover variants wrap it in a theme. */
  public Context wrapContext(Context context) {
    return context;
  }

  @NonNull private RemoteViews buildRemoteViews(final Context context, @NonNull final PlayerState state, @NonNull final StyleSettings widgetState,
                                                      @NonNull final BaseWidgetProvider.WidgetInfo wstate) {

    // The package name is read once and reused for this root view and every nested RemoteViews
    // built below.
    if (cachedPackageName == null) {
      cachedPackageName = context.getPackageName();
    }

    final RemoteViews views = new RemoteViews(cachedPackageName, getLayoutId());
    // Button tints and command intents are bound before any row is built.
    setupControls(context, state, widgetState, views, wstate);

    final int textColor = widgetState.textColor;
    Color.colorToHSV(textColor, hsvBuffer);
    // True when the text color's HSV value is at least 0.5, meaning bright text. For example,
    // white 0xFFFFFFFF has value 1.0 and gives true, while black has value 0 and gives false.
    final boolean colorDark = hsvBuffer[2] >= 0.5f;

    final int stackLayout;
    final int primaryLayout;

    // Layouts are picked by shape style, alignment bits (0x60 for stacked, 0x180 for primary) and text brightness
    switch (widgetState.shapeStyle) {
      case 1: {
        // Both alignment fields map onto the same four layout pairs: 0x20 pairs with 0x80, 0x40
        // with 0x100, and 0x60 with 0x180. For example, flags 0x40 | 0x100 give both rows the
        // second pair. A cleared field falls to the default pair.
        switch (widgetState.flags & 0x60) {
          case 0x20:
            stackLayout = colorDark ? R.layout.s : R.layout.t;
            break;

          case 0x40:
            stackLayout = colorDark ? R.layout.w : R.layout.x;
            break;

          case 0x60:
            stackLayout = colorDark ? R.layout.u : R.layout.v;
            break;

          default:
            stackLayout = colorDark ? R.layout.y : R.layout.z;
            break;
        }

        switch (widgetState.flags & 0x180) {
          case 0x80:
            primaryLayout = colorDark ? R.layout.s : R.layout.t;
            break;

          case 0x100:
            primaryLayout = colorDark ? R.layout.w : R.layout.x;
            break;

          case 0x180:
            primaryLayout = colorDark ? R.layout.u : R.layout.v;
            break;

          default:
            primaryLayout = colorDark ? R.layout.y : R.layout.z;
            break;
        }
      } break;

      case 2: {
        switch (widgetState.flags & 0x60) {
          case 0x20:
            stackLayout = colorDark ? R.layout.ll1l : R.layout.llll;
            break;

          case 0x40:
            stackLayout = colorDark ? R.layout.l1l1 : R.layout._ׅ0x1;
            break;

          case 0x60:
            stackLayout = colorDark ? R.layout.l1ll : R.layout._ׅ;
            break;

          default:
            stackLayout = colorDark ? R.layout.l1li : R.layout.l111;
            break;
        }

        switch (widgetState.flags & 0x180) {
          case 0x80:
            primaryLayout = colorDark ? R.layout.ll1l : R.layout.llll;
            break;

          case 0x100:
            primaryLayout = colorDark ? R.layout.l1l1 : R.layout._ׅ0x1;
            break;

          case 0x180:
            primaryLayout = colorDark ? R.layout.l1ll : R.layout._ׅ;
            break;

          default:
            primaryLayout = colorDark ? R.layout.l1li : R.layout.l111;
            break;
        }
      } break;

      case 3: {
        switch (widgetState.flags & 0x60) {
          case 0x20:
            stackLayout = colorDark ? R.layout.c : R.layout.d;
            break;

          case 0x40:
            stackLayout = colorDark ? R.layout.g : R.layout.h;
            break;

          case 0x60:
            stackLayout = colorDark ? R.layout.e : R.layout.f;
            break;

          default:
            stackLayout = colorDark ? R.layout.i : R.layout.j;
            break;
        }

        switch (widgetState.flags & 0x180) {
          case 0x80:
            primaryLayout = colorDark ? R.layout.c : R.layout.d;
            break;

          case 0x100:
            primaryLayout = colorDark ? R.layout.g : R.layout.h;
            break;

          case 0x180:
            primaryLayout = colorDark ? R.layout.e : R.layout.f;
            break;

          default:
            primaryLayout = colorDark ? R.layout.i : R.layout.j;
            break;
        }
      } break;

      case 4: {
        switch (widgetState.flags & 0x60) {
          case 0x20:
            stackLayout = colorDark ? R.layout.k : R.layout.l;
            break;

          case 0x40:
            stackLayout = colorDark ? R.layout.o : R.layout.p;
            break;

          case 0x60:
            stackLayout = colorDark ? R.layout.m : R.layout.n;
            break;

          default:
            stackLayout = colorDark ? R.layout.q : R.layout.r;
            break;
        }

        switch (widgetState.flags & 0x180) {
          case 0x80:
            primaryLayout = colorDark ? R.layout.k : R.layout.l;
            break;

          case 0x100:
            primaryLayout = colorDark ? R.layout.o : R.layout.p;
            break;

          case 0x180:
            primaryLayout = colorDark ? R.layout.m : R.layout.n;
            break;

          default:
            primaryLayout = colorDark ? R.layout.q : R.layout.r;
            break;
        }
      } break;

      case 5: {
        switch (widgetState.flags & 0x60) {
          case 0x20:
            stackLayout = colorDark ? R.layout.IIII : R.layout.I1iI;
            break;

          case 0x40:
            stackLayout = colorDark ? R.layout.Iili : R.layout.IIll;
            break;

          case 0x60:
            stackLayout = colorDark ? R.layout.Il1L : R.layout.li11;
            break;

          default:
            stackLayout = colorDark ? R.layout.a : R.layout.b;
            break;
        }

        switch (widgetState.flags & 0x180) {
          case 0x80:
            primaryLayout = colorDark ? R.layout.IIII : R.layout.I1iI;
            break;

          case 0x100:
            primaryLayout = colorDark ? R.layout.Iili : R.layout.IIll;
            break;

          case 0x180:
            primaryLayout = colorDark ? R.layout.Il1L : R.layout.li11;
            break;

          default:
            primaryLayout = colorDark ? R.layout.a : R.layout.b;
            break;
        }
      } break;

      // Any shape style other than 1 to 5, including 0 and negatives, uses this set.
      default: {
        switch (widgetState.flags & 0x60) {
          case 0x20:
            stackLayout = colorDark ? R.layout._0x0 : R.layout.true_;
            break;

          case 0x40:
            stackLayout = colorDark ? R.layout.ll11 : R.layout.iiii;
            break;

          case 0x60:
            stackLayout = colorDark ? R.layout.lll1 : R.layout.l11l;
            break;

          default:
            stackLayout = colorDark ? R.layout.IiIi : R.layout.iIiI;
            break;
        }

        switch (widgetState.flags & 0x180) {
          case 0x80:
            primaryLayout = colorDark ? R.layout._0x0 : R.layout.true_;
            break;

          case 0x100:
            primaryLayout = colorDark ? R.layout.ll11 : R.layout.iiii;
            break;

          case 0x180:
            primaryLayout = colorDark ? R.layout.lll1 : R.layout.l11l;
            break;

          default:
            primaryLayout = colorDark ? R.layout.IiIi : R.layout.iIiI;
            break;
        }
      } break;
    }

    // A row left null is neither built nor shown. Every later step checks for null before touching
    // a row.
    RemoteViews stackViews = null;
    RemoteViews titleViews = null;
    RemoteViews artistViews = null;
    RemoteViews combinedViews = null;
    RemoteViews positionViews = null;

    final String packageName = cachedPackageName;
    final int hidden = this.hiddenViews;

    // Container T is emptied first, and the primary row is added back to it only when visibleMain
    // holds.
    views.removeAllViews(R.id.T);

    // Flag 0x400 hides the primary title row. Flag 0x800 hides the artist, album and combined rows
    // but not the position row.
    final boolean visibleMain = (widgetState.flags & 0x400) == 0;
    final boolean visibleComposite = (widgetState.flags & 0x800) == 0;

    if (visibleMain) {
      stackViews = new RemoteViews(packageName, primaryLayout);
      stackViews.setTextColor(R.id.P, textColor);
    }

    if (visibleComposite) {
      if ((hidden & 2) != 0) {
        titleViews = new RemoteViews(packageName, stackLayout);
        titleViews.setTextColor(R.id.P, textColor);
      }
      if ((hidden & 4) != 0) {
        artistViews = new RemoteViews(packageName, stackLayout);
        artistViews.setTextColor(R.id.P, textColor);
      }
    }

    // The container is cleared whenever either row exists. If there is no track the rows are never
    // added, so it stays empty.
    if (titleViews != null || artistViews != null) {
      views.removeAllViews(R.id.l11l);
    }

    // Container ll11 is cleared whenever bit 8 is set, even when 0x800 stops the combined row from
    // being built.
    if ((hidden & 8) != 0) {
      views.removeAllViews(R.id.ll11);

      if (visibleComposite) {
        combinedViews = new RemoteViews(packageName, stackLayout);
        combinedViews.setTextColor(R.id.P, textColor);
      }
    }

    if ((hidden & 0x10) != 0) {
      positionViews = new RemoteViews(packageName, stackLayout);
      positionViews.setTextColor(R.id.P, textColor);
    }

    // This runs while the rows are still detached. It sizes the primary row whenever 0x400 is
    // clear, which matches stackViews being non-null in exactly that case.
    updateTextSizes(context, state, widgetState, views, stackViews, titleViews, artistViews, combinedViews, positionViews);

    if (stackViews != null) {
      views.addView(R.id.T, stackViews);
    }

    // Each text is passed through splitString together with a fallback string resource.
    if (state.hasTrack) {
      final String defaultArtist = context.getString(R.string.IiIi);
      final String defaultTitle = context.getString(R.string.iiii);
      if (visibleMain && stackViews != null) {
        stackViews.setTextViewText(R.id.P, splitString(state.title, context.getString(R.string.ll11)));
      }

      if (titleViews != null) {
        titleViews.setTextViewText(R.id.P, splitString(state.artist, defaultArtist));
        views.addView(R.id.l11l, titleViews);
      }

      if (artistViews != null) {
        artistViews.setTextViewText(R.id.P, splitString(state.album, defaultTitle));
        views.addView(R.id.l11l, artistViews);
      }

      // For example, with both artist and album present, the text is the artist piece, then " - ",
      // then the album piece. A null album leaves only the artist piece.
      if (combinedViews != null) {
        StringBuilder sb = new StringBuilder();
        sb.append(splitString(state.artist, defaultArtist));
        if (state.album != null) {
          sb.append(" - ");
          sb.append(splitString(state.album, defaultTitle));
        }
        combinedViews.setTextViewText(R.id.P, sb.toString());
        sb.setLength(0);
        views.addView(R.id.ll11, combinedViews);
      }

      setupPlayPauseButton(state.playing, widgetState, views);
    } else {
      if (visibleMain && stackViews != null) {
        stackViews.setTextViewText(R.id.P, context.getString(R.string.iIiI));
      }
      setupPlayPauseButton(false, widgetState, views);
    }

    final boolean hasSongs = state.hasTrack;
    // The controls g and h follow state.hasTrack on every build, so a previous disabled state
    // never lingers.
    if (!hasSongs) {
      views.setBoolean(R.id.g, "setEnabled", false);
      views.setBoolean(R.id.h, "setEnabled", false);
    } else {
      views.setBoolean(R.id.g, "setEnabled", true);
      views.setBoolean(R.id.h, "setEnabled", true);
    }

    // The subclass hooks run after the shared controls. applyFlipperViews returns the container
    // that receives the album art, and a result of 0 makes updateAlbumArt log and skip the art.
    setupTrackNumber(state, widgetState, views, positionViews);
    applyExtras(context, state, widgetState, views);
    setupTransportButtons(context, state, widgetState, views);

    final int adaptiveResId = getAlbumArtLayoutId(widgetState);
    final int flipperFrameId = applyFlipperViews(context, widgetState, views);
    applyProgressViews(context, widgetState, views);

    // R.id.q is the fallback image. updateAlbumArt makes it visible whenever no art bitmap was
    // set.
    updateAlbumArt(context, state, widgetState, views, flipperFrameId, wstate, adaptiveResId, R.id.q);
    setupClicks(context, widgetState, views);

    return views;
  }

  /**
   * Returns a fresh settings object on every call. Nothing here caches it.
   */
  @NonNull final StyleSettings loadWidgetState(Context context, final SharedPreferences prefs, final int widgetId) {
    final StyleSettings widgetState = createWidgetState();
    widgetState.loadFrom(context, prefs, widgetId);
    return widgetState;
  }

  protected abstract int getAlbumArtLayoutId(@NonNull StyleSettings widgetState);
  /**
   * No-op by default. It runs after the track number and before the transport buttons.
   */
  protected void applyExtras(Context context, PlayerState state, StyleSettings widgetState, RemoteViews views) {}
  protected abstract void applyProgressViews(Context context, StyleSettings widgetState, RemoteViews views);
  protected abstract int applyFlipperViews(Context context, StyleSettings widgetState, RemoteViews views);

  /**
   * The result is used directly as an sp text size in updateTextSizes.
   */
  protected abstract int scaleTextSize(int size);

  /**
   * Created on the first setupControls call, then reused for later builds of the same provider
   * instance.
   */
  private PendingIntent cmd6Intent;
  private PendingIntent cmd7Intent;
  private PendingIntent cmd1Intent;
  private PendingIntent cmd4Intent;
  private PendingIntent cmd5Intent;
  private PendingIntent configureIntent;

  /**
   * Mutates the passed intent by targeting the player service. On Android 8.0 and later it builds
   * a foreground-service PendingIntent. Each command uses its own request code: PendingIntent
   * equality ignores extras, so commands sharing a code would collapse into one intent carrying
   * the newest extras.
   */
  private static PendingIntent getCommandIntent(Context context, int requestCode, Intent closeIntent) {
    closeIntent.setComponent(PlayerConstants.PLAYER_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      return PendingIntent.getForegroundService(context, requestCode, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    return PendingIntent.getService(context, requestCode, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Flag 4 hides both buttons. Otherwise E sends command 8 with request code 7, and M sends
   * command 9 with request code 6. E's image level follows repeatMode and M's follows shuffleMode.
   */
  protected void setupTransportButtons(Context context, PlayerState state, StyleSettings widgetState, RemoteViews views) {
    if ((widgetState.flags & 4) == 0) {
      Intent intent = new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 9);
      views.setOnClickPendingIntent(R.id.M, getCommandIntent(context, 6, intent));
      intent = new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 8);
      views.setOnClickPendingIntent(R.id.E, getCommandIntent(context, 7, intent));

      final int nextLevel = state.repeatMode;
      final int prevLevel = state.shuffleMode;

      {
        int resId;
        resId = R.drawable.IiIi;
        views.setImageViewResource(R.id.E, resId);
        resId = R.drawable.b;
        views.setImageViewResource(R.id.M, resId);
        views.setInt(R.id.E, "setImageLevel", nextLevel);
        views.setInt(R.id.M, "setImageLevel", prevLevel);
      }

      // The tint is the shadow color made opaque. If that result is opaque white, a fully
      // transparent white is used instead. For example, 0x80FF0000 gives filter 0xFFFF0000 and
      // alpha 128, while 0x40FFFFFF gives filter 0x00FFFFFF and alpha 64.
      final int shadowColor = (widgetState.shadowColor & 0x00FFFFFF) | 0xFF000000;
      final int colorFilter = shadowColor != 0xFFFFFFFF? shadowColor : 0x00FFFFFF;
      views.setInt(R.id.E, "setColorFilter", colorFilter);
      views.setInt(R.id.M, "setColorFilter", colorFilter);
      final int alpha = Color.alpha(widgetState.shadowColor);
      views.setInt(R.id.E, "setAlpha", alpha);
      views.setInt(R.id.M, "setAlpha", alpha);

      views.setViewVisibility(R.id.E, View.VISIBLE);
      views.setViewVisibility(R.id.M, View.VISIBLE);
    } else {
      views.setViewVisibility(R.id.E, View.GONE);
      views.setViewVisibility(R.id.M, View.GONE);
    }
  }

  /**
   * Sets the image of button B from isPlaying and applies the same tint and alpha rule as the
   * transport buttons.
   */
  private static void setupPlayPauseButton(final boolean isPlaying, StyleSettings widgetState, RemoteViews views) {
    int resId;
    if (isPlaying) {
      resId = R.drawable.ll11;
    } else {
      resId = R.drawable.iiii;
    }

    final int shadowColor = (widgetState.shadowColor & 0x00FFFFFF) | 0xFF000000;
    final int colorFilter = shadowColor != 0xFFFFFFFF? shadowColor : 0x00FFFFFF;
    views.setInt(R.id.B, "setColorFilter", colorFilter);
    final int alpha = Color.alpha(widgetState.shadowColor);
    views.setInt(R.id.B, "setAlpha", alpha);
    views.setImageViewResource(R.id.B, resId);
  }

  /**
   * Tints g, h, F and c with the shadow-color rule. It binds commands 6, 7, 1, 4 and 5 to g, h, B,
   * c and F, using request codes 1, 3, 2, 4 and 5.
   */
  protected void setupControls(Context context, PlayerState state, StyleSettings widgetState, RemoteViews views,
                                                  BaseWidgetProvider.WidgetInfo wstate) {
    final int shadowColor = (widgetState.shadowColor & 0x00FFFFFF) | 0xFF000000;
    final int colorFilter = shadowColor != 0xFFFFFFFF? shadowColor : 0x00FFFFFF;
    views.setInt(R.id.g, "setColorFilter", colorFilter);
    views.setInt(R.id.h, "setColorFilter", colorFilter);
    views.setInt(R.id.F, "setColorFilter", colorFilter);
    views.setInt(R.id.c, "setColorFilter", colorFilter);

    final int alpha = Color.alpha(widgetState.shadowColor);
    views.setInt(R.id.g, "setAlpha", alpha);
    views.setInt(R.id.h, "setAlpha", alpha);
    views.setInt(R.id.F, "setAlpha", alpha);
    views.setInt(R.id.c, "setAlpha", alpha);

    {
      if (cmd6Intent == null) {
        Intent intent = new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 6);
        cmd6Intent = getCommandIntent(context, 1, intent);
      }
      views.setOnClickPendingIntent(R.id.g, cmd6Intent);
    }

    {
      if (cmd7Intent == null) {
        Intent intent = new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 7);
        cmd7Intent = getCommandIntent(context, 3, intent);
      }
      views.setOnClickPendingIntent(R.id.h, cmd7Intent);
    }

    {
      if (cmd1Intent == null) {
        Intent intent = new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 1);
        cmd1Intent = getCommandIntent(context, 2, intent);
      }
      views.setOnClickPendingIntent(R.id.B, cmd1Intent);
    }

    {
      if (cmd4Intent == null) {
        Intent intent = new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 4);
        cmd4Intent = getCommandIntent(context, 4, intent);
      }
      views.setOnClickPendingIntent(R.id.c, cmd4Intent);
    }

    {
      if (cmd5Intent == null) {
        Intent intent = new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 5);
        cmd5Intent = getCommandIntent(context, 5, intent);
      }
      views.setOnClickPendingIntent(R.id.F, cmd5Intent);
    }

    {
      // A new intent is built on every call because it carries this widget's id. The request code
      // is offset per widget, for example widget 7 gets 1007, so each widget's settings button
      // keeps its own extras.
      Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                          .setClassName(context.getPackageName(), getConfigureClass().getName())
                          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wstate.widgetId)
                          .putExtra("redirect", true);
      final PendingIntent pendingIntent = PendingIntent.getActivity(context, wstate.widgetId + 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      configureIntent = pendingIntent;
      views.setOnClickPendingIntent(R.id.IIII, pendingIntent);
    }
  }

  /**
   * The position row is added only when there is a track, the row exists, flag 0x10 is set,
   * position is at least 0 and the list size is above 0. Position is shown 1-based, for example
   * position 4 of 20 gives "5/20". Otherwise container Iili stays empty.
   */
  protected void setupTrackNumber(@NonNull PlayerState state, StyleSettings widgetState, RemoteViews views, RemoteViews positionViews) {
    updateSecondaryVisibility(widgetState, views);
    views.removeAllViews(R.id.Iili);

    {
      if (state.hasTrack && positionViews != null && (widgetState.flags & 0x10) != 0) {
        final int position = state.position;
        final int size = state.listSize;
        if (position >= 0 && size > 0) {
          positionViews.setTextViewText(R.id.P, (position + 1) + "/" + size);
          views.addView(R.id.Iili, positionViews);
        }
      }
    }
  }

  protected void updateSecondaryVisibility(StyleSettings widgetState, RemoteViews views) {
    // View u is shown only while flag 0x10 is set, matching the condition setupTrackNumber checks.
    views.setViewVisibility(R.id.u, (widgetState.flags & 0x10) != 0? View.VISIBLE : View.GONE);
  }

  /**
   * The screen width is converted to dp. Widths under 360 dp shrink every size by 0.9. For
   * example, 1000 px at density 3.0 is 333 dp, so a scaled title size of 16 becomes 14.4 sp.
   */
  protected void updateTextSizes(Context context, PlayerState state, StyleSettings widgetState,
                                 RemoteViews views, RemoteViews stackViews,
                                 RemoteViews titleViews, RemoteViews artistViews, RemoteViews combinedViews,
                                 RemoteViews positionViews) {

    final int pixelFontSize = scaleTextSize(widgetState.fontStyle);
    final int pixelGroupSize = scaleTextSize(widgetState.borderStyle);

    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    final int w = (int)(metrics.widthPixels / metrics.density);

    final float multi = w < 360? 0.9f : 1f;
    final float smallFontSize = pixelGroupSize * multi;
    if ((widgetState.flags & 0x400) == 0) {
      stackViews.setTextViewTextSize(R.id.P, TypedValue.COMPLEX_UNIT_SP, pixelFontSize * multi);
    }

    if ((widgetState.flags & 0x800) == 0) {
      if (artistViews != null) {
        artistViews.setTextViewTextSize(R.id.P, TypedValue.COMPLEX_UNIT_SP, smallFontSize);
      }
      if (titleViews != null) {
        titleViews.setTextViewTextSize(R.id.P, TypedValue.COMPLEX_UNIT_SP, smallFontSize);
      }
      if (combinedViews != null) {
        combinedViews.setTextViewTextSize(R.id.P, TypedValue.COMPLEX_UNIT_SP, smallFontSize);
      }
    }

    if (positionViews != null) {
      // The multiplier is applied twice here. For example, a group size of 14 at 0.9 gives 12.6,
      // then 12.6 minus 2 gives 10.6, then 10.6 times 0.9 gives 9.54 sp.
      positionViews.setTextViewTextSize(R.id.P, TypedValue.COMPLEX_UNIT_SP, multi * (smallFontSize - secondaryTextOffset));
    }
  }

  /**
   * Built once on first use and reused afterwards.
   */
  private PendingIntent openMainIntent;

  /**
   * Opens StartupActivity with the open-main action. The flags bring an existing instance to the
   * top instead of stacking a new one.
   */
  protected final void bindOpenMainClick(Context context, RemoteViews views, int viewId) {
    if (openMainIntent == null) {
      openMainIntent = PendingIntent.getActivity(context, 0,
          new Intent()
              .setComponent(new ComponentName(context.getPackageName(), "com.lanvobex.audioplayer.StartupActivity"))
              .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
              .setAction("com.lanvobex.audioplayer.ACTION_OPEN_MAIN"),
          PendingIntent.FLAG_UPDATE_CURRENT);
    }

    views.setOnClickPendingIntent(viewId, openMainIntent);
  }

  /**
   * Also uses request code 0, but its different action keeps its PendingIntent separate from the
   * open-main one.
   */
  protected static void bindShowCurrentClick(Context context, RemoteViews views, int viewId) {
    final Intent displayPlaylist = new Intent("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT")
        .setComponent(new ComponentName(context.getPackageName(), "com.lanvobex.audioplayer.StartupActivity"))
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    final PendingIntent displayPIntent = PendingIntent.getActivity(context, 0, displayPlaylist, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setOnClickPendingIntent(viewId, displayPIntent);
  }

  /**
   * Binds ll1l to opening the main screen and D to showing the current list.
   */
  protected void setupClicks(Context context, StyleSettings widgetState, RemoteViews views) {
    bindOpenMainClick(context, views, R.id.ll1l);

    {
      bindShowCurrentClick(context, views, R.id.D);
    }
  }

  /**
   * Returns true only when an art bitmap was set. If either the frame id or the art layout id is
   * 0, it logs with a stack trace and returns false without changing any views.
   */
  protected boolean updateAlbumArt(Context context, PlayerState state, StyleSettings widgetState, RemoteViews views, int frameViewId,
                                   BaseWidgetProvider.WidgetInfo wstate, int adaptiveResId, int aaImageId) {
    boolean res = false;
    if (frameViewId == 0) {
      Log.e("BaseCommonWidgetProvider", "updateAlbumArt flipperFrameId==0", new Exception());
    } else if (adaptiveResId == 0) {
      Log.e("BaseCommonWidgetProvider", "updateAlbumArt aaLayout==0", new Exception());
    } else {
      // The art is wrapped into a transition layout only when it changed on its own (not forced, not rolling)
      boolean useTransition =
          !state.artForced && wstate.lastArtId != state.timestamp
              && (!state.hasTrack || (state.stateFlags & 0x40) == 0);

      // The timestamp is stored before building, so a later build with the same timestamp takes
      // the plain path. For example, a new timestamp that is not forced, with a track present and
      // stateFlags bit 0x40 clear, gets the transition.
      wstate.lastArtId = state.timestamp;

      views.removeAllViews(frameViewId);

      final Bitmap bitmap = state.albumArt;
      if (useTransition) {
        // Layout M wraps the art layout inside its X container. The frame receives this wrapper
        // whether or not a bitmap was set.
        final RemoteViews nested = new RemoteViews(cachedPackageName, R.layout.M);

        // A bitmap under 32 px on either side is treated as absent, for example 64 by 16.
        boolean hasBitmap = bitmap != null && !(bitmap.getHeight() < 32 || bitmap.getWidth() < 32);
        if (hasBitmap) {
          final RemoteViews nestedAA = new RemoteViews(cachedPackageName, adaptiveResId);
          nested.addView(R.id.X, nestedAA);

          views.setViewVisibility(frameViewId, View.VISIBLE);

          try {
            setAlbumArtBitmap(widgetState, bitmap, nestedAA);

            views.addView(frameViewId, nested);

            if (aaImageId != 0) {
              views.setViewVisibility(aaImageId, View.INVISIBLE);
            }

            res = true;
          } catch (OutOfMemoryError e) {
            Log.e("BaseCommonWidgetProvider", "", e);
          }
        }

        if (!res) {
          if (aaImageId != 0) {
            views.setViewVisibility(aaImageId, View.VISIBLE);
          }
          views.setViewVisibility(frameViewId, View.INVISIBLE);

          views.addView(frameViewId, nested);
        }
      } else {
        boolean hasBitmap = bitmap != null && !(bitmap.getHeight() < 32 || bitmap.getWidth() < 32);
        if (hasBitmap) {
          final RemoteViews nestedAA = new RemoteViews(cachedPackageName, adaptiveResId);

          views.setViewVisibility(frameViewId, View.VISIBLE);

          try {
            setAlbumArtBitmap(widgetState, bitmap, nestedAA);

            views.addView(frameViewId, nestedAA);

            if (aaImageId != 0) {
              views.setViewVisibility(aaImageId, View.INVISIBLE);
            }

            res = true;
          } catch (OutOfMemoryError e) {
            Log.e("BaseCommonWidgetProvider", "", e);
          }
        }

        if (!res) {
          if (aaImageId != 0) {
            views.setViewVisibility(aaImageId, View.VISIBLE);
          }
          views.setViewVisibility(frameViewId, View.VISIBLE);
        }
      }
    }

    return res;
  }

  /**
   * A bitmap with zero width or height is replaced by null before it is set. The image alpha comes
   * from the widget settings.
   */
  private static void setAlbumArtBitmap(StyleSettings widgetState, Bitmap bitmap, RemoteViews aaViews) {
    if (bitmap != null && (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)) {
      bitmap = null;
    }

    aaViews.setImageViewBitmap(R.id.o, bitmap);
    aaViews.setInt(R.id.o, "setAlpha", widgetState.alpha);
  }
}

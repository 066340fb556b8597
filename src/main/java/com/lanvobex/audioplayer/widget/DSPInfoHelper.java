/*
 * Builds a styled, clickable text describing the playback chain: source track, decoder,
 * resampling, DSP, DSD remaster, volume, output plugin, capability flags, latency and end device.
 * Values are read from a player StateBus and a DSP StateBus, and links are stored as BundleSpan
 * objects holding "open_path" and related keys. Bus messages about track, pipeline, output or DSP
 * changes go through scheduleUpdate, which spaces runs at least 350 ms apart and either invokes
 * the scheduler's action at once or posts its runnable to a Handler. While building, addIcon
 * records each heading icon at a character offset in items. updateDrawablesLayouts later turns
 * those offsets into line bounds from the TextView's Layout, so it only has an effect once the
 * text has been laid out; attachPreDrawListener and detachPreDrawListener manage the pre-draw hook
 * for the view's tree observer.
 */
package com.lanvobex.audioplayer.widget;

import common.AbstractPluginService;
import common.AppPrefKeys;
import common.AppState;
import common.AttrReader;
import common.BaseIconEntry;
import common.BundleSpan;
import common.ClickHelper;
import common.ColorResolver;
import common.DeviceConfigs;
import common.DeviceNames;
import common.DelayedRunnable;
import common.DelayedUpdate;
import common.ErrorLog;
import common.IconDrawable;
import common.IconEntry;
import common.IndexedAction;
import common.ListUtils;
import common.MediaItem;
import common.OutputMeta;
import common.PathUtils;
import common.PipelineInfo;
import common.PipelineState;
import common.PreDrawListener;
import common.SampleFormat;
import common.SampleRates;
import common.SizedDrawable;
import common.StringUtils;
import common.StyleableAttrs;
import common.TrackState;
import common.UsbFormatUtils;
import common.VolumeMode;
import common.WeakRefStack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.output.cc.CcPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.plugin.resampler3.Resampler3PluginService;
import com.lanvobex.audioplayer.processing.Pipeline2;
import com.lanvobex.dsp.data.Band;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.FastLayout;

import java.util.Formatter;
import java.util.Locale;

/**
 * Holds the style resources and pixel sizes read once in the constructor, the icon entries of the
 * most recent build, and the tree-observer state used to place those icons.
 */
public class DSPInfoHelper implements MsgBusSubscriber {
  public final TextView textView;
  /**
   * Icon entries of the current build, each pinned to a character offset in the built text;
   * buildInfoText clears it first and updateDrawablesLayouts walks it by index through items and
   * size.
   */
  public final WeakRefStack items = new WeakRefStack(false, 16, IconEntry.class);

  public final Context context;
  public final int gapSize;
  public final int rowSpacing;
  public final int textStyle;
  public final int textSize;
  public final int hintStyle;
  public final int accentedTextStyle;
  public final int headTextStyle;
  public final int subheadTextStyle;
  public final int iconWidth;
  public final int iconHeight;
  public final int iconMargin;
  public final Resources resources;
  public final ColorStateList textColors;
  /**
   * Half a dp in pixels, rounded: at density 2.0 this is (int)(1.0 + 0.5) = 1. It is added to
   * every icon's vertical bounds.
   */
  public final int dpOffset;

  public int attrStyle;
  public final int accentColor;
  public final int highlightColor;

  public int lastShown = Integer.MIN_VALUE;

  /**
   * Cleared by updateDrawablesLayouts once the icon bounds match the current layout.
   */
  public boolean layoutDirty;

  /**
   * The observer the pre-draw listener was registered on. It is kept so that removal targets that
   * same observer even if the view's observer has changed since.
   */
  public ViewTreeObserver treeObserver;
  public PreDrawListener preDrawListener;
  /**
   * Host drawable whose pending stack and tint list the icons use; updateDrawablesLayouts returns
   * at once while this is null.
   */
  public IconDrawable tintDrawable;
  public boolean hasPendingDraw;

  public MsgBus defaultMsgBus = MsgBus.DEFAULT;
  public MsgBus msgBus = defaultMsgBus;
  /**
   * StateBus.EMPTY marks a bus that has not been set. buildInfoText compares dspStateBus with it
   * by identity to skip the equalizer, tone and preset details.
   */
  public StateBus dspStateBus = StateBus.EMPTY;
  public StateBus playerStateBus = StateBus.EMPTY;
  public final DialogBehavior dialogBehavior;
  /**
   * Throttle state for rebuilds: scheduleUpdate reads its lastRun, handler, runnable and action.
   */
  public final DelayedUpdate updateScheduler;
  /**
   * Unit suffixes with a leading space, handed to AppState.formatRate by formatSampleRate.
   */
  public final String khzSuffix;
  public final String mhzSuffix;

  @SuppressLint("ResourceType")
  public DSPInfoHelper(Context context, AttributeSet attrs, TextView textView) {
    this.textView = textView;
    // The action wraps this helper; scheduleUpdate either invokes it directly or posts the
    // runnable.
    updateScheduler = new DelayedUpdate(new IndexedAction(8, this));

    TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.DSP_INFO);
    accentedTextStyle = ta.getResourceId(3, R.style.AccentedText);
    textStyle = ta.getResourceId(2, R.style.Text);
    headTextStyle = ta.getResourceId(0, R.style.HeadText);
    subheadTextStyle = ta.getResourceId(1, R.style.SubheadText);
    hintStyle = ta.getResourceId(4, R.style.Hint);
    attrStyle = ta.getResourceId(13, -1);
    // From API 23 (M), TypedArray.getColorStateList is used directly; older releases go through
    // ColorResolver with the same index 5.
    textColors = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ta.getColorStateList(5)
                                                                : ColorResolver.resolveColorStateList(5,
                                                                                                      context, ta);
    // Dimension defaults are raw pixels, not dp. An unset icon width is 32 px at any density.
    iconWidth = ta.getDimensionPixelSize(6, 32);
    iconHeight = ta.getDimensionPixelSize(7, 32);
    iconMargin = ta.getDimensionPixelSize(8, 0);
    gapSize = ta.getDimensionPixelSize(10, 8);
    rowSpacing = ta.getDimensionPixelSize(9, 2);
    highlightColor = ta.getColor(11, 0);
    accentColor = ta.getColor(12, 0);
    textSize =  ta.getDimensionPixelSize(15, 0);
    // Recycled after the last read; every style and size field above is final and set exactly
    // once.
    ta.recycle();

    // Later work uses the TextView's context. The constructor's context argument serves only the
    // attribute lookup above.
    this.context = textView.getContext();
    resources = this.context.getResources();

    final float scale = resources.getDisplayMetrics().density;
    dpOffset = (int)(scale * 0.5f + 0.5f);

    SystemClock.uptimeMillis();

    // When a DialogBehavior is found for this context it is flagged as having a layout pending. A
    // null result is allowed and simply skipped.
    dialogBehavior = DialogBehavior.findBehavior(this.context);
    if (dialogBehavior != null) {
      dialogBehavior.layoutPending = true;
    }

    khzSuffix = " " + resources.getString(R.string.khz);
    mhzSuffix = " " + resources.getString(R.string.mhz);
  }

  /**
   * Track changes ask for the 350 ms minimum delay. Pipeline, service-connection, output and DSP
   * events allow a run right away if the throttle window has passed. All other messages are
   * ignored.
   */
  @Override public final void onBusMsg(MsgBus msgBus, int msg, int flags, int datai, Object data) {
    switch (msg) {
      case R.id.msg_player_track_changed: {
        scheduleUpdate(true);
      } break;
      case R.id.msg_pipeline_started:
      case R.id.msg_player_service_connected:
      case R.id.msg_player_output_meta_changed:
      case R.id.msg_player_output_info_changed:
      case R.id.msg_dsp_started: {
        scheduleUpdate(false);
      } break;
    }
  }

  /**
   * Can be called repeatedly: it returns early when nothing is registered. isAlive is checked
   * first because a dead ViewTreeObserver throws IllegalStateException on removal. Both references
   * are cleared either way.
   */
  public final void detachPreDrawListener() {
    if (preDrawListener == null) return;

    final ViewTreeObserver vto = treeObserver;
    if ((vto != null) && vto.isAlive()) {
      vto.removeOnPreDrawListener(preDrawListener);
    }
    treeObserver = null;
    preDrawListener = null;
  }

  /**
   * Returns the direct parent only when it is a FastLayout attached to a window. Grandparents are
   * not searched, and every other case gives null.
   */
  public final FastLayout findParentLayout() {
    final View cur = textView;
    final ViewParent _parent = cur.getParent();
    if ((_parent instanceof FastLayout)) {
      final FastLayout parent = (FastLayout)_parent;
      if (parent.isAttachedToWindow()) return parent;
    }
    return null;
  }

  /**
   * Maps each icon entry's character offset to the vertical extent of its text line in the current
   * Layout, then hands the entries to tintDrawable. It returns without changes when there is no
   * tint host, the view is GONE, or no Layout exists yet; entries then keep their old bounds until
   * a later call.
   */
  public final void updateDrawablesLayouts() {
    if (tintDrawable == null || textView.getVisibility() == View.GONE) return;

    final TextView textView = this.textView;
    final int paddingTop = textView.getPaddingTop();

    final WeakRefStack pending = tintDrawable.pending;

    final Layout layout = textView.getLayout();
    if (layout == null) return; // not ready

    // The pending stack is rebuilt from scratch, so entries from an earlier pass are not drawn
    // twice.
    pending.clear();
    tintDrawable.dirty = true;

    for (int i = 0; i < items.size; i++) {
      final IconEntry entry = ((IconEntry[])items.items)[i];

      final int offset = entry.offset;
      final SizedDrawable sd = entry.drawable;
      final Rect bounds = entry.bounds;

      final int line = layout.getLineForOffset(offset);
      if (line < 0) break;

      // getLineBounds fills the entry's own Rect and returns the baseline. Top and bottom are then
      // replaced by baseline plus ascent (negative) and baseline plus descent. Example: baseline
      // 40, ascent -30, descent 8 gives 10..48. With paddingTop 4 and dpOffset 1 this becomes
      // 15..53.
      final int lineTop = layout.getLineBounds(line, bounds);
      bounds.top = lineTop + layout.getLineAscent(line);
      bounds.bottom = lineTop + layout.getLineDescent(line);
      // The first and last lines are also adjusted by the layout's top and bottom padding, which
      // Layout applies only to those lines.
      if (line == 0) bounds.top -= layout.getTopPadding();
      if (line == layout.getLineCount() - 1) bounds.bottom -= layout.getBottomPadding();
      // Layout coordinates leave out the view's padding, so the rect is shifted into view
      // coordinates plus the half-dp nudge.
      bounds.offset(0, paddingTop + dpOffset);

      final boolean skipTint = entry.skipTint;
      sd.mutate();
      sd.setCallback(tintDrawable);

      // Entries flagged skipTint keep their own colours; all others take tintDrawable's tint list.
      if (!skipTint) sd.setTintList(tintDrawable.tintList);
      pending.push(entry);
      tintDrawable.dirty = true;
    }
    // A single invalidate after the loop covers every entry pushed above.
    tintDrawable.invalidateSelf();

    layoutDirty = false;
  }

  /**
   * Keeps runs at least 350 ms apart, measured from du.lastRun in uptime milliseconds; a lastRun
   * of 0 means nothing has run yet. When the flag is true the delay is never below 350 ms.
   * Example: a run at 1000 and a call at 1100 with false give lastRunDelay 350 - 100 = 250, so the
   * runnable is posted 250 ms later. A call at 1500 clamps to 0 and runs now.
   */
  public final void scheduleUpdate(boolean immediate) {
    final int minDelay = immediate ? 350 : 0;

    final DelayedUpdate du = updateScheduler;

    final DelayedRunnable r = (DelayedRunnable)du.runnable;
    final Handler h = (Handler)du.handler;

    long delay;
    final long lastRun = du.lastRun;
    if (lastRun == 0) {
      delay = 0;
    } else {
      final long now = SystemClock.uptimeMillis();
      final long sinceLastRun = now - lastRun;
      final long pendingDelay = 0 - now;
      final long lastRunDelay = 350 - sinceLastRun;
      delay = Math.max(pendingDelay < 0 ? 0 : pendingDelay, lastRunDelay < 0 ? 0 : lastRunDelay);
    }

    if (delay < minDelay) delay = minDelay; // immediate or not, always wait min. time

    // Any runnable already posted is removed before the direct run, so a queued update does not
    // repeat this one.
    if (delay <= 0) { // run immediately
      h.removeCallbacks((DelayedRunnable)du.runnable);

      // lastRun is stamped before the action runs, so the next window is measured from the start
      // of this run.
      du.lastRun = SystemClock.uptimeMillis();
      ((IndexedAction)du.action).invoke();
    } else {
      // Reposting replaces the earlier pending post, which collapses a burst of messages into one
      // delayed run.
      h.removeCallbacks(r);
      h.postDelayed(r, delay);
    }

  }

  /**
   * Returns null, meaning no link, when the plugin name or the device is empty. Otherwise the
   * open-path bundle gets uniqName, device and profileName; profileName may be null.
   */
  public static Bundle makeDeviceOpenBundle(String open, String pluginUniqName, String device, String profileName) {
    if (TUtils.isEmpty(pluginUniqName) || TUtils.isEmpty(device)) return null;
    final Bundle b = makeOpenPathBundle(open);
    b.putString("uniqName", pluginUniqName);
    b.putString("device", device);
    b.putString("profileName", profileName);
    return b;
  }

  /**
   * Base link payload: the target path plus no_backstack set to true. Several call sites below
   * build the same two keys inline.
   */
  public static Bundle makeOpenPathBundle(String open) {
    final Bundle b = new Bundle();
    b.putString("open_path", open);
    b.putBoolean("no_backstack", true);
    return b;
  }

  /**
   * The device key comes from ErrorLog.typeName of the pipeline type, so this returns null
   * whenever that name or the device's uniq_name is empty.
   */
  public static Bundle makeTrackOpenBundle(String path, PipelineInfo pi) {
    final PipelineState c = pi.state;
    return makeDeviceOpenBundle(path, c.device.uniq_name, ErrorLog.typeName(c.type), c.profileName);
  }

  /**
   * The append helpers differ only in the text appearance span: hint for details, text for body,
   * accented for values, head for headings (followed by a newline), and subhead for section
   * titles.
   */
  public final void appendDetail(SpannableStringBuilder b, CharSequence text) {
    appendSpan(b, text, AUtils.safeNewTextAppearanceSpan(context, hintStyle), null);
  }

  public final void appendBodyText(SpannableStringBuilder b, String text, Bundle open) {
    appendSpan(b, text, AUtils.safeNewTextAppearanceSpan(context, textStyle), open);
  }

  public final void appendText(SpannableStringBuilder b, String text, Bundle open) {
    appendSpan(b, text, AUtils.safeNewTextAppearanceSpan(context, accentedTextStyle), open);
  }

  public final void appendHeadingRes(SpannableStringBuilder b, int resId, Bundle open) {
    appendSpan(b, resources.getString(resId), AUtils.safeNewTextAppearanceSpan(context, headTextStyle), open);
    b.append("\n");
  }

  /**
   * A newline spanned at textSize pixels goes before the title, so this size sets the height of
   * the gap line above each section.
   */
  public final void appendSectionTitle(SpannableStringBuilder b, String text) {
    appendSpan(b, "\n", new AbsoluteSizeSpan(textSize, false), null);
    appendSpan(b, text, AUtils.safeNewTextAppearanceSpan(context, subheadTextStyle), null);
    b.append('\n');
  }

  /**
   * The suffix follows the number: value 24 with suffix S appends "24" then S, in accented style.
   */
  public final void appendPrefixed(SpannableStringBuilder b, String suffix, int value) {
    appendText(b, value + suffix, null);
  }

  /**
   * Every rate line in the text goes through this, so all rates share the same kHz/MHz suffixes
   * and the "-" argument.
   */
  public final String formatSampleRate(int rate) {
    return
        AppState.formatRate(rate, khzSuffix, false, "-", true, mhzSuffix);
  }

  /**
   * The style span, and the BundleSpan when open is non-null, both cover exactly the characters
   * appended here. EXCLUSIVE_EXCLUSIVE stops them from growing over text appended later.
   */
  public static void appendSpan(SpannableStringBuilder dest, CharSequence text, Object span, Bundle open) {
    final int start = dest.length();
    dest.append(text == null ? "" : text);
    dest.setSpan(span, start, dest.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    if (open != null) {
      final int newStart = dest.length();
      dest.setSpan(new BundleSpan(open), start, newStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  /**
   * Records an icon at a character offset for updateDrawablesLayouts. A resId of 0 falls back to
   * question_24dp with tinting forced on. The size is always 24 dp rounded to pixels, for example
   * density 2.75 gives (int)66.5 = 66; iconWidth and iconHeight are not used. Returns null and
   * records nothing when the drawable cannot be loaded.
   */
  public final IconEntry addIcon(int offset, int resId, boolean skipTint) {
    if (resId == 0) {
      resId = R.drawable.question_24dp;
      skipTint = false;
    }

    final TextView tv = textView;
    final Resources res = context.getResources();
    final float scale = res.getDisplayMetrics().density;
    final int size = (int)((24 * scale) + 0.5f); // use 24dp icons

    final Drawable srcDrawable = AttrReader.getDrawable(tv.getContext(), resId);

    if (srcDrawable == null) {
      return null;
    }

    // Only drawables that will be tinted are mutated, so the tint does not leak into the shared
    // resource state. skipTint drawables keep the shared instance.
    final Drawable transformedDrawable = skipTint ? srcDrawable : srcDrawable.mutate();

    final SizedDrawable drawable = new SizedDrawable(transformedDrawable, size, size);
    final IconEntry entry = new IconEntry(drawable, offset, skipTint);
    items.push(entry);

    return entry;
  }

  /**
   * A listener already on this same live observer is kept. One on a stale or dead observer is
   * removed before a new one is registered. Nothing is registered while the current observer is
   * not alive.
   */
  public final void attachPreDrawListener() {
    final ViewTreeObserver vto = textView.getViewTreeObserver();

    if (preDrawListener != null) {
      if ((treeObserver != vto) || !vto.isAlive()) {
        detachPreDrawListener();
      } else {
        return; // already attached to this observer
      }
    }

    if (vto.isAlive()) {
      final PreDrawListener listener = preDrawListener = new PreDrawListener(1, this);
      treeObserver = vto;
      vto.addOnPreDrawListener(listener);
    }
  }

  /**
   * Rebuilds the whole text in a fixed section order, and each section records its icon at the
   * offset taken before its heading. With the player service disconnected the result is only the
   * engine-stopped string, and items stays empty.
   */
  public final SpannableStringBuilder buildInfoText() {
    final View v = textView;
    // The decoder, resampler and output plugin services are looked up through this manager,
    // obtained by a custom service name on the application context.
    final NativePluginManager pimgr = (NativePluginManager)v.getContext().getApplicationContext().getSystemService("__NativePluginManager");

    // Cleared first, because icons from the previous build carry offsets into the old text.
    items.clear();

    final Context context = v.getContext();
    final StringBuilder sb = new StringBuilder();
    final String tmpl = resources.getString(R.string.key_colon_value_s_s);
    final boolean svcConnected = playerStateBus.getBooleanState(R.id.state_player_service_connected);
    final SpannableStringBuilder b = new SpannableStringBuilder();
    if (svcConnected) {
      PipelineInfo pi = (PipelineInfo)playerStateBus.getObjectState(R.id.state_player_pipeline_info);
      // A missing pipeline info is replaced by PipelineInfo.EMPTY, so the field reads below need
      // no null checks.
      if (pi == null) {
        pi = PipelineInfo.EMPTY;
      }
      final PipelineState c = pi.state;

      // The safe-mode notice goes first, with its warning icon marked disabled.
      if (c.safeMode) {
        final BaseIconEntry item = addIcon(b.length(), R.drawable.excl_24dp, false);
        if (null != item) {
          item.enabled = false;
        }
        appendHeadingRes(b, R.string.pipeline_loaded_in_safe_mode, null);
        b.append(resources.getString(R.string.using_default_safe_settings));
        b.append("\n").append("\n");
      }

      TrackState track = (TrackState)playerStateBus.getObjectState(R.id.state_player_track);
      final String bitSuff = resources.getString(R.string.bit);
      final String bitSuffix = StringUtils.concat(" ", bitSuff);
      final int sr = playerStateBus.getIntState(R.id.state_player_sample_rate);
      final long outCaps = playerStateBus.getLongState(R.id.state_player_output_caps);
      String deviceName = playerStateBus.getStringState(R.id.state_player_output_device);
      // Null strings become empty so that the later TUtils.hasText checks decide whether device
      // links are built.
      if (deviceName == null) {
        deviceName = "";
      }
      final int outDevice = playerStateBus.getIntState(R.id.state_player_output_device);
      String curPlugin = playerStateBus.getStringState(R.id.state_player_output_plugin_uniq_name);
      if (curPlugin == null) {
        curPlugin = "";
      }
      final String curProfile = playerStateBus.getStringState(R.id.state_player_output_profile);
      final int trackFmt = playerStateBus.getIntState(R.id.state_player_format);
      final int trackActualSr = playerStateBus.getIntState(R.id.state_player_output_resolved_sample_rate);
      final int trackActualFmt = playerStateBus.getIntState(R.id.state_player_output_resolved_format);

      // 0x4000000 is the bit listed as DSD_REMASTER in appendOutputInfo's flag names.
      final boolean canDSDRemaster = (outCaps & 0x4000000L) != 0;
      final Context dCtx = this.context;
      if (track != null) {
        final MediaItem item = track.item;
        final int iconAttr = AUtils.resolveAttrResourceId(dCtx, item.getIconAttr());
        // The source block needs the item's icon attribute to resolve. Library tracks and raw
        // files get a heading; any other kind gets only the two blank lines.
        if (iconAttr != 0) {
          final int len = b.length();
          if (track.isLibrary()) {
            addIcon(len, iconAttr, false);
            appendHeadingRes(b, R.string.library, null);
            appendText(b, resources.getString(item.getLibraryNameRes()), null);
            b.append(" - ");
            appendText(b, track.getArtist(), null);
          } else if (track.isRawFile()) {
            addIcon(len, iconAttr, false);
            appendHeadingRes(b, R.string.raw_file, null);
            b.append(track.path);
          }
          b.append('\n');
          b.append('\n');
        }
      }

      if (track != null) {
        final int safeOriginalFormat = track.formatId;
        // A formatOverride of -1 means the track's own format id is used for the icon lookup.
        final int safeDecodeFormat = track.formatOverride == -1 ? safeOriginalFormat : track.formatOverride;
        int prevLength = b.length();
        final SampleFormat format = SampleRates.findFormat(safeDecodeFormat);
        final int formatIcon = format != null ? format.iconRes : 0;
        final SampleFormat format2 = SampleRates.findFormat(safeDecodeFormat);
        // A format that is not found gives icon resource 0, which addIcon turns into the question
        // icon.
        addIcon(prevLength, formatIcon, format2 != null && format2.skipTint);

        appendSpan(b, resources.getString(R.string.track), AUtils.safeNewTextAppearanceSpan(dCtx, headTextStyle), null);
        b.append('\n');

        // The analysis link is offered only for tracks that have a path, are not yet analyzed, and
        // whose format ClickHelper does not exclude. Its bundle carries __analysis instead of an
        // open_path.
        if (!ClickHelper.isExcluded(safeOriginalFormat) && !track.isAnalyzed() && !track.path.isEmpty()) {
          final Bundle bundle = new Bundle();
          bundle.putBoolean("__analysis", true);
          final Drawable icon = AttrReader.getDrawable(dCtx, R.drawable.analysis_12dp);
          if (icon != null) {
            final int textColor = AUtils.resolveColorFromAttr(dCtx, android.R.attr.textColorPrimary);
            final Drawable d = icon.mutate();
            d.setTint(textColor);
            final ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            // ImageSpan draws the drawable within its bounds, so they are set to the intrinsic
            // size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // A single space carries the image and the same link, so tapping the icon acts like
            // tapping the label.
            appendSpan(b, " ", imageSpan, bundle);
            b.append(' ');
          }
          appendText(b, resources.getString(R.string.analysis_short), bundle);
        }

        b.append('\n');

        final String codecName;
        final String src = track.codecName;
        if (src != null) {
          final int len = src.length();
          boolean hasUc = false;
          boolean hasLc = false;
          int i = 0;
          // The scan stops as soon as both cases have been seen. "FLAC" or "flac" goes to
          // TUtils.normalizeCase, while "Opus" keeps its spelling.
          while (i < len) {
            if (!hasUc && Character.isUpperCase(src.charAt(i))) {
              hasUc = true;
            }
            if (!hasLc && Character.isLowerCase(src.charAt(i))) {
              hasLc = true;
            }
            if (hasUc && hasLc) break;
            i++;
          }

          // mixed-case names are shown as is
          codecName = hasUc && hasLc ? src : TUtils.normalizeCase(src);
        } else {
          codecName = null;
        }

        if (codecName != null) {
          appendText(b, codecName, null);
          b.append(' ');
        }
        appendText(b, AUtils.formatValue(track.channels, resources.getString(R.string.d_channels)), null);
        b.append(' ');

        final int bitrate = track.getBitrate();
        // Rounds bits per second to the nearest kbps: 320499 gives 320 and 320500 gives 321.
        // Negative values pass through and print the VBR label; zero prints nothing.
        final int bitrateKbps = bitrate > 0 ? ((bitrate + 500) / 1000) : bitrate;
        if (bitrateKbps > 0) {
          appendText(b, bitrateKbps + " " + resources.getString(R.string.kbps), null);
        } else if (bitrateKbps < 0) {
          appendText(b, resources.getString(R.string.vbr), null);
        }

        b.append('\n');
        appendText(b, formatSampleRate(track.sampleRate), null);
        b.append('\n');
        final int trackBits = track.bitDepth;
        // The bit-depth line is left out when the depth is unknown (0 or less).
        if (trackBits > 0) {
          appendText(b, trackBits + bitSuffix, null);
          b.append('\n');
        }
        if (track.gapless) {
          final Bundle bundle = new Bundle();
          bundle.putString("open_path", "fade");
          bundle.putBoolean("no_backstack", true);
          appendText(b, resources.getString(R.string.gapless), bundle);
          b.append("\n");
        }

        b.append("\n");
      }

      // The decoder icon is added after the name, at the offset saved before the heading.
      int prevLength = b.length();
      appendHeadingRes(b, R.string.decoder, null);
      AbstractPluginService decoderService = null;
      if (track != null && track.decoderName != null) {
        appendBodyText(b, track.decoderName, null);
        decoderService  = pimgr.getPluginService(track.decoderUniqName);
      } else {
        b.append("?");
      }
      // Without a decoder name or a matching plugin service, the icon falls back to the question
      // icon.
      addIcon(prevLength, decoderService != null ? decoderService.getIconRes() : 0, decoderService != null && decoderService.shouldSkipTint());
      b.append("\n");
      b.append("\n");

      if (track != null) {
        final int pipelineHZ = pi.sampleRate;
        final int pipelineFmt = pi.trackFormat;
        final boolean hasTrackSr = track.sampleRate != 0;
        // Shown only when the track rate is known and differs from the pipeline rate; hasTrackSr
        // keeps trackRate non-zero for the modulo. 44100 to 88200 gives 88200 % 44100 = 0, so the
        // heading is synchronous upsampling. 44100 to 96000 gives plain upsampling, and a lower
        // pipeline rate gives the resampler heading.
        if (hasTrackSr && track.sampleRate != pipelineHZ) {
          final int pipelineRate = Math.abs(pipelineHZ);
          final int trackRate = Math.abs(track.sampleRate);
          final int iconPos = b.length();
          final Bundle bundle = new Bundle();
          bundle.putString("open_path", "audio_resampler");
          bundle.putBoolean("no_backstack", true);
          appendHeadingRes(b, pipelineRate > trackRate ? pipelineRate % trackRate == 0 ? R.string.synchronous_upsampling : R.string.upsampling
                                          : R.string.pref_resampler, bundle);
          // The resampler plugin is fetched by its fixed uniq name. Its type indexes the entries
          // array, and an out-of-range type skips the type and cutoff lines and shows the question
          // icon.
          final Resampler3PluginService resampler3 = (Resampler3PluginService)pimgr.getPluginService("com.lanvobex.audioplayer/plugin.resampler3");
          final int type = resampler3.resamplerType;
          final String[] items = context.getResources().getStringArray(R.array.pref_resampler_type_entries);
          if (type >= 0 && type < items.length) {
            final String type_description = items[type];
            appendBodyText(b, type_description == null ? "" : type_description, null);
            b.append("\n");

            final int cutoff = resampler3.cutoff;
            // The cutoff is integer-divided by 10 before formatting, so 995 shows as 99.
            appendText(b, AUtils.formatValue(cutoff / 10, resources.getString(R.string.cutoff_d)), null);
            b.append("\n");

            addIcon(iconPos, resampler3.getIconRes(), false);
          } else {
            addIcon(iconPos, 0, false);
          }
          appendText(b, formatSampleRate(track.sampleRate), null);
          b.append(" ➔ ");
          appendText(b, formatSampleRate(pipelineHZ), null);
          b.append("\n");
          final int trackFmtBits = track.bitDepth;
          // The bit-depth change line appears only when the track depth is known and differs from
          // the pipeline format's depth.
          if (trackFmtBits > 0 && trackFmtBits != UsbFormatUtils.getBitDepth(pipelineFmt)) {
            appendPrefixed(b, bitSuffix, trackFmtBits);

            b.append(" ➔ ");
            appendText(b, UsbFormatUtils.formatName(pipelineFmt, "-", bitSuff, "?"), null);
            b.append("\n");
          }
          b.append("\n");
        } else if ((outCaps & 0x8000000L) == 0) {
          b.append(resources.getString(R.string.no_resampling));
          b.append("\n").append("\n");
        }
      }

      // noDSP selects exactly one of the bit-perfect block and the DSP block.
      final boolean noDSP = (outCaps & 0x8000000L) != 0;
      if (noDSP) {
        final int prevLen = b.length();
        addIcon(prevLen, R.drawable.bit_perfect_32dp, false);

        Bundle bundle = makeDeviceOpenBundle("audio_output_device_opts#perfect_bit_perfect", curPlugin, deviceName, curProfile);
        appendHeadingRes(b, R.string.perfect_bit_perfect, bundle);

        if (!canDSDRemaster) {
          // Resampling status is skipped here when DSD remaster is available. A missing track
          // counts as matching rates.
          if (track == null || track.sampleRate == sr) {
            b.append(resources.getString(R.string.no_resampling));
            b.append("\n");
          } else {
            b.append(resources.getString(R.string.resampler_active_device_unsupported_sr));
            b.append('\n');

            final PipelineState pipelineState = pi.state;
            // The allowed-rates link appears only when the device config's resampler value is
            // non-zero.
            if (DeviceConfigs.forDevice(pipelineState.getDeviceId()).resampler.value != 0) {
              bundle = makeTrackOpenBundle("audio_output_device_opts#allowed_srs", pi);
              appendText(b, resources.getString(R.string.allowed_srs_for_track), bundle);
              b.append('\n');
            }
          }
        }
        b.append(resources.getString(R.string.no_dsp)).append("\n\n");
      }

      // DSP block: pipeline rate, the optional follow-rate link, the format, then equalizer, tone,
      // preset, crossfade, buffers and latency.
      if (!noDSP) {
        int prevLen = b.length();
        addIcon(prevLen, R.drawable.dsp_24dp, false);

        appendHeadingRes(b, R.string.dsp, null);
        appendText(b, formatSampleRate(sr), null);
        b.append("\n");

        // 0x800000 is the FOLLOW_SR bit in the flag list.
        if ((outCaps & 0x800000L) != 0) {
          Bundle bundle = makeTrackOpenBundle("audio_output_device_opts#follow_sr", pi);
          appendText(b, resources.getString(R.string.follow_track_sr), bundle);
          b.append("\n");
        }

        prevLen = b.length();
        final String nextDSP = "/";
        // For trackFmt 3, the name of format 4 is shown first, joined by "/".
        if (trackFmt == 3) {
          appendBodyText(b, UsbFormatUtils.formatName(4, "-", "", "?") + nextDSP, null);
        }
        appendBodyText(b, UsbFormatUtils.formatName(trackFmt, "-", bitSuff, "?"), null);
        final Bundle pipelineBundle = makeTrackOpenBundle("audio_output_device_opts#pipeline64", pi);
        // The BundleSpan starts at prevLen, so both format names link to the pipeline64 option;
        // appendBodyText itself gets no bundle.
        b.setSpan(new BundleSpan(pipelineBundle), prevLen, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.append('\n');

        appendSectionTitle(b, resources.getString(R.string.equalizer));

        final StateBus eqStateBus = dspStateBus;
        // Equalizer details need a DSP bus. With StateBus.EMPTY only the section title is shown,
        // and the tone and preset blocks are skipped too.
        if (eqStateBus != StateBus.EMPTY) {
          final boolean parametric = eqStateBus.getBooleanState(R.id.dsp_eq_parametric);
          final String eqType = resources.getString(parametric ? R.string.parametric_equ : R.string.graphic_equ);
          b.append(resources.getString(R.string.pref_equ_type)).append(": ");

          // Reads the primary text colour and the small icon for the current EQ type in one
          // lookup; black is the colour fallback.
          final TypedArray ta = dCtx.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary,
                                                                        parametric ? R.attr.equ_parametric_small : R.attr.equ_graphic_small} );
          final int textColor = ta.getColor(0, 0xff000000);
          final Drawable drawable = ta.getDrawable(1);
          ta.recycle();

          if (drawable != null) {
            final Drawable d = drawable.mutate();
            d.setTint(textColor);

            final ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

            appendSpan(b, " ", imageSpan, null);
          }
          appendText(b, eqType.toLowerCase(Locale.getDefault()), makeOpenPathBundle("audio_equ#equ_type"));

          final String status = dspStateBus.getStringState(R.id.dsp_status_string);
          // A graphic EQ puts its status on its own line; a parametric EQ continues on the same
          // line.
          if (!parametric) {
            b.append("\n");
          } else {
            b.append(" ");
          }
          if (status != null) {
            final int idx = status.indexOf('\n');
            // Only the first line of a multi-line status becomes the band-editor link, and only
            // for the graphic EQ. A status that starts with a newline (idx 0) is appended whole.
            if (idx > 0) {
              appendText(b, status.substring(0, idx), parametric ? null : makeOpenPathBundle("peq_equ_bands"));
              appendText(b, status.substring(idx), null);
            } else {
              appendText(b, status, null);
            }
            b.append("\n");
          }

          appendSectionTitle(b, resources.getString(R.string.tone));

          final Band[] toneBands = (Band[])dspStateBus.getObjectState(R.id.dsp_tone_live_bands_snapshot);
          // Tone counts as off unless there are at least two bands and the first one is enabled;
          // the second band's enabled flag is not checked.
          if (toneBands == null || toneBands.length < 2 || !toneBands[0].enabled) {
            b.append(resources.getString(R.string.tone_off));
          } else {
            // One Formatter is reused for both Q values. Its StringBuilder is cleared after each
            // use because Formatter appends, so Q 0.7071 prints as 0.71 each time.
            // try-with-resources closes it.
            try (Formatter formatter = new Formatter(new StringBuilder(128))) {
              Band band = toneBands[0];
              appendText(b, resources.getString(R.string.bass), makeOpenPathBundle("peq_equ_tone#_bassFreq"));
              b.append(" ").append(Band.DEFAULT_SPEC.format(dCtx.getResources(), band.getFrequency()));
              b.append(", Q: ").append(formatter.format("%.2f", band.getQ()).toString());
              ((StringBuilder)formatter.out()).setLength(0);
              b.append(" (").append(Utils.formatPercent(band.gain)).append("%)");
              b.append("\n");

              band = toneBands[1];
              appendText(b, resources.getString(R.string.treble), makeOpenPathBundle("peq_equ_tone#_trebleFreq"));
              b.append(" ").append(Band.DEFAULT_SPEC.format(dCtx.getResources(), band.getFrequency()));
              b.append(", Q: ").append(formatter.format("%.2f", band.getQ()).toString());
              ((StringBuilder)formatter.out()).setLength(0);
              b.append(" (").append(Utils.formatPercent(band.gain)).append("%)");
            }
          }
          b.append("\n");

          final String presetName = dspStateBus.getStringState(R.id.dsp_eq_preset_name);
          if (!TUtils.isEmpty(presetName)) {
            appendSectionTitle(b, resources.getString(R.string.preset));

            appendText(b, presetName, null);
            final int curDevice = dspStateBus.getIntState(R.id.dsp_eq_preset_device);
            // A device value of 255 hides the device name and address.
            if (curDevice != 255) {
              b.append(" ");

              appendDetail(b, DeviceNames.getName(dCtx, dspStateBus.getIntState(R.id.dsp_eq_preset_device)));
              final String curDeviceAddr = dspStateBus.getStringState(R.id.dsp_eq_preset_device_address);
              if (!TUtils.isEmpty(curDeviceAddr)) {
                appendDetail(b, " ");
                appendDetail(b, curDeviceAddr);
              }
            }
            b.append("\n");
          }
        }

        appendSectionTitle(b, resources.getString(R.string.pref_crossfade));

        sb.setLength(0);
        final String[] items = dCtx.getResources().getStringArray(R.array.pref_auto_fading_entries);
        // Preference values index string arrays. An out-of-range value leaves its half empty, but
        // the " / " separator is still written.
        int mode = AppPrefKeys.CROSSFADE_AUTO_ADVANCE.value;
        if (mode >= 0 && mode < items.length) {
          final Bundle bundle = new Bundle();
          bundle.putString("open_path", "fade#crossfade_auto_advance");
          bundle.putBoolean("no_backstack", true);
          appendText(b, items[mode], bundle);
        }

        b.append(" / ");

        sb.setLength(0);
        final String[] fadingEntries = dCtx.getResources().getStringArray(R.array.pref_fading_entries);
        mode = AppPrefKeys.FADE_MANUAL_ADVANCE.value;
        if (mode >= 0 && mode < fadingEntries.length) {
          final Bundle bundle = new Bundle();
          bundle.putString("open_path", "fade#fade_manual_advance");
          bundle.putBoolean("no_backstack", true);
          appendText(b, fadingEntries[mode], bundle);
        }
        b.append("\n");

        final int dspLatencyMs = playerStateBus.getIntState(R.id.state_player_latency);

        appendSectionTitle(b, resources.getString(R.string.buffers));

        final int framesPerBuffer = playerStateBus.getIntState(R.id.state_player_dsp_frames);
        final int bufsPerCallback = playerStateBus.getIntState(R.id.state_player_dsp_bufs);
        sb.setLength(0);
        // Buffer time in ms is frames / rate * 1000, rounded: 1024 frames at 44100 Hz gives 23.22
        // + 0.5, so 23 ms. The count of buffers per callback is shown first with an "x".
        sb.append(bufsPerCallback).append("x (").append(AUtils.formatValue(Integer.valueOf((int)((float)framesPerBuffer / sr * 1000.0f + 0.5f)), resources.getString(R.string.d_ms))).append(", ")
          .append(AUtils.formatValue(Integer.valueOf(framesPerBuffer), resources.getString(R.string.d_audio_frames))).append(")");
        // Links to the buffer-size option only when both the plugin and the device are known.
        final Bundle bundle = TUtils.hasText(curPlugin) && TUtils.hasText(deviceName)
                ? makeDeviceOpenBundle("audio_output_device_opts#buffer_size", curPlugin, deviceName, curProfile) : null;
        appendText(b, sb.toString(), bundle);

        b.append('\n');

        appendSectionTitle(b, resources.getString(R.string.latency));
        // An unknown latency (0 or less) prints "~".
        if (dspLatencyMs > 0) {
          appendText(b, AUtils.formatValue(dspLatencyMs, resources.getString(R.string.d_ms)), null);
        } else {
          b.append("~");
        }
        b.append("\n");
        b.append("\n");
      }

      if (canDSDRemaster) {
        final int dsdIconPos = b.length();

        Bundle bundle = makeTrackOpenBundle("audio_output_device_opts#dsd_remaster", pi);
        appendHeadingRes(b, R.string.dsd_remaster, bundle);
        addIcon(dsdIconPos, R.drawable.dsd_remaster_32dp, false);

        // remastering happens only when a non-DSD source is output as DSD
        boolean remastering = false;
        switch (trackFmt) {
          case 22:
          case 23:
          case 24:
          case 25:
          case 26:
          case 27:
          case 28:
          case 29:
          case 30:
            break;
          default:
            switch (trackActualFmt) {
              case 22:
              case 23:
              case 24:
              case 25:
              case 26:
              case 27:
              case 28:
              case 29:
              case 30:
                remastering = true;
                break;
            }
        }

        if (remastering) {
          appendText(b, PathUtils.dsdName(dCtx, trackFmt), null);
          b.append(" ➔ ");
          appendText(b, PathUtils.dsdName(dCtx, trackActualFmt), null);
          b.append("\n");
        }

        if (remastering) {
          appendText(b, formatSampleRate(sr), null);
          b.append(" ➔ ");
        }
        // The resolved output rate is always shown and links to the remaster rate option; the
        // source rate comes before it only while remastering.
        appendText(b, formatSampleRate(trackActualSr), makeDeviceOpenBundle("audio_output_device_opts#dsd_remaster_sample_rate", curPlugin, deviceName, curProfile));
        b.append("\n");

        // The device config's dsd value is read only while remastering and divided by 100 for
        // display, so 300 shows as 3.0 with the dB label; zero hides the section.
        final int dsdRemasterVolume = remastering ? DeviceConfigs.forDevice(pi.state.getDeviceId()).dsd.value : 0;
        if (dsdRemasterVolume != 0) {
          appendSectionTitle(b, resources.getString(R.string.dsd_remaster_gain));
          appendText(b, AUtils.formatValue(dsdRemasterVolume / 100f, resources.getString(R.string.d_db)), makeDeviceOpenBundle("audio_output_device_opts#dsd_remaster_gain_mb", curPlugin, deviceName, curProfile));
          b.append("\n");
        }

        if (!remastering) {
          b.append(resources.getString(R.string.no_remastering));
          b.append("\n");
        }
        b.append("\n");
      }

      final int pluginHz = playerStateBus.getIntState(R.id.state_player_output_plugin_sample_rate);
      // Same payload as makeDeviceOpenBundle("audio_output_device_opts", ...), built inline. It is
      // null when the plugin or the device is unknown, which leaves the output device heading
      // unlinked.
      final Bundle volZoom = TUtils.hasText(curPlugin) && TUtils.hasText(deviceName) ? makeOpenPathBundle("audio_output_device_opts") : null;
      if (volZoom != null) {
        volZoom.putString("uniqName", curPlugin);
        volZoom.putString("device", deviceName);
        volZoom.putString("profileName", curProfile);
      }

      prevLength = b.length();
      final long currentOutCaps = pi.outputCaps;
      final VolumeMode vt = pi.volumeMode;
      // The heading links to the volume type option only when the pipeline's output caps include
      // 0x40000.
      appendHeadingRes(b, R.string.volume_control, (currentOutCaps & 0x40000L) != 0 ? makeTrackOpenBundle("audio_output_device_opts#volume_type", pi) : null);
      addIcon(prevLength, R.drawable.vol, false);

      appendText(b, resources.getString(vt.labelRes), null);
      b.append("\n");

      if (vt == VolumeMode.CUSTOM) {
        final int customVolumeSteps = dspStateBus.getIntState(R.id.dsp_custom_volume_levels);
        if (customVolumeSteps > 0) {
          final Bundle bundle = new Bundle();
          bundle.putString("open_path", "audio_tweaks");
          bundle.putBoolean("no_backstack", true);
          // The custom volume levels are shown one below the stored count, so 101 shows as 100.
          appendText(b, AUtils.formatValue(customVolumeSteps - 1, resources.getString(R.string.pref_summary_volume_levels_s)), bundle);
          b.append("\n");
        }
      }

      if (!noDSP) {
        sb.setLength(0);

        final Bundle arg = makeOpenPathBundle("audio_dvc#dvc_enabled");
        // One volume description is chosen. 0x80 (FLT_EXTENDED_DYN_RANGE) gives Float32 DVC.
        // Otherwise 0x10 (ALWAYS_UNITY_GAIN) gives DVC. Otherwise pipeline state flag bit 1 gives
        // the Bluetooth absolute-volume option, and anything else gives the disable-DVC option.
        final boolean hasNativeFloatVolume = (outCaps & 0x80L) != 0;
        if (hasNativeFloatVolume) {
          appendText(b, "Float32 DVC", arg);
        } else if ((outCaps & 0x10L) != 0) {
          appendText(b, "DVC", arg);
          if (dspStateBus.getBooleanState(R.id.dsp_dvc_vol_compensation)) {
            b.append("\n");
            appendText(b, resources.getString(R.string.pref_compensate_dvc_vol), makeOpenPathBundle("audio_dvc#compensate_dvc_vol"));
          }
          if (canUseShizukuVolume(pi)) {
            b.append("\n");
            final Bundle diagArg = makeTrackOpenBundle("audio_output_device_opts#shizuku_absvol", pi);
            appendText(b, resources.getString(R.string.shizuku_absvol), diagArg);
          }
        } else if ((c.flags & 1) != 0) {
          appendText(b, resources.getString(R.string.pref_no_dvc_bt_absvol), makeOpenPathBundle("audio_dvc#no_dvc_bt_absvol"));
          if (canUseShizukuVolume(pi)) {
            b.append("\n");
            final Bundle diagArg = makeTrackOpenBundle("audio_output_device_opts#shizuku_absvol",
                                                        pi);
            appendText(b, ListUtils.describe(dCtx, ListUtils.getShizukuPackage(dCtx)), diagArg);
          }
        } else {
          // With NO_DVC on, the link goes to the device's no_dvc option; otherwise it goes to the
          // DVC settings.
          final Bundle diagArg = AppPrefKeys.NO_DVC.value ? makeDeviceOpenBundle("audio_output_device_opts#no_dvc",
                                                                                 curPlugin, deviceName, curProfile) : arg;
          appendText(b, resources.getString(R.string.pref_output_disable_dvc), diagArg);
        }
        b.append("\n");

        // Headroom gain is listed only when neither NO_HEADROOM_GAIN (0x20) nor ALWAYS_UNITY_GAIN
        // (0x10) is set. The stored value is divided by 100, so -300 shows as -3.0.
        if ((outCaps & 0x20L) == 0 && (outCaps & 0x10L) == 0) {
          appendSectionTitle(b, resources.getString(R.string.pref_headroom_gain));
          appendText(b, AUtils.formatValue(AppPrefKeys.DVC_GAIN.value / 100.0f, resources.getString(R.string.d_db)), makeOpenPathBundle("audio_dvc#no_dvc_gain_mb"));
          b.append("\n");
        }

        appendSectionTitle(b, resources.getString(R.string.preamp));
        appendText(b, AUtils.formatValue(dspStateBus.getFloatState(R.id.dsp_preamp_db), resources.getString(R.string.d_db)), null);
        b.append("\n");

        if (track != null && track.sampleRate != 0) {
          final int replayGainData = Pipeline2.replayGain.parseReplayGain(track);
          // upper 16 bits are flags, lower 16 bits are the signed gain in mB
          final int flags = replayGainData >>> 16;
          if ((flags & 0x1) != 0) {
            // Shifting left and then arithmetically right sign-extends the low 16 bits: a low half
            // of 0xFED4 gives -300, shown as -3.0 with the dB label. Nothing shows unless flag 0x1
            // is set.
            final int value16bit = replayGainData << 16 >> 16;
            final String valueForDisplay = AUtils.formatValue(value16bit / 100.0f, resources.getString(R.string.d_db));

            appendSectionTitle(b, resources.getString(R.string.pref_replay_gain));

            appendText(b, valueForDisplay, makeOpenPathBundle("rg"));

            sb.setLength(0);
            // Only the first matching source note is used, checked in the order album, no album
            // RG, track, no tags, no track RG. Peak-limited and clamped notes follow it, separated
            // by commas.
            if ((flags & 0x2) != 0) {
              sb.append(resources.getString(R.string.pref_rg_source_album));
            } else if ((flags & 0x8) != 0) {
              sb.append(resources.getString(R.string.rg_info_no_album_rg));
            } else if ((flags & 0x4) != 0) {
              sb.append(resources.getString(R.string.pref_rg_source_track));
            } else if ((flags & 0x10) != 0) {
              sb.append(resources.getString(R.string.rg_info_no_tags));
            } else if ((flags & 0x20) != 0) {
              sb.append(resources.getString(R.string.rg_info_no_track_rg));
            }

            if ((flags & 0x40) != 0) {
              if (sb.length() > 0) sb.append(", ");
              sb.append(resources.getString(R.string.rg_info_peak_limited));
            }

            if ((flags & 0x80) != 0) {
              if (sb.length() > 0) sb.append(", ");
              sb.append(AUtils.formatValue(valueForDisplay, resources.getString(R.string.rg_info_clamped_s)));
            }

            if (sb.length() > 0) {
              // The notes are wrapped in parentheses and appended in hint style only when at least
              // one was produced.
              sb.insert(0, " (").append(')');
              appendDetail(b, sb);
            }

            b.append("\n");

            // Flags 0x2 or 0x4 (album or track source above) show the RG preamp. Otherwise flag
            // 0x10 (no tags) shows the default gain.
            if ((flags & 0x6) != 0) {
              appendSectionTitle(b, resources.getString(R.string.pref_rg_preamp));
              appendText(b, AUtils.formatValue(AppPrefKeys.RG_PREAMP.value / 100.0f, resources.getString(R.string.d_db)), makeOpenPathBundle("rg#rg_preamp_mb"));
              b.append("\n");
            } else if ((flags & 0x10) != 0) {
              appendSectionTitle(b, resources.getString(R.string.pref_rg_default_gain));
              appendText(b, AUtils.formatValue(AppPrefKeys.RG_DEFAULT.value / 100.0f, resources.getString(R.string.d_db)), makeOpenPathBundle("rg#rg_default_mb"));
              b.append("\n");
            }
          }
        }
      }

      // 0x800 is the NEEDS_VOLUME_PROVIDER bit in the flag list.
      if ((outCaps & 0x800L) != 0) {
        appendText(b, "Volume Provider", null);
        b.append("\n");
      }
      b.append("\n");

      // The output plugin section comes next. The output device section follows it and saves
      // prevLength for its icon, which is added at the very end.
      appendOutputInfo(b, pimgr, curPlugin, deviceName, curProfile, outCaps, canDSDRemaster, pi, pluginHz, bitSuff, bitSuffix, tmpl);

      // output device
      prevLength = b.length();
      appendHeadingRes(b, R.string.output_device, volZoom);

      // Known device codes are named through DeviceNames; any other code falls back to the raw
      // device string.
      final String endDeviceId = ErrorLog.isKnownDevice(outDevice) ? DeviceNames.getName(dCtx, outDevice) : deviceName;
      final String endDeviceName = playerStateBus.getStringState(R.id.state_player_output_end_device);
      final int endDeviceType = playerStateBus.getIntState(R.id.state_player_output_device);
      if (TUtils.hasText(endDeviceName)) {
        Bundle open = null;
        // The headset link needs an end device type of 2 or 0 and a known plugin and device.
        if ((endDeviceType == 2 || endDeviceType == 0)
            && TUtils.hasText(curPlugin) && TUtils.hasText(deviceName)) {
          open = new Bundle();
          open.putBoolean("no_backstack", true);
          open.putString("open_path", "headset");
        }
        appendText(b, endDeviceName, open);

      } else {
        appendBodyText(b, endDeviceId, null);
      }
      b.append("\n");

      // The end-device meta supplies a third rate to compare. Without it, metaSr is 0 and is
      // ignored below.
      final OutputMeta outputMeta = (OutputMeta)playerStateBus.getObjectState(R.id.state_player_output_end_device_meta);
      final int metaSr = outputMeta != null ? outputMeta.sampleRate : 0;

      // True when the resolved output rate is known and differs from the plugin rate, or from the
      // meta rate when that is known. Example: plugin 48000, resolved 48000, meta 44100 gives
      // true.
      final boolean srChanged = trackActualSr != 0 && (trackActualSr != pluginHz || (metaSr != 0 && trackActualSr != metaSr));

      final boolean hasAndroidResampler = (currentOutCaps & 0x2000000000000000L) != 0;

      sb.setLength(0);
      // appendRoute fills the shared sb with the route text. The route block is shown when
      // appendRoute reports resampling or srChanged is true.
      final boolean usesResampler = PathUtils.appendRoute(sb, playerStateBus, srChanged, bitSuffix, hasAndroidResampler)
                                    || srChanged;
      if (usesResampler) {
        // The plugin rate leads only when it differs from a known resolved or meta rate, followed
        // by an "Android" hop when the 0x2000000000000000 cap is set. Example: plugin 48000,
        // resolved 96000, meta 0 prints plugin rate ➔ resolved rate.
        if ((pluginHz != trackActualSr && trackActualSr != 0) || (metaSr != 0 && pluginHz != metaSr)) {
          appendText(b, formatSampleRate(pluginHz), null);
          b.append(" ➔ ");
          if (hasAndroidResampler) {
            b.append("Android");
            b.append(" ➔ ");
          }
        }

        if (trackActualSr != 0) {
          appendText(b, formatSampleRate(trackActualSr), null);
        }

        if (metaSr != 0 && trackActualSr != metaSr) {
          if (trackActualSr != 0) b.append(" ➔ ");
          appendText(b, formatSampleRate(metaSr), null);
        }
        b.append("\n");

        appendText(b, sb.toString(), null);
        b.append("\n");
      }

      // The meta's device name is shown in subhead style, with its subtitle as a section title
      // only when both have text.
      if (outputMeta != null) {
        final String headerText = outputMeta.subtitle;
        final String text = outputMeta.deviceName;
        if (TUtils.hasText(text)) {
          if (TUtils.hasText(headerText)) {
            appendSectionTitle(b, headerText);
          }
          appendSpan(b, text, AUtils.safeNewTextAppearanceSpan(dCtx, subheadTextStyle), null);
          b.append('\n');
        }
      }

      // The device icon is added last, at the offset saved before the output device heading.
      addIcon(prevLength, DeviceNames.getIconRes(endDeviceType), false);

    } else {
      b.append(resources.getString(R.string.audio_engine_stopped));
    }
    return b;
  }

  /**
   * Appends the output plugin section in order: linked plugin name and profile, variant, plugin
   * rate, bit depth with optional dither, the codec-rate option, capability flag names, then
   * latencies. Here trackFmt holds the pipeline's output format, not the track's.
   */
  public final void appendOutputInfo(SpannableStringBuilder b, NativePluginManager pimgr, String curPlugin, String deviceName, String curProfile,
                                long outCaps, boolean canDSDRemaster, PipelineInfo pi, int pluginHz, String bitSuff, String bitSuffix, String tmpl) {
    final int trackFmt = pi.outFormat;
    final Context dCtx = context;
    final int prevLength = b.length();
    appendHeadingRes(b, R.string.pref_audio_output, makeOpenPathBundle("audio_outputs2"));
    final String pluginName = playerStateBus.getStringState(R.id.state_player_output_plugin_name);
    final String pluginUniqName = playerStateBus.getStringState(R.id.state_player_output_plugin_uniq_name);
    final AbstractPluginService pluginService;
    // Both the plugin name and its service must resolve; otherwise the question icon and "?" are
    // shown.
    if (pluginName != null && (pluginService = pimgr.getPluginService(pluginUniqName)) != null) {
      Bundle open = null;
      // Unlike makeDeviceOpenBundle, this link carries no uniqName and is built whenever a device
      // name exists.
      if (TUtils.hasText(deviceName)) {
        open = makeOpenPathBundle("audio_output_device_opts");
        open.putString("device", deviceName);
        open.putString("profileName", curProfile);
      }
      appendBodyText(b, pluginName, open);

      if (!TUtils.isEmpty(curProfile)) {
        b.append("\n");
        // tmpl, from key_colon_value_s_s, joins the profile label and the profile name.
        b.append(AUtils.formatWithArgs(tmpl, resources.getString(R.string.output_profile), curProfile));
      }

      if (pluginService instanceof CcPluginService) {
        final CcPluginService cc2 = (CcPluginService)pluginService;
        if (TUtils.hasText("Direct PCM Streaming")) {
          b.append("\n");
          b.append("Direct PCM Streaming");
        }
      }

      addIcon(prevLength, pluginService.getIconRes(), pluginService.shouldSkipTint());
    } else {
      addIcon(prevLength, 0, false);
      b.append("?");
    }
    b.append("\n");
    // The variant line is shown only when the bus holds a non-null value.
    final String variant = playerStateBus.getStringState(R.id.state_player_output_variant);
    if (variant != null) {
      appendText(b, variant, null);
      b.append("\n");
    }
    appendText(b, formatSampleRate(pluginHz), null);
    b.append("\n");

    // Output formats 22 to 30, the same set checked for remastering, show their depth and format
    // name. Any other format shows source depth ➔ output depth when PathUtils.needsResample says
    // so and DSD remaster is unavailable.
    switch (trackFmt) {
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
        appendPrefixed(b, bitSuffix, UsbFormatUtils.getBitDepth(trackFmt));
        b.append("\n");
        appendText(b, UsbFormatUtils.formatName(trackFmt, "-", bitSuff, "?"), null);
        b.append("\n");
        break;
      default:
        {
          final int sourceFmtBits = UsbFormatUtils.getBitDepth(pi.trackFormat);
          final int pipelineFmtBits = UsbFormatUtils.getBitDepth(trackFmt);
          if (PathUtils.needsResample(sourceFmtBits, pipelineFmtBits) && !canDSDRemaster) {
            appendPrefixed(b, bitSuffix, sourceFmtBits);
            b.append(" ➔ ");
          }
          appendPrefixed(b, bitSuffix, pipelineFmtBits);
          b.append("\n");

          // The dither line needs the output depth to be below the source depth, and a dither mode
          // that is positive and inside the entries array; for example 24 to 16 bits with mode 1
          // shows entry 1.
          if (sourceFmtBits > pipelineFmtBits) {
            final int ditherMode = dspStateBus.getIntState(R.id.dsp_resampler_dither);
            if (ditherMode > 0) {
              final String[] items = dCtx.getResources().getStringArray(R.array.pref_dither_entries);
              if (ditherMode < items.length) {
                b.append(resources.getString(R.string.pref_dither)).append(": ");
                appendText(b, items[ditherMode], makeOpenPathBundle("audio_resampler#dither"));
                b.append("\n");
              }
            }
          }
        }
    }

    if ((outCaps & 0x1000000L) != 0) {
      final Bundle open = makeTrackOpenBundle("audio_output_device_opts#set_codec_sr", pi);
      appendText(b, resources.getString(R.string.set_codec_sr), open);
      b.append("\n");
    }

    // Flag names are space-joined in the fixed order below, which is not bit order, and s records
    // whether a separator is needed. Example: outCaps 0x90 gives "ALWAYS_UNITY_GAIN
    // FLT_EXTENDED_DYN_RANGE".
    appendSectionTitle(b, resources.getString(R.string.flags));
    final StringBuilder sb = new StringBuilder();
    boolean s = false;
    if ((outCaps & 0x10L) != 0) {
      sb.append("ALWAYS_UNITY_GAIN");
      s = true;
    }
    if ((outCaps & 0x800000L) != 0) {
      if (s) sb.append(" ");
      sb.append("FOLLOW_SR");
      s = true;
    }
    if ((outCaps & 0x1000000L) != 0) {
      if (s) sb.append(" ");
      sb.append("SET_CODEC_SR");
      s = true;
    }
    if ((outCaps & 0x20L) != 0) {
      if (s) sb.append(" ");
      sb.append("NO_HEADROOM_GAIN");
      s = true;
    }
    if ((outCaps & 0x40L) != 0) {
      if (s) sb.append(" ");
      sb.append("NO_EQU");
      s = true;
    }
    if ((outCaps & 0x80L) != 0) {
      if (s) sb.append(" ");
      sb.append("FLT_EXTENDED_DYN_RANGE");
      s = true;
    }
    if ((outCaps & 0x100L) != 0) {
      if (s) sb.append(" ");
      sb.append("PAUSE_FAST_VOLUME");
      s = true;
    }
    if ((outCaps & 0x200L) != 0) {
      if (s) sb.append(" ");
      sb.append("SEEK_FAST_VOLUME");
      s = true;
    }
    if ((outCaps & 0x400L) != 0) {
      if (s) sb.append(" ");
      sb.append("TRACK_CHANGE_FAST_VOLUME");
      s = true;
    }
    if ((outCaps & 0x8L) != 0) {
      if (s) sb.append(" ");
      sb.append("RAW");
      s = true;
    }
    if ((outCaps & 0x4L) != 0) {
      if (s) sb.append(" ");
      sb.append("PREFER_NO_FLUSH");
      s = true;
    }
    if ((outCaps & 0x800L) != 0) {
      if (s) sb.append(" ");
      sb.append("NEEDS_VOLUME_PROVIDER");
      s = true;
    }
    if ((outCaps & 0x4000L) != 0) {
      if (s) sb.append(" ");
      sb.append("TRACK_PLAYBACK");
      s = true;
    }
    if ((outCaps & 0x200000L) != 0) {
      if (s) sb.append(" ");
      sb.append("USE_STREAM3");
      s = true;
    }
    if ((outCaps & 0x100000L) != 0) {
      if (s) sb.append(" ");
      sb.append("NO_AUDIO_FOCUS");
      s = true;
    }
    if ((outCaps & 0x8000L) != 0) {
      if (s) sb.append(" ");
      sb.append("NEEDS_VOL_UI");
      s = true;
    }
    if ((outCaps & 0x2000000L) != 0) {
      if (s) sb.append(" ");
      sb.append("PIPELINE64");
      s = true;
    }
    if ((outCaps & 0x8000000L) != 0) {
      if (s) sb.append(" ");
      sb.append("PERFECTBITPERFECT");
      s = true;
    }
    if ((outCaps & 0x4000000L) != 0) {
      if (s) sb.append(" ");
      sb.append("DSD_REMASTER");
      s = true;
    }
    if ((outCaps & 0x20000000L) != 0) {
      if (s) sb.append(" ");
      sb.append("PREFER_BASE_RATE");
      s = true;
    }
    if ((outCaps & 0x10000L) != 0) {
      if (s) sb.append(" ");
      sb.append("ALLOW_DSD_DOP");
      s = true;
    }
    if ((outCaps & 0x20000L) != 0) {
      if (s) sb.append(" ");
      sb.append("PREFER_DSD_RAW");
      s = true;
    }

    if ((outCaps & 0x2L) != 0) {
      if (s) sb.append(" ");
      sb.append("WARMUP");
      s = true;
    }

    if ((outCaps & 0x40000000L) != 0) {
      if (s) sb.append(" ");
      sb.append("PCM_DSD_EXTRA_WARMUP");
      s = true;
    }

    // This is the last flag, so s is not updated after it.
    if ((outCaps & 0x10000000L) != 0) {
      if (s) sb.append(" ");
      sb.append("TARGET_ALT_SR_QUIRK");
    }

    appendDetail(b, sb);
    b.append("\n");

    // Output latency uses the same "~" fallback as the DSP latency.
    final int totalLatencyMs = playerStateBus.getIntState(R.id.state_player_output_latency);

    appendSectionTitle(b, resources.getString(R.string.latency));
    if (totalLatencyMs > 0) {
      appendText(b, AUtils.formatValue(totalLatencyMs, resources.getString(R.string.d_ms)), null);
    } else {
      b.append("~");
    }
    b.append("\n");

    // Presentation latency is shown only when positive, linked to its device option when both the
    // plugin and the device are known.
    final int visLatencyMs = playerStateBus.getIntState(R.id.state_player_output_presendation_latency);
    if (visLatencyMs > 0) {
      final Bundle visLatencyDiag = TUtils.hasText(curPlugin) && TUtils.hasText(deviceName)
                                    ? makeDeviceOpenBundle("audio_output_device_opts#vis_latency_ms", curPlugin, deviceName, curProfile) : null;
      appendText(b, AUtils.formatWithArgs(tmpl, resources.getString(R.string.pref_vis_lyrics_delay), AUtils.formatValue(visLatencyMs, resources.getString(R.string.d_ms))), visLatencyDiag);
      b.append("\n");
    }
    b.append("\n");

  }

  /**
   * True only when PathUtils reports support, the pipeline type is 2, the pipeline is not in safe
   * mode, and the device config's volume option is on. Both the DVC branch and the Bluetooth
   * branch call it before adding the absolute-volume link.
   */
  public static boolean canUseShizukuVolume(PipelineInfo pi) {
    return PathUtils.isSupported()
           && pi.state.type == 2
           && !pi.state.safeMode
           && DeviceConfigs.forDevice(pi.state.getDeviceId()).volume.value;
  }
}

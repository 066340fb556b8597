/*
 * Sizes a top-of-screen scene from window insets and list settings. The extra work in
 * onSizeChanged, onApplyWindowInsets and onMeasure runs only when a theme attribute read in the
 * constructor turns on the blended layout. onApplyWindowInsets stores the top, bottom and cutout
 * insets, and onMeasure combines them with the list's ListConfig to fill a MeasureState that it
 * shares with the list. dispatchDraw reads that state to tell the activity whether the artwork
 * bars are dark. onSizeChanged posts a one-time LayoutRunnable, and getLayoutInfo builds and
 * caches title, button and total heights from styled attributes.
 */
package com.lanvobex.audioplayer.widget;

import _u5c5.DimenResolver;
import com.lanvobex.widget.base.FastLayout;
import _u5c5.FastListView;
import _u5c5.LayoutInfo;
import _u5c5.LayoutInfoProvider;
import _u5c5.LayoutRunnable;
import _u5c5.ListConfig;
import _u5c5.MeasureState;
import _u5c5.SceneTransitionManager;
import _u5c5.InsetsCompat;
import common.StyleableAttrs;
import _u5c5.FeatureFlags;
import _u5c5.ThemeHolder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.player.SubAAButtonsLayout;

import kotlin.math.MathKt;

public final class TopNavSceneFastLayout extends FastLayout implements LayoutInfoProvider {

    /**
     * Turns the dimension resource ids in ListConfig into pixels during onMeasure.
     */
    public final DimenResolver dimenResolver = new DimenResolver(15, this);

    public FastListView listView;
    public MainActivity activity;

    public static final int INIT_VALUE = 0;

    public SubAAButtonsLayout subAaButtons;
    public View aaBounds;


    /**
     * Read once in the constructor, so changing the theme attribute only affects views created
     * afterwards.
     */
    public final boolean blendedLayout;
    /**
     * Created at most once in onMeasure and also stored in the list's ListConfig, so both views
     * read the same numbers. It stays null unless blendedLayout is set and the list config is
     * enabled, which also skips the dispatchDraw branch.
     */
    public MeasureState measureState;

    public TopNavSceneFastLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public TopNavSceneFastLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.blendedLayout = AUtils.resolveBooleanFromAttr(context, R.attr.blendedLayoutSelected);
    }

    /**
     * Set by onApplyWindowInsets. insetTop and insetBottom cover system bars and cutout, while
     * cutoutTop is only updated on API 28 and later and otherwise stays 0.
     */
    public int insetTop, insetBottom;
    public int cutoutTop;

    @Override public final void onSizeChanged(final int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both dimensions must be positive and layoutPosted must still be false, so the runnable
        // is queued at most once per view even if the size changes again later.
        if (blendedLayout && w > 0 && h > 0 && !layoutPosted) {
            if (activity == null) activity = (MainActivity)AUtils.getActivity(getContext());

            // The local final copy is what the runnable receives, after the field is filled from
            // the context if needed.
            final MainActivity activity = this.activity;

            layoutPosted = true;

            // Deferred layout work, run once after the first non-empty size.
            post(new LayoutRunnable(this, 18, activity));
        }
    }

    public boolean layoutPosted;

    @Override public final void dispatchDraw(Canvas canvas) {
        if (measureState != null) {
            // NOTE: just send "dark" static value in some situations.
            boolean darkBars = FeatureFlags.displayState.mode == 0 || SceneTransitionManager.isHandled(FeatureFlags.displayState.mode);

            if (activity == null) activity = (MainActivity)AUtils.getActivity(getContext());

            activity.setDarkMainArtworkBars(darkBars && measureState.hasSize);
        }

        super.dispatchDraw(canvas);
    }

    @Override public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        insets = super.onApplyWindowInsets(insets);

        if (!blendedLayout) return insets;

        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout dc = insets.getDisplayCutout();
            cutoutTop = dc != null ? dc.getSafeInsetTop() : 0;
        }

        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 the insets are read ignoring visibility, so hidden system bars still
            // reserve their space. Older versions fall back to the currently visible system window
            // insets.
            Insets windowInsets = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());

            insetTop = InsetsCompat.getTop(windowInsets);
            insetBottom = InsetsCompat.getBottom(windowInsets);
        } else {
            insetTop = insets.getSystemWindowInsetTop();
            insetBottom = insets.getSystemWindowInsetBottom();
        }

        return insets;
    }

    public LayoutInfo layoutInfo;

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!blendedLayout) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // If the list is absent or its config is disabled, measureState stays null and the lookup
        // is retried on every measure.
        if (measureState == null) {
            if (listView == null) listView = (FastListView)findViewById(R.id.list);

            if (listView != null) {
                ListConfig c = listView.config;

                if (c.enabled) {
                    c.measure = measureState = new MeasureState();
                }
            }
        }

        if (measureState != null) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);

            // The feature flag chooses between the cutout-only inset and the full top inset as the
            // minimum top offset.
            final int topOffset = FeatureFlags.FF.displayCutout ? cutoutTop : insetTop;
            ListConfig c = listView.config;
            // Each parameter uses the resource id when it is non-zero, otherwise the raw pixel
            // value from the config.
            final int topOffsetParam = c.topRes != 0 ? dimenResolver.resolve(c.topRes) : c.topPx;
            final int bottomMinParam = c.bottomRes != 0 ? dimenResolver.resolve(c.bottomRes) : c.bottomPx;
            final int minSideParam = c.sideRes != 0 ? dimenResolver.resolve(c.sideRes) : c.sidePx;

            MeasureState ms = measureState;

            int oldLayoutHeight = ms.layoutHeight, oldWidth = ms.width;

            int navbarHeight = insetBottom;

            final float ratio = c.ratio;
            final float factor = c.factor;
            final int minOverlayPadding = c.minPad;

            // Negative inputs are clamped to zero so the derived sizes below never go negative.
            ms.width = Math.max(0, width);
            ms.height = Math.max(0, height);
            ms.hasSize = width > 0 && height > 0;

            final int topOffset2 = Math.max(0, topOffset);
            final int bottomMin2 = Math.max(0, bottomMinParam);
            final int minSide2 = Math.max(0, minSideParam);
            final int navbarHeight2 = Math.max(0, navbarHeight);

            // This is the height left after the navigation bar and the configured top offset. For
            // example, height 2000, navbar 100 and top 50 give 1850.
            final int bottomOffset2 = Math.max(0, ms.height - navbarHeight2 - Math.max(0, topOffsetParam));

            // Defines layout height if necessary.
            ms.scaledHeight = Math.min(MathKt.roundToInt(ms.height * ratio), Math.max(0, bottomOffset2 - bottomMin2));

            // layoutHeight is the larger of scaled height plus bottom minimum and top offset plus
            // side and bottom minimums, capped at bottomOffset2. With top 80 and side 300 it is
            // min(1850, max(1200, 580)), which is 1200.
            ms.layoutHeight = Math.min(bottomOffset2, Math.max(ms.scaledHeight + bottomMin2, topOffset2 + minSide2 + bottomMin2));

            // In the example this is max(1000, 1000), which is 1000. It only exceeds scaledHeight
            // when the minimum-side term decided layoutHeight.
            int controlsNotHidden = Math.max(ms.scaledHeight, ms.layoutHeight - bottomMin2);

            int contentBottom = ms.contentBottom = controlsNotHidden;

            // Here minSideVisible is min(1000, max(80, 700)), which is 700. With factor 0.8 and
            // minPad 40, overlaySize becomes min(800, 660), which is 660.
            final int minSideVisible = Math.min(contentBottom, Math.max(topOffset2, contentBottom - minSide2));
            ms.overlaySize = Math.min(factor * ms.scaledHeight, Math.max(0, minSideVisible - Math.max(0, minOverlayPadding)));

            ms.layoutWidth = ms.width;

            // forceLayout marks the bounds view so its next measure and layout pass runs again
            // instead of reusing cached results, because its geometry depends on layoutHeight and
            // width.
            if (ms.layoutHeight != oldLayoutHeight || ms.width != oldWidth) {
                if (aaBounds == null) aaBounds = findViewById(R.id.aa_bounds);

                if (aaBounds != null) aaBounds.forceLayout();
            }

        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override public final LayoutInfo getLayoutInfo() {
        // Built on the first call and cached, so theme changes made after that are not picked up.
        if (layoutInfo == null) {
            subAaButtons = (SubAAButtonsLayout)findViewById(R.id.sub_aa_buttons);

            Context ctx = getContext();

            LayoutInfo layoutInfo = new LayoutInfo();

            TypedArray a = ctx.obtainStyledAttributes(StyleableAttrs.SCENE_ATTRS);

            // Attributes are read by index, and a missing attribute yields 0. Each TypedArray is
            // recycled before the next one is obtained.
            float tracksMaxLines = a.getFloat(4, 0);
            final int subAABtnMinWidth = a.getDimensionPixelSize(5, 0);
            final int aaButtonSize = layoutInfo.aaButtonSize = a.getDimensionPixelSize(6, 0);
            final int topPad = a.getDimensionPixelSize(0, 0);
            final int bottomPad = a.getDimensionPixelSize(1, 0);
            final int subAAToButtonsMinGap = a.getDimensionPixelSize(2, 0);
            final int toButtonsMinGap = a.getDimensionPixelSize(3, 0);

            a.recycle();

            final int line1Height = LayoutInfo.measureLine(ctx, R.attr.ItemTrackTitle, R.attr.ItemTrackTitle_scene_aa, tracksMaxLines, subAABtnMinWidth);
            final int line2Height = LayoutInfo.measureLine(ctx, R.attr.ItemTrackLine2, R.attr.ItemTrackLine2_scene_aa, tracksMaxLines, subAABtnMinWidth);

            // titleTop and titleBottom share both line heights and differ only in which padding is
            // added.
            layoutInfo.titleTop = topPad + line1Height + line2Height;
            layoutInfo.titleBottom = line1Height + line2Height + bottomPad;
            // For example, line1 40, line2 30, gap 10 and button 48 give 30 + 10 + 2 × 48, which
            // is 136.
            layoutInfo.aaWidth = line2Height + subAAToButtonsMinGap + 2 * Math.max(line1Height, aaButtonSize);

            final int[] ATTRS = StyleableAttrs.LAYOUT_ATTRS;

            TypedArray bt = ctx.obtainStyledAttributes(null, ATTRS, R.attr.TopPlay, 0);

            int btnPadTop = bt.getDimensionPixelOffset(6, 0);
            int topBtnsHeight = btnPadTop + bt.getDimensionPixelOffset(4, 0);

            bt.recycle();

            TypedArray wp = ctx.obtainStyledAttributes(null, ATTRS, R.attr.TopWaveseekLayout, 0);

            int wpPadTop = wp.getDimensionPixelOffset(2, 0), wpPadBottom = wp.getDimensionPixelOffset(3, 0);
            // Like the top buttons height above, this is paddings plus the size read at index 4,
            // here with both top and bottom padding.
            int waveSeekHeight = wpPadTop + wpPadBottom + wp.getDimensionPixelOffset(4, 0);

            wp.recycle();

            // Stacks the navbar bounds dimension, the minimum gap before the buttons, and the two
            // control heights.
            layoutInfo.totalHeight = ThemeHolder.INSTANCE.getDimen(R.id.navbar_bounds_size) + toButtonsMinGap + waveSeekHeight + topBtnsHeight;

            this.layoutInfo = layoutInfo;
        }
        return layoutInfo;
    }
}

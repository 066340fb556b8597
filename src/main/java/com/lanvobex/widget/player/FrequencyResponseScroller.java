/*
 * Draws an equalizer response as a smooth curve through evenly spaced band points, plus bass and
 * treble shoulder curves, a centre grid line and a scroll thumb. Band values arrive through the
 * setters or, when knobs are enabled, from a message bus and a state bus. They are stored
 * inverted, so 0 is the top edge. The curve and tone paths are rebuilt lazily in onDraw only when
 * their dirty flags are set. The scroll width and window come from a linked FastLayout or
 * KnobsScrollView, and updateThumbBounds maps the scroll position onto the thumb rectangle.
 * Dragging or tapping the thumb area writes the position back to those linked views.
 */
package com.lanvobex.widget.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastLayout;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.DataUtils;
import unnamed.FrameAnimator;
import unnamed.MessageBus;
import unnamed.OnScrollChangedListener;
import unnamed.StateBus;
import unnamed.UiUtils;

/**
 * Listens for the linked FastLayout's layout and scroll changes, and for bus messages.
 */
public class FrequencyResponseScroller extends View implements View.OnLayoutChangeListener, MessageBus.BusMessageListener, OnScrollChangedListener {
  /**
   * Gates drawing of the bass/treble paths in onDraw; set by setters, setEquValues or
   * applySettings.
   */
  private boolean toneEnabled;
  /**
   * Gates drawing of the band curve in onDraw.
   */
  private boolean equEnabled;

  /*------ Scrolling -----------------------------------------------------------------------------*/
  private int scrollPosition;
  /**
   * True only when updateThumbBounds found the content wider than the window; gates thumb drawing
   * and dragging.
   */
  private boolean scrollable;
  /**
   * Finger x at ACTION_DOWN on the thumb; ACTION_MOVE measures the drag from here.
   */
  private float touchDownX;
  /**
   * Scroll position at drag start; the drag delta is added to this, not to the current position.
   */
  private int scrollStartValue;
  /**
   * View pixels per content pixel, e.g. a 600 px view over 1200 px of content gives 0.5.
   */
  private float scaleFactor;
  @Nullable
  private ScrollAnimator animator;

  /**
   * Visible width of the linked scroller; the maximum scroll is totalScrollableWidth minus this.
   */
  private int scrollWindow;
  /**
   * Full content width of the linked scroller; 0 means nothing to scroll and no thumb.
   */
  private int totalScrollableWidth;

  /*------ Drawing -------------------------------------------------------------------------------*/
  // Cubic curve for equalizer
  private final Path curvePath = new Path();
  private final Paint curvePaint = new Paint();
  private int curveStrokeWidth;
  private int curveGlowColor;
  // Cubic curve for bass/treble
  private final Path toneFillPath = new Path();
  private final Path toneCurvePath = new Path();
  private final Paint toneFillPaint = new Paint();
  private final Paint toneLinePaint = new Paint();
  private int toneStrokeWidth;
  private int toneGlowColor;

  /**
   * Set whenever points or size change, so onDraw rebuilds curvePath before drawing.
   */
  private boolean curveDirty = true;
  /**
   * Same as curveDirty, for the two tone paths.
   */
  private boolean toneDirty = true;

  private final Paint glowPaint = new Paint(); // shared by both glows

  /**
   * Thumb bounds in view coordinates; also the hit area for starting a drag.
   */
  private final Rect scrollRect = new Rect();

  private final Paint gridPaint = new Paint();

  /**
   * One entry per band, each holding 1 minus the normalized gain, so full gain draws at the top.
   */
  @Nullable
  private float[] pointValues = null;
  private float bassValue;
  private float trebleValue;
  /**
   * Set while onDraw calls setBounds on the thumb, so the resulting invalidation is dropped
   * instead of scheduling another draw.
   */
  private boolean inDrawableDraw;
  /**
   * When true, touches go to the base View, the thumb is not drawn, and the curve and tone control
   * points are shaped differently.
   */
  private boolean passThroughTouch;

  /**
   * HORIZONTAL or VERTICAL; tone paths are only built for horizontal.
   */
  private int orientation;

  /**
   * Id of a FastLayout looked up in the root view on attach; 0 means no link.
   */
  private int fastLayoutResId;
  /**
   * When true, attach subscribes to the bus and reads the settings state.
   */
  private boolean usesKnobs;
  @Nullable private FastLayout fastLayout;
  @Nullable private KnobsScrollView knobsScrollView;
  @NonNull private MessageBus bus = MessageBus.NOOP;
  @NonNull private StateBus settings = StateBus.NULL;
  @Nullable private Drawable thumbDrawable;

  /*--------- Constructors ----------------------------------------------------------------------*/

  public FrequencyResponseScroller(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FrequencyResponseScroller(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // BlurMaskFilter, used for the glow, is not drawn under hardware acceleration on older
    // platforms, so the view renders in software.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // Attributes are read by index within the styleable array.
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.u, defStyle, 0);

    Drawable thumb = a.getDrawable(1);
    int curveColor = a.getColor(2, 0xFFFF0000);
    curveGlowColor = a.getColor(3, 0);
    curveStrokeWidth = a.getDimensionPixelSize(4, 1);
    int glowRadius = a.getDimensionPixelSize(9, 0);
    float glowBlur = a.getFloat(10, 0f);
    int gridColor = a.getColor(11, 0xFF777777);
    int fillColor = a.getColor(6, 0x20FF0000);
    int lineColor = a.getColor(7, 0x88FF0000);
    toneStrokeWidth = a.getDimensionPixelSize(5, 1);
    toneGlowColor = a.getColor(8, 0xFFFF0000);
    passThroughTouch = a.getBoolean(12, false);

    orientation = a.getInt(0, LinearLayout.HORIZONTAL);

    if (thumb != null) {
      if (thumb != thumbDrawable) {
        if (thumbDrawable != null) {
          if (isAttachedToWindow()) {
            thumbDrawable.setVisible(false, false);
          }
          thumbDrawable.setCallback(null);
          unscheduleDrawable(thumbDrawable);
        }

        thumbDrawable = thumb;

        if (thumbDrawable != null) {
          thumbDrawable.setCallback(this);
          // Mutating gives this view its own drawable state, so setState and setBounds do not
          // affect other users of the same resource.
          thumbDrawable.mutate();

          if (thumbDrawable.isStateful()) {
            thumbDrawable.setState(getDrawableState());
          }

          if (isAttachedToWindow()) {
            thumbDrawable.setVisible(getWindowVisibility() == View.VISIBLE && isShown(), false);
          }
        }

        invalidate();
      }
    }

    curvePaint.setAntiAlias(true);
    curvePaint.setStyle(Paint.Style.STROKE);
    curvePaint.setStrokeWidth(curveStrokeWidth);
    curvePaint.setColor(curveColor);

    toneFillPaint.setAntiAlias(true);
    toneFillPaint.setStyle(Paint.Style.FILL);
    toneFillPaint.setColor(fillColor);

    toneLinePaint.setAntiAlias(true);
    toneLinePaint.setStyle(Paint.Style.STROKE);
    toneLinePaint.setStrokeWidth(toneStrokeWidth);
    toneLinePaint.setColor(lineColor);

    glowPaint.setAntiAlias(true);
    glowPaint.setStyle(Paint.Style.STROKE);
    // A zero blur leaves the glow as a plain wide stroke.
    if (glowBlur != 0) {
      glowPaint.setMaskFilter(new BlurMaskFilter(glowBlur, BlurMaskFilter.Blur.NORMAL));
    }

    // The glow width comes from the glow radius; onDraw swaps it briefly for the tone glow.
    glowPaint.setStrokeWidth(glowRadius);
    glowPaint.setStrokeCap(Paint.Cap.ROUND);

    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(1);
    gridPaint.setColor(gridColor);

    fastLayoutResId = a.getResourceId(14, 0);
    usesKnobs = a.getBoolean(15, false);

    a.recycle();
  }

  /*--------- Methods ---------------------------------------------------------------------------*/

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // The FastLayout can live anywhere in the window, so it is searched from the root; a
    // non-FastLayout match clears the link.
    if (fastLayoutResId != 0) {
      View rootView = getRootView();
      View child = rootView.findViewById(fastLayoutResId);
      if (child instanceof FastLayout) {
        ((FastLayout) child).setOnScrollChangedListener(this);
        ((FastLayout) child).addOnLayoutChangeListener(this);

        fastLayout = (FastLayout) child;
      } else {
        fastLayout = null;
      }
    }

    // Reading the settings right after subscribing makes the view show current state before any
    // bus message arrives.
    if (usesKnobs) {
      Context context = getContext();
      bus = MessageBus.MessageBusHelper.subscribeBus(context, R.id.b_kmain, this);
      settings = StateBus.StateBusLookup.getBus(context, R.id.b_kmain);
      applySettings(settings);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (usesKnobs) {
      // Buses are swapped for no-op objects so late setter or message paths do nothing after
      // detach.
      bus.unsubscribe(this);
      bus = MessageBus.NOOP;
      settings = StateBus.NULL;
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);

    // The thumb counts as visible only if both the changed ancestor and this view are VISIBLE.
    boolean visible = visibility == View.VISIBLE && getVisibility() == View.VISIBLE;

    if (thumbDrawable != null) {
      thumbDrawable.setVisible(visible, false);
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Accepting the thumb lets it invalidate and schedule through this view.
    return who == thumbDrawable || super.verifyDrawable(who);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    if (thumbDrawable != null) {

      int[] state = getDrawableState();

      if (thumbDrawable != null && thumbDrawable.isStateful()) {
        thumbDrawable.setState(state);
      }
    }
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (thumbDrawable != null) {
      UiUtils.jumpToCurrentStateRecursive(thumbDrawable);
    }
  }

  @Override
  public void drawableHotspotChanged(float x, float y) {
    if (thumbDrawable != null) {
      thumbDrawable.setHotspot(x, y);
    }
    super.drawableHotspotChanged(x, y);
  }

  @Override
  public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
    // Only the linked FastLayout drives the scroll; l is its horizontal offset.
    if (view == fastLayout) {
      applyScroll(l);
    }
  }

  @Override
  public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    // A resized FastLayout changes the window and content widths, so the thumb is recomputed from
    // both.
    if (view == fastLayout) {
      // Take the scroll window and the scrollable width from the real view
      if (view instanceof FastLayout) {
        FastLayout fastView = (FastLayout) view;
        setScrollWindow(fastView.getWidth());
        setTotalScrollableWidth(fastView.getHorizontalScrollingSize());
      } else {
        setScrollWindow(0);
        setTotalScrollableWidth(0);
      }

      updateThumbBounds();
    }
  }

  public void setKnobsScrollView(KnobsScrollView knobsScrollView) {
    // Null is ignored and keeps any previous link.
    if (knobsScrollView != null) {
      this.knobsScrollView = knobsScrollView;
      this.knobsScrollView.setOnKnobsScrollViewChanged(new KnobsScrollView.OnKnobsScrollListener() {
        @Override
        public final void onContentWidthChanged(KnobsScrollView view, int width) {
          // The first child's width is the content width; an empty scroll view is ignored.
          if (view.getChildCount() != 0) {
            View child = view.getChildAt(0);
            setScrollWindow(width);
            setTotalScrollableWidth(child.getWidth());
            updateThumbBounds();
            invalidate();
          }
        }

        @Override
        public final void onScrolled(int val) {
          applyScroll(val);
        }
      });
    }
  }

  /*--------- Scroll handling -------------------------------------------------------------------*/

  public int getScrollValue() {
    return scrollPosition;
  }

  /**
   * Clamps to [0, total - window] and cancels any thumb animation, so an external scroll wins. For
   * example, with total 1200, window 300 and val 1000, the position becomes 900.
   */
  protected final void applyScroll(int val) {
    int max = totalScrollableWidth - scrollWindow;
    val = Math.min(max, Math.max(0, val));

    // Unchanged values are skipped, so echoes from setScrollValue neither cancel the animator nor
    // redraw.
    if (scrollPosition != val) {
      if (animator != null) {
        animator.cancel();
      }

      scrollPosition = val;
      updateThumbBounds();
      invalidate();
    }
  }

  public int getTotalScrollableWidth() {
    return totalScrollableWidth;
  }

  /**
   * Negative widths are ignored; callers follow with updateThumbBounds, since this does not
   * recompute the thumb.
   */
  public void setTotalScrollableWidth(int totalScrollableWidth) {
    if (totalScrollableWidth >= 0) {
      if (this.totalScrollableWidth != totalScrollableWidth) {
        this.totalScrollableWidth = totalScrollableWidth;
      }
    }
  }

  public void setScrollWindow(int scrollWindow) {
    if (scrollWindow >= 0) {
      if (this.scrollWindow != scrollWindow) {
        this.scrollWindow = scrollWindow;
      }
    }
  }

  public int getScrollWindow() {
    return scrollWindow;
  }

  /**
   * Reallocates only when the count changes, so same-sized updates keep old values. A new array is
   * all zeros, which draws every point at the top.
   */
  public void setPointCount(int points) {
    if (points >= 0) {
      float[] v = pointValues;
      if (points >= 0) {
        if (v == null || v.length != points) {
          pointValues = new float[points];
          curveDirty = true;
        }
      }
    }
  }

  /**
   * Ignored before a point count is set or when the index is out of range. The value is clamped
   * and inverted, e.g. 0.75 is stored as 0.25.
   */
  public void setPointValue(int point, float value) {
    float[] v = pointValues;
    if (v != null) {
      if (point >= 0 && point < v.length) {
        v[point] = 1f - UiUtils.clampFloat(value, 0f, 1f);

        curveDirty = true;
        invalidate();
      }
    }
  }

  /**
   * Tone values are kept uninverted; onDraw computes 1 - value when placing them.
   */
  public void setToneValue(boolean bass, float value) {
    value = UiUtils.clampFloat(value, 0f, 1f);
    if (bass) {
      bassValue = value;
    } else {
      trebleValue = value;
    }
    toneDirty = true;
    invalidate();
  }

  public void setBassValue(float value) {
    bassValue = UiUtils.clampFloat(value, 0f, 1f);
    toneDirty = true;
    invalidate();
  }

  public void setTrebleValue(float value) {
    trebleValue = UiUtils.clampFloat(value, 0f, 1f);
    toneDirty = true;
    invalidate();
  }

  /** @param enable if false then bass/treble is not drawn */
  public void setToneEnabled(boolean enable) {
    if (toneEnabled != enable) {
      toneEnabled = enable;
      invalidate();
    }
  }

  public void setEquEnabled(boolean enable) {
    if (equEnabled != enable) {
      equEnabled = enable;
      invalidate();
    }
  }

  /** @param bandGain eq gains, normalized [0; 1] */
  public void setBands(float[] bandGain, float bassGain, float trebleGain) {
    int numBands;
    if (bandGain != null) {
      numBands = bandGain.length;
      setPointCount(numBands);
      float[] values = UiUtils.assertNonNull(pointValues);
      for (int i = 0; i < numBands; i++) {
        values[i] = 1 - bandGain[i];
      }
    } else {
      setPointCount(0);
    }

    curveDirty = true;

    setToneValue(true, bassGain);
    setToneValue(false, trebleGain);

    invalidate();
  }

  /**
   * Fills every existing point with the same unclamped level, e.g. 0.5 puts the whole curve on the
   * centre line.
   */
  public void setAllValues(float value) {
    float[] v = pointValues;
    if (v != null) {
      for (int i = 0, n = v.length; i < n; i++) {
        v[i] = 1f - value;
      }

      curveDirty = true;
      invalidate();
    }
  }

  /** @param toneValue bass, treble */
  public void setEquValues(float[] values, float[] toneValue) {
    setEquValues(values);

    if (toneValue.length >= 2) {
      setToneValue(true, toneValue[0]);
      setToneValue(false, toneValue[1]);

      if (toneValue[0] > 0f && toneValue[1] > 0f) {
        setToneEnabled(true);
      } else {
        setToneEnabled(false);
      }
    }

    setEquEnabled(true);
  }

  /** @param values expected format: [0; 1] */
  public void setBandGains(float[] values) {
    int numBands;
    if (values != null) {
      numBands = values.length;
      setPointCount(numBands);
      float[] pointValues = UiUtils.assertNonNull(this.pointValues);
      for (int i = 0; i < numBands; i++) {
        pointValues[i] = 1 - values[i];
      }
    } else {
      setPointCount(0);
    }

    curveDirty = true;

    invalidate();
  }

  /** @param values expected format: [-1; 1] */
  public void setEquValues(float[] values) {
    int numBands;
    if (values != null) {
      numBands = values.length;
      setPointCount(numBands);
      float[] pointValues = UiUtils.assertNonNull(this.pointValues);
      for (int i = 0; i < numBands; i++) {
        float value = (1 + values[i]) / 2;
        pointValues[i] = 1 - value;
      }
    } else {
      setPointCount(0);
    }

    curveDirty = true;

    invalidate();
  }

  /*--------- Base methods ----------------------------------------------------------------------*/

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The wanted size is just the padding, so wrap_content yields a padding-only view. A real size
    // must come from an exact or match_parent spec.
    int leftRightPadding = getPaddingLeft() + getPaddingRight();
    int topBottomPadding = getPaddingTop() + getPaddingBottom();

    int width = resolveSize(leftRightPadding, widthMeasureSpec);
    int height = resolveSize(topBottomPadding, heightMeasureSpec);

    setMeasuredDimension(width, height);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Path coordinates and the thumb rectangle scale with the size, so both paths are rebuilt and
    // the thumb is recomputed.
    curveDirty = true;
    toneDirty = true;
    updateThumbBounds();
  }

  /**
   * Must be called after view change size or scroll state or sizes changed or anything changed.
   *
   * @return true if the content is wider than the scroll window and the thumb is shown
   */
  protected final boolean updateThumbBounds() {
    // Example: total 1200, window 300, view width 600 and position 450 give rel 0.25 and
    // scaleFactor 0.5. The thumb then spans 225 to 375.
    boolean res = false;
    // Checking for zero avoids dividing by it; the thumb is hidden.
    if (totalScrollableWidth == 0) {
      scrollable = false;
    } else {
      final Rect rect = scrollRect;
      int viewWidth = getWidth();
      int viewHeight = getHeight();

      float rel = (float) scrollWindow / totalScrollableWidth;

      if (rel < 1f) {
        scaleFactor = (float) viewWidth / totalScrollableWidth;

        rect.left = Math.round(scrollPosition * scaleFactor);
        rect.top = 0;
        rect.right = rect.left + (int) (viewWidth * rel);
        rect.bottom = viewHeight;
        scrollable = true;
        res = true;
      } else {
        // Content that fits the window hides the thumb; scrollRect keeps stale bounds, but it is
        // neither drawn nor hit-tested.
        scrollable = false;
      }
    }

    return res;
  }

  @Override
  public void invalidateDrawable(Drawable drawable) {
    // Skipped only while onDraw sets the thumb bounds.
    if (!inDrawableDraw) {
      super.invalidateDrawable(drawable);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // With fewer than two points the path stays empty and the flag stays set, so the build is
    // retried on each draw.
    if (curveDirty) {
      float[] v = pointValues;
      if (v != null) {
        final Path curvePath = this.curvePath;
        curvePath.rewind();

        int count = v.length;

        if (count >= 2) {
          // Control points sit at each segment's horizontal midpoint, the first at the previous
          // height and the second at the new one, giving flat S-shaped steps. A factor of -4 moves
          // them 4 px past each other for steeper steps.
          float factor = passThroughTouch ? -4f : 0;

          float stroke = curveStrokeWidth;
          float width = getWidth() - getPaddingLeft() - getPaddingRight();
          // The stroke width is subtracted here, and the drawing is later shifted by half of it,
          // so the full stroke stays inside the content area.
          float height = getHeight() - getPaddingTop() - getPaddingBottom() - stroke;

          if (orientation != LinearLayout.VERTICAL) {
            // Example: width 400 with 5 points gives a step of 100, so points sit at x 0, 100,
            // 200, 300 and 400.
            float step = width / (count - 1);

            float y0 = v[0] * height;
            curvePath.moveTo(0, y0);

            float x = step;
            float y1, y;

            for (int i = 1; i < count; i++, x += step) {
              y1 = v[i];

              y = y1 * height;
              curvePath.cubicTo(x - step / 2 - factor, y0, x - step / 2 + factor, y, x, y);

              y0 = y;
            }
          } else {
            // In vertical mode the bands run down the view and the gain maps to x (width minus
            // stored value times width), so full gain reaches the right edge. Here y holds the x
            // coordinate.
            float step = height / (count - 1);

            float x0 = width - v[0] * width;
            curvePath.moveTo(x0, 0);

            float x = step;
            float x1, y;

            for (int i = 1; i < count; i++, x += step) {
              x1 = v[i];

              y = width - x1 * width;
              curvePath.cubicTo(x0, x - step / 2 - factor, y, x - step / 2 + factor, y, x);

              x0 = y;
            }
          }

          curveDirty = false;
        }
      }
    }

    // Tone paths are only filled in horizontal mode; in vertical mode they are rewound to empty,
    // so nothing tone-related draws.
    if (toneDirty) {
      float width = getWidth() - getPaddingLeft() - getPaddingRight();
      float height = getHeight() - getPaddingTop() - getPaddingBottom() - toneStrokeWidth;

      final Path path = toneFillPath;
      final Path stroke = toneCurvePath;
      path.rewind();
      stroke.rewind();

      if (orientation != LinearLayout.VERTICAL) {
        // Tension is the horizontal reach of each shoulder, e.g. width 400 gives 120 px, or 160 px
        // with passThroughTouch.
        float tension = width * (passThroughTouch ? 0.4f : 0.3f);

        // Draw bass
        float v0;
        if (bassValue > 0f) {
          // Example: bass 0.25 with height 100 starts at y 75. A bass of 0 adds nothing.
          v0 = (1 - bassValue) * height;
          path.moveTo(0, v0);
          stroke.moveTo(0, v0);

          // Both control points share the end x, so the curve runs flat from the edge and then
          // bends down to the baseline. The lineTo closes the fill back along the bottom.
          path.cubicTo(0 + tension, v0, 0 + tension, height, 0 + tension, height);
          stroke.cubicTo(0 + tension, v0, 0 + tension, height, 0 + tension, height);
          path.lineTo(0, height);
        }

        // Draw treble
        if (trebleValue > 0f) {
          // Treble mirrors bass, starting at the right edge and bending inward.
          v0 = (1 - trebleValue) * height;
          float v1 = width;
          path.moveTo(v1, v0);
          stroke.moveTo(v1, v0);

          path.cubicTo(v1 - tension, v0, v1 - tension, height, v1 - tension, height);
          stroke.cubicTo(v1 - tension, v0, v1 - tension, height, v1 - tension, height);
          path.lineTo(v1, height);
        }
      }

      toneDirty = false;
    }

    canvas.save();
    // Paths are built in content coordinates, so the canvas is shifted by the padding.
    canvas.translate(getPaddingLeft(), getPaddingTop());

    final Paint glowPaint = this.glowPaint;
    if (toneEnabled) {
      // Shifting down by half the stroke keeps the top of the line from being clipped.
      float off = toneStrokeWidth / 2f;
      canvas.translate(0, off);

      canvas.drawPath(toneFillPath, toneFillPaint);
      if (toneGlowColor != 0 && toneStrokeWidth > 0) {
        // The tone glow uses the tone stroke width, and the width set from the glow radius in the
        // constructor is put back afterwards for the equalizer glow below.
        float glowWidth = glowPaint.getStrokeWidth();
        glowPaint.setStrokeWidth(toneStrokeWidth);
        glowPaint.setColor(toneGlowColor);
        canvas.drawPath(toneCurvePath, glowPaint);
        glowPaint.setStrokeWidth(glowWidth);
      }
      // A colour of 0 is fully transparent, so the stroke is skipped.
      if (toneLinePaint.getColor() != 0) {
        canvas.drawPath(toneCurvePath, toneLinePaint);
      }
      canvas.translate(0, -off);
    }

    if (equEnabled) {
      float off = curveStrokeWidth / 2f;

      canvas.translate(0, off);

      // The curve glow uses the glow width set in the constructor, which the tone glow restores.
      if (curveGlowColor != 0) {
        glowPaint.setColor(curveGlowColor);
        canvas.drawPath(curvePath, glowPaint);
      }
      canvas.drawPath(curvePath, curvePaint);
      canvas.translate(0, -off);
    }

    // The centre grid line is drawn after the curves, so it sits on top of them.
    int width = getWidth() - getPaddingLeft() - getPaddingRight();
    int height = getHeight() - getPaddingTop() - getPaddingBottom();
    if (orientation != LinearLayout.VERTICAL) {
      float y = height / 2f;
      canvas.drawLine(0, y, width, y, gridPaint);
    } else {
      float x = width / 2f;
      canvas.drawLine(x, 0, x, height, gridPaint);
    }

    // The restore comes before the thumb because scrollRect spans the full view width, padding
    // included.
    canvas.restore();

    final Drawable thumb = thumbDrawable;
    if (!passThroughTouch && thumb != null && scrollable) {
      // setBounds can trigger invalidateDrawable; the flag stops that from scheduling another
      // draw.
      inDrawableDraw = true;
      thumb.setBounds(scrollRect);
      inDrawableDraw = false;

      thumb.draw(canvas);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean res = true;
    if (passThroughTouch) {
      return super.onTouchEvent(event);
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        if (animator != null) {
          animator.cancel();
        }
        // Stops a parent scroll container from taking the gesture as a drag.
        getParent().requestDisallowInterceptTouchEvent(true);

        // A press on the thumb starts a drag. A press beside it animates toward the start or the
        // end.
        if (scrollable && scrollRect.contains((int) event.getX(), (int) event.getY())) {
          drawableHotspotChanged(event.getX(), event.getY());
          setPressed(true);
          touchDownX = event.getX();
          scrollStartValue = scrollPosition;
        } else {
          if (scrollable) {
            if (event.getX() < scrollRect.left) {
              final ScrollAnimator animator = getAnim();
              if (animator.isRunning()) {
                animator.cancel();
              }
              animator.startValue = scrollPosition;
              // The delta is minus the current position, so the animation ends at 0.
              animator.delta = -scrollPosition;
              animator.startInternal(350, true, true, 0.0, 1.0, false, 0);
            } else if (event.getX() > scrollRect.right) {
              final ScrollAnimator animator = getAnim();
              if (animator.isRunning()) {
                animator.cancel();
              }
              animator.startValue = scrollPosition;
              // The target is the current position plus the maximum. setScrollValue clamps it,
              // e.g. start 300 and max 900 stop at 900.
              animator.delta = getMaxScrollValue();
              animator.startInternal(500, true, true, 0.0, 1.0, false, 0);
            }
          }
        }

        break;
      }

      case MotionEvent.ACTION_MOVE:
        if (isPressed()) {
          drawableHotspotChanged(event.getX(), event.getY());
          float dx = event.getX() - touchDownX;

          // Finger movement is converted to content pixels, e.g. 40 px at scale 0.5 scrolls 80.
          int delta = (int) (dx / scaleFactor);

          setScrollValue(scrollStartValue + delta);
          updateThumbBounds();

          invalidate();
        }
        break;

      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (isPressed()) {
          setPressed(false);
        }
        // Redraws so the thumb shows its released state.
        invalidate();
        break;

      default:
        break;

    }

    // Every event is consumed, so MOVE and UP keep arriving here after DOWN.
    return res;
  }

  protected int getMaxScrollValue() {
    return totalScrollableWidth - scrollWindow;
  }

  @NonNull
  private ScrollAnimator getAnim() {
    ScrollAnimator res = animator;
    if (res == null) {
      res = new ScrollAnimator();
      animator = res;
      res.interpolator = new DecelerateInterpolator(2f);
    }

    return res;
  }

  /*------ Inner classes -------------------------------------------------------------------------*/

  public final class ScrollAnimator extends FrameAnimator {
    float startValue;
    float delta;

    protected ScrollAnimator() {
      super();
    }

    @Override
    protected final void onUpdate(final double rel) {
      // Adding 0.5 before truncation rounds non-negative values. For example, start 300, delta
      // -300 and rel 0.5 give 150.
      int val = (int) (startValue + delta * rel + 0.5);

      setScrollValue(val);
      updateThumbBounds();
      invalidate();
    }
  }

  /** @param val clamped to [0; max scroll value] */
  protected final void setScrollValue(int val) {
    int maxVal = totalScrollableWidth - scrollWindow;

    final int scrollValue;
    if (val < 0) {
      scrollValue = 0;
    } else if (val > maxVal) {
      scrollValue = maxVal;
    } else {
      scrollValue = val;
    }

    this.scrollPosition = scrollValue;

    // Scroll the attached scroll views, if any
    if (knobsScrollView != null) {
      knobsScrollView.scrollTo(scrollValue, knobsScrollView.getScrollY());
    }
    if (fastLayout != null) {
      fastLayout.scrollTo(scrollValue, fastLayout.getScrollY());
    }
  }

  /**
   * Tone values are copied unclamped and the flags are set directly. Band gains are applied only
   * when the state holds an array.
   */
  private void applySettings(@NonNull StateBus settings) {
    float bass = settings.getStateFloat(R.id.b__bass);
    float treble = settings.getStateFloat(R.id.b__treble);

    this.bassValue = bass;
    this.trebleValue = treble;
    toneDirty = true;

    this.equEnabled = settings.hasState(R.id.s_equ);
    this.toneEnabled = settings.hasState(R.id.s_tone);

    float[] gains = (float[]) settings.getStateValue(R.id.b_bands_gains);
    if (gains != null) {
      setBandGains(gains);
    }
  }

  /** @param settings name=value pairs; "bass" and "treble" give the tone values, "preamp" is skipped */
  public static float[][] parseEqSettings(String settings) {
    float[][] res = null;
    if (settings != null && settings.length() != 0) {
      String[] tokens = DataUtils.SEMICOLON_PATTERN.split(settings);
      int count = tokens.length;

      if (count >= 4) {
        float[] values = new float[count];
        float[] tone = new float[2];
        int valuesIdx = 0;
        for (int i = 0; i < count; i++) {
          final String[] pair = DataUtils.EQUALS_PATTERN.split(tokens[i], 2);

          // Tokens without '=' are skipped; an unparsable number is logged and counts as 0.
          if (pair.length == 2) {
            float value = 0;
            try {
              value = Float.parseFloat(pair[1]);
            } catch (NumberFormatException e) {
              Log.e("FrequencyResponseScroller", "", e);
            }

            String name = pair[0];
            if (name.equals("bass")) {
              tone[0] = value;
            } else if (name.equals("treble")) {
              tone[1] = value;
            } else if (!name.equals("preamp")) {
              values[valuesIdx] = value;
              valuesIdx++;
            }
          }
        }

        // The band array was sized for all tokens, so it is trimmed to the bands actually
        // collected; a missing bass or treble stays 0.
        res = new float[2][];
        float[] eqValues = new float[valuesIdx];
        System.arraycopy(values, 0, eqValues, 0, valuesIdx);
        res[0] = eqValues;
        res[1] = tone;
      }
    }

    return res;
  }

  @Override
  public void onBusMsg(@NonNull MessageBus bus, int msg, int arg1, int arg2, Object data) {
    // Full UI updates reread everything from the settings. Single-preference messages carry a
    // float as raw int bits in arg2, and other messages are ignored.
    switch (msg) {
      case R.id.m_updStickyUi:
      case R.id.m_updUi: {
        applySettings(settings);
        break;
      }

      case R.id.m_updPrefs: {
        switch (arg1) {
          case R.id.b__bass: {
            setBassValue(Float.intBitsToFloat(arg2));
            break;
          }
          case R.id.b__treble: {
            setTrebleValue(Float.intBitsToFloat(arg2));
            break;
          }
        }
        break;
      }

      case R.id.m_updEfPref_bandGain: {
        setPointValue(arg1, Float.intBitsToFloat(arg2));
        break;
      }
    }
  }
}

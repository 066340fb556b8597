/*
 * Draws a seek bar as a row of numBars bars whose heights come from a float array, and tracks a
 * seek ratio from 0 to 1. In barMode 0 the bars scroll under a thumb fixed at a set fraction of
 * the width. There, position.x is the scroll offset, driven by a PowerListTouchHandler through the
 * Scrollable and overshoot methods. In barMode 1 the bars fill the width and the thumb child moves
 * via translationX. setData and setRatio can animate: new data interpolates prevData toward
 * targetData on posted animation frames, and large ratio jumps run a delayed FrameAnimator.
 * onLayout derives the bar sizes, split heights and totalBarsWidth that onDraw and the
 * ratio-to-position math depend on.
 */
package com.lanvobex.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.FlingController;
import unnamed.Flags;
import unnamed.FloatArrays;
import unnamed.FrameAnimator;
import unnamed.OverscrollController;
import unnamed.PerfBoost;
import unnamed.PowerListTouchHandler;
import unnamed.Scrollable;
import unnamed.SimpleScroller;

public class BitmapCapWaveseek extends ViewGroup implements FlingController.OvershootStatusProvider, Scrollable {

  /**
   * Only x is used: in barMode 0 it is the scroll offset in bar pixels, 0 at ratio 0 and
   * totalBarsWidth at ratio 1; values outside that range are overscroll, reported through
   * clampPosition and updateOvershoot.
   */
  protected PointF position = new PointF();

  /**
   * Acquired when a scroll starts and released in onScrollAnimEnded; may be null.
   */
  protected PerfBoost callback;

  private Animator animator;

  private boolean touchActive;

  private Paint fillPaint = new Paint();
  private Paint outlinePaint = new Paint();

  private int numBars = 100;

  private float totalBarsWidth;

  private int spacingOffset;
  private float spacingFraction;

  /**
   * Bitmask built by updateOvershoot; 17 is 0x1 | 0x10, the value it gives for pos 0 with a total
   * width of 0.
   */
  private int overshootStatus = 17;

  /**
   * Pixels past an end, set by clampPosition: positive before the start, negative past the end, 0
   * inside.
   */
  private int overshoot;
  /**
   * Seek fraction, kept within 0..1 by setRatio and clampPosition.
   */
  private float ratio;

  /**
   * Interpolation weight from 0 to 1 between prevData and targetData, read from dataAnimator on
   * each frame.
   */
  float animProgress;


  /** 0: bars scroll under a fixed thumb, 1: bars fill the width and the thumb moves */
  protected int barMode;

  /**
   * Content height inside the vertical padding, set in onLayout.
   */
  private float barHeight;

  private float barWidth;
  private float barGap;
  private boolean gapIsFraction;
  private float gapFraction;

  /** If data was set and animated but animation finished and no new data yet */
  private boolean dataNull;

  /**
   * Bar heights drawn when no animation runs, and the start values while one does; null before the
   * first setData.
   */
  float[] prevData;

  private Drawable topDrawable;
  private Drawable bottomDrawable;
  private Drawable bottomAltDrawable;
  private Drawable topAltDrawable;


  /**
   * End values of the running data animation; null when none runs.
   */
  float[] targetData;
  private float minBarSize;

  private OnSeekListener seekListener;

  private boolean split;
  private float splitFraction;

  private float strokeHalf;
  /**
   * y of the split line from the content top; equal to barHeight when not split, so the upper clip
   * in onDraw covers the whole bar area.
   */
  private float topBarBottom;
  private float topBarHalfHeight;
  private float bottomBarHalfHeight;

  /**
   * Thumb x in barMode 1, moved by the drag animator or set directly from computeRatioPosition.
   */
  private float translation;

  protected boolean animateOnSeek;

  /**
   * Endpoints of the drag animation; dragEnd may be retargeted while it runs.
   */
  protected float dragStart;
  protected float dragEnd;
  protected boolean dragging;

  private FrameAnimator dragAnimator;

  /**
   * True only inside onDraw, so invalidateDrawable can ignore callbacks caused by the bounds and
   * alpha changes made there.
   */
  private boolean drawing;

  private int drawnCount;

  private View thumb; // lazy inited


  private int endPadding;


  private boolean fadeEdges;
  private PowerListTouchHandler scroller;
  /**
   * Reused by drawBitmapBar for each of the three slices of every bar.
   */
  private Rect srcRect;
  private RectF dstRect;
  private Paint bitmapPaint;
  private Bitmap topCap;
  private Bitmap topAltCap;
  private Bitmap bottomCap;
  private Bitmap bottomAltCap;
  /**
   * Stops dataAnimFrame from being posted twice; cleared when the frame runs or its callbacks are
   * removed.
   */
  protected boolean dataAnimQueued;
  SimpleScroller dataAnimator;

  @NonNull
  private final Runnable dataAnimFrame = new Runnable() {
    @Override
    public final void run() {
      // The flag is cleared before requeueing, otherwise queueDataAnim would refuse the post. On
      // finish, targetData becomes prevData so drawBar reads it without interpolation, and the
      // layer type returns to hardware.
      animProgress = dataAnimator.computeOffset();
      boolean finished = dataAnimator.finished;
      dataAnimQueued = false;
      if (!finished) {
        queueDataAnim();
      }
      else {
        if (hardwareLayer) setLayerType(LAYER_TYPE_NONE, null);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        prevData = targetData;
        targetData = null;
      }
      invalidate();
    }
  }
  ;

  protected final boolean hardwareLayer;

  @SuppressLint("NewApi")
  public BitmapCapWaveseek(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Attributes are read by index from this styleable array, so the indices depend on its
    // declaration order.
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.aP, 0, 0);

    final float density = context.getResources().getDisplayMetrics().density;

    // A negative default means no split. Any value of 0 or more enables split drawing, with the
    // upper part taking this fraction of the height, capped at 1.
    splitFraction = a.getFraction(6, 1, 1, -1);
    if (splitFraction >= 0) {
      if (splitFraction > 1) splitFraction = 1;
      split = true;
    }

    final float strokeWidth = a.getDimensionPixelSize(7, 0);

    outlinePaint.setColor(0xff000000);
    outlinePaint.setStrokeWidth(strokeWidth);

    // onLayout takes half the stroke from each side of the split line, leaving a strokeWidth gap
    // between upper and lower bars.
    strokeHalf = strokeWidth / 2;

    barMode = a.getInteger(1, 0);

    spacingFraction = a.getFraction(24, 1, 1, 0.5f);
    spacingOffset = a.getDimensionPixelOffset(25, 0);

    final int animatorRes = a.getResourceId(26, 0);
    if (animatorRes != 0) {
      animator = AnimatorInflater.loadAnimator(getContext(), animatorRes);
    }

    numBars = a.getInteger(4, 100);
    // At least one bar, so the per-bar divisions in onLayout and the index clamps in onDraw have a
    // valid range.
    if (numBars <= 0) numBars = 1;


    if (barMode == 1) {
      // NOOP: bar width is calculated from the view width on layout
    }
    else if (barMode == 0) {
      // Only barMode 0 reads a fixed bar width, defaulting to 4dp rounded to pixels; barMode 1
      // computes it in onLayout.
      barWidth = a.getDimensionPixelSize(2, (int)(4 * density + 0.5f));
    }

    // The gap is either a pixel dimension or a fraction. The fraction applies to the bar width in
    // barMode 0 and to the per-bar slot in barMode 1. With no value the gap is 2dp; a value of any
    // other type leaves it at 0.
    final TypedValue tv = a.peekValue(3);
    if (tv != null) {
      if (tv.type == TypedValue.TYPE_DIMENSION) {
        barGap = a.getDimensionPixelSize(3, (int)(2 * density + 0.5f));
      }
      else if (tv.type == TypedValue.TYPE_FRACTION) {
        gapFraction = a.getFraction(3, 1, 1, 0);
        gapIsFraction = true;
      }
    }
    else {
      barGap = (int)(2 * density + 0.5f);
    }

    animateOnSeek = a.getBoolean(27, true);

    topDrawable = a.getDrawable(15);
    bottomDrawable = a.getDrawable(16);
    // Missing drawables fall back to solid red and blue.
    if (topDrawable == null) topDrawable = new ColorDrawable(0xffff0000);
    if (bottomDrawable == null) bottomDrawable = new ColorDrawable(0xff0000ff);

    if (topDrawable != null) {
      topDrawable.setCallback(this);
    }
    if (bottomDrawable != null) {
      bottomDrawable.setCallback(this);
    }

    topAltDrawable = a.getDrawable(17);
    if (topAltDrawable != null) topAltDrawable.setCallback(this);
    else topAltDrawable = topDrawable;

    bottomAltDrawable = a.getDrawable(18);
    if (bottomAltDrawable != null) bottomAltDrawable.setCallback(this);
    else bottomAltDrawable = bottomDrawable;

    // Defaults to 5dp; drawBar never draws a bar part shorter than this, so silent bars stay
    // visible.
    minBarSize = a.getDimensionPixelSize(5, (int)(5 * density + 0.5f));

    fadeEdges = a.getBoolean(29, true);

    endPadding = a.getDimensionPixelSize(19, 0);

    a.recycle();

    // Only barMode 0 gets a touch scroller; in barMode 1 scroller stays null.
    if (barMode == 0) {
      scroller = new PowerListTouchHandler(getContext(), new OverscrollController(getContext(), 30000f, 0, true));
    }

    // ViewGroup skips onDraw unless this is cleared.
    setWillNotDraw(false);

    if (Build.VERSION.SDK_INT >= 21) {
      // A null provider gives the view no outline, so it casts no elevation shadow.
      setOutlineProvider(null);
    }
    
    srcRect = new Rect();
    dstRect = new RectF();
    bitmapPaint = new Paint();

    // The top and top-alt caps decode one resource, and the bottom and bottom-alt caps another;
    // drawBitmapBar slices each into a top cap, a stretched middle and a bottom cap.
    topCap = BitmapFactory.decodeResource(getResources(), 2130837610);
    topAltCap = BitmapFactory.decodeResource(getResources(), 2130837610);
    bottomCap = BitmapFactory.decodeResource(getResources(), 2130837629);
    bottomAltCap = BitmapFactory.decodeResource(getResources(), 2130837629);

    callback = PerfBoost.get(getContext());
    hardwareLayer = Flags.hardwareLayer;
    setLayerType(LAYER_TYPE_HARDWARE, null);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Makes this view the target the scroller moves and queries for overshoot.
    if (scroller != null) scroller.setOverscroll(this);
  }


  @Override
  protected void onDetachedFromWindow() {
    if (scroller != null) scroller.onReset();
    super.onDetachedFromWindow();
  }


  @Override
  public boolean hasOverlappingRendering() {
    // Returning false lets view alpha be applied without an offscreen buffer.
    return false;
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();

    // Alt drawables that are the same object as the main ones are skipped so their state is set
    // only once.
    int[] state = getDrawableState();
    if (topDrawable != null) topDrawable.setState(state);
    if ((topAltDrawable != null) && (topAltDrawable != topDrawable)) topAltDrawable.setState(state);
    if (bottomDrawable != null) bottomDrawable.setState(state);
    if ((bottomAltDrawable != null) && (bottomAltDrawable != bottomDrawable)) bottomAltDrawable.setState(state);
    invalidate();
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Listing all four drawables lets their invalidateSelf callbacks reach invalidateDrawable.
    return (topDrawable == who) || (topAltDrawable == who) || (bottomDrawable == who) || (bottomAltDrawable == who) || super.verifyDrawable(who);
  }

  @Override
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (topDrawable != null) topDrawable.jumpToCurrentState();
    if ((topAltDrawable != null) && (topAltDrawable != topDrawable)) topAltDrawable.jumpToCurrentState();
    if (bottomDrawable != null) bottomDrawable.jumpToCurrentState();
    if ((bottomAltDrawable != null) && (bottomAltDrawable != bottomDrawable)) bottomAltDrawable.jumpToCurrentState();
  }

  @Override
  public void invalidateDrawable(Drawable who) {
    // Drawables changed while drawing don't need another invalidate
    if (!drawing) {
      super.invalidateDrawable(who);
    }
  }


  @Override
  public void onScrollStart() {
    if (callback != null) callback.acquire();
  }

  @Override
  public void onScrollAnimEnded() {
    // Recomputes ratio and overshoot from the final position; the pressed state and the boost are
    // released only while touchActive is false.
    clampPosition();
    if (!touchActive) {
      setPressed(false);
      if (callback != null) callback.release();
    }
  }


  @Override
  public FlingController getScroller() {
    // Relies on scroller, which the constructor creates only in barMode 0.
    return scroller.getFlingController();
  }


  /**
   * Decides whether a move from start to end is animated. A jump over 50dp with animateDrag starts
   * a FrameAnimator after 150 ms. While one runs, a new end within 50dp of dragEnd just retargets
   * it. Otherwise any running animation is canceled, and false tells the caller to set the value
   * directly. At density 2 the limit is 100 px, so 0 to 300 animates and 0 to 80 jumps.
   */
  private boolean updateDragAnimation(float start, float end, boolean animateDrag) {
    float maxDragDistance = 50 * getResources().getDisplayMetrics().density;
    if (animateDrag && !dragging && (Math.abs(start - end) > maxDragDistance)) {
      dragging = true;
      float translationStart = start;

      dragEnd = end;
      dragStart = translationStart;

      if (dragAnimator == null) {
        dragAnimator = new FrameAnimator() {
          @Override
          protected final void onUpdate(double fraction) {
            // Linear interpolation: fraction 0.5 from 100 to 300 gives 200.
            float what = (float)fraction * (dragEnd - dragStart) + dragStart;
            if (barMode == 1) {
              setTranslation(what);
              if (animateOnSeek) invalidate();
            }
            else if (barMode == 0) {
              setPosition(what);
            }
          }

          @Override
          protected final void onEnd(boolean canceled) {
            // On end or cancel, snaps to the value computed from the current ratio, which may have
            // changed during the animation.
            if (barMode == 1) {
              updateTranslation();
            }
            else if (barMode == 0) {
              syncPosition();
            }
            dragging = false;
          }
        };
      }
      else {
        dragAnimator.cancel();
      }
      dragAnimator.startDelayed(150);

      return true;
    }
    else if (animateDrag && dragging && (Math.abs(dragEnd - end) < maxDragDistance)) {
      // Running animation just retargets to the new end
      dragEnd = end;
      return true;
    }

    if (dragging) {
      dragging = false;
      if (dragAnimator != null) {
        dragAnimator.cancel();
      }
    }
    return false;
  }

  /**
   * Stores the x that onDraw reads in barMode 1, and moves the thumb child once onLayout has found
   * it.
   */
  protected final void setTranslation(float translation) {
    this.translation = translation;
    if (thumb != null) {
      thumb.setTranslationX(translation);
    }
  }

  public float getRatio() {
    return ratio;
  }

  public void setRatio(float ratio, boolean animate) {
    // NaN and negatives become 0, and values above 1 become 1; negative infinity is already caught
    // by the first test.
    if (ratio < 0 || Float.isNaN(ratio)) {
      ratio = 0;
    }
    else if (ratio > 1 || Float.isInfinite(ratio)) {
      ratio = 1;
    }

    // An unchanged ratio returns early, so repeated calls don't restart or cancel a drag
    // animation.
    if (ratio == this.ratio) return;
    this.ratio = ratio;

    if (barMode == 1) {
      float translationNew = computeRatioPosition();
      boolean dragStarted = updateDragAnimation(translation, translationNew, animate);
      if (!dragStarted) {
        setTranslation(translationNew);
      }
      if (animateOnSeek) invalidate();
    }
    else {
      // barMode 0 maps the ratio to a scroll offset: 0.5 of a 598 px bar row gives 299.
      float positionNew = scaleToBars(ratio);
      boolean dragStarted = updateDragAnimation(position.x, positionNew, animate);
      if (!dragStarted) {
        setPosition(positionNew);
      }
    }
  }

  /**
   * Maps ratio to an x inside the padding. Width 500 with 10 px padding on each side gives w 480,
   * so ratio 0.25 gives 10 + 120 = 130. With no room left it returns 0.
   */
  private float computeRatioPosition() {
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    int paddingH = paddingLeft + paddingRight;

    float translationNew;

    int w = getWidth() - paddingH;
    if (w <= 0) {
      translationNew = 0;
    }
    else {
      translationNew = paddingLeft + (ratio * w);
    }
    return translationNew;
  }

  protected final void updateTranslation() {
    if (barMode == 1) {
      setTranslation(computeRatioPosition());
    }
  }


  @Override
  public void scrollBy(float dist, float distY, int flags) {
    // Bit 0x1 of flags becomes the byDist argument.
    scrollBy(dist, distY, (flags & 1) != 0);
  }

  @Override
  public void scrollBy(float dist, float distY, boolean byDist) {
    boolean scroll = scrollByNoCommit(dist, distY, byDist);
    if (scroll) {
      commitScroll(dist, distY, byDist);
    }
  }

  @Override
  public boolean scrollByNoCommit(float dist, float distY, boolean byDist) {
    // Compares the rounded x before and after. The offset is always kept, so sub-pixel moves
    // accumulate even when false is returned: x 10.2 moved by 0.2 becomes 10.4, which still rounds
    // to 10.
    int pos = (int)(0.5f + position.x);
    position.offset(-dist, -distY);
    if ((int)(0.5f + position.x) == pos) return false; // no scroll
    clampPosition();
    return true;
  }

  @Override
  public void commitScroll(float dist, float distY, boolean byDist) {
    invalidate();
  }


  private float getTotalBarsWidth() {
    return totalBarsWidth;
  }

  private float scaleToBars(float value) {
    return getTotalBarsWidth() * value;
  }

  protected final void syncPosition() {
    setPosition(scaleToBars(ratio));
  }

  /**
   * Sets the offset without clamping; the overshoot status is refreshed from the rounded value.
   */
  protected final void setPosition(float position) {
    this.position.x = position;
    updateOvershoot((int)(0.5f + position), (int)getTotalBarsWidth());
    invalidate();
  }

  /**
   * Leaves position.x as it is and derives overshoot and ratio from its rounded value. With w 598:
   * pos -20 gives overshoot 20 and ratio 0, pos 299 gives ratio 0.5, and pos 620 gives overshoot
   * -22 and ratio 1.
   */
  private void clampPosition() {
    int pos = (int)(0.5f + position.x);
    int w = (int)getTotalBarsWidth();
    updateOvershoot(pos, w);
    float ratio;
    if (pos < 0) {
      overshoot = -pos;
      ratio = 0;
    }
    else if (pos > w) {
      overshoot = w - pos;
      ratio = 1;
    }
    else {
      overshoot = 0;
      ratio = (float)pos / w;
    }

    if (ratio != this.ratio) {
      this.ratio = ratio;
    }
  }


  /**
   * Low bits mark the start: 0x1 at it, 0x2 before it, 0x4 after it. High bits mark the end: 0x10
   * at it, 0x20 past it, 0x40 before it. pos 0 with totalW 598 gives 0x41.
   */
  private void updateOvershoot(int pos, int totalW) {
    overshootStatus = ((pos == 0)? 0x1: ((pos < 0)? 0x2: 0x4));
    overshootStatus |= ((pos == totalW)? 0x10: (pos > totalW)? 0x20: 0x40);
  }

  @Override
  public int getOvershootStatus() {
    return overshootStatus;
  }

  @Override
  public int getOvershoot() {
    return overshoot;
  }

  @Override
  public int getMaxOvershoot() {
    // Overscroll limit in pixels reported to the fling controller.
    return 50;
  }

  @Override
  public boolean isTouchAllowed() {
    return true;
  }

  @Override
  public boolean isTouchMoveAllowed() {
    return true;
  }


  /**
   * Bars left of the split point scrollLeft use the bottom drawables, and the rest use the top
   * drawables, each side clipped at scrollLeft. When split, each side is drawn twice: upper halves
   * clipped above topBarBottom, and lower halves below it with the alt drawables.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    int canvasCount = canvas.save();
    drawing = true;

    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();
    int paddingTop = getPaddingTop();

    int parentWidth = getWidth();
    final float totalWidth = parentWidth - paddingLeft - paddingRight;
    int parentHeight = getHeight();


    float scrollLeft = 0;
    float totalBarWidth = 0;
    float contentStart = 0;
    float spacing = 0;
    if (barMode == 0) {
      // The canvas is shifted so bar x scrollLeft lands under the thumb, spacing pixels into the
      // content; totalBarWidth is the room right of the thumb.
      scrollLeft = (float)Math.floor(position.x + 0.5f);
      float spacingFraction = this.spacingFraction * totalWidth;
      spacing = spacingOffset + spacingFraction;
      contentStart = this.spacingFraction * totalWidth + spacingOffset + paddingLeft;
      totalBarWidth = totalWidth - spacing;
    }
    else { // we'll use translationX to align
      contentStart = paddingLeft;
      totalBarWidth = totalWidth;
    }

    // Keeps bars shifted by scrolling from drawing into the padding.
    if ((paddingLeft != 0) || (paddingRight != 0) || (paddingTop != 0) || (paddingBottom != 0)) {
      canvas.clipRect(paddingLeft, paddingTop, parentWidth - paddingRight, parentHeight - paddingBottom, Region.Op.INTERSECT);
    }
    // In barMode 1 scrollLeft is still 0 here, so bars start at paddingLeft; it is set afterwards
    // only to place the clip boundary.
    canvas.translate(contentStart - scrollLeft, paddingTop);

    float barPlusGap = barWidth + barGap;


    int firstIndex;
    int splitOffset; // index of the bar under the split, relative to firstIndex
    int lastIndex;
    int leftPadAlpha, rightPadAlpha;
    if (barMode == 0) {
      // Example with barWidth 4, gap 2, spacing 150 and totalBarWidth 150 at scrollLeft 600:
      // scrollIndex is 100, firstIndex is (600 - 150 + 2) / 6 = 75, splitOffset is 25 and
      // lastIndex is ceil(750 / 6) - 1 = 124.
      int scrollIndex = (int)(scrollLeft / barPlusGap);
      firstIndex = (int)((scrollLeft - spacing + barGap) / barPlusGap);
      if (firstIndex < 0) firstIndex = 0;
      else if (firstIndex >= numBars) firstIndex = numBars - 1;

      splitOffset = scrollIndex - firstIndex;
      if (splitOffset < 0) splitOffset = 0;

      lastIndex = (int)Math.ceil((scrollLeft + totalBarWidth) / barPlusGap) - 1;
      if (lastIndex >= numBars) lastIndex = numBars - 1;
      else if (lastIndex < 0) lastIndex = 0;

      leftPadAlpha = 255;
      rightPadAlpha = 255;
      // A partly visible edge bar gets alpha in proportion to its visible share. In the same setup
      // at scrollLeft 602, the first bar shows 2 of 4 px, giving leftPadAlpha 127. Last bar 125 is
      // cut in half, giving rightPadAlpha 127.
      if (fadeEdges) {
        float firstAlphaStart = firstIndex * barPlusGap + barWidth - (scrollLeft - spacing);
        if (firstAlphaStart >= barWidth) {
          leftPadAlpha = 255;
        }
        else {
          leftPadAlpha = (int)(firstAlphaStart / barWidth * 255);
        }

        float lastAlphaEnd = lastIndex * barPlusGap + barWidth - (scrollLeft + totalBarWidth);
        if ((lastAlphaEnd >= barWidth) || (lastAlphaEnd < 0)) {
          rightPadAlpha = 255;
        }
        else {
          rightPadAlpha = (int)((1 - lastAlphaEnd / barWidth) * 255);
        }
      }
    }
    else {
      // Without animateOnSeek the split follows the ratio directly and ignores any drag animation.
      float startX = animateOnSeek? translation: computeRatioPosition();

      // Split position relative to the bars start
      scrollLeft = startX - paddingLeft;
      firstIndex = 0;
      splitOffset = (int)(scrollLeft / barPlusGap);
      // Every bar that fits the width is drawn; drawBarRange clamps this to numBars - 1.
      lastIndex = (int)Math.ceil(totalWidth / barPlusGap) - 1;

      leftPadAlpha = 255;
      rightPadAlpha = 255;
    }

    float firstBarStart = (firstIndex * barPlusGap);
    float start;
    drawnCount = 0;
    // The left side covers bars firstIndex through the bar under the split.
    int count = splitOffset + 1;
    start = firstBarStart;
    if (count > 0) {
      // Bottom
      canvas.save();
      // Left side, upper part: from the content left up to the split x, above the split line.
      canvas.clipRect(0, 0, scrollLeft, topBarBottom, Region.Op.INTERSECT);

      int idx = firstIndex + count - 1;
      float end;
      // A split at fraction 0 has no upper part, so that pass is skipped and end stays at start.
      if (split && (splitFraction <= 0)) {
        end = start;
      }
      else {
        float barStart;
        int index;
        // A faded first bar is drawn separately with leftPadAlpha, and the range continues from
        // the next index.
        if ((leftPadAlpha != 255) && (firstIndex < numBars)) {
          barStart = drawBarWithAlpha(canvas, firstIndex, start, bottomDrawable, null, leftPadAlpha);
          index = firstIndex + 1;
        }
        else {
          index = firstIndex;
          barStart = start;
        }
        end = drawBarRange(canvas, bottomDrawable, null, barStart, index, idx);
      }

      // Lower halves exist only when split and the fraction is below 1; end is taken from this
      // pass.
      if (split && (splitFraction < 1)) {
        canvas.restore();
        canvas.save();
        canvas.clipRect(0, topBarBottom, scrollLeft, barHeight, Region.Op.INTERSECT);

        int index;
        if ((leftPadAlpha != 255) && (firstIndex < numBars)) {
          start = drawBarWithAlpha(canvas, firstIndex, start, null, bottomAltDrawable, leftPadAlpha);
          index = firstIndex + 1;
        }
        else {
          index = firstIndex;
        }
        end = drawBarRange(canvas, null, bottomAltDrawable, start, index, idx);
      }
      canvas.restore();

      // The bar under the split is drawn again by the top part
      start = end - barPlusGap;
    }


    int rightIndex;
    // A fading last bar is left out of the range and drawn after it with rightPadAlpha.
    if (rightPadAlpha != 255) rightIndex = lastIndex - 1;
    else rightIndex = lastIndex;

    // The right side starts at the bar under the split, so that bar is drawn on both sides. Each
    // copy is clipped at scrollLeft, which colors it partly each way.
    firstIndex = firstIndex + count - 1;
    if (firstIndex < numBars) {
      // Top
      canvas.save();
      canvas.clipRect(scrollLeft, 0, scrollLeft + totalBarWidth, topBarBottom, Region.Op.INTERSECT);

      // A split at fraction 0 has no upper part on this side either.
      if (!split || (splitFraction > 0)) {
        float barsEnd = drawBarRange(canvas, topDrawable, null, start, firstIndex, rightIndex);
        if ((rightPadAlpha != 255) && (lastIndex < numBars)) {
          drawBarWithAlpha(canvas, lastIndex, barsEnd, topDrawable, null, rightPadAlpha);
        }
      }

      if (split && (splitFraction < 1)) {
        canvas.restore();
        canvas.save();
        canvas.clipRect(scrollLeft, topBarBottom, scrollLeft + totalBarWidth, barHeight, Region.Op.INTERSECT);

        float barsEnd = drawBarRange(canvas, null, topAltDrawable, start, firstIndex, rightIndex);
        if ((rightPadAlpha != 255) && (lastIndex < numBars)) {
          drawBarWithAlpha(canvas, lastIndex, barsEnd, null, topAltDrawable, rightPadAlpha);
        }
      }

      canvas.restore();
    }

    canvas.restoreToCount(canvasCount);

    drawing = false;
  }


  /**
   * Draws bars firstIndex..lastIndex left to right from start and returns the x after the last
   * bar's gap. lastIndex is clamped to the bar count but firstIndex is not, and an empty range
   * returns start unchanged.
   */
  private float drawBarRange(Canvas canvas, Drawable topDrawable, Drawable bottomDrawable, float start, int firstIndex, int lastIndex) {
    if (lastIndex < 0) lastIndex = 0;
    else if (lastIndex >= numBars) lastIndex = numBars - 1;
    for (int i = firstIndex; i <= lastIndex; i++) {
      start = drawBar(canvas, i, start, topDrawable, bottomDrawable);
    }
    return start;
  }

  @SuppressLint("NewApi")
  private float drawBarWithAlpha(Canvas canvas, int index, float start, Drawable topDrawable, Drawable bottomDrawable, int flags) {
    if (topDrawable != null) topDrawable.setAlpha(flags);
    if (bottomDrawable != null) bottomDrawable.setAlpha(flags);
    bitmapPaint.setAlpha(flags);

    start = drawBar(canvas, index, start, topDrawable, bottomDrawable);

    if (topDrawable != null) topDrawable.setAlpha(255);
    if (bottomDrawable != null) bottomDrawable.setAlpha(255);
    bitmapPaint.setAlpha(255);

    return start;
  }

  /**
   * Draws the upper part of the bar with topDrawable and the lower part with bottomDrawable, either may be null.
   * @return start of the next bar
   */
  private float drawBar(Canvas canvas, int i, float start, Drawable topDrawable, Drawable bottomDrawable) {
    final float end = start + barWidth;

    float scale;
    // While animating, heights blend: prev 0.2 and target 0.6 at progress 0.5 give 0.4. With no
    // data at all, scale is 0 and bars fall back to minBarSize.
    if (targetData != null) {
      scale = prevData[i] * (1 - animProgress) + targetData[i] * animProgress;
    }
    else {
      if (prevData != null) {
        scale = prevData[i];
      }
      else {
        scale = 0;
      }
    }

    int intStart = (int)start;
    int intEnd = (int)end;
    if (split) {
      if (topDrawable != null) {
        // The upper part grows upward from just above the split line and reaches the top at scale
        // 1; short bars are extended upward to minBarSize.
        float barH = topBarHalfHeight * scale;
        float top = topBarHalfHeight - barH;
        float bottom = topBarHalfHeight;
        if (bottom - top < minBarSize) {
          top = bottom - minBarSize;
        }

        int intTop = (int)top;
        int intBottom = (int)bottom;
        // The passed drawable's identity picks the cap bitmap; a drawable that matches neither
        // field draws itself with truncated int bounds.
        if (topDrawable == this.topDrawable) {
          drawBitmapBar(canvas, topCap, start, top, end, bottom);
        }
        else if (topDrawable == this.bottomDrawable) {
          drawBitmapBar(canvas, bottomCap, start, top, end, bottom);
        }
        else {
          topDrawable.setBounds(intStart, intTop, intEnd, intBottom);
          topDrawable.draw(canvas);
        }
        drawnCount++;
      }

      if (bottomDrawable != null) {
        // The lower part starts below the stroke gap and grows downward, extended down to
        // minBarSize when short.
        float top = topBarBottom + strokeHalf;
        float bottom = top + bottomBarHalfHeight * scale;
        if (bottom - top < minBarSize) {
          bottom = top + minBarSize;
        }

        int intTop = (int)top;
        int intBottom = (int)bottom;
        if (bottomDrawable == topAltDrawable) {
          drawBitmapBar(canvas, topAltCap, start, top, end, bottom);
        }
        else if (bottomDrawable == bottomAltDrawable) {
          drawBitmapBar(canvas, bottomAltCap, start, top, end, bottom);
        }
        else {
          bottomDrawable.setBounds(intStart, intTop, intEnd, intBottom);
          bottomDrawable.draw(canvas);
        }
        drawnCount++;

      }
    }
    else {
      // Unsplit bars are centered vertically: barHeight 100 and scale 0.3 give 30 px, from 35 to
      // 65.
      float top = barHeight * scale;
      if (top < minBarSize) top = minBarSize;
      float bottom = top;

      top = (barHeight - top) / 2;
      bottom = top + bottom;

      topDrawable.setBounds(intStart, (int)top, intEnd, (int)bottom);
      topDrawable.draw(canvas);
      drawnCount++;
    }

    // The next bar starts one gap after this one's right edge.
    start = end + barGap;
    return start;
  }

  /**
   * Cuts the bitmap vertically into a top cap, a middle and a bottom cap, with cap height equal to
   * half the bitmap width. The caps keep that height, the middle stretches to fill between them,
   * and the full bitmap width is scaled to the bar width.
   */
  private void drawBitmapBar(Canvas canvas, Bitmap bitmap, float start, float top, float end, float bottom) {
    int capH = bitmap.getWidth() / 2;

    final RectF dst = dstRect;
    dst.top = top;
    dst.left = start;
    dst.right = end;
    dst.bottom = top + capH;

    final Rect src = srcRect;
    src.top = 0;
    src.left = 0;
    src.right = bitmap.getWidth();
    src.bottom = capH;

    final Paint bP = bitmapPaint;
    canvas.drawBitmap(bitmap, src, dst, bP);

    dst.top = dst.bottom;
    dst.bottom = bottom - capH;

    src.top = capH;
    src.bottom = bitmap.getHeight() - capH;
    canvas.drawBitmap(bitmap, src, dst, bP);

    dst.top = dst.bottom;
    dst.bottom = bottom;

    src.top = src.bottom;
    src.bottom = bitmap.getHeight();
    canvas.drawBitmap(bitmap, src, dst, bP);

  }


  public int getNumBars() {
    return numBars;
  }

  public float[] getData() {
    // Returns null after a null setData; otherwise the end values of a running animation, or the
    // current values.
    return dataNull? null: (targetData != null)? targetData: prevData;
  }

  public void setData(float[] data, boolean animate) {
    // A repeated null is ignored, so already cleared bars are not animated again.
    if ((data == null) && dataNull) return;

    if (data == null) {
      dataNull = true;
      // Null data becomes all zeros, drawn at minBarSize.
      data = new float[numBars];
    }
    else {
      if (data.length != numBars) {
        dataNull = false;
        // Other lengths are resampled to numBars, so drawBar can index every array by bar.
        data = FloatArrays.resample(data, numBars);
      }
      else {
        dataNull = false;
      }
    }

    if (animate) {
      removeCallbacks(dataAnimFrame);
      removeCallbacks(dataAnimFrame);
      removeCallbacks(dataAnimFrame);
      dataAnimQueued = false;



      // With no previous data, the first animation grows bars from zeros.
      if (prevData == null) {
        prevData = new float[numBars];
      }
      else if (targetData != null) {
        // A new animation during a running one folds the current blend into prevData in place, so
        // bars continue from what is shown: prev 0.2 and target 0.6 at progress 0.5 become 0.4.
        float timestamp = animProgress;

        for (int i = 0; i < numBars; i++) {
          float prev = prevData[i];
          prevData[i] = prev * (1 - timestamp) + targetData[i] * timestamp;
        }
      }
      targetData = data;

      animProgress = 0;

      if (dataAnimator == null) {
        dataAnimator = new SimpleScroller();
      }
      dataAnimator.start(1, 0.25f, 0, false);

      // Frames are queued only while shown; onVisibilityChanged queues them when the view becomes
      // visible with targetData pending. The layer type is none during the animation and goes back
      // to hardware in dataAnimFrame.
      if (isShown()) {
        if (hardwareLayer) setLayerType(LAYER_TYPE_SOFTWARE, null);
        queueDataAnim();
        setLayerType(LAYER_TYPE_NONE, null);
      }
    }
    else {
      removeCallbacks(dataAnimFrame);
      dataAnimQueued = false;
      targetData = null;
      // When the length already matches, the caller's array is stored as it is.
      prevData = data;
      invalidate();
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Restarts a pending data animation whose frames were not queued while hidden.
    if (visibility == View.VISIBLE) {
      if (targetData != null) {
        removeCallbacks(dataAnimFrame);
        dataAnimQueued = false;
        queueDataAnim();
      }
    }
  }

  final void queueDataAnim() {
    // A second post would run two frames per vsync, so it is logged and dropped.
    if (dataAnimQueued) {
      Log.e("Waveseek3", "queueDataAnimFrame already queued!");
      return;
    }
    dataAnimQueued = true;
    postOnAnimation(dataAnimFrame);
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measureChildren(widthMeasureSpec, heightMeasureSpec);

    // n bars have n - 1 gaps: 100 bars of 4 px with 2 px gaps give ceil(600 - 2) = 598, plus
    // padding. The height stays as measured by super.
    totalBarsWidth = (float)Math.ceil((barWidth + barGap) * numBars - barGap);
    setMeasuredDimension(((int)totalBarsWidth) + getPaddingLeft() + getPaddingRight(), getMeasuredHeight());
  }

  @Override
  protected void measureChild(View child, int widthMeasureSpec, int heightMeasureSpec) {
    // Children are measured with margins, which is why the layout params are MarginLayoutParams.
    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // All sizes are recomputed only when the bounds change.
    if (changed) {
      int h = b - t;

      int paddingBottom = getPaddingBottom();
      int paddingTop = getPaddingTop();
      int paddingLeft = getPaddingLeft();

      barHeight = h - paddingTop - paddingBottom;
      if (split) {
        // With the split line at an edge there is no stroke gap. Otherwise, barHeight 100,
        // fraction 0.6 and stroke 2 give topBarBottom 60, an upper half of 59 and a lower half of
        // 39.
        if (splitFraction == 0 || splitFraction == 1) {
          strokeHalf = 0;
        }

        topBarBottom = barHeight * splitFraction;
        topBarHalfHeight = topBarBottom - strokeHalf;
        bottomBarHalfHeight = barHeight - topBarBottom - strokeHalf;
      }
      else {
        topBarBottom = barHeight;
      }


      int w = r - l - paddingLeft - getPaddingRight();
      if (w < 0) w = 0;


      if (barMode == 1) {
        if (gapIsFraction) {
          // Fractional gaps split each slot: w 300, 100 bars and fraction 0.25 give perBar 3,
          // barWidth 2.25 and barGap 0.75.
          float perBar = (float)w / numBars;
          barWidth = perBar * (1 - gapFraction);
          barGap = perBar * gapFraction;
        }
        else {
          // n bars share n - 1 gaps, so w 598 with gap 2 gives perBar 6 and barWidth 4. Below 1 px
          // the width is forced to 1 and the gap shrinks to fit.
          float perBar = (w + barGap) / numBars;
          barWidth = perBar - barGap;
          if (barWidth < 1) {
            barWidth = 1;
            barGap = perBar - barWidth;
          }
        }
      }
      else {
        if (gapIsFraction) {
          barGap = barWidth * gapFraction;
        }
      }

      // Same formula as onMeasure, now with the sizes from this layout; scaleToBars and
      // updateOvershoot read it.
      totalBarsWidth = (float)Math.ceil((barWidth + barGap) * numBars - barGap);

      View thumb = this.thumb;
      // The thumb child is looked up by id once and cached.
      if (thumb == null) {
        thumb = findViewById(R.id.thumb);
        this.thumb = thumb;
      }

      if (thumb != null) {
        float w2 = thumb.getMeasuredWidth() / 2f;
        float xInThumb = 0;

        // In barMode 0 the thumb is centered at the same x onDraw uses as contentStart, so the bar
        // at scrollLeft sits under it. In barMode 1 it is centered at 0 and moved by translationX.
        if (barMode == 0) {
          float fraction = spacingFraction;
          xInThumb = w * fraction + spacingOffset + getPaddingLeft();
        }

        // The thumb spans the content height, rounded outward by half a pixel on each side.
        thumb.layout((int)(xInThumb - w2 - 0.5f), 0, (int)(xInThumb + w2 + 0.5f), (int)(h - paddingTop - paddingBottom + 0.5f));

        updateTranslation();
      }
    }
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    // Children get margin-aware params for measureChildWithMargins.
    return new MarginLayoutParams(getContext(), attrs);
  }

  @Override
  protected boolean checkLayoutParams(LayoutParams p) {
    return p instanceof MarginLayoutParams;
  }

  @Override
  protected LayoutParams generateLayoutParams(LayoutParams p) {
    return new MarginLayoutParams(p);
  }


  public interface OnSeekListener {
  }

  public void setOnSeekListener(OnSeekListener listener) {
    seekListener = listener;
  }

  @Override
  public int getBaseline() {
    // Aligns with siblings at half the view height.
    return getHeight() / 2;
  }
}

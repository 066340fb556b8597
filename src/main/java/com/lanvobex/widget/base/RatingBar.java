/*
 * A five-star rating view that draws a filled star drawable once per rated star and an optional
 * empty star drawable for the rest, over a background, and takes its rating from taps, drags, long
 * presses and confirm keys. Touch and key input change rating, animate displayRating through a
 * RatingAnimator, and post the new rating with the enclosing item's id to a message bus. Style
 * states are inflated into RatingState by inflateState; applyState prepares tinted transient
 * drawables and target bounds, onDraw cross-fades old and new by animFraction, and finishState
 * commits or drops them. computeBounds turns gravity, padding and displayRating into background,
 * clip and star origin, kept in restingBounds by updateBounds.
 */
package com.lanvobex.widget.base;

import common.ColorResolver;
import common.ItemHost;
import common.ListHost;
import common.AnimCancelable;
import common.AttrReader;
import common.StyleableAttrs;
import common.ViewAnimatorHolder;
import common.DrawableConstants;
import common.BusMessageTarget;
import common.ViewState;
import common.Drawables;
import common.StatefulView;
import common.RatingState;
import common.RatingAnimator;
import common.EdgeBounds;
import common.RatingView;
import common.RippleStateHandler;
import common.UsbFormatUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.list.PowerList;
import com.lanvobex.widget.player.list.AAItemView;

/**
 * Builds on StatefulView, whose inherited fields state, applying, changed, animFraction and
 * stateId drive the state transition methods below.
 */
public class RatingBar extends StatefulView implements RatingView {

  /**
   * TOUCH_STARTED is set on press and becomes TOUCH_SCROLLING once horizontal travel passes twice
   * the touch slop; TOUCH_LONG_PRESSED comes from performLongClick, so the following release does
   * not set the rating from the finger position.
   */
  private static final int TOUCH_NONE = 0;
  private static final int TOUCH_STARTED = 1;
  private static final int TOUCH_SCROLLING = 2;
  private static final int TOUCH_LONG_PRESSED = 3;

  /**
   * Alpha handed to the ripple handler's animateState: the first on press, the second on release
   * and long press.
   */
  private static final float ANIM_PRESSED_ALPHA = 0.45f;
  private static final float ANIM_RELEASED_ALPHA = 0.2f;

  /**
   * Resource ids read from attributes 9 and 10, zero when absent; notifyRatingChanged looks up the
   * bus by msgBusId and posts under messageId.
   */
  public final int msgBusId;
  public final int messageId;

  /**
   * Either value is -1 when its attribute is missing, until setDrawableBounds replaces it with the
   * intrinsic size of the first star drawable set.
   */
  public int starWidth, starHeight;

  public Drawable starDrawable = null; // Filled star
  public Drawable fillStarDrawable = null; // Tinted replacement for starDrawable while a state is applied
  public Drawable emptyStarDrawable = null; // Empty star, may be null
  public Drawable fillStarTargetDrawable = null; // Tinted replacement for emptyStarDrawable while a state is applied
  public Drawable backgroundDrawable; // Drawn under the stars within the background bounds

  public int starDrawableStateHash; // Used by state/tint appliance when there is actually state
  public int emptyStarDrawableStateHash; // Used by state/tint appliance when there is actually state
  /**
   * Compared with the state's backgroundHash in applyState and onDraw to decide whether a new
   * background must fade in.
   */
  public int backgroundDrawableStateHash;

  /**
   * Number of filled stars drawn, kept within 0..5 by setRatingValue and setRatingFromTouch.
   */
  public int rating;
  public int touchMode = TOUCH_NONE;
  public float touchStartX;
  /**
   * Rating when the finger went down; the release notifies only when the rating differs from it.
   */
  public int ratingAtPress;
  /**
   * Nearest ListHost ancestor found on ACTION_DOWN; later touch events are forwarded to its
   * touchHelper.
   */
  public ListHost listTouchHandler;

  /**
   * Callers pass Math.max(1, rating), so a rating of 0 still lays out and reveals one star width.
   */
  public float displayRating = 1.0f; // Separate rating used to display animation, always != 0

  public RatingAnimator ratingAnimator;
  /**
   * Used by animateRatingTo both as the duration per whole star of distance and as the lower bound
   * passed to RatingAnimator.start.
   */
  public final int minAnimationDuration = 75;

  /**
   * Bounds for the committed gravity and fractional mode; onDraw uses them unless a transition has
   * created workBounds.
   */
  public final EdgeBounds restingBounds = new EdgeBounds("MAIN");

  public int gravity;
  public boolean fractional;
  /**
   * -1 leaves the view's pivot untouched; any other value is a fraction of width or height,
   * applied by updatePivot.
   */
  public float pivotXFraction = -1, pivotYFraction = -1;

  public ColorStateList tintList;

  /**
   * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
   * @param attrs The attributes of the XML tag that is inflating the view.
   */
  public RatingBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Indices below are positions within StyleableAttrs.RatingBar.
    TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.RatingBar, 0, 0);

    // Tint
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      tintList = a.getColorStateList(4);
    } else {
      tintList = ColorResolver.getColorStateList(4, context, a);
    }

    // Tint is read before any drawable so setDrawableState can apply it to the star drawables as
    // they are attached.
    starWidth = a.getDimensionPixelSize(5, -1);
    starHeight = a.getDimensionPixelSize(6, -1);

    // Enabled defaults to true; only an explicit false disables the view.
    if (!a.getBoolean(0, true)) {
      setEnabled(false);
    }

    Drawable d;
    Drawable old;
    d = a.getDrawable(2); // Star
    old = starDrawable;
    // starDrawable is still null here, so old is null; setDrawableBounds fixes the star size from
    // this drawable when no size attribute was given, and setDrawableState attaches and tints it.
    if (d != null && d != old) {
      starDrawable = d;
      Drawable.ConstantState cs = d.getConstantState();
      starDrawableStateHash = cs != null ? cs.hashCode() : 0;
      setDrawableBounds(d, fillStarDrawable);
      setDrawableState(old, d, true);
    }

    d = a.getDrawable(11); // Empty star
    old = emptyStarDrawable;
    if (d != null && d != old) {
      emptyStarDrawable = d;
      Drawable.ConstantState cs = d.getConstantState();
      emptyStarDrawableStateHash = cs != null ? cs.hashCode() : 0;

      // Sized with the same starWidth and starHeight, which the filled star may already have set
      // from its intrinsic size.
      setDrawableBounds(d, fillStarTargetDrawable);
      setDrawableState(old, d, true);
    }

    d = a.getDrawable(3); // Background
    backgroundDrawable = d;
    if (d != null) {
      backgroundDrawableStateHash = d.getConstantState().hashCode();
      // Mutated because onDraw and finishState change its alpha; the background is attached
      // without tint.
      d.mutate();
      if (d instanceof RippleDrawable) {
        AUtils.forceSoftwareRipple((RippleDrawable)d);
      }

      setDrawableState(null, d, false);
    }

    // Keeps the horizontal gravity bits: CENTER (0x11) becomes CENTER_HORIZONTAL (1), RIGHT stays
    // 5, and the default 0 falls to the left-aligned branches.
    gravity = (a.getInteger(1, 0) & 7);

    msgBusId = a.getResourceId(9, 0);
    messageId = a.getResourceId(10, 0);

    fractional = a.getBoolean(12, true);

    // Base and parent base of 1 give the raw fraction, so 50% yields 0.5 and a pivot at half the
    // width; a missing attribute gives -1, the sentinel updatePivot skips.
    pivotXFraction = a.getFraction(7, 1, 1, -1f);
    pivotYFraction = a.getFraction(8, 1, 1, -1f);

    a.recycle();
  }

  @Override
  public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Bounds and pivot depend only on width and height, so an unchanged size needs no recompute.
    if (w == oldw && h == oldh) {
      return;
    }

    updateBounds();
    updatePivot(w, h);
  }

  @Override public final void setPressed(boolean pressed) {
    // A disabled or non-clickable view refuses to become pressed but can still be released.
    if (pressed && (!isEnabled() || !isClickable())) {
      return;
    }
    super.setPressed(pressed);
  }

  /**
   * Pushes the view state to every drawable, transient fills included, so pressed and enabled
   * looks stay in step during a transition.
   */
  @Override public final void drawableStateChanged() {
    super.drawableStateChanged();
    int[] state = getDrawableState();
    Drawable d = starDrawable;
    if (d != null && d.isStateful()) {
      d.setState(state);
    }
    d = fillStarDrawable;
    if (d != null && d.isStateful()) {
      d.setState(state);
    }
    d = emptyStarDrawable;
    if (d != null && d.isStateful()) {
      d.setState(state);
    }
    d = fillStarTargetDrawable;
    if (d != null && d.isStateful()) {
      d.setState(state);
    }
    d = backgroundDrawable;
    if (d != null && d.isStateful()) {
      d.setState(state);
    }
  }

  /**
   * Only the background gets the hotspot, so a ripple starts from the touch point.
   */
  @Override public final void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);
    Drawable d = backgroundDrawable;
    if (d != null) {
      d.setHotspot(x, y);
    }
  }

  public final void updatePivot(int w, int h) {
    if (pivotXFraction != -1) {
      setPivotX(pivotXFraction * w);
    }
    if (pivotYFraction != -1) {
      setPivotY(pivotYFraction * h);
    }
  }

  /**
   * Width is padding plus five stars, height padding plus one star: star 24px with padding 8 and 8
   * measures 8+8+120 = 136 wide; without a star drawable only padding is measured.
   */
  @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();
    int dw = paddingLeft + paddingRight;
    int paddingTop = getPaddingTop();
    int paddingBottom = getPaddingBottom();
    int dh = paddingTop + paddingBottom;

    Drawable d = starDrawable;
    if (d != null) {
      int sw = starWidth > 0 ? starWidth : d.getIntrinsicWidth();
      int sh = starHeight > 0 ? starHeight : d.getIntrinsicHeight();

      dw += sw * 5; // Measure 5 fixed stars
      dh += sh;
    }

    setMeasuredDimension(resolveSizeAndState(dw, widthMeasureSpec, 0), resolveSizeAndState(dh, heightMeasureSpec, 0));
  }

  /**
   * Bounds animated from restingBounds to targetBounds while a state is applied
   */
  public EdgeBounds workBounds, targetBounds;

  @Override public final ViewState newState() {
    return new RatingState();
  }

  /**
   * Reads one style spec into a RatingState from obtainState; attributes that are missing keep the
   * values that state already holds, and gravity and fractional default to the view's current
   * values.
   */
  @Override public final void inflateState(BusMessageTarget defaultMsg, int msgId, AttributeSet attrs, int defStyle, int defStyleRes, int startVisibility, BusMessageTarget t) {
    TypedArray a;

    Context context = getContext();
    a = context.obtainStyledAttributes(attrs, StyleableAttrs.RatingBarSpec, defStyle, defStyleRes);

    RatingState rs = (RatingState)obtainState(a, defaultMsg, t, msgId, 1);

    Drawable d = resolveDrawable(a, rs.starDrawable, 2); // Star
    rs.starDrawable = d;
    // FALSE_DRAWABLE marks a missing value, so only a real drawable updates the hash; a
    // ConstantState of null hashes to 0.
    if (d != null && d != DrawableConstants.FALSE_DRAWABLE) {
      Drawable.ConstantState cs = d.getConstantState();
      rs.starHash = cs != null ? cs.hashCode() : 0;
    }

    d = resolveDrawable(a, rs.emptyStarDrawable, 7); // Empty star
    rs.emptyStarDrawable = d;
    if (d != null && d != DrawableConstants.FALSE_DRAWABLE) {
      Drawable.ConstantState cs = d.getConstantState();
      rs.emptyStarHash = cs != null ? cs.hashCode() : 0;
    }

    // Tint
    if (a.hasValue(4)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        rs.tintList = a.getColorStateList(4);
      } else {
        rs.tintList = ColorResolver.getColorStateList(4, context, a);
      }
    }

    // Background
    if (a.hasValue(3)) {
      d = a.getDrawable(3);
      rs.background = d;
      if (d != null) {
        rs.backgroundHash = d.getConstantState().hashCode();
        d.mutate();
        if (d instanceof RippleDrawable) {
          AUtils.forceSoftwareRipple((RippleDrawable)d);
        }
      }
    }

    // Same horizontal gravity mask as in the constructor.
    rs.gravity = (a.getInteger(0, gravity) & 7);
    rs.fractional = a.getBoolean(8, fractional);

    rs.pivotX = a.getFraction(5, 1, 1, -1f);
    rs.pivotY = a.getFraction(6, 1, 1, -1f);

    a.recycle();
  }

  /**
   * Prepares a transition to the target state: leftover transient drawables are detached, tinted
   * replacements are built for the star and empty star, and background, gravity and fractional
   * differences are flagged as changed. animFraction is reset to 0 so drawing starts from the old
   * look; on a layout change workBounds and targetBounds start as copies of restingBounds, and
   * onLayout then fills targetBounds for the new gravity.
   */
  @Override public final void applyState(BusMessageTarget t, int animator, boolean force) {
    super.applyState(t, animator, force);

    RatingState ns = (RatingState)t.targetState;
    if (ns == null) {
      return;
    }

    applying = true;

    int[] state = getDrawableState();

    Drawable dueToColorChangedDrawable = null;
    Drawable dueToColorChangedEmptyDrawable = null;

    Drawable d;
    d = fillStarDrawable;
    if (d != null) {
      // Detached so transient drawables from an earlier transition can no longer invalidate this
      // view.
      d.setCallback(null);
      d = null;
    }

    d = fillStarTargetDrawable;
    if (d != null) {
      d.setCallback(null);
      d = null;
    }

    d = starDrawable;
    if (d != null) {
      dueToColorChangedDrawable = tintDrawableForState(d, starDrawableStateHash, ns.starDrawable, ns.starHash, ns, force, state);
      if (dueToColorChangedDrawable != null) {
        changed = true;
      }
    }

    d = emptyStarDrawable;
    if (d != null) {
      dueToColorChangedEmptyDrawable = tintDrawableForState(d, emptyStarDrawableStateHash, ns.emptyStarDrawable, ns.emptyStarHash, ns, force, state);
      if (dueToColorChangedEmptyDrawable != null) {
        changed = true;
      }
    }

    // Transient drawables shown while the state is applied
    fillStarDrawable = dueToColorChangedDrawable;
    fillStarTargetDrawable = dueToColorChangedEmptyDrawable;

    if (ns.backgroundHash != backgroundDrawableStateHash) {
      changed = true;
    }

    animFraction = 0;

    // Gravity or fractional mode changes: prepare bounds for animation
    if (gravity != ns.gravity || fractional != ns.fractional) {
      changed = true;

      EdgeBounds b = restingBounds;
      workBounds = new EdgeBounds("WORK", b);
      targetBounds = new EdgeBounds("TARG", b);
    }

    applying = false;
  }

  /**
   * Tints original non-changing non-transient drawable for state, to be set as fill drawable
   */
  public final Drawable tintDrawableForState(Drawable drawableOriginal, int drawableStateHash, Drawable drawableToTint, int stateHash, RatingState ns, boolean force, int[] state) {
    if (drawableToTint == Drawables.EMPTY || drawableToTint == null) {
      ColorStateList sl = ns.tintList;
      if (sl != null && sl != tintList) {
        Drawable drawable;
        if (force) {
          drawable = drawableOriginal.mutate();
        } else {
          drawable = drawableOriginal.getConstantState().newDrawable(getResources()).mutate();
          drawableOriginal.mutate(); // Disconnect from the old drawable
        }

        drawable.setBounds(drawableOriginal.getBounds());
        drawable.setTintList(ns.tintList);
        drawable.setState(state);
        AUtils.jumpToCurrentState(drawable);

        drawable.setCallback(this);

        return drawable;
      }

    } else {
      ColorStateList sl = ns.tintList;
      if (sl == null) {
        sl = tintList;
      }

      // Tint lists are compared by reference, so an equal list loaded separately counts as a
      // change.
      if (sl != tintList || drawableStateHash != stateHash) {
        if (sl != null) { // Is tinting
          if (force) {
            drawableToTint.mutate();
          } else if (drawableToTint == drawableOriginal) {
            drawableToTint = drawableToTint.getConstantState().newDrawable(getResources()).mutate();
          }

          drawableToTint.setTintList(sl);
          // Marks the drawable as retinted so the block below returns it even when the hashes
          // match.
          stateHash = -1;
        }

        if (stateHash != drawableStateHash) {
          drawableToTint.setState(state);
          AUtils.jumpToCurrentState(drawableToTint);
          drawableToTint.setBounds(drawableOriginal.getBounds());

          drawableToTint.setCallback(this);
          drawableOriginal.mutate();
          return drawableToTint;
        }
      }
    }

    return null;
  }

  /**
   * Ends a transition. On success the transient drawables become the permanent ones at full alpha
   * with the state's hashes, and tint list, background, layout mode and pivots are taken from the
   * state. On failure the transient drawables are detached and the old ones restored to full
   * alpha. In both cases the transient fields and bounds are cleared before the superclass
   * finishes.
   */
  @Override public final void finishState(BusMessageTarget t, boolean success, int animator, int goneFlags) {
    RatingState ns = (RatingState)state;
    if (ns == null) {
      return;
    }

    applying = true;

    Drawable da = fillStarDrawable;
    Drawable db = starDrawable;
    Drawable dc = fillStarTargetDrawable;
    Drawable dd = emptyStarDrawable;

    if (success) {
      if (db != null) {
        // When forced, tintDrawableForState may return the original instance itself; then there is
        // nothing to swap and only the alpha is restored.
        if (da != null && da != Drawables.EMPTY && da != db) {
          db.setCallback(null);

          da.setAlpha(255);
          starDrawable = da;
          starDrawableStateHash = ns.starHash;
        } else {
          db.setAlpha(255);
        }
      }

      if (dd != null) {
        if (dc != null && dc != Drawables.EMPTY && dc != dd) {
          dd.setCallback(null);

          dc.setAlpha(255);
          emptyStarDrawable = dc;
          emptyStarDrawableStateHash = ns.emptyStarHash;
        } else {
          dd.setAlpha(255);
        }
      }

      // Replaced even with null, so later setDrawableState calls use the state's tint.
      tintList = ns.tintList;

      Drawable bg = ns.background;
      // Detaches the old background and attaches the new one untinted.
      setDrawableState(backgroundDrawable, bg, false);

      backgroundDrawable = bg;
      backgroundDrawableStateHash = ns.backgroundHash;
      if (bg != null) {
        bg.setAlpha(255);
      }

      if (gravity != ns.gravity || fractional != ns.fractional) {
        gravity = ns.gravity;
        fractional = ns.fractional;

        EdgeBounds b2 = targetBounds;
        if (b2 != null) {
          EdgeBounds b = restingBounds;
          // Starts from the animated end position; updateBounds then recomputes restingBounds with
          // the new gravity and the current displayRating.
          b.bgLeft = b2.bgLeft;
          b.bgRight = b2.bgRight;
          b.clipLeft = b2.clipLeft;
          b.clipRight = b2.clipRight;
          b.starsX = b2.starsX;
        }
        updateBounds();
      }

      if (pivotXFraction != ns.pivotX || pivotYFraction != ns.pivotY) {
        pivotXFraction = ns.pivotX;
        pivotYFraction = ns.pivotY;
        updatePivot(getWidth(), getHeight());
      }

    } else {
      if (da != null && da != db) {
        da.setCallback(null);
      }

      if (dc != null && dc != dd) {
        dc.setCallback(null);
      }

      if (db != null) {
        db.setAlpha(255);
      }

      if (dd != null) {
        dd.setAlpha(255);
      }

      if (backgroundDrawable != null) {
        backgroundDrawable.setAlpha(255);
      }
    }

    applying = false;

    fillStarDrawable = fillStarTargetDrawable = null;

    workBounds = targetBounds = null;

    super.finishState(t, success, animator, goneFlags);

    invalidate();
  }

  /**
   * Copies every RatingState field; drawables and tint lists are shared references, not
   * duplicated.
   */
  @Override public final void copyState(ViewState to, ViewState from) {
    to.id = from.id;

    RatingState tr = (RatingState)to;
    RatingState fr = (RatingState)from;

    tr.id = fr.id;
    tr.tintList = fr.tintList;
    tr.starDrawable = fr.starDrawable;
    tr.starHash = fr.starHash;
    tr.emptyStarDrawable = fr.emptyStarDrawable;
    tr.emptyStarHash = fr.emptyStarHash;
    tr.background = fr.background;
    tr.backgroundHash = fr.backgroundHash;
    tr.gravity = fr.gravity;
    tr.fractional = fr.fractional;
    tr.pivotY = fr.pivotY;
    tr.pivotX = fr.pivotX;
  }

  /**
   * Moves workBounds from restingBounds toward targetBounds by animFraction; only runs between
   * applyState and finishState, when both bounds exist.
   */
  @Override public final void interpolateState(BusMessageTarget t, float f) {
    super.interpolateState(t, f);

    // Interpolate bounds
    EdgeBounds b = workBounds;
    EdgeBounds t2 = targetBounds;
    if (b != null && t2 != null) {
      float ff = animFraction;
      EdgeBounds d = restingBounds;
      b.bgLeft = Utils.lerpInt(d.bgLeft, t2.bgLeft, ff);
      b.bgRight = Utils.lerpInt(d.bgRight, t2.bgRight, ff);
      b.clipLeft = Utils.lerp(animFraction, d.clipLeft, t2.clipLeft);
      b.clipRight = Utils.lerp(animFraction, d.clipRight, t2.clipRight);
      b.starsX = Utils.lerp(animFraction, d.starsX, t2.starsX);
    }
  }

  /**
   * Snapshot of the committed look, holding the same fields copyState copies.
   */
  @Override public final ViewState saveState() {
    RatingState s = new RatingState();
    s.id = stateId;
    s.tintList = tintList;
    s.starDrawable = starDrawable;
    s.starHash = starDrawableStateHash;
    s.emptyStarDrawable = emptyStarDrawable;
    s.emptyStarHash = emptyStarDrawableStateHash;
    s.background = backgroundDrawable;
    s.backgroundHash = backgroundDrawableStateHash;
    s.gravity = gravity;
    s.fractional = fractional;
    s.pivotY = pivotYFraction;
    s.pivotX = pivotXFraction;
    return s;
  }

  /**
   * Draws the background, then the stars clipped to clipLeft..clipRight and translated to starsX:
   * rating filled stars, then 5 - rating empty stars, each one dx further. During a transition new
   * drawables get alpha1 and old ones 255 - alpha1, so they cross-fade.
   */
  @Override public final void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int height = getHeight();

    canvas.save();

    RatingState state = (RatingState)this.state;
    Drawable d = starDrawable, target = emptyStarDrawable;
    Drawable background = backgroundDrawable;

    EdgeBounds bounds = restingBounds;
    int alpha1 = 0, alpha2 = 255;

    if (state != null) {
      applying = true;

      EdgeBounds b = workBounds;
      if (b != null) {
        bounds = b;
      }

      // Rounded fraction as alpha: animFraction 0.5 gives (int)128.0 = 128, leaving 127 for the
      // old drawables.
      alpha1 = (int)(animFraction * 255 + 0.5f);
      int backgroundAlpha = 255;

      // A changed background fades in over the old one
      Drawable bg = state.background;
      // A changed background is drawn first, under the old one, fading in while the old one fades
      // out.
      if (state.backgroundHash != backgroundDrawableStateHash) {
        if (bg != null) {
          bg.setBounds(bounds.bgLeft, 0, bounds.bgRight, getHeight());
          bg.setAlpha(alpha1);
          bg.draw(canvas);
        }
        backgroundAlpha = 255 - alpha1;
      }

      if (background != null) {
        background.setAlpha(backgroundAlpha);
      }

      applying = false;
      alpha2 = 255 - alpha1;
    }

    if (background != null) {
      applying = true;

      background.setBounds(bounds.bgLeft, 0, bounds.bgRight, getHeight());

      applying = false;

      background.draw(canvas);
    }

    if (d != null) {
      EdgeBounds b = bounds;

      // Centers the stars vertically: height 40 and star height 24 give dy 8.
      int dy = (height - starHeight) / 2;
      // With right gravity starsX is the rightmost star slot and each step moves one star left, so
      // filled stars begin at the right edge.
      int dx = gravity != Gravity.RIGHT ? starWidth : -starWidth;

      // In fractional mode the clip width is displayRating * starWidth, so with stars 20px wide a
      // displayRating of 2.5 shows 50px.
      canvas.clipRect(b.clipLeft, 0, b.clipRight, getHeight());
      canvas.translate(b.starsX, dy);

      Drawable fill = fillStarDrawable;
      Drawable filltarget = fillStarTargetDrawable;

      if (state != null && fill != null) {
        applying = true;
        fill.setAlpha(alpha1);
        d.setAlpha(alpha2);

        if (filltarget != null) {
          filltarget.setAlpha(alpha1);
        }

        if (target != null) {
          target.setAlpha(alpha2);
        }
        applying = false;

        // The transient stars are drawn inside a save and restore so the regular stars below start
        // from the same origin.
        Canvas saveCanvas = canvas;
        saveCanvas.save();
        for (int i = 0; i < rating; i++) {
          fill.draw(canvas);
          canvas.translate(dx, 0);
        }

        if (filltarget != null) {
          for (int i = rating; i < 5; i++) {
            filltarget.draw(canvas);
            canvas.translate(dx, 0);
          }
        }
        saveCanvas.restore();
      }

      for (int i = 0; i < rating; i++) {
        d.draw(canvas);
        canvas.translate(dx, 0);
      }

      if (target != null) {
        for (int i = rating; i < 5; i++) {
          target.draw(canvas);
          canvas.translate(dx, 0);
        }
      }
    }

    canvas.restore();
  }

  @Override public final void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();

    Drawable d;
    d = starDrawable;
    if (d != null) {
      AUtils.jumpToCurrentState(d);
    }
    d = fillStarDrawable;
    if (d != null) {
      AUtils.jumpToCurrentState(d);
    }
    d = emptyStarDrawable;
    if (d != null) {
      AUtils.jumpToCurrentState(d);
    }
    d = fillStarTargetDrawable;
    if (d != null) {
      AUtils.jumpToCurrentState(d);
    }
    d = backgroundDrawable;
    if (d != null) {
      AUtils.jumpToCurrentState(d);
    }
  }

  /**
   * Accepts any of the five drawables except the FALSE_DRAWABLE marker, so their invalidations and
   * scheduled frames reach this view.
   */
  @Override public final boolean verifyDrawable(Drawable who) {
    return who != DrawableConstants.FALSE_DRAWABLE && (who == starDrawable || who == fillStarDrawable || who == emptyStarDrawable || who == fillStarTargetDrawable || who == backgroundDrawable) || super.verifyDrawable(who);
  }

  /**
   * Stops a running rating animation when the view leaves the window.
   */
  @Override public final void onDetachedFromWindow() {
    AnimCancelable a = ratingAnimator;
    if (a != null) {
      a.cancel();
    }

    super.onDetachedFromWindow();
  }

  @Override public final void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Stars are visible only when the changed view and this view are both VISIBLE.
    boolean startTasks = visibility == View.VISIBLE && getVisibility() == View.VISIBLE;
    Drawable d = starDrawable;
    if (d != null) {
      d.setVisible(startTasks, false);
    }

    d = emptyStarDrawable;
    if (d != null) {
      d.setVisible(startTasks, false);
    }
  }

  /**
   * Press animates displayRating to 5 and records the start position and rating; moves past twice
   * the touch slop switch to live dragging, which cancels the long press. Release or cancel sets
   * the rating from a tap that never dragged (on release only), notifies if the rating changed,
   * and animates back to max(1, rating). Every handled action returns true.
   */
  @Override public final boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled() || !isClickable()) {
      return false;
    }

    final int action = event.getActionMasked();
    int[] animState = ViewAnimatorHolder.TMP_STATE;
    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
      ListHost lh = listTouchHandler;
      if (lh != null) {
        ((PowerList)lh).touchHelper.onChildTouch(event, false);
      }

      if (touchMode != TOUCH_NONE) {
        // Only a tap still in TOUCH_STARTED takes the rating from the release point; a drag
        // already set it and a long press toggled it.
        if (touchMode == TOUCH_STARTED && action == MotionEvent.ACTION_UP) {
          setRatingFromTouch(event.getX(), false);
        }

        drawableHotspotChanged(event.getX(), event.getY());
        super.setPressed(false);
        if (ratingAtPress != rating) {
          notifyRatingChanged();
        }
        touchMode = TOUCH_NONE;
        animateRatingTo(Math.max(1, rating));

        ViewAnimatorHolder avh = UsbFormatUtils.getAnimatorHolder(this);
        if (avh != null) {
          animState[0] = 0;
          animState[1] = 0;
          ((RippleStateHandler)avh).animateState(this, animState, ANIM_RELEASED_ALPHA);
        }
      }

      super.onTouchEvent(event);
      return true;

    } else if (action == MotionEvent.ACTION_DOWN) {
      listTouchHandler = (ListHost)AUtils.findParentOfClass(this, ListHost.class, null);
      if (listTouchHandler != null) {
        ((PowerList)listTouchHandler).touchHelper.onChildTouch(event, true);
      } else {
        // With no list to coordinate with, the parent is told not to intercept, so moves stay with
        // this view.
        getParent().requestDisallowInterceptTouchEvent(true);
      }
      drawableHotspotChanged(event.getX(), event.getY());
      setPressed(true);
      touchStartX = event.getX();
      touchMode = TOUCH_STARTED;
      ratingAtPress = rating;
      // Animating to 5 widens the fractional clip to all five stars while the finger is down.
      animateRatingTo(5);

      ViewAnimatorHolder avh = UsbFormatUtils.getAnimatorHolder(this);
      if (avh != null) {
        animState[0] = R.id.anim_ratingbar_pressed;
        animState[1] = 0;
        ((RippleStateHandler)avh).animateState(this, animState, ANIM_PRESSED_ALPHA);
      }

      super.onTouchEvent(event);
      return true;

    } else if (action == MotionEvent.ACTION_MOVE) {
      // With a scaled touch slop of 8px the drag starts after more than 16px of horizontal travel.
      if (touchMode == TOUCH_STARTED && Math.abs(touchStartX - event.getX()) > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2) {
        touchMode = TOUCH_SCROLLING;
        cancelLongPress();
      }

      if (touchMode == TOUCH_SCROLLING) {
        setRatingFromTouch(event.getX(), true);
      }

      return true;
    }

    return super.onTouchEvent(event);
  }

  @Override public final boolean onKeyUp(int keyCode, KeyEvent event) {
    // Each confirm key adds one star and wraps 5 to 0, then notifies.
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE
        || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      // Cycle through 0..5 stars
      int next = rating + 1;
      setRatingValue(next > 5 ? 0 : next, true);
      notifyRatingChanged();
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    ViewState s = this.state;
    if (s instanceof RatingState) {
      RatingState ns = (RatingState)s;
      EdgeBounds b = targetBounds;
      if (b != null) {
        // Lays out the transition's end position with the state's gravity and fractional mode at
        // the new width.
        computeBounds(right - left, ns.gravity, b, ns.fractional);
      }
    }
  }

  /**
   * Computes bounds from displayRating when fractional, otherwise for all 5 stars
   */
  public final void computeBounds(int width, int ngravity, EdgeBounds b, boolean nfractional) {
    if (nfractional) {
      int width2 = getPaddingLeft() + Math.round(displayRating * starWidth) + getPaddingRight();
      switch (ngravity) {
        case Gravity.CENTER_HORIZONTAL:
          b.bgLeft = (getWidth() - width2) / 2;
          b.bgRight = b.bgLeft + width2;
          break;
        case Gravity.RIGHT:
          b.bgLeft = width - width2;
          b.bgRight = width;
          break;
        default: // Left
          b.bgLeft = 0;
          b.bgRight = width2;
      }

    } else {
      b.bgLeft = 0;
      b.bgRight = getPaddingLeft() + starWidth * 5 + getPaddingRight();
    }

    float width3 = displayRating * starWidth, x;
    switch (ngravity) {
      case Gravity.CENTER_HORIZONTAL: {
        // Centered stars start where the visible display width begins, so starsX and clipLeft
        // coincide.
        x = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight() - width3) / 2f;
        b.starsX = x;
        break;
      }
      case Gravity.RIGHT:
        b.starsX = width - getPaddingRight() - starWidth;
        x = 0;
        break;
      default: // Left
        b.starsX = getPaddingLeft();
        x = 0;
    }

    if (nfractional) {
      switch (ngravity) {
        case Gravity.CENTER_HORIZONTAL:
          b.clipLeft = x;
          b.clipRight = x + width3;
          break;
        case Gravity.RIGHT:
          b.clipLeft = getPaddingLeft() + starWidth * 5 - width3;
          b.clipRight = width;
          break;
        default: // Left
          b.clipLeft = getPaddingLeft();
          b.clipRight = getPaddingLeft() + width3;
      }

    } else {
      b.clipLeft = getPaddingLeft();
      b.clipRight = getPaddingLeft() + starWidth * 5;
    }
  }

  /**
   * Maps a touch x to 0..5 stars for the current gravity and clamps the result. Left example,
   * padding 4, star 20px, posX 45: x = 41, 41 / 20 + 1 = 3. Center example, content width 200:
   * starX = 100 - 50 = 50, x 75 gives ceil(1.25) = 2. Does nothing while starWidth is 0 or less.
   */
  public final void setRatingFromTouch(float posX, boolean skipFirst) {
    if (starWidth > 0) {
      int x = (int)(posX - getPaddingLeft() + 0.5f);
      boolean atBorderX;
      int newRating;

      switch (gravity) {
        case Gravity.CENTER_HORIZONTAL: {
          int outerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
          float starX = (outerWidth / 2f) - ((starWidth * 5) / 2f);
          newRating = (int)Math.ceil((x - starX) / (float)starWidth);
          atBorderX = x > starX && x < starX + (starWidth / 2f);
          break;
        }
        case Gravity.RIGHT:
          // Position relative to the left edge of the five right-aligned stars.
          x = (int)(posX - (getWidth() - getPaddingRight() - starWidth * 5) + 0.5f);
          // Stars fill from the right: with 20px stars x = 95 gives 5 - 4 = 1 and x = 10 gives 5.
          newRating = 5 - (x / starWidth);
          // True in the outer half of the rightmost star, the one that holds the first rated star
          // under right gravity.
          atBorderX = x > (starWidth * 5) - (starWidth / 2);
          break;
        default:
          newRating = (x / starWidth) + 1;
          atBorderX = x < starWidth / 2;
          break;
      }

      newRating = newRating < 0 ? 0 : newRating > 5 ? 5 : newRating;

      // While dragging (skipFirst), star 1 gives 0 in the outer half of the first star and 1
      // elsewhere; on a tap, star 1 clears an existing rating of 1 and sets 1 otherwise.
      if (newRating == 1) { // Swap ratings only on 1 (special case), for other are set directly
        final boolean noHit = skipFirst ? !atBorderX : rating != 1;
        if (noHit) {
          newRating = 1;
        } else {
          newRating = 0;
        }

      } else if (newRating == 0) {
        // Releasing before the first star with no rating gives one star
        newRating = !skipFirst && rating == 0 ? 1 : 0;
      }

      if (newRating != rating) {
        rating = newRating;
        invalidate();
      }
    }
  }

  /**
   * Posts the rating with the enclosing item's id to the bus named by msgBusId; nothing is sent
   * without an ItemHost ancestor or when the id is 0.
   */
  public final void notifyRatingChanged() {
    ItemHost ih = (ItemHost)AUtils.findParentOfClass(this, ItemHost.class, null);
    if (ih != null) {
      long id = ((AAItemView)ih).item.getId();
      if (id != 0) {
        MsgBus m = MsgBusHelper.fromContextOrThrow(getContext(), msgBusId);
        m.post(this, messageId, rating, 0, id);
      }
    }
  }

  /**
   * Detaches old by clearing its callback and unscheduling it, then attaches d with this view as
   * callback, current visibility and drawable state, mutating and tinting it first when tintable
   * and a tint list is set.
   */
  public final void setDrawableState(Drawable old, Drawable d, boolean tintable) {
    if (old != null) {
      old.setCallback(null);
      unscheduleDrawable(old);
    }

    if (d != null) {
      d.setCallback(this);
      d.setVisible(getVisibility() == VISIBLE, false);
      if (tintable) {
        ColorStateList sl = tintList;
        if (sl != null) {
          d.mutate();
          d.setTintList(sl);
        }
      }
      if (d.isStateful()) {
        d.setState(getDrawableState());
      }
    }
  }

  /**
   * Every star sits at 0,0 with the star size; onDraw moves each one into place with translations.
   * The companion drawable, if any, gets the same bounds.
   */
  public final void setDrawableBounds(Drawable d, Drawable drawableToReflectBounds) {
    int sw = starWidth;
    if (sw == -1) {
      sw = d.getIntrinsicWidth();
      starWidth = sw;
    }
    int sh = starHeight;
    if (sh == -1) {
      sh = d.getIntrinsicHeight();
      starHeight = sh;
    }

    applying = true;
    d.setBounds(0, 0, sw, sh);
    if (drawableToReflectBounds != null) {
      drawableToReflectBounds.setBounds(d.getBounds());
    }
    applying = false;
  }

  /**
   * Clamps to 0..5 and stores the rating; the display target is raised to at least 1. Without
   * animation it cancels any running animator and jumps displayRating and bounds directly.
   */
  public final void setRatingValue(int newRating, boolean animate) {
    if (newRating < 0) {
      newRating = 0;
    } else if (newRating > 5) {
      newRating = 5;
    }

    rating = newRating;

    newRating = Math.max(1, newRating);
    if (animate) {
      animateRatingTo(newRating);

    } else {
      AnimCancelable a = ratingAnimator;
      if (a != null) {
        a.cancel();
      }

      displayRating = newRating;
      updateBounds();
      invalidate();
    }
  }

  public final void updateBounds() {
    computeBounds(getWidth(), gravity, restingBounds, fractional);
  }

  /**
   * Starts the animator lazily; later calls skip when already at the value or heading there.
   * Duration is the rounded star distance times minAnimationDuration: 1 to 5 gives (int)4.5 = 4,
   * so 300; 5 to 1 gives (int)3.5 = 3, so 225; never below 75.
   */
  public final void animateRatingTo(int rating) {
    RatingAnimator a = ratingAnimator;
    if (a == null) {
      ratingAnimator = a = new RatingAnimator(this);
      a.interpolator = new AccelerateDecelerateInterpolator();

    } else {
      float s = displayRating;
      float e = rating;
      if (s == e) { // No need to animate
        a.cancel();
        return;
      }

      if (a.isRunning() && a.toValue == e) {
        return;
      }
    }

    a.fromValue = displayRating;
    a.toValue = rating;
    int delta = (int)Math.abs(rating - displayRating + 0.5f);
    delta *= minAnimationDuration;

    a.start(delta >= minAnimationDuration ? delta : minAnimationDuration);
  }

  /**
   * A negative rating shows 0 stars and disables input; any other value is clamped and re-enables
   * it.
   */
  @Override public final void setRating(int rating, boolean animate) {
    if (rating < 0) {
      setRatingValue(0, animate);
      setEnabled(false);
    } else {
      setRatingValue(rating, animate);
      setEnabled(true);
    }
  }

  /**
   * Toggles between 5 and 0: 5 becomes 0, any other rating becomes 5. The mode change stops the
   * release from re-rating, while the release still notifies because ratingAtPress differs.
   */
  @Override public final boolean performLongClick() {
    if (rating == 5) {
      rating = 0;
    } else {
      rating = 5;
    }
    invalidate();

    AttrReader.performFeedback(this, 0);

    touchMode = TOUCH_LONG_PRESSED;
    super.setPressed(false);
    animateRatingTo(Math.max(1, rating));

    ViewAnimatorHolder avh = UsbFormatUtils.getAnimatorHolder(this);
    if (avh != null) {
      int[] state = ViewAnimatorHolder.TMP_STATE;
      state[0] = 0;
      state[1] = 0;
      ((RippleStateHandler)avh).animateState(this, state, ANIM_RELEASED_ALPHA);
    }

    return super.performLongClick();
  }

  /**
   * @return null for an explicitly empty value; the retained drawable or FALSE_DRAWABLE when there is no value
   */
  public static Drawable resolveDrawable(TypedArray a, Drawable retain, int index) {
    Drawable d;
    int t = a.getType(index);
    // An integer value of 0 means no drawable
    if (t >= TypedValue.TYPE_FIRST_INT && t <= TypedValue.TYPE_LAST_INT && a.getInteger(index, 0) == 0) {
      d = null;
      // On v22+ an @empty reference maps to null
    } else if (t == TypedValue.TYPE_NULL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && a.hasValueOrEmpty(index)) {
      d = null;
    } else if (t != TypedValue.TYPE_NULL) {
      d = a.getDrawable(index);
    } else if (retain != null) {
      d = retain;
    } else {
      d = DrawableConstants.FALSE_DRAWABLE;
    }
    return d;
  }
}

/*
 * Turns a drag or tap on an anchor view into transitions of a Scene between a collapsed and an
 * expanded scene. CollapsableHelper owns a CollapsableConfig read from XML attributes. It also
 * owns a CollapsableDragHandler, which maps finger movement to scene scale and picks the end state
 * on release, and a CollapsableTouchHelper, which feeds that handler events in anchor-relative
 * coordinates. The helper itself serves as the drag handler's host, touch target and animation
 * listener. An optional CollapsableCallback overrides the configured scene ids and hears when
 * transitions end. The Scene is only looked up in onViewAttachedToWindow, so drags and clicks
 * before attachment leave the scene alone.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.Animatable;
import unnamed.FlingController;
import unnamed.Scene;
import unnamed.TouchGestureController;
import unnamed.TouchTarget;
import unnamed.UiUtils;

/**
 * Passes itself to its own drag handler as the Animatable host and scene listener, so the choice
 * of scene, the draggable size and the collapse permission all come back to the methods below.
 */
public class CollapsableHelper implements
								View.OnAttachStateChangeListener,
								View.OnTouchListener, Shim.ShimController,
								Animatable,
								Scene.SceneAnimListener,
                                TouchTarget {

  /**
   * Tracks a manual drag and drives the scene transition from it.
   */
  public static final class CollapsableDragHandler implements FlingController {
    /**
     * 0 while no manual drag is active. handleTouch sets 2 or 3 depending on flipped, and
     * onDragMove resets it to 0. Clicks only collapse while this is 0.
     */
    int state;

    /**
     * Raw screen position of the finger when a drag is accepted; only its y is read later, by
     * onTouchEvent.
     */
    @NonNull
    private final PointF touchStart = new PointF();
    /**
     * Anchor height in pixels at drag start; one full height of finger travel moves the scale by
     * 1.
     */
    private float           draggableSize;
    private boolean         reversed;

    /**
     * Scale the drag begins from: the current progress when an unfinished transition is picked up,
     * else 0.
     */
    private float           startScale;
    /**
     * Assigned by the outer helper when its view attaches; handleTouch, onTouchEvent and
     * onDragMove each bail out while it is null.
     */
    @Nullable public Scene           scenes;
    private boolean         canCollapse;
    /** Manual transition listener */
    @Nullable
    private Scene.SceneAnimListener animListener;
    @NonNull
    private final View      anchorView;
    @NonNull
    private Animatable host;
    private boolean flipped;
    @NonNull
    private CollapsableConfig config;

    public CollapsableDragHandler(@NonNull Animatable host, @NonNull View anchorView, @Nullable Scene.SceneAnimListener animListener,
                                  @NonNull CollapsableConfig config) {
      this.animListener = animListener;
      this.anchorView = anchorView;
      this.host = host;
      this.config = config;
      // Vertical drag direction negates the drag delta in onTouchEvent and swaps the fling direction
      // mapping in onDragMove (state 2 instead of 3).
      flipped = this.config.dragDirection == View.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public final void setListener(TouchTarget listener) {
    }

    /**
     * Decides at touch-down whether this gesture becomes a manual collapse. It accepts only when a
     * scene exists, the down point lies inside the anchor's bounds and a target scene can be
     * scrolled to. On acceptance it records the start position, size, starting scale and
     * canCollapse, sets state and tells the host.
     */
    @Override
    public final boolean handleTouch(MotionEvent me, @NonNull PointF downOnWidget, float gestureAbsSlop, float gestureAbsYSlop) {
      boolean handled;
      if(scenes == null) {
        handled = false;
      } else if(downOnWidget.x < 0 || downOnWidget.y < 0 || downOnWidget.x > anchorView.getWidth() || downOnWidget.y > anchorView.getHeight()) {
        handled = false; // Ignore starts outside of the view
      } else {
        // x,y are relative to the view, real coords are in getRawX/Y()
        touchStart.set(me.getRawX(), me.getRawY());

        // onTouchEvent and onDragMove divide by this, so the anchor must have a non-zero height
        // before a drag starts.
        draggableSize = host.getCollapsableDraggableSize();
        int saveManualTransSceneId;
        if(scenes.getState() == 1) { // Ongoing transition - continue it from its current progress
          if(!scenes.canStartTransition()) {
            return false;
          }
          // Resume toward the scene already in transition instead of choosing a new one.
          saveManualTransSceneId = scenes.getSceneMode();

          startScale = scenes.getScale();
          if(startScale >= 1f) { // A finished progress is treated as a fresh start
            startScale = 0f;
          }
        } else {
          startScale = 0f;
          // Idle scene: the host picks the target, or returns Integer.MIN_VALUE when already
          // collapsed, which makes the check below reject the drag.
          saveManualTransSceneId = host.getCollapseSceneForManualTrans(scenes.getSceneMode());
        }

        // Captured once per gesture. onTouchEvent and onDragMove use this snapshot rather than
        // asking again.
        canCollapse = host.canCollapse(true);

        if(saveManualTransSceneId != Integer.MIN_VALUE && scenes.tryScrollTo(saveManualTransSceneId, true)) {
          // A nonzero state marks an active drag, so ACTION_UP and shim clicks don't also
          // collapse. The value tells onDragMove which velocity sign means forward.
          state = flipped ? 2 : 3;

          host.onManualCollapseStarted();

          handled = true;
        } else {
          handled = false;
        }
      }
      return handled;
    }

    /**
     * Scrolls children
     */
    @Override
    public final void onTouchEvent(MotionEvent me, float gestureAbsSlop, float gestureAbsYSlop, @NonNull PointF check) {
      if(scenes == null) {
        host.onManualCollapseEnded(false);
        return;
      }

      // Raw screen y, so the delta doesn't depend on where the anchor is laid out.
      float pos = me.getRawY() - touchStart.y;
      if(flipped) {
        pos = -pos;
      }

      // Example: draggableSize 400, startScale 0, finger 100 px down, unflipped, gives pos 100 and
      // scale 0.25; a 500 px drag gives 1.25.
      float scale = startScale + pos / draggableSize;

      final float elasticBoundFactor = 0.05f; // 5% overscroll at max
      float over = 0;

      if(scale > 1) {
        over = 1 - scale;
      } else if(scale < 0) {
        over = -scale;
      }

      // When collapsing is not allowed, the whole scale counts as overshoot, so every nonzero drag
      // is damped instead of tracking the finger.
      if(!canCollapse) {
        over = scale;
      }

      // Out-of-range values are dampened logarithmically
      if(over != 0) {
        if(!canCollapse) {
          over = (float)Math.log(1 + Math.abs(over) / elasticBoundFactor) * elasticBoundFactor;
          // The sign of the raw scale is kept: 0.25 becomes about 0.09 and -0.25 about -0.09.
          if(scale > 0) {
            scale = over;
          } else {
            scale = -over;
          }
        } else if(scale > 1) {
          over = (float)Math.log(1 + Math.abs(over) / elasticBoundFactor) * elasticBoundFactor;
          scale = 1 + over;
        } else if(scale < 0) {
          over = (float)Math.log(1 + Math.abs(over) / elasticBoundFactor) * elasticBoundFactor;
          scale = -over;
        }
      }

      scenes.setScale(scale);
    }

    @Override
    public final void reset() {
    }

    /**
     * Runs when the finger lifts, with the release velocity. If a transition is under way, it
     * picks the end from a fling beyond config.flingVelocity, or else from progress against
     * thresholdRatioForCommit, and animates there. Otherwise it only reports the end to the host.
     * Either way state returns to 0.
     */
    @Override
    public final void onDragMove(float xVel, float yVel) {
      if(scenes == null) {
        return;
      }

      // With the velocity zeroed, only the commit threshold decides the direction.
      if(reversed || !canCollapse) {
        yVel = 0;
      }

      if(scenes.getState() == 1) {
        float from = scenes.getScale();
        boolean dirTo;
        // State 3: a positive yVel beyond flingVelocity finishes the transition and a negative one
        // reverts it. Example with threshold 0.8 and no fling: progress 0.6 reverts and 0.9
        // finishes.
        if(state == 3) {
          if(yVel < -config.flingVelocity) {
            dirTo = false;
          } else if(yVel > config.flingVelocity) {
            dirTo = true;
          } else { // without fling - go forward if progress is past the commit threshold
            dirTo = from > config.thresholdRatioForCommit;
          }
        } else {
          // Mirror of the branch above, where a positive velocity reverts.
          if(yVel > config.flingVelocity) {
            dirTo = false;
          } else if(yVel < -config.flingVelocity) {
            dirTo = true;
          } else {
            dirTo = from > config.thresholdRatioForCommit;
          }
        }
        // Fling speed as scale per unit time, passed only when going forward. Example: yVel 1200
        // on a 400 px anchor gives 3.
        float pxVel = dirTo ? Math.abs(yVel) / draggableSize : 0f;
        // Duration scales with the distance left to the end point. Example: manualAnimTimeS 0.5
        // reverting from 0.6 gives 0.3 s; finishing from 0.9 gives 0.05 s, which the minimum below
        // then raises.
        float animTimeS = config.manualAnimTimeS;
        if(from < 0) {
          if(dirTo) {
            animTimeS *= (1 - from);
          } else {
            animTimeS *= -from;
          }
        } else if(from > 1) {
          if(dirTo) {
            animTimeS *= (1 - from);
          } else {
            animTimeS *= from;
          }
        } else {
          if(dirTo) {
            animTimeS *= (1 - from);
          } else {
            animTimeS *= from;
          }
        }
        // A quarter of manualAnimTimeS: 0.125 s for the default 0.5 s.
        float minAnimTimeS = .5f * config.manualAnimTimeS / 2;

        if(animTimeS < minAnimTimeS) {
          animTimeS = minAnimTimeS;
        }

        // The host hears about the end before the scene animation is started.
        host.onManualCollapseEnded(true);

        scenes.startSceneTransition(dirTo, pxVel, animTimeS, 3, 0.5F, animListener);
      } else {
        host.onManualCollapseEnded(false);
      }

      // Back to idle, so clicks can collapse again.
      state = 0;
    }

    @Override
    public final void cancel() {
    }

    @Override
    public final void release() {
    }

    public final void setReversed(boolean v) {
      // Stored inverted, checked on release to suppress the fling
      this.reversed = !v;
    }

  }

  public static final class CollapsableTouchHelper extends TouchGestureController {

    @NonNull
    private final TouchTarget target;
    @NonNull
    private final View      anchorView;

    public CollapsableTouchHelper(@NonNull TouchTarget target, @NonNull View anchorView, @NonNull Context ctx,
                                  @NonNull CollapsableDragHandler helper) {
      super(ctx, helper);
      this.target = target;
      this.anchorView = anchorView;
      setOverscroll(this.target);
    }

    @Override
    public final void onReset2() {
    }

    @Override
    public final void endGesture() {
    }

    @Override
    public final void addVelocityMovement(VelocityTracker vt, @NonNull MotionEvent me) {
      // Feeds the tracker screen coordinates so the velocity ignores the view's own position, then
      // restores the event for later consumers.
      float dx = me.getRawX() - me.getX();
      float dy = me.getRawY() - me.getY();
      me.offsetLocation(dx, dy);
      super.addVelocityMovement(vt, me);
      me.offsetLocation(-dx, -dy);
    }

    /**
     * A tap on the shim collapses only when no drag is active; returns whether the click was
     * consumed.
     */
    public final boolean onClickCollapse() {
      boolean intercept;
      CollapsableDragHandler l = (CollapsableDragHandler)host;
      if(l.state == 0) {
        ((Animatable)target).collapseCollapsable(true);
        intercept = true;
      } else {
        intercept = false;
      }
      return intercept;
    }

    /**
     * Rewrites event coordinates to be relative to anchorView before passing down, move, up and
     * cancel to onTouchMove; other actions are skipped. Returns true for every event.
     */
    public final boolean beginTouch(@NonNull MotionEvent me) {
      switch(me.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // Targeted to child, so we must normalize x,y
          float dx = me.getRawX() - me.getX();
          float dy = me.getRawY() - me.getY();
          int sxy[] = UiUtils.sTmpInts2; // Ignores zoom, rotation etc.
          anchorView.getLocationOnScreen(sxy);
          // x becomes x + (rawX - x) - anchorLeft, i.e. rawX minus the anchor's screen x. Example:
          // rawX 300 with the anchor at screen x 100 gives x 200.
          me.offsetLocation(dx - sxy[0], dy - sxy[1]);

          CollapsableDragHandler dragHandler = (CollapsableDragHandler)host;
          // An up with no active drag counts as a tap and collapses, before the up reaches the
          // gesture controller.
          if(me.getActionMasked() == MotionEvent.ACTION_UP) {
            if(dragHandler.state == 0) {
              ((Animatable)target).collapseCollapsable(true);
            }
          }

          onTouchMove(me);
          break;
      }
      return true;
    }
  }

  /**
   * Immutable settings read once from the view's styled attributes, with times converted from ms
   * to seconds.
   */
  public static class CollapsableConfig {
    public final float   animTimeS;
    public final float   animExitTimeS;
    public final float   manualAnimTimeS;
    public final int   dragDirection;
    public final boolean allowScrollDragging;
    public final boolean collapseOnClick;
    public final float thresholdRatioForCommit;
    public final float flingVelocity;
    public final int collapsedSceneId;
    public final int expandedSceneId;

    public CollapsableConfig(Context ctx, AttributeSet attrs) {
      TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.c);

      // Compared with View.SCROLL_AXIS_VERTICAL in the drag handler; the default 1 leaves the drag
      // unflipped.
      dragDirection = a.getInteger(5, 1);

      // Times are given in ms
      int v = a.getInteger(0, 250);
      float animTimeS0, animExitTimeS0, manualAnimTimeMs0;

      // Negative values give 0 s; the 250 ms default gives 0.25 s.
      if(v >= 0) {
        animTimeS0 = (float)v / 1000f;
      } else {
        animTimeS0 = 0f;
      }
      // The default -1 means no separate exit time, so collapse uses animTimeS.
      v = a.getInteger(1, -1);
      if(v >= 0) {
        animExitTimeS0 = (float)v / 1000f;
      } else {
        animExitTimeS0 = animTimeS0;
      }

      v = a.getInteger(2, 500);
      if(v >= 0) {
        manualAnimTimeMs0 = (float)v / 1000f;
      } else {
        manualAnimTimeMs0 = 0f;
      }

      animTimeS = animTimeS0;
      animExitTimeS = animExitTimeS0;
      manualAnimTimeS = manualAnimTimeMs0;

      allowScrollDragging = a.getBoolean(3, true);
      collapseOnClick = a.getBoolean(4, false);

      // Fraction of progress past which a slow release finishes the transition.
      thresholdRatioForCommit = a.getFloat(6, .8f);

      // Read as a dimension, so it is in pixels; 1000 when the attribute is absent.
      flingVelocity = a.getDimensionPixelSize(7, 1000);
      // 0 when unset; a callback's ids take precedence over these wherever both are checked.
      collapsedSceneId = a.getResourceId(8, 0);
      expandedSceneId = a.getResourceId(9, 0);

      // The TypedArray must be recycled after the last read.
      a.recycle();
    }

    @Override
    public String toString() {
      return super.toString() + " animTimeS=" + animTimeS + " animExitTimeS=" + animExitTimeS + " manualAnimTimeS=" + manualAnimTimeS +
             " thresholdRatioForCommit=" + thresholdRatioForCommit
             + " dragDirection=" + dragDirection + " allowScrollDragging=" + allowScrollDragging;
    }
  }

  /**
   * Filled on attach and shared with the drag handler.
   */
  @Nullable
  Scene               scenes;
  @NonNull
  public CollapsableConfig config;
  @NonNull
  private final View anchorView;
  @Nullable
  private CollapsableCallback callback;
  @NonNull
  private CollapsableDragHandler helper;
  @NonNull
  private CollapsableTouchHelper touchHelper;

  /**
   * Builds config first because both helpers need it. The drag handler gets this object as host
   * and animation listener, and the touch helper gets it as target.
   */
  public CollapsableHelper(Context ctx, AttributeSet attrs, @NonNull View anchorView, @Nullable CollapsableCallback callback) {
    config = new CollapsableConfig(ctx, attrs);
    this.anchorView = anchorView;
    helper = new CollapsableDragHandler(this, anchorView, this, config);
    touchHelper = new CollapsableTouchHelper(this, UiUtils.assertNonNull(anchorView), UiUtils.assertNonNull(ctx), helper);
    this.callback = callback;
  }

  @Override
  public void onViewAttachedToWindow(View attachee) {
    // Attachment must come before any touch; a view with no enclosing Scene fails fast here.
    scenes = Scene.SceneFinder.findScene(attachee);
    if(scenes == null) {
      throw new RuntimeException();
    }
    helper.scenes = scenes;
  }

  @Override
  public void onViewDetachedFromWindow(View attachee) {
  }

  @Override
  public boolean onTouch(View v, MotionEvent me) {
    // Any result other than -1, 0 or 1 is treated as impossible and raises AssertionError.
    switch(touchHelper.onTouchMove(me)) {
      case -1:
      case 0:
      case 1:
        return true;
      default:
        throw new AssertionError();
    }
  }

  @Override
  public boolean handleShimOnTouchEvent(MotionEvent me) {
    return touchHelper.beginTouch(me);
  }

  @Override
  public boolean handleShimOnClick(View v) {
    // Click to dismiss
    return touchHelper.onClickCollapse();
  }

  /**
   * Returns true for every input, drag or not.
   */
  @Override
  public boolean canCollapse(boolean drag) {
    if(callback != null) {
    }
    return true;
  }

  /**
   * Animates to the expanded scene, taken from the callback if present, else from config;
   * Integer.MIN_VALUE means no target, and nothing happens.
   */
  public final void expand() {
    if(scenes != null) {
      int destScene;
      final CollapsableCallback callback = this.callback;
      if(callback != null) {
        destScene = callback.getExpandedSceneId();
      } else {
        destScene = config.expandedSceneId;
      }
      if(destScene != Integer.MIN_VALUE) {
        scenes.startFling(destScene, config.animTimeS, false, this);
      }
    }
  }

  /**
   * Moves to the collapsed scene and plays the exit animation with animExitTimeS, unless
   * isCollapsed already holds; the animation starts only if tryScrollTo accepts the target.
   */
  @Override
  public void collapseCollapsable(boolean clicked) {
    if(scenes == null) {
      return;
    }
    final CollapsableCallback callback = this.callback;
    if(!isCollapsed()) {
      int destScene;
      if(callback != null) {
        destScene = callback.getCollapsedSceneId();
      } else {
        destScene = config.collapsedSceneId;
      }
      if(destScene != Integer.MIN_VALUE) {
        if(scenes.tryScrollTo(destScene, false)) {
          scenes.startTransitionAnim(true, config.animExitTimeS, this);
        }
      }
    }
  }

  /**
   * @return true if the current scene is the collapsed one
   */
  public final boolean isCollapsed() {
    // Without a callback it compares the current scene with config.collapsedSceneId; with one it
    // returns callback.isSceneExpanded for that scene. False before attach.
    if(scenes != null) {
      int destScene = scenes.getSceneMode();
      final CollapsableCallback callback = this.callback;
      return (callback == null && destScene == config.collapsedSceneId) ||
             (callback != null && callback.isSceneExpanded(destScene));
    }
    return false;
  }

  /**
   * Target for a drag started from an idle scene; Integer.MIN_VALUE tells handleTouch to decline
   * when already collapsed.
   */
  @Override
  public int getCollapseSceneForManualTrans(int startSceneId) {
    if(!isCollapsed()) {
      final CollapsableCallback callback = this.callback;
      return callback != null ? callback.getCollapsedSceneId() : config.collapsedSceneId;
    } else {
      return Integer.MIN_VALUE;
    }
  }

  @Override
  public int getCollapsableDraggableSize() {
    // 0 before the anchor is laid out.
    return anchorView.getHeight();
  }

  @Override
  public void onManualCollapseStarted() {
  }

  @Override
  public void onManualCollapseEnded(boolean animated) {
  }

  /**
   * Animation callbacks run on the anchor view's animation timing.
   */
  @Override
  public void postOnAnimation(Runnable a) {
    anchorView.postOnAnimation(a);
  }

  @Override
  public boolean removeCallbacks(Runnable a) {
    return anchorView.removeCallbacks(a);
  }

  @Override
  public boolean isTouchAllowed() {
    if(callback != null) {
    }
    return true;
  }

  /**
   * Return true if allow drags/swipes that change state (and their indicators)
   */
  @Override
  public boolean isTouchMoveAllowed() {
    // && binds tighter than ||: the result is true when the current scene is the expanded target
    // in any state, or during a transition (state 1) when the current scene passes the collapsed
    // check.
    int targetScene = config.expandedSceneId;
    final CollapsableCallback callback = this.callback;
    if(callback != null) {
      targetScene = callback.getExpandedSceneId();
    }

    final Scene scenes = this.scenes;
    if(scenes != null) {
      int destScene = scenes.getSceneMode();
      return scenes.getState() == 1 &&
             (callback != null && callback.isSceneExpanded(destScene)
              || (callback == null && destScene == config.collapsedSceneId)
              || destScene == targetScene)
             || destScene == targetScene;
    }
    return false;
  }

  @Override
  public void onSceneTransitionAnimEnded(int sceneId, boolean reversed, boolean aborted) {
    // Exactly one callback fires. expand runs when the ended scene is expanded and the transition
    // wasn't reversed, or is not expanded but was reversed; onCollapsed runs otherwise. Nothing
    // happens without a callback.
    if(callback != null) {
      boolean expanded = callback.isSceneExpanded(sceneId);
      if(!reversed && expanded || reversed && !expanded) {
        callback.expand();
      } else if(!reversed && !expanded || (reversed && expanded)) {
        callback.onCollapsed();
      }
    }
  }

  /**
   * Optional source of scene ids that overrides CollapsableConfig, plus notifications when a
   * transition ends.
   */
  public interface CollapsableCallback {
    int getCollapsedSceneId();

    int getExpandedSceneId();

    boolean isSceneExpanded(int destScene);

    void expand();

    void onCollapsed();
  }

}

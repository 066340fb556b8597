/*
 * Runs a dialog-styled activity as a small state machine over NONE, OPENING, OPENED, HIDING,
 * HIDING_TOAST and HIDDEN, and moves a scene holder on the dialog frame between show and hide
 * scenes to match. The constructor tags the activity's decor view so the static lookups can find
 * this instance; the real setup runs once, on the first attach of the target view. After the frame
 * is laid out, applyLayout replays whatever state was reached meanwhile. Calls such as show,
 * setDialogTitle, showToast and dismissDialog change the state and, once laid out, call
 * transitionTo. Scene results come back through onSceneRequested, which can finish the activity
 * via collapse; a lazily made main-looper handler carries the delayed toast hide.
 */
package com.lanvobex.widget.base;

import support.ActivityHelper;
import shared.BackPressHandler;
import shared.BaseBehavior;
import common.BehaviorCallbacks;
import shared.BehaviorRunnable;
import _u5c5.BehaviorUtils;
import shared.BusMessageTarget;
import misc.DialogCallbacks;
import shared.DialogConfig;
import shared.DialogEvents;
import shared.DialogLayoutHelper;
import shared.DialogTouchHandler;
import shared.DialogTouchListener;
import shared.GestureCallbacks;
import shared.InterceptListener;
import shared.InterceptTouchSupport;
import shared.RippleStateHandler;
import shared.SceneCallbacks;
import common.StyleableAttrs;
import shared.TouchListener;
import shared.UsbFormatUtils;
import shared.ViewAnimatorHolder;
import shared.WindowCallbackWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.AUtils;

public class DialogBehavior extends BaseBehavior implements View.OnAttachStateChangeListener, BehaviorCallbacks, SceneCallbacks, DialogEvents, BackPressHandler,
		TouchListener, View.OnLayoutChangeListener, GestureCallbacks {
	
	// Dialog states
	public static final int NONE = 0;
	/**
	 * isDialogActive counts OPENING through HIDING_TOAST as active; HIDDEN is final, set by
	 * collapse just before the activity finishes, and show, setDialogTitle, dismissDialog and
	 * showToast return early on it.
	 */
	static final int OPENING = 1, OPENED = 2, HIDING = 3, HIDING_TOAST = 4, HIDDEN = 5;
	
	public final DialogConfig config;
	/**
	 * When dimEnabled is false, the activity's transition animation is overridden to none on
	 * attach and again on collapse; transparent makes getHideSceneId(true) return
	 * scene_dialog_out_alt for every active state.
	 */
	public final boolean dimEnabled, transparent;
		
	public ViewGroup dialogFrame;
	public ViewAnimatorHolder scene;
	public DialogLayoutHelper layoutHelper;
	public CharSequence savedTitle;
	
	public boolean animateOnShow = true;
	/**
	 * While set, applyLayout only notifies the activity and skips the state replay; show and
	 * setDialogTitle clear it.
	 */
	public boolean layoutPending;
	/**
	 * laidOut gates every scene transition; before it is true, show only records its animated flag
	 * in animateOnShow for applyLayout to use. attached makes the attach setup run at most once.
	 */
	public boolean laidOut, attached;
	
	public int state = NONE;
	public boolean loading, animating;
	
	
	/**
	 * Created lazily on the main looper; removeCallbacksAndMessages(null) on it drops everything
	 * posted, delayedHide included.
	 */
	public Handler handler;
	public String lastMessage = null;
	public final BehaviorRunnable clearRunnable = new BehaviorRunnable(this, 2);
	
	/**
	 * Posted after hideDelay milliseconds once a toast is up in HIDING_TOAST; showToast overwrites
	 * hideDelay on every call.
	 */
	public final BehaviorRunnable delayedHide = new BehaviorRunnable(this, 3);
	public int hideDelay = 1000;

	
	
	/**
	 * Returns null when the context has no activity or the window has no decor view; otherwise the
	 * lookup goes by the R.id.behavior_dialog tag that the constructor sets.
	 */
	public static DialogBehavior findBehavior(Context context) {
		final Activity a = AUtils.findActivityOrNull(context);
		if(a != null) {
			final View decorView = a.getWindow().getDecorView();
			if(decorView != null) {
				return (DialogBehavior)BehaviorUtils.findBehavior(DialogBehavior.class, decorView, R.id.behavior_dialog);
			}
		}
		return null;
	}
	
	/**
	 * Throws AssertionError instead of returning null, so it suits only callers inside a dialog
	 * activity that already built its behavior.
	 */
	public static DialogBehavior requireBehavior(Context context) {
		final DialogBehavior behavior = findBehavior(context);
		if(behavior == null) {
			throw new AssertionError();
		}
		return behavior;
	}


	public DialogBehavior(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, View targetView) {
		// The base class is handed the activity resolved from the context, while the styled
		// attributes below are read from the context as given.
		super(AUtils.getActivity(context));

		final Activity activity = this.activity;
		final Context dialogContext = context;

		config = new DialogConfig(context, attrs, defStyleAttr, defStyleRes);

		final TypedArray ta = dialogContext.obtainStyledAttributes(StyleableAttrs.dialogAttrs);
		transparent = ta.getBoolean(0, false);
		ta.recycle();

		dimEnabled = AUtils.resolveBooleanFromAttr(dialogContext, android.R.attr.backgroundDimEnabled);
		
		// Setup is deferred to onViewAttachedToWindow because the window callback, dialog frame
		// and scene are only looked up there.
		targetView.addOnAttachStateChangeListener(this);

		final Window window = activity.getWindow();
		
		final View decorView = window.getDecorView();
		if(decorView != null) {
			// The new instance replaces any earlier one under both tags; when an earlier one
			// existed, a BehaviorRunnable with code 0 is posted 100 ms later.
			final Object oldBehavior = decorView.getTag(R.id.behavior_dialog);
			decorView.setTag(R.id.behavior_dialog, this);
			decorView.getTag(R.id.behavior_back_button);
			decorView.setTag(R.id.behavior_back_button, this);
			
			if(oldBehavior != null) {
				decorView.postDelayed(new BehaviorRunnable(this, 0), 100L);
			}
		}
	}
	
	@Override
	public final void onViewDetachedFromWindow(View v) {
	}
	
	/**
	 * Setup order matters: the window callback is wrapped first, then the frame is checked and the
	 * scene fetched, and touch handling is wired before layout is applied, because applyLayout can
	 * start a transition at once. If the frame or scene is missing the activity finishes and no
	 * state changes.
	 */
	@Override
	public final void onViewAttachedToWindow(View v) {
		if(!attached) {
			attached = true;
			
			final Activity activity = this.activity;
			final Window window = activity.getWindow();
			
			final ActivityHelper util = ActivityHelper.getHelper(activity);
			if(util != null) {
				util.attach();
			}
	
			if(!dimEnabled) {
				activity.overridePendingTransition(0, 0);
			}
			
			final ViewGroup decorView = (ViewGroup)window.getDecorView();
			
			window.setCallback(new WindowCallbackWrapper(this, window.getCallback()));
			
			final ViewGroup dialogFrame = (ViewGroup)decorView.findViewById(R.id.dialog_frame);
			// A missing frame also lands here, since instanceof is false for null, so it logs and
			// finishes just as a frame of the wrong type does.
			if(!(dialogFrame instanceof InterceptTouchSupport)) {
				Log.e("DialogHelper", "bad dialog_frame, OnInterceptTouchListenerSupport required dialogFrame="+ dialogFrame, new Exception());
				activity.finish();
				return;
			}
			dialogFrame.setClipToOutline(true);
			this.dialogFrame = dialogFrame;
			
			final ViewAnimatorHolder scene = UsbFormatUtils.getSceneFor(dialogFrame);
			this.scene = scene;

			if(scene == null) {
				activity.finish();
			} else {
				final Shim shim = decorView.findViewById(R.id.dialog_shim);
				shim.clickListener = this;
				
				// Drag handling exists only for a nonzero layoutMode; with mode 0 touchHandler
				// stays null, so a touch down outside dismisses the dialog and back goes straight
				// to dismissDialog.
				if(config.layoutMode != 0) {
					final DialogLayoutHelper helper = layoutHelper = new DialogLayoutHelper(this, dialogFrame, this, config);
					touchHandler = new DialogTouchHandler(this, dialogFrame, helper);
					helper.scene = scene;
					
					((FastLayout)dialogFrame).touchInterceptor = new InterceptListener(20, this);
					dialogFrame.setOnTouchListener(new DialogTouchListener(0, this));
				}
				
				// If the frame is already laid out the state is applied now; otherwise the decor
				// view's next layout change calls onLayoutChange.
				if(dialogFrame.isAttachedToWindow() && dialogFrame.isLaidOut()) {
					laidOut = true;
					applyLayout();
				} else {
					decorView.addOnLayoutChangeListener(this);
				}
				
				register(this);
			}
		}
	}
	
	@Override
	public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Removing the listener first makes this a one-shot, so later relayouts don't replay the
		// state and restart transitions.
		v.removeOnLayoutChangeListener(this);
		laidOut = true;
		applyLayout();
	}
	
	/**
	 * Replays the state after the first layout: NONE and OPENING run show with the stored
	 * animateOnShow; OPENED requests the matching out scene and then animates to
	 * scene_dialog_in_progress; HIDING and HIDING_TOAST do the same and then call finishHide,
	 * which moves to the toast scene; HIDDEN finishes the activity.
	 */
	public final void applyLayout() {
		final Activity activity = this.activity;
		if(activity instanceof DialogCallbacks) {
			((DialogCallbacks)activity).onDialogGotLayout();
		}
		
		if(!layoutPending) {
			final ViewAnimatorHolder scene = this.scene;
			final int state = this.state;
			switch(state) {
			case NONE:
			case OPENING:
				show(animateOnShow);
				return;
			case OPENED:
				if(scene != null) {
					final int sceneId = getHideSceneId(false);
					((RippleStateHandler)scene).requestScene(sceneId);
	
					transitionTo(scene, R.id.scene_dialog_in_progress, true, false, false, true);
				}
				return;
			case HIDING:
			case HIDING_TOAST:
				if(scene != null) {
					final int sceneId = getHideSceneId(false);
					((RippleStateHandler)scene).requestScene(sceneId);
				}
				finishHide(false, state == HIDING_TOAST);
				return;
			case HIDDEN:
				collapse(false);
			}
		}
	}

	/**
	 * NONE maps to scene_dialog_in, OPENING to the loading or plain in scene depending on loading,
	 * OPENED to the progress scene and both hiding states to the toast scene; HIDDEN gives 0.
	 */
	public final int getShowSceneId() {
		final int state = this.state;
		switch(state) {
		case OPENING: 
			return loading? R.id.scene_dialog_in_loading : R.id.scene_dialog_in;
		case OPENED: 
			return R.id.scene_dialog_in_progress;
		case HIDING: 
		case HIDING_TOAST: 
			return R.id.scene_dialog_in_toast;
		case NONE:
			break;
		default:
			return 0;
		}
		return R.id.scene_dialog_in;
	}
	
	@Override
	public final boolean onBackButtonIntercepted2() {
		final Activity activity = this.activity;
		if(activity instanceof DialogCallbacks) {
			((DialogCallbacks)activity).onBackButtonIntercepted();
		}
		dismissDialog(false, true);
		return true;
	}
	
	// ----------------------------------------------------------------------------------------------------------------

	// --- DialogEvents:
	
	@Override
	public final void dismissDialog(boolean normalExitAnimation, boolean animate) {
		// NONE finishes right away because no scene has been shown; HIDDEN is ignored; the active
		// states go on to the checks and the out transition below.
		final int state = this.state;
		switch(state) {
		case NONE:
			collapse(normalExitAnimation);
			return;
		case OPENING:
		case OPENED:
		case HIDING:
		case HIDING_TOAST: break;
		default: return;
		}
		
		if(!canCollapse(normalExitAnimation)) {
			return;
		}
		
		final ViewAnimatorHolder scene = this.scene;
		// Without a scene, or before the first layout, nothing can animate, so the activity
		// finishes directly.
		if(scene == null) {
			collapse(normalExitAnimation);
			return;
		}
		if(!laidOut) {
			collapse(normalExitAnimation);
			return;
		}
		
		final int outSceneId = getHideSceneId(false);
		// If the scene already sits at the out scene, returning avoids restarting the exit
		// transition.
		if(outSceneId == ((RippleStateHandler)scene).currentScene) {
			return; // already transitioning to the out scene
		}
		// Integer.MIN_VALUE is getHideSceneId's result for a state with no out scene, so the
		// activity just finishes.
		if(outSceneId == Integer.MIN_VALUE) {
			collapse(normalExitAnimation);
		} else {
			// The soft keyboard is hidden before the exit animation; any failure is only logged so
			// the dismissal still goes ahead.
			try {
				final Activity activity = this.activity;
				final InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) {
					final View frame = dialogFrame;
					if(frame != null) {
						imm.hideSoftInputFromWindow(frame.getWindowToken(), 0);
					}
				}
			} catch(Throwable e) {
				Log.e("DialogHelper", "", e);
			}
			// collapseOrHide is true here, so the animation targets config.expandedAlpha, and
			// normalExitAnimation becomes the animating flag later passed to collapse.
			transitionTo(scene, outSceneId, true, normalExitAnimation, true, animate);
		}
	}
	
	@Override
	public final boolean isCollapsible() {
		return true;
	}

	@Override
	public final boolean canCollapse(boolean normalExitAnimation) {
		// OPENED refuses a normal exit and otherwise falls through into the shared check. If the
		// scene is already at zero or an out scene and isn't busy, collapse is refused; otherwise
		// the activity's canCollapseDialog decides, or true without one. NONE and HIDDEN give
		// false.
		switch(state) {
		case OPENED:
			if(normalExitAnimation) {
				return false;
			}
		case OPENING:
		case HIDING:
		case HIDING_TOAST: 
			
			final ViewAnimatorHolder scene = this.scene;
			if(scene != null) {
				final RippleStateHandler s = (RippleStateHandler)scene;
				final int currentScene = s.currentScene;
				if(currentScene == 0 || currentScene == R.id._tag_scene_zero 
					|| currentScene == R.id.scene_dialog_out_alt || currentScene == R.id.scene_dialog_out_progress || currentScene == R.id.scene_dialog_out_toast) {
					
					if(!s.busy) {
						return false;
					}
				}
			}
			
			final Activity activity = this.activity;
			if(activity instanceof DialogCallbacks) {
				return ((DialogCallbacks)activity).canCollapseDialog(normalExitAnimation);
			}
			return true;
		case NONE:
			return false;
		default:
			return state != HIDDEN;
		}
	}
	
	@Override
	public final boolean handleBackPressed() {
		// With drag handling the touch handler decides the result. Without it this dismisses with
		// normalExitAnimation true; in OPENED canCollapse(true) is false, so the press is consumed
		// and the dialog stays.
		final DialogTouchHandler touchHandler = this.touchHandler;
		if(touchHandler != null) {
			return touchHandler.handleBack();
		}
		
		dismissDialog(true, true);
		return true;
	}

	@Override
	public final void setAnimating(boolean animating) {
		this.animating = animating;
	}

	@Override
	public final int getDialogHeight() {
		// layoutMode 1 reports the frame's own height, mode 2 its bottom edge in the parent, and
		// every other case, including no frame yet, gives 0.
		final View frame = dialogFrame;
		final DialogConfig config = this.config;
		if(frame != null && config.layoutMode == 1) {
			return frame.getHeight();
		}
		if(frame != null && config.layoutMode == 2) {
			return frame.getBottom();
		}
		return 0;
	}
	
	public final void setTitleRes(int resId) {
		final Activity activity = this.activity;
		final String title = activity.getString(resId);
		setDialogTitle(title);
	}
	
	public final void setDialogTitle(String title) {
		// savedTitle keeps the activity title from before the dialog took over, so show can
		// restore it later; OPENED only swaps the text, because the progress scene is already up.
		cancelPendingHide();
		
		boolean requestScene = false;
		
		final Activity activity = this.activity;
		
		switch(state) {
		// NONE falls through into OPENING on purpose, and also flags that the out scene must be
		// requested before animating in, since nothing has been shown yet.
		case NONE: requestScene = true;
		case OPENING:
			savedTitle = activity.getTitle();
			break;
		case OPENED:
			activity.setTitle(title);
			return;
		case HIDING_TOAST:
			final Handler handler = this.handler;
			if(handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			break;
		case HIDING:
			break;
		default: return;
		}
		
		
		if(state == NONE || state == OPENING) {
			savedTitle = activity.getTitle();
		}

		activity.setTitle(title);
		
		// Every state that reaches here, a pending toast hide included, ends in OPENED; before
		// layout only the state changes and applyLayout plays the transition later.
		state = OPENED;
		layoutPending = false;
		
		if(laidOut) {
			final ViewAnimatorHolder scene = this.scene;
			if(scene != null) {
				if(requestScene) {
					final int sceneId = getHideSceneId(false);
					((RippleStateHandler)scene).requestScene(sceneId);
				}
				
				transitionTo(scene, R.id.scene_dialog_in_progress, true, false, false, true);
			}
		}
	}

	@Override
	public final void onHideStart() {
	}

	/**
	 * alt marks the zero scene and the out scenes. A finished move to one of them finishes the
	 * activity unless the activity's canCollapseDialog vetoes, in which case the scene animates
	 * back to the show scene. Other finished moves, and out moves that are starting, re-arm the
	 * delayed hide while in HIDING_TOAST; a starting move to an in scene posts a BehaviorRunnable
	 * with code 1.
	 */
	@Override
	public final void onSceneRequested(int sceneId, boolean starting, boolean running) {
		final ViewAnimatorHolder scene = this.scene;
		
		if(scene == null) throw new RuntimeException("no scene for dialogFrame="+ dialogFrame);
		
		final boolean alt = sceneId == 0 || sceneId == R.id._tag_scene_zero || sceneId == R.id.scene_dialog_out_alt 
				|| sceneId == R.id.scene_dialog_out_progress || sceneId == R.id.scene_dialog_out_toast;
		
		if(!starting && alt) {
			switch(state) {
			case HIDING:
			case OPENED:
			case OPENING:
			case HIDING_TOAST:
				
				final Activity activity = this.activity;
				if(activity instanceof DialogCallbacks && !((DialogCallbacks)activity).canCollapseDialog(false)) {
					final int showSceneId = getShowSceneId();
					transitionTo(scene, showSceneId, false, false, false, true);
					return;
				}
			}
			collapse(animating);
			return;
		} else if(!starting && !alt || starting && alt) {
			if(state == HIDING_TOAST) {
				Handler handler = this.handler;
				if(handler == null) {
					this.handler = handler = new Handler(Looper.getMainLooper());
				}
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(delayedHide, hideDelay);
			}
		} else if(starting) {
			Handler handler = this.handler;
			if(handler == null) {
				this.handler = handler = new Handler(Looper.getMainLooper());
			}
			handler.post(new BehaviorRunnable(this, 1));
			return;
		}
	}

	@Override
	public final int getOutSceneId(int showSceneId) {
		return getHideSceneId(true);
	}
	
	/**
	 * animating is set from forced and later handed to collapse by onSceneRequested. Without
	 * animation the scene is requested at once and, if that returns true and notify is set,
	 * onSceneRequested runs synchronously as a finished request; otherwise animateTo reports back
	 * only when notify passes this as the listener.
	 */
	public final void transitionTo(ViewAnimatorHolder scene, int sceneId, boolean notify, boolean forced, boolean collapseOrHide, boolean animate) {

		animating = forced;
		if(!animate) {
			boolean b = ((RippleStateHandler)scene).requestScene(sceneId);
			if(b && notify) {
				onSceneRequested(sceneId, false, true);
			}
			return;
		}

		final DialogConfig config = this.config;
		final float targetAlpha = collapseOrHide? config.expandedAlpha : config.collapsedAlpha;
		
		((RippleStateHandler)scene).animateTo(sceneId, targetAlpha, false, notify? this: null);
	}

	/**
	 * State becomes HIDDEN before the callback and finish, so later dismiss, show and toast calls
	 * return early.
	 */
	public final void collapse(boolean animating) {
		this.state = HIDDEN;
		final Activity activity = this.activity;
		if(activity instanceof DialogCallbacks) {
			((DialogCallbacks)activity).onDialogCollapsed(animating);
		}
		activity.finish();
		
		if(!dimEnabled) {
			activity.overridePendingTransition(0, 0);
		}
	}

	/**
	 * The flag chooses scene_dialog_out_alt for a transparent dialog in any active state;
	 * otherwise NONE and OPENING give 0, OPENED gives the progress out scene and the hiding states
	 * the toast out scene. HIDDEN gives Integer.MIN_VALUE. getOutSceneId always passes true.
	 */
	public final int getHideSceneId(boolean showSceneId) {
		final int state = this.state;
		final boolean transparent = this.transparent;
		switch(state) {
			case OPENING:
			case NONE:
				if(transparent && showSceneId) {
					return R.id.scene_dialog_out_alt;
				}
				return 0;
				
			case OPENED:
				if(transparent && showSceneId) {
					return R.id.scene_dialog_out_alt;
				}
				return R.id.scene_dialog_out_progress;
				
			case HIDING:
			case HIDING_TOAST:
				if(transparent && showSceneId) {
					return R.id.scene_dialog_out_alt;
				}
				return R.id.scene_dialog_out_toast;
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Leaving OPENED or a hiding state restores savedTitle and clears it, and HIDING_TOAST also
	 * drops the pending delayed hide; every accepted state then becomes OPENING and animates to
	 * getShowSceneId, or waits for layout.
	 */
	public final void show(boolean animated) {
		cancelPendingHide();
		
		layoutPending = false;
		
		CharSequence newTitle = null;
		final int state = this.state;
		switch(state) {
		case HIDING:
			newTitle = savedTitle;
			savedTitle = null;
			break;
		case OPENED:
			newTitle = savedTitle;
			savedTitle = null;
			break;
		case HIDING_TOAST: 
			final Handler handler = this.handler;
			if(handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			newTitle = savedTitle;
			savedTitle = null;
			break;
		case NONE:
		case OPENING:
			break;
		default: return;
		}
		if(newTitle != null) {
			final Activity a = activity;
			a.setTitle(newTitle);
		}
		
		this.state = OPENING;
		
		final ViewAnimatorHolder scene = this.scene;
		if(scene != null && laidOut) {
			transitionTo(scene, getShowSceneId(), true, false, false, animated);
		} else {
			animateOnShow = animated;
		}
	}
	
	/**
	 * Only a real change acts, and it calls show(true) again so getShowSceneId switches between
	 * scene_dialog_in_loading and scene_dialog_in; in NONE the flag just waits for the first show.
	 */
	public final void setLoading(boolean loading) {
		if(this.loading != loading) {
			this.loading = loading;
			if(this.state != NONE) {
				show(true);
			}
		}
	}

	@Override
	public final boolean isDialogActive() {
		final int state = this.state;
		return state == OPENING || state == OPENED || state == HIDING || state == HIDING_TOAST;
	}


	
	/**
	 * Only clearRunnable is removed here; a posted delayedHide survives, and the callers that need
	 * it gone clear the whole handler instead.
	 */
	public final void cancelPendingHide() {
		final Handler handler = this.handler;
		if(handler != null) {
			handler.removeCallbacks(clearRunnable);
		}
		lastMessage = null;
	}
	
	/**
	 * animate picks HIDING_TOAST over HIDING. When the toast scene is already showing
	 * (focusOrShow) in HIDING_TOAST, only the delayed hide is re-armed; otherwise it transitions
	 * to scene_dialog_in_toast, and onSceneRequested arms the delay once that finishes. Before
	 * layout only the state is stored.
	 */
	public final void finishHide(boolean focusOrShow, boolean animate) {
		final int state = this.state = animate? HIDING_TOAST : HIDING;
		if(laidOut) {
			if(focusOrShow && state == HIDING_TOAST) {
				Handler handler = this.handler;
				if(handler == null) {
					this.handler = handler = new Handler(Looper.getMainLooper());
				}
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(delayedHide, hideDelay);
			} else {
				final ViewAnimatorHolder scene = this.scene;
				if(scene != null) {
					transitionTo(scene, R.id.scene_dialog_in_toast, true, false, false, true);
				}
			}
		}
	}

	@Override
	public final boolean onDialogTouch(MotionEvent event) {
		final DialogTouchHandler touchHandler = this.touchHandler;
		if(touchHandler != null) {
			touchHandler.handleTouch(event);
			return true;
		} else {
			if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				dismissDialog(true, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Non-null only when layoutMode is nonzero; DialogOuterFastLayout also feeds it synthetic
	 * events through downTime and scrollPoint.
	 */
	public DialogTouchHandler touchHandler;

	public long downTime;
	public PointF scrollPoint;
	
	@Override
	public final boolean onFling(float velocityX, float velocityY, boolean waitForDrop) {
		return false;
	}

	@Override
	public final void onFlingEvent(float velocityX, float velocityY, boolean waitForDrop) {
		
	}

	@Override
	public final void onSwipeEnd(float velocityX, float velocityY) {
		
	}
	
	/**
	 * Written by DialogOuterFastLayout during nested scrolls.
	 */
	public boolean nestedScrolling, childScrollable;
	
	public final void showToastResource(int strRes) {
		showToast(0, activity.getText(strRes), null, true, 1000);
	}
	
	public final void showToast(int iconRes, CharSequence title, CharSequence description, boolean focusOrShow, int delayMs) {
		// A delay of zero or less turns off the automatic hide, so the toast stays until another
		// state change.
		if(delayMs <= 0) {
			focusOrShow = false;
		}
		hideDelay = delayMs;
		
		cancelPendingHide();
		
		final int state = this.state;
		final boolean toastShown;
		
		// toastShown is true only when a toast is already up (HIDING or HIDING_TOAST). The
		// content is then replaced without re-animating.
		switch(state) {
		case NONE:
			toastShown = false;
			break;
			
		case OPENING:
			toastShown = false;
			break;
			
		// If loading was on, setLoading(false) runs show(true), which restores the title and moves
		// to OPENING before finishHide overwrites the state.
		case OPENED:
			toastShown = false;
			setLoading(false);
			break;
			
		case HIDING_TOAST:
			final Handler handler = this.handler;
			if(handler != null) {
				handler.removeCallbacksAndMessages(null);
			}
			toastShown = true;
			break;
			
		case HIDING:
			toastShown = true;
			break;
			
		default: return;
		}
	
		final Activity activity = this.activity;
		// Example: showToastResource from OPENED gives a null description, so only the single line
		// shows; finishHide(false, true) sets HIDING_TOAST and animates in, and the scene's
		// arrival posts delayedHide after 1000 ms. A second toast in HIDING_TOAST has toastShown
		// true, so it only re-arms the delay.
		final FastLayout frame = activity.findViewById(R.id.dialog_toast_layout);
		
		final TextView line1 = frame.requireChildById(R.id.dialog_toast_line1),
				line2 = frame.requireChildById(R.id.dialog_toast_line2),
				one = frame.requireChildById(R.id.dialog_toast_line_only_1);

		line1.setMovementMethod(LinkMovementMethod.getInstance());
		line2.setMovementMethod(LinkMovementMethod.getInstance());
		one.setMovementMethod(LinkMovementMethod.getInstance());
		
		// With iconRes 0 the image view keeps whatever drawable it already had.
		if(iconRes != 0) {
			final FastTextView fastTextView = frame.requireChildById(R.id.dialog_toast_img);
			fastTextView.setDrawableResource(iconRes);
		}
		
		// An empty title or description selects the single-line layout, which shows the title
		// alone; both lines are used only when both texts are non-empty.
		if(title == null || title.length() == 0 || description == null || description.length() == 0) {
			line1.setText(null);
			line2.setText(null);
			one.setText(title);
			
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			one.setVisibility(View.VISIBLE);
		} else {
			line1.setText(title);
			line2.setText(description);
			
			line1.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
			one.setVisibility(View.GONE);
			one.setText(null);
		}
		
		finishHide(toastShown, focusOrShow);
	}

	public final void setProgressButton(int iconResourceId, String text, View.OnClickListener listener) {
		final Activity a = activity;
		final FastButton fastButton = a.findViewById(R.id.dialog_progress_button);
		fastButton.setDrawableResource(iconResourceId);
		fastButton.setTextInternal(text);
		fastButton.setOnClickListener(listener);
		
		// The button is shown when it has an icon or any non-null text, empty text included.
		final boolean show = iconResourceId != 0 || text != null;
		Object tag = fastButton.getTag(R.id.scene_dialog_in_progress);
		
		BusMessageTarget button;
		// Visibility goes through a BusMessageTarget registered with the enclosing scene for
		// scene_dialog_in_progress; one found under that tag is reused, otherwise a new one is
		// made and registered, and having no scene throws AssertionError.
		if(tag instanceof BusMessageTarget) {
			button = (BusMessageTarget)tag;
		} else {
			button = new BusMessageTarget(fastButton, true);
			final ViewAnimatorHolder scene = UsbFormatUtils.findSceneFor(fastButton);
			if(scene != null) {
				((RippleStateHandler)scene).registerTarget(button, R.id.scene_dialog_in_progress, 0, null, null, 0, 0);
			} else {
				throw new AssertionError(fastButton);
			}
		}
		button.setVisibility(show? View.VISIBLE : View.GONE);
	}
}

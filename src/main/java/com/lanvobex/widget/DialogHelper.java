/*
 * Runs a dialog-style activity as a state machine over the STATE_* values and maps each state onto
 * a Scene animation. initAfterOnCreate must run once the activity's views exist: it wraps the
 * window callback for the back key and detach, finds dialog_frame and its Scene, and connects the
 * shim and, when dragging is configured, the drag and touch helpers. Until layout has happened,
 * toNormal, toProgress and toToast only change mState and the title, and fromInitialToNormal later
 * plays the matching scene. Every animation goes through animToScene, and
 * onSceneTransitionAnimEnded finishes the activity once a collapsed scene is reached. Nested
 * scroll callbacks turn scrolling into synthetic MotionEvents, so scrolled content can drag the
 * dialog.
 */
package com.lanvobex.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.Animatable;
import unnamed.OnInterceptTouchListener;
import unnamed.OrientationLock;
import unnamed.Scene;
import unnamed.TouchTarget;
import shared.WindowCallbackWrapper;

/**
 * Drives a dialog-like activity through its scenes: normal, progress and toast states, collapsing and finishing.
 */
public class DialogHelper extends BackButtonHelper implements View.OnLayoutChangeListener, Shim.ShimController, Animatable, Scene.SceneAnimListener, TouchTarget {
	/**
	 * The activity whose window, title and finish this helper controls.
	 */
	protected @NonNull final Activity mActivity;
		
	/**
	 * Changed before layout too, so fromInitialToNormal can replay whatever state was requested
	 * early.
	 */
	protected int mState = STATE_INITIAL;
	protected @NonNull CollapsableHelper.CollapsableConfig mCollapsableConfig;
	/**
	 * Set once dialog_frame is laid out, either at once in initAfterOnCreate or in onLayoutChange;
	 * until then no scene animation is started.
	 */
	private boolean mHasLayout;

	// State_initial, roughly means "wait for onCreate", but also - "wait for layout"
	public static final int STATE_INITIAL = 0;
	public static final int STATE_NORMAL = 1;
	public static final int STATE_PROGRESS = 2;
	// toast that stays until collapsed
	public static final int STATE_TOAST = 3;
	// toast that collapses itself after a delay
	public static final int STATE_COLLAPSABLE_TOAST = 4;
	public static final int STATE_FINISHING = 5;

	/**
	 * Title that mProgressDelayed passes to toProgress; clearToProgressDelayed nulls it.
	 */
	protected String mToProgressDelayedTitle;
	/**
	 * Set from styled attributes by DialogBehavior; when true, manual collapse targets
	 * scene_selector in getCollapsedSceneId.
	 */
	protected boolean mDialogAltOutScene;

	/**
	 * Auto-collapse delay for STATE_COLLAPSABLE_TOAST; every toToast call overwrites it.
	 */
	private int mToastAutoCollapseDelayMs = 750;

	/**
	 * Keeps the current state when the layout arrives instead of moving on from the initial state
	 */
	public void keepInitialStateOnLoad() {
		// fromInitialToNormal does nothing while this is set; toNormal clears it.
		mKeepInitialState = true;
	}
	private boolean mKeepInitialState;

	/**
	 * When set, getExpandedSceneId returns scene_loading in STATE_NORMAL.
	 */
	private boolean mTitleLoading;

	/** Whether the last scene animation was manual (finger-driven),
	 * set in {@link #onManualCollapseEnded(boolean)} and {@link #animToScene(Scene, int, boolean, boolean, boolean)},
	 * read in {@link #onSceneTransitionAnimEnded(int, boolean, boolean)}
	 */
	private boolean mLastAnimIsManual;

	/**
	 * Title saved when progress or a toast replaced the normal title; restoreMemorizedNormalTitle
	 * puts it back and nulls it.
	 */
	private @Nullable CharSequence mNormalTitle;

	private @Nullable Scene mScene;
	private @Nullable ViewGroup mDialogFrame;

	/**
	 * Created lazily on the main looper; both the delayed progress switch and the delayed collapse
	 * are posted here.
	 */
	private @Nullable Handler mHandler;

	/**
	 * Non-null only when dragDirection is not 0.
	 */
	@Nullable CollapsableHelper.CollapsableTouchHelper mTouchHandler;

	private @Nullable CollapsableHelper.CollapsableDragHandler mDragger;

	/**
	 * True between onStartNestedScroll and onStopNestedScroll; the frame's intercept and touch
	 * listeners ignore events meanwhile, so only synthetic nested-scroll events drive the drag.
	 */
	boolean mInNestedScroll;

	/**
	 * Position of the synthetic finger; its y moves opposite to each scroll dy.
	 */
	@Nullable PointF mNestedStart;
	/**
	 * Down time shared by every synthetic event of one nested scroll.
	 */
	long mNestedStartTime;
	private boolean mIsNestedReallyScrollable;
	/**
	 * Set when a nested scroll ends; the frame's touch listener clears it on the next ACTION_DOWN.
	 */
	boolean mLastTouchWasNestedScroll;

	/**
	 * Optional interface for the activity; each call is guarded by an instanceof check, so
	 * activities without it get the default behavior.
	 */
	public static interface ActivityCallbacks {
		void onDialogBack();

		void onDialogFinish(boolean triggerEvent);

		boolean isDialogInteractive();

		/**
		 * Called when the scene wants to collapse
		 * @param triggerEvent - whether the collapse is manual
		 * @return true to allow the scene to collapse, false to block
		 */
		boolean canCollapseExternally(boolean triggerEvent);
	}

	/**
	 * Touches no views or window; all wiring waits for initAfterOnCreate.
	 */
	public DialogHelper(@NonNull Activity activity, @NonNull CollapsableHelper.CollapsableConfig conf) {
		mActivity = activity;
		mCollapsableConfig = conf;
	}

	/**
	 * Wires the window callback, the scene and the touch handling
	 */
	public void initAfterOnCreate() {
		Window win = mActivity.getWindow();

		OrientationLock orientationLock = OrientationLock.from(mActivity);
		if (orientationLock != null) {
			// The lock is held for the dialog's life and released in handleOnDetachedFromWindow.
			orientationLock.lock();
		}

		// Disables the window transition, since the scenes do the animating.
		mActivity.overridePendingTransition(0, 0);

		final ViewGroup decor = (ViewGroup)win.getDecorView();
		
		// route back key and detach to the dialog
		win.setCallback(new WindowCallbackWrapper(win.getCallback()) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// Only ACTION_UP of back is handled here; its ACTION_DOWN and every other key go
				// to the wrapped callback.
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					DialogHelper.this.onBackPressed();
					return true;
				}

				return super.dispatchKeyEvent(event);
			}

			@Override
			public void onDetachedFromWindow() {
				// Cleanup runs before the wrapped callback gets the detach.
				handleOnDetachedFromWindow();
				super.onDetachedFromWindow();
			}
		});

		final ViewGroup dialogFrame = (ViewGroup)decor.findViewById(R.id.dialog_frame);
		// A null frame also fails this check and throws.
		if (!(dialogFrame instanceof OnInterceptTouchListener.HasOnInterceptTouchListener)) {
			throw new RuntimeException("bad dialog_frame, OnInterceptTouchListenerSupport required dialogFrame=" + dialogFrame);
		}
		mDialogFrame = dialogFrame;

		Scene scene = Scene.SceneFinder.findSceneInGroup(dialogFrame);
        mScene = scene;
        
        if (scene == null) {
        	mActivity.finish();
        } else {
    		// The shim forwards its clicks and touches to handleShimOnClick and
    		// handleShimOnTouchEvent.
    		Shim shim = (Shim)decor.findViewById(R.id.dialog_frame_shim);
    		shim.setShimController(this);
    		
    		// dragDirection 0 disables dragging; the shim handlers then fall back to
    		// collapseCollapsable(true).
    		if (mCollapsableConfig.dragDirection != 0) {
    			mDragger = new CollapsableHelper.CollapsableDragHandler(this, dialogFrame, this, mCollapsableConfig);
    			mTouchHandler = new CollapsableHelper.CollapsableTouchHelper(this, dialogFrame, mActivity, mDragger);
    			mDragger.scenes = scene;
    			
    			((OnInterceptTouchListener.HasOnInterceptTouchListener)dialogFrame).setOnInterceptTouchListener(new OnInterceptTouchListener() {
					@Override
					public boolean onInterceptTouchEvent(ViewGroup frame, MotionEvent ev) {
						if (!mInNestedScroll && mTouchHandler != null) {
	           				int ret = mTouchHandler.onTouchMove(ev);
	       					// Takes the gesture away from child views only when the touch helper
	       					// returns 1.
	       					return ret == 1;
						}
						return false;
					}
				});
    			dialogFrame.setOnTouchListener(new View.OnTouchListener() {
					@Override
					@SuppressLint("ClickableViewAccessibility")
					public boolean onTouch(View v, MotionEvent ev) {
						if (!mInNestedScroll && mTouchHandler != null) {
							switch (ev.getAction()) {
							case MotionEvent.ACTION_DOWN:
								mLastTouchWasNestedScroll = false;
								// ACTION_DOWN is consumed so the moves that follow come here, but
								// it is not passed to onTouchMove.
								return true;
							default:
								mTouchHandler.onTouchMove(ev);
								return true;
							}
						}
						return false;
					}
				});
    		}
    		
			// If the frame is already laid out, the state is applied now; otherwise it waits for
			// the decor's next layout pass.
			if (dialogFrame.isAttachedToWindow() && dialogFrame.isLaidOut()) {
				mHasLayout = true;
				fromInitialToNormal();
			} else {
				decor.addOnLayoutChangeListener(this);
			}
        }
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// One-shot: removing the listener keeps later layout changes from replaying the state.
		v.removeOnLayoutChangeListener(this);
		mHasLayout = true;
		fromInitialToNormal();
	}

	/**
	 * Returns the current state of the dialog, one of the STATE_* values
	 */
	public int getState() {
		return mState;
	}
	/**
	 * Plays the scene for the state requested before layout; for example toProgress called before
	 * layout leaves STATE_PROGRESS, and here toProgressScene(true) animates to scene_progress.
	 */
	private void fromInitialToNormal() {
		if (!mKeepInitialState) {
			Scene scene = mScene;
			switch (mState) {
			case STATE_INITIAL:
			case STATE_NORMAL:
				toNormal();
				break;

			case STATE_PROGRESS:
				toProgressScene(true);
				break;

			case STATE_TOAST:
			case STATE_COLLAPSABLE_TOAST:
				boolean collapsable = mState == STATE_COLLAPSABLE_TOAST;
				if (scene != null) {
					scene.canHandleKey(getCollapsedSceneId(false));
				}
				// With toEnsureAutoCollapse false this always animates to scene_toast.
				toToastScene(false, collapsable);
				break;

			case STATE_FINISHING:
				finishActivity(false); 
				break;
			}
		}
	}

	protected void handleOnDetachedFromWindow() {
		// Cancels pending handler posts, resets the touch helper and releases the orientation lock
		// taken in initAfterOnCreate.
		cancelDelayedCollapse();
		
		if (mTouchHandler != null) {
			mTouchHandler.onReset();
		}
		
		OrientationLock orientationLock = OrientationLock.from(mActivity);
		if (orientationLock != null) {
			orientationLock.unlock();
		}
	}
	
	@Override
	public void postOnAnimation(Runnable aRunnable) {
		// Does nothing until initAfterOnCreate has found the frame.
		if (mDialogFrame != null) {
			mDialogFrame.postOnAnimation(aRunnable);
		}
	}

	@Override
	public boolean removeCallbacks(Runnable aRunnable) {
		return mDialogFrame != null ? mDialogFrame.removeCallbacks(aRunnable) : false;
	}

	@Override
	public void onManualCollapseStarted() {
	}

	/** 
	 * Remembers whether the last collapse animation was manual, used in {@link #onSceneTransitionAnimEnded(int, boolean, boolean)}
	 */
	@Override
	public void onManualCollapseEnded(boolean triggerLabel) {
		mLastAnimIsManual = triggerLabel;
	}

	/**
	 * Whether the dialog may collapse now. While already resting in a collapsed scene it can't.
	 *
	 * @param manual - collapsing initiated by a touch event
	 */
	@Override
	public boolean canCollapse(boolean manual) {
		switch (mState) {
			case STATE_INITIAL:
			case STATE_FINISHING:
				return false;

			case STATE_COLLAPSABLE_TOAST:
			case STATE_TOAST:
			case STATE_NORMAL:
				break;

			case STATE_PROGRESS:
				if (manual) {
					// no manual collapse while in progress
					return false;
				}
				break;

			default:
				// Any value outside the STATE_* set allows collapse.
				return true;
		}
		Scene scene = mScene;
		// Collapse is allowed when there is no scene, when the scene is not resting in a collapsed
		// mode, or while it is in transition, and then the activity may still veto; for example
		// STATE_TOAST resting in scene_toast_b returns false.
		if (scene == null || !isCollapsedScene(scene.getSceneMode()) || scene.isInTransition()) {
			return canCollapseByExternalLogic(manual);
		}
		return false;
	}
	
	/**
	 * Lets the activity block the collapse, if it implements {@link ActivityCallbacks}
	 */
	private boolean canCollapseByExternalLogic(boolean manual) {
		if (mActivity instanceof ActivityCallbacks) {
			return ((ActivityCallbacks)mActivity).canCollapseExternally(manual);
		}
		// Without ActivityCallbacks, collapse is always allowed.
		return true;
	}

	/** switches title loading on/off, moving the dialog to normal state unless it is still initial */
	public void setTitleLoading(boolean loading) {
		if (mTitleLoading != loading) {
			mTitleLoading = loading;
			// The change is ignored for the scene while initial; fromInitialToNormal applies it
			// later.
			if (mState != STATE_INITIAL) {
				toNormal();
			}
		}
	}

	/**
	 * Saves the current title only when leaving INITIAL or NORMAL, so a second replacement, such
	 * as a new progress title, keeps the original normal title.
	 */
	private void setTitleMemorizeNormal(CharSequence title) {
		switch (mState) {
		case STATE_INITIAL:
		case STATE_NORMAL:
			mNormalTitle = mActivity.getTitle();
			break;
		}
		mActivity.setTitle(title);
	}

	private void restoreMemorizedNormalTitle() {
		if (mNormalTitle != null) {
			mActivity.setTitle(mNormalTitle);
			mNormalTitle = null;
		}
	}

	/**
	 * Returns from progress or a toast to STATE_NORMAL, restoring the saved title; in
	 * STATE_FINISHING nothing changes. Before layout only the state changes.
	 */
	public void toNormal() {
		clearToProgressDelayed();
		mKeepInitialState = false;
		switch (mState) {
		case STATE_NORMAL:
		case STATE_INITIAL:
			break;

		case STATE_PROGRESS:
			restoreMemorizedNormalTitle();
			break;

		case STATE_COLLAPSABLE_TOAST:
			// A collapsable toast also drops its pending auto-collapse, then goes on to restore
			// the title like a plain toast.
			cancelDelayedCollapse();
		case STATE_TOAST:
			restoreMemorizedNormalTitle();
			break;

		default:
			return;
		}

		mState = STATE_NORMAL;

		Scene scene = mScene;
		if (scene != null && mHasLayout) {
			// With listener, so onSceneTransitionAnimEnded sees this animation end.
			animToScene(scene, getExpandedSceneId(), true, false, false);
		}
	}

	/**
	 * All Scene animations start from this method
	 * @param withListener - whether this helper is notified when the animation ends
	 * @param manual - stored as {@link #mLastAnimIsManual}
	 * @param useManualAnimTime - whether the manual animation time of the config is used
	 */
	private boolean animToScene(Scene scene, int toScene, boolean withListener, boolean manual, boolean useManualAnimTime) {
		mLastAnimIsManual = manual;
		// The animation time comes from the config, the manual time only when useManualAnimTime is
		// set; startFling's result is returned unchanged.
		return scene.startFling(toScene, useManualAnimTime ? mCollapsableConfig.manualAnimTimeS : mCollapsableConfig.animTimeS, false, !withListener ? null : this);
	}

	public void toProgressDelayed(int titleResId, int delayMs) {
		toProgressDelayed(mActivity.getString(titleResId), delayMs);
	}

	/**
	 * Switches to progress after the given delay, unless cleared before
	 */
	public void toProgressDelayed(String title, int delayMs) {
		// A new request replaces any pending one.
		clearToProgressDelayed();
		mToProgressDelayedTitle = title;
		// toNormal, toProgress and toToast all cancel this through clearToProgressDelayed.
		getOrCreateHandler().postDelayed(mProgressDelayed, delayMs);
	}
	
	private void clearToProgressDelayed() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mProgressDelayed);
		}
		mToProgressDelayedTitle = null;
	}
	
	private Runnable mProgressDelayed = new Runnable() {
		@Override
		public void run() {
			toProgress(mToProgressDelayedTitle);
		}
	};

	public void toProgress(int titleResId) {
		toProgress(mActivity.getString(titleResId));
	}

	/**
	 * From INITIAL it also gives the scene the collapsed scene id before animating; already in
	 * progress only the title changes; from FINISHING nothing happens.
	 */
	public void toProgress(String title) {
		clearToProgressDelayed();
		boolean scroll = false;
		switch (mState) {
		case STATE_INITIAL:
			scroll = true;
		case STATE_NORMAL:
			mNormalTitle = mActivity.getTitle();
			break;

		case STATE_PROGRESS:
			setTitleMemorizeNormal(title);
			// Only a retitle; no new animation.
			return;

		case STATE_TOAST:
			break;

		case STATE_COLLAPSABLE_TOAST:
			cancelDelayedCollapse();
			break;

		default:
			return;
		}

		setTitleMemorizeNormal(title);

		mState = STATE_PROGRESS;

		// Before layout, fromInitialToNormal plays the progress scene later.
		if (mHasLayout) {
			toProgressScene(scroll);
		}
	}
	
	private void toProgressScene(boolean scroll) {
		Scene scene = mScene;
		if (scene != null) {
			if (scroll) {
				scene.canHandleKey(getCollapsedSceneId(false));
			}
			animToScene(scene, R.id.scene_progress, true, false, false);
		}
	}

	
	public void toToast(int textResId, int subtitleResId, boolean collapsable) {
		CharSequence text = mActivity.getText(textResId);
		CharSequence subtitle;
		// A resource id of 0 means no subtitle.
		if (subtitleResId != 0) {
			subtitle = mActivity.getText(subtitleResId);
		} else {
			subtitle = null;
		}
		toToast(text, subtitle, collapsable);
	}

	public void toToast(CharSequence text, CharSequence subtitle, boolean collapsable) {
		toToast(text, subtitle, collapsable, 750);
	}
	/**
	 * autocollapsable is true only when already in a toast state; then a collapsable toast is not
	 * animated again and only its timer restarts. Example: COLLAPSABLE_TOAST to toToast(..., true)
	 * leads to toToastScene(true, true) and startDelayedCollapse; from NORMAL it animates to
	 * scene_toast.
	 */
	public void toToast(CharSequence text, CharSequence subtitle, boolean collapsable, int autoCollapseDelayMs) {
		mToastAutoCollapseDelayMs = autoCollapseDelayMs;
		
		clearToProgressDelayed();

		boolean autocollapsable = false;

		switch (mState) {
		case STATE_COLLAPSABLE_TOAST:
			cancelDelayedCollapse();
			autocollapsable = true;
		case STATE_TOAST:
			autocollapsable = true;
		case STATE_INITIAL:
		case STATE_NORMAL:
			break;

		case STATE_PROGRESS:
			// If the title was loading, this goes through toNormal, which restores the saved title
			// and sets STATE_NORMAL before the toast is shown.
			setTitleLoading(false);
			autocollapsable = false;
			break;

		default:
			return;
		}

		TextView tv1 = (TextView)mActivity.findViewById(R.id.dialog_frame_toast_title);
		TextView tv2 = (TextView)mActivity.findViewById(R.id.dialog_frame_toast_title2);
		TextView tv3 = (TextView)mActivity.findViewById(R.id.dialog_frame_toast_text); 
		// Both text and subtitle must be non-empty for the two-line title; otherwise the text goes
		// to the single text view, so ("Saved", null) shows "Saved" in dialog_frame_toast_text.
		if (text == null || text.length() == 0 ||
				subtitle == null || subtitle.length() == 0) {
			tv1.setText(null);
			tv2.setText(null);
			tv3.setText(text);
		} else {
			tv1.setText(text);
			tv2.setText(subtitle);
			tv3.setText(null);
		}

		toToastScene(autocollapsable, collapsable);
	}

	private void toToastScene(boolean toEnsureAutoCollapse, boolean collapsable) {
		// The state is set even before layout, so fromInitialToNormal can replay it.
		mState = collapsable ? STATE_COLLAPSABLE_TOAST : STATE_TOAST;
		if (mHasLayout) {
			// A toast already shown that should auto-collapse only restarts its timer; every other
			// case animates to scene_toast.
			if (!toEnsureAutoCollapse || mState != STATE_COLLAPSABLE_TOAST) {
				Scene scene = mScene;
				if (scene != null) {
					animToScene(scene, R.id.scene_toast, true, false, false);
				}
			} else {
				startDelayedCollapse();
			}
		}
	}

	/**
	 * Called when pressing a button, or in other way wishing to exit the dialog after some operation
	 * @param manual whether the collapse is manual
	 */
	@Override
	public void collapseCollapsable(boolean manual) {
		switch (mState) {
		case STATE_INITIAL:
			// Still initial, so no scene is involved and the activity finishes directly.
			finishActivity(manual);
			break;

		case STATE_NORMAL:
		case STATE_PROGRESS:
		case STATE_TOAST:
		case STATE_COLLAPSABLE_TOAST:
			if (canCollapse(manual)) {
				Scene scene = mScene;
				if (scene != null && mHasLayout) {
					// The alternative out scene is never used here; if the scene already rests in
					// the target mode, nothing happens.
					int collapsedSceneId = getCollapsedSceneId(false);
					if (collapsedSceneId != scene.getSceneMode()) {
						// Integer.MIN_VALUE means there is no collapsed scene, so the activity
						// finishes instead.
						if (collapsedSceneId != Integer.MIN_VALUE) {
							animToScene(scene, collapsedSceneId, true, manual, true);
						} else {
							finishActivity(manual);
						}
					}
				} else {
					finishActivity(manual);
				}
			}
			break;
		}
	}

	protected void finishActivity(boolean triggerLabel) {
		// Setting FINISHING first makes later toNormal, toProgress, toToast and collapse calls do
		// nothing.
		mState = STATE_FINISHING;
		if (mActivity instanceof ActivityCallbacks) {
			((ActivityCallbacks)mActivity).onDialogFinish(triggerLabel);
		}
		mActivity.finish();
		// Called after finish to suppress the exit transition.
		mActivity.overridePendingTransition(0, 0);
	}

	/** called when a scene transition animation ends */
	@Override
	public void onSceneTransitionAnimEnded(int mode, boolean interrupted, boolean triggerLabel) {
		Scene scene = mScene;
		if (scene != null) {
			boolean inCollapsedScene = isCollapsedScene(mode);
			if (!interrupted && inCollapsedScene) {
				switch (mState) {
				case STATE_PROGRESS:
				case STATE_TOAST:
				case STATE_COLLAPSABLE_TOAST:
				case STATE_NORMAL:
					if (!canCollapseByExternalLogic(false)) {
						// Without listener, so the trip back does not call this method again.
						animToScene(scene, getExpandedSceneId(), false, false, false);
						return;
					}
					break;
				}
				// Reports whether the collapse was finger-driven, as stored by animToScene or
				// onManualCollapseEnded.
				finishActivity(mLastAnimIsManual); 

			} else if ((!interrupted && !inCollapsedScene) || (interrupted && inCollapsedScene)) {
				switch (mState) {
				case STATE_COLLAPSABLE_TOAST:
					startDelayedCollapse();
					break;
				}

			} else if (interrupted) {
				switch (mState) {
				case STATE_TOAST:
					toToastScene(true, false);
					break;
					
				case STATE_COLLAPSABLE_TOAST:
					toToastScene(true, true);
					break;
				}
			}
			return;
		}

		// Reaching this point without a scene throws.
		throw new RuntimeException("no scene for dialogFrame=" + mDialogFrame);
	}
	
	private @NonNull Handler getOrCreateHandler() {
		Handler handler = mHandler;
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
			mHandler = handler;
		}
		return handler;
	}

	private void startDelayedCollapse() {
		Handler handler = getOrCreateHandler();
		// A pending collapse on this handler is removed, so each call restarts the timer.
		handler.removeCallbacks(mCollapseCollapsableRunnable);
		handler.postDelayed(mCollapseCollapsableRunnable, mToastAutoCollapseDelayMs);
	}
	/**
	 * Runs as a non-manual collapse.
	 */
	Runnable mCollapseCollapsableRunnable = new Runnable() {
		@Override
		public void run() {
			collapseCollapsable(false);
		}
	};
	
	protected void cancelDelayedCollapse() {
		if (mHandler != null) {
			// Removes every callback and message on mHandler, not only the collapse runnable, so a
			// pending mProgressDelayed goes too.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	protected boolean isCollapsedScene(int mode) {
		switch (mode) {
		case R.id.scene_progress_b: // collapsed progress
		case R.id.scene_toast_b: // collapsed toast
		case R.id.scene_toast_loading_b:
		case R.id.scene_selector:
		// Mode 0 counts as collapsed, matching the 0 that getCollapsedSceneId returns for INITIAL
		// and NORMAL.
		case 0:
			return true;
		}
		return false;
	}
	/**
	 * Returns the scene ID to collapse to for the current state, or Integer.MIN_VALUE if there is none
	 * @param forManualTrans - whether the alternative out scene may be used
	 */
	protected int getCollapsedSceneId(boolean forManualTrans) {
		switch (mState) {
		case STATE_INITIAL:
		case STATE_NORMAL:
			// For example NORMAL with the alt out scene on a manual transition gives
			// scene_selector, otherwise 0; FINISHING gives Integer.MIN_VALUE.
			return (!mDialogAltOutScene || !forManualTrans) ? 0 : R.id.scene_selector;
		case STATE_PROGRESS:
			return (!mDialogAltOutScene || !forManualTrans) ? R.id.scene_progress_b : R.id.scene_selector;

		case STATE_TOAST:
		case STATE_COLLAPSABLE_TOAST:
			return (!mDialogAltOutScene || !forManualTrans) ? R.id.scene_toast_b : R.id.scene_selector;
		}
		return Integer.MIN_VALUE;
	}
	protected int getExpandedSceneId() {
		switch (mState) {
		case STATE_NORMAL:
			// Without title loading, NORMAL falls through to scene_normal; FINISHING gives 0.
			if (mTitleLoading) {
				return R.id.scene_loading;
			}
		case STATE_INITIAL:
			return R.id.scene_normal;

		case STATE_PROGRESS: 
			return R.id.scene_progress;

		case STATE_TOAST:
		case STATE_COLLAPSABLE_TOAST:
			return R.id.scene_toast;
		}

		return 0;
	}
	
	@Override
	public int getCollapseSceneForManualTrans(int sceneId) {
		// The sceneId argument is ignored; the result depends only on the current state.
		return getCollapsedSceneId(true);
	}
				

	@Override
	public int getCollapsableDraggableSize() {
		// dragDirection 1 uses the frame's height and 2 its bottom edge; any other value gives 0.
		if (mDialogFrame != null && mCollapsableConfig.dragDirection == 1) {
			return mDialogFrame.getHeight();
		} else if (mDialogFrame != null && mCollapsableConfig.dragDirection == 2) {
			return mDialogFrame.getBottom();
		}
		return 0;
	}
	
	@Override
	public boolean isTouchAllowed() {
		return true;
	}
	
	@Override
	public boolean isTouchMoveAllowed() {
		switch (mState) {
		case STATE_NORMAL:
		case STATE_PROGRESS:
		case STATE_TOAST:
		case STATE_COLLAPSABLE_TOAST:
			return true;
		}
		// Touch moves are rejected in INITIAL and FINISHING.
		return false;
	}
	
	/** shim click: handled by the touch handler, or collapses the dialog */
	@Override
	public boolean handleShimOnClick(View shim) {
		CollapsableHelper.CollapsableTouchHelper touchHandler = mTouchHandler;
		if (touchHandler != null) {
			return touchHandler.onClickCollapse();
		}
		collapseCollapsable(true);
		return true;
	}
	
	@Override
	public boolean handleShimOnTouchEvent(MotionEvent e) {
		CollapsableHelper.CollapsableTouchHelper touchHandler = mTouchHandler;
		if (touchHandler != null) {
			return touchHandler.beginTouch(e);
		}
		// Without a touch helper, a down on the shim collapses the dialog as manual.
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			collapseCollapsable(true);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onBackPressed() {
		// The activity's BackButtonHelper (where the dialog's views, such as an open popup, listen)
		// and this one are asked first. Only if both decline is the activity notified and the
		// dialog collapsed as non-manual. Back is always reported as consumed.
		BackButtonHelper viewsHelper = BackButtonHelper.from(mActivity);
		if ((viewsHelper == null || !viewsHelper.onBackPressed()) && !super.onBackPressed()) {
			if (mActivity instanceof ActivityCallbacks) {
				((ActivityCallbacks)mActivity).onDialogBack();
			}
			collapseCollapsable(false);
		}
		return true;
	}
	
	/**
	 * Enables drag-scroll on dialog's nested scroller
	 */
	public boolean onStartNestedScroll(View shim, View nested, int axes) {
		// Returns true, so every nested scroll is accepted.
		mInNestedScroll = true;
		if (mCollapsableConfig.allowScrollDragging) {
			PointF nestedStart = mNestedStart;
			if (nestedStart == null) {
				nestedStart = new PointF();
				mNestedStart = nestedStart;
			}
			
			CollapsableHelper.CollapsableTouchHelper touchHandler = mTouchHandler;
			if (touchHandler != null) {
				mNestedStartTime = SystemClock.uptimeMillis();

				// The synthetic finger starts at half the shim's height, for example y 400 for an
				// 800 px shim.
				int initialScrollOffset = shim.getHeight() / 2;
								
				mIsNestedReallyScrollable = findOutIfNestedIsReallyScrollable(nested);
	
				nestedStart.set(2, initialScrollOffset);
				
	            MotionEvent fingerStartEvent = MotionEvent.obtain(mNestedStartTime, mNestedStartTime, MotionEvent.ACTION_DOWN, 0, initialScrollOffset, 0);
				
				// The synthetic ACTION_DOWN starts a drag in the touch helper; the event is
				// recycled after use.
				touchHandler.onTouchMove(fingerStartEvent);
				fingerStartEvent.recycle();
			}
		}
		return true;
	}
	
	/**
	 * Try detecting non-scrollable, but nestedScrollable-affected ScrollView
	 */
	private static boolean findOutIfNestedIsReallyScrollable(View nested) {
		if (nested instanceof ScrollView) {
			ScrollView scroll = (ScrollView)nested;
			// Content no taller than the viewport means the ScrollView can't really scroll.
			if (scroll.getChildCount() > 0 && scroll.getChildAt(0).getMeasuredHeight() <= scroll.getMeasuredHeight()) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Feeds the nested pre-scroll into the touch handler while the scene is moved out of its rest position
	 */
	public void onNestedPreScroll(View shim, int dx, int dy, int[] consumed) {
		if (mCollapsableConfig.allowScrollDragging) {
			CollapsableHelper.CollapsableTouchHelper touchHandler = mTouchHandler;
			PointF nestedStart = mNestedStart;
			Scene scene = mScene;
			if (touchHandler != null && scene != null && nestedStart != null) {
	            float pretriggerProgress = scene.getScale();
	            // The scene counts as displaced once its scale passes ±0.025; the positive side
	            // also requires shim.getScrollY() >= 0.
	            if ((pretriggerProgress > 0.025f && shim.getScrollY() >= 0) || pretriggerProgress < -0.025f) {
					// For example y 400 with dy 30 becomes 370.
					nestedStart.y -= dy;
					
		            MotionEvent fingerPosition = MotionEvent.obtain(mNestedStartTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, nestedStart.y, 0);
					
					touchHandler.onTouchMove(fingerPosition);
					fingerPosition.recycle();
					
					// All of the vertical pre-scroll is consumed, so the nested view does not
					// scroll while the dialog moves.
					consumed[1] = dy;
	            }
			}
		}
	}
	
	public void onNestedScroll(View shim, int dxConsumed, int dyConsumed, int dx, int dy) {
		if (mCollapsableConfig.allowScrollDragging) {
			CollapsableHelper.CollapsableTouchHelper touchHandler = mTouchHandler;
			if (touchHandler != null) {
				PointF nestedStart = mNestedStart;
				if (dy != 0 && nestedStart != null) {
				// Every nonzero dy moves the synthetic finger by -dy and sends a MOVE to the touch
				// helper.
				nestedStart.y -= dy;
				
	            MotionEvent fingerPosition = MotionEvent.obtain(mNestedStartTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, nestedStart.y, 0);
				
				touchHandler.onTouchMove(fingerPosition);
				fingerPosition.recycle();
				}
			}
		}
	}
	
	/** Ends the simulated drag */
	public void onStopNestedScroll(View shim) {
		if (mInNestedScroll) {
			// Marks that the last gesture came from nested scrolling.
			mLastTouchWasNestedScroll = true;
		}
		mInNestedScroll = false;
		if (mCollapsableConfig.allowScrollDragging) {
			CollapsableHelper.CollapsableTouchHelper touchHandler = mTouchHandler;
			CollapsableHelper.CollapsableDragHandler dragger = mDragger;
			PointF nestedStart = mNestedStart;
			if (touchHandler != null && dragger != null && nestedStart != null) {
	            // The ACTION_UP at the finger's last y ends the drag in the touch helper.
	            MotionEvent stopFingerPosition = MotionEvent.obtain(mNestedStartTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, nestedStart.y, 0);
				
				if (mIsNestedReallyScrollable && !mCollapsableConfig.allowScrollDragging) {
					dragger.setReversed(false);
				}
				
				touchHandler.onTouchMove(stopFingerPosition);
				stopFingerPosition.recycle();
				
				// The dragger is left reversed after every stop.
				dragger.setReversed(true);
			}
		}
	}
}

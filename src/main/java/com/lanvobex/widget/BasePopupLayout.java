/*
 * Base popup view that, on click or long click, detaches itself from its parent and hands itself
 * to a ContextMenuController, which shows it in the popup scene and calls back through one
 * listener. openPopup records the original parent, child index, layout params and scene mode in a
 * PopupState and may begin a scene transition. closePopup uses that record to put the view back,
 * end the transition and dispatch a scene mode that changed while open. The state field, 0 closed
 * and 1 open, gates both paths. The optional edge effect created in showPopup takes part in
 * interception, touch, drawing and layout until setProgress destroys it.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ContextMenuAnimatable;
import unnamed.ClickActions;
import unnamed.ColoredEdgeEffect;
import unnamed.ContextMenuController;
import unnamed.Flingable;
import unnamed.Scene;
import unnamed.UiUtils;

public abstract class BasePopupLayout extends BgAnimFastLayout implements ClickActions, ClickActions.ItemClickListener, Flingable, ContextMenuAnimatable {
	/**
	 * Records where the view lived before opening. openPopup fills it and closePopup reads it to
	 * restore the view; closePopup accepts it only if it is the same instance as popupState.
	 */
	public static final class PopupState {
		Scene scene;
		ViewGroup parent;
		int index;

		/**
		 * Cleared when the popup is dismissed via {@link BasePopupLayout#dismissPopup()}.
		 */
		public Runnable cancelAction;

		/**
		 * Scene mode captured at open; closePopup and applyHiddenVisibility compare it with the
		 * scene's current mode to detect a change while the popup was shown.
		 */
		public int sceneMode;

		/**
		 * <code>true</code> when the popup was opened inside a scene marker below the scene root; the scene transition is not started then
		 */
		public boolean inPlace;
		/**
		 * Params the view had in its original parent, handed back to addView when closing.
		 */
		public ViewGroup.LayoutParams layoutParams;

		protected PopupState() {
		}
	}

	/**
	 * State of the last opened popup.
	 */
	protected @Nullable PopupState popupState;
	/**
	 * @see #getPopupMenuHelper()
	 */
	protected @Nullable ContextMenuController popupMenuHelper;
	/**
	 * Gets child clicks first; when it is null or does not consume a click, onChildViewClicked
	 * falls back to its own handling.
	 */
	protected @Nullable ClickActions clickHandler;
	protected boolean animated;
	/**
	 * State of the popup layout: 0 when closed, 1 when opened
	 */
	public int state = 0;
	/**
	 * In seconds: setPopupBackgroundLevel multiplies by 1000 for fade durations, and both values
	 * are also passed to the controller's open.
	 */
	protected float enterDuration;
	protected float exitDuration;
	/**
	 * Id looked up in the root view by getPopupMenuHelper; -1 turns the lookup off.
	 */
	protected int anchorViewId = -1;
	protected boolean closeOnClick = true;;
	/**
	 * If popup list is scrolled enable overscroll mode
	 */
	protected boolean popupScrollable;
	/**
	 * Whether to trigger scene transitions on show/hide animations
	 */
	protected boolean transitionsEnabled = true;
	/**
	 * true between onStartTemporaryDetach and onFinishTemporaryDetach
	 */
	public boolean temporarilyDetached;

	public BasePopupLayout(Context context) {
		super(context);
	}

	public BasePopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BasePopupLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		// closePopup wraps its re-parenting in start/finish temporary detach, so this flag lets
		// attach and detach handlers tell the move apart from a real attach or detach.
		temporarilyDetached = true;
	}

	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		temporarilyDetached = false;
	}

	@Override
	public final boolean canFling() {
		// Flinging is allowed only while the popup is closed.
		return state == 0;
	}

	@Override
	public boolean performClick() {
		// The popup is requested before super runs the normal click listeners.
		if(state == 0 && canOpenOnClick()) {
			openPopup();
		}
		return super.performClick();
	}

	@Override
	public boolean performLongClick() {
		// Super runs first so long-click listeners still fire; when the popup opens, the result is
		// forced to true so the event counts as consumed.
		final boolean result = super.performLongClick();
		if(state == 0 && canOpenOnLongClick()) {
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			openPopup();
			return true;
		}
		return result;
	}

	protected final void showPopup(@NonNull View popupView, @NonNull Object stateObject) {
		// Called from the controller's onBind. It marks the layout open, turns long click off so a
		// long press cannot reopen it, and makes PopupButton children clickable.
		state = 1;
		setLongClickable(false);
		setButtonsClickable(true);

		preparePopup(popupView, stateObject);

		// The edge effect is created once and kept until setProgress destroys it; the null check
		// keeps a second bind from replacing a live one.
		if(popupScrollable) {
			setOverScrollMode(OVER_SCROLL_ALWAYS);
			setVerticalScrollBarEnabled(true);
			if(overlay == null) {
				overlay = new ColoredEdgeEffect(this);
			}
		}
	}

	/**
	 * Returns whether or not it is allowed to open popup on click. Sub classes might use their current state.
	 */
	protected abstract boolean canOpenOnClick();

	protected abstract boolean canOpenOnLongClick();

	protected void openPopup() {
		// Nothing happens unless the layout is closed, attached and parented, with a controller
		// that can open and whose placeholder scene is in mode 0; every failed check returns
		// silently.
		if(state == 0 && isAttachedToWindow()) {
			final ViewGroup oldParent = (ViewGroup) getParent();
			if(oldParent != null) {
				final ContextMenuController ch = getPopupMenuHelper();
				if(ch != null) {
					if(ch.canOpen()) {
						if(ch.placeholderLayout.getScene().getSceneMode() == 0) {
							final PopupState state = new PopupState();
							popupState = state;

							state.parent = oldParent;
							// The index and params let closePopup reinsert the view at the same
							// slot.
							state.index = oldParent.indexOfChild(this);
							state.layoutParams = getLayoutParams();
							state.inPlace = false;
							state.scene = Scene.SceneFinder.findScene(this);

							boolean inPlace = false;
							if(state.scene != null) {
								final Scene scene = state.scene;
								state.sceneMode = scene.getSceneMode();
								if(transitionsEnabled) {
									final ViewGroup sceneRoot = scene.getRootView();
									// When the parent is the scene root, the popup is never in
									// place. Otherwise it is in place only if a SceneMarker lies
									// between this view and the root, and then no transition is
									// begun.
									if(sceneRoot != oldParent) {
										inPlace = UiUtils.findAncestor(this, Scene.SceneMarker.class, sceneRoot) != null;
										state.inPlace = inPlace;
									}
									if(!inPlace) {
										scene.beginTransition();
									}
								}
							}
							// If the controller refuses, the popup is closed at once. closePopup
							// ends the transition itself on success, so only when it returns false
							// is the transition begun above ended here.
							if(!ch.open(this, R.id.POST_popupScene1, R.id.POST_popupScene2, animated, true, enterDuration, exitDuration, state, menuListener)) {
								if(!closePopup(this, state, true) && state.scene != null && transitionsEnabled && !inPlace) {
									state.scene.endTransition();
								}
								return;
							}
						}
					}
				}
			}
		}
	}

	@NonNull
	private final ContextMenuController.ContextMenuListener menuListener = new ContextMenuController.ContextMenuListener() {
		@Override
		public final void onBind(@NonNull View popupView, @NonNull Object stateObject) {
			showPopup(popupView, stateObject);
		}

		@Override
		public final void onRelease(@NonNull View popupView, @NonNull Object stateObject) {
			closePopup(popupView, (PopupState) stateObject, false);
		}

		@Override
		public final boolean isDismissible() {
			return canClosePopup();
		}

		@Override
		public final void onOpened(@NonNull View popupView, @NonNull Object stateObject) {
			onPopupClose(popupView, (PopupState) stateObject);
		}

		@Override
		public final void onStart(View popupView, Object stateObject) {
			applyHiddenVisibility(popupView, (PopupState) stateObject);
		}

		@Override
		public final boolean onChildViewClicked(@NonNull View child) {
			return BasePopupLayout.this.onChildViewClicked(child);
		}

		@Override
		public final boolean onChildViewLongClicked(@NonNull View child) {
			return BasePopupLayout.this.onChildViewLongClicked(child);
		}

		@Override
		public final void onPrepare(View popupView, Object stateObject) {
			onPopupOpen(popupView, (PopupState) stateObject);
		}

		@Override
		public final void onClose() {
			onClosed();
		}
	};

	/**
	 * Called through the listener's onPrepare; empty here.
	 */
	public void onPopupOpen(@NonNull View popupView, @NonNull PopupState psate) { // optional hook

	}

	/**
	 * Sets {@link View#INVISIBLE} on the popup's captured params for the helper position when the scene mode has changed since the popup was opened
	 */
	protected final void applyHiddenVisibility(@NonNull View popupView, @NonNull PopupState popupState) {
		final Scene scene = popupState.scene;
		if(scene != null) {
			// An unchanged scene mode needs no adjustment.
			if(scene.getSceneMode() == popupState.sceneMode) {
				return;
			}

			// Params captured for the current scene mode are read from the popup view's tag for
			// that mode.
			final SceneParams.CapturedSceneParams targetState = (SceneParams.CapturedSceneParams) popupView.getTag(Scene.SceneFinder.resolveId(scene.getSceneMode()));
			if(targetState != null && targetState.toVisibility != View.VISIBLE) {
				// Only when the target params are not VISIBLE and that flag bit is clear are the
				// params stored under the controller's position set to INVISIBLE.
				if((targetState.flags & 0x2000000) == 0) {
					final SceneParams.CapturedSceneParams popupState2 = (SceneParams.CapturedSceneParams) popupView.getTag(Scene.SceneFinder.resolveId(getPopupMenuHelper().position));
					popupState2.setToVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Returns the popup view to its original parent and position and restores the scene mode.
	 *
	 * @return <code>false</code> if no popup is open with the given state and view
	 */
	public boolean closePopup(@NonNull View popupView, @NonNull PopupState stateObject, boolean forceClose) {
		// Three identity checks turn a stale or foreign close into a no-op: the layout must be
		// open, the state must be the one from the last openPopup, and the view must be this
		// layout.
		if(state == 0) return false;

		final PopupState ps = popupState;
		if(stateObject != ps) return false;

		if(popupView != this) return false;

		// The subclass tears down its popup content before the view is moved.
		removePopup();
		ViewCompat.dispatchStartTemporaryDetach(this);
		final ViewGroup oldParent = (ViewGroup) popupView.getParent();
		oldParent.removeViewInLayout(popupView);

		final int originalPosition;
		// A saved index past the parent's current child count falls back to -1, which appends;
		// e.g. index 3 with 2 children gives -1.
		if(stateObject.index < stateObject.parent.getChildCount()) {
			originalPosition = stateObject.index;
		} else {
			originalPosition = -1;
		}
		stateObject.parent.addView(popupView, originalPosition, stateObject.layoutParams);

		// Reverses the flags set in showPopup.
		state = 0;
		setLongClickable(true);
		setButtonsClickable(false);
		ViewCompat.dispatchFinishTemporaryDetach(popupView);

		final Scene scene = stateObject.scene;
		if(transitionsEnabled) {
			if(scene != null && !stateObject.inPlace) {
				scene.endTransition();
			}
		}

		final int sceneMode = stateObject.sceneMode;
		// If the scene mode changed while open, the new mode is dispatched through the scene for
		// the original parent.
		if(scene != null && scene.getSceneMode() != sceneMode) {
			final int newSceneMode = scene.getSceneMode();
			scene.dispatchTouch(UiUtils.assertNonNull(stateObject.parent), newSceneMode, true, null);
		}

		// The parent is relaid out and redrawn so the reinserted view is measured and shown.
		UiUtils.relayoutInPlace(stateObject.parent);

		stateObject.parent.invalidate();
		return true;
	}

	@Override
	public void setClickHandler(ClickActions clickHandler) {
		this.clickHandler = clickHandler;
	}

	/**
	 * Only direct PopupButton children are toggled; nested buttons are not reached.
	 */
	private void setButtonsClickable(boolean clickable) {
		for(int i = 0, count = getChildCount(); i < count; i += 1) {
			final View child = getChildAt(i);
			if(child instanceof PopupButton) {
				child.setClickable(clickable);
			}
		}
	}

	/**
	 * Lazily resolves the controller from the anchor view and caches it. It stays null, and is
	 * retried on later calls, while the view is missing or not a holder.
	 */
	protected ContextMenuController getPopupMenuHelper() {
		if(popupMenuHelper == null && anchorViewId != -1) {
			final View v = getRootView().findViewById(anchorViewId);
			if(v instanceof ContextMenuController.PopupMenuHelperHolder) {
				popupMenuHelper = ((ContextMenuController.PopupMenuHelperHolder) v).getPopupMenuHelper();
			}
		}

		return popupMenuHelper;
	}

	/**
	 * Sub classes may refuse dismissing popup (i.e on selection)
	 */
	protected boolean canClosePopup() {
		return true;
	}

	/**
	 * An unconsumed click while open is consumed here and closes the popup if closeOnClick is set;
	 * an unconsumed click while closed returns false.
	 */
	@Override
	public boolean onChildViewClicked(View child) {
		// return true if event was handled
		boolean result = false;
		final ClickActions h = clickHandler;
		if(h != null) {
			result = h.onChildViewClicked(child);
		}

		if(!result) {
			if(state == 1) {
				if(closeOnClick) {
					dismissPopup();
				}
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean onChildViewLongClicked(View child) {
		boolean result = false;
		final ClickActions h = clickHandler;
		if(h != null) {
			result = h.onChildViewLongClicked(child);
		}
		return result;
	}

	/**
	 * Clears cancelAction before asking the controller to close. It does nothing when closed,
	 * without a recorded state or without a controller.
	 */
	public final void dismissPopup() {
		if(state == 1 && popupState != null) {
			final ContextMenuController helper = getPopupMenuHelper();
			if(helper != null) {
				popupState.cancelAction = null;
				helper.close(true);
			}
		}
	}

	@Override
	public final void setOffset(int offset) {
		// Any call switches the background to its entered level.
		final boolean enter = true;
		setPopupBackgroundLevel(enter);
	}

	public void onPopupClose(View popupView, PopupState state) {
	}

	protected static void onClosed() {
	}

	@Override
	public final void setProgress(int progress) {
		// Undoes the scrollable setup from showPopup: overscroll and scrollbar off, scroll reset,
		// edge effect destroyed. The background then goes to level 0.
		if(popupScrollable) {
			setOverScrollMode(OVER_SCROLL_NEVER);
			setVerticalScrollBarEnabled(false);
			// reset scroll position
			scrollTo(0, 0);
			if(overlay != null) {
				overlay.destroy();
				overlay = null;
			}
		}

		final boolean enter = false;
		setPopupBackgroundLevel(enter);
	}

	/**
	 * @param enter <code>false</code> to exit <code>true</code> to enter.
	 */
	private void setPopupBackgroundLevel(boolean enter) {
		final Drawable bg = getPopupBackground();
		if(bg != null) {
			if(bg instanceof LevelListDrawable) {
				final LevelListDrawable lld = (LevelListDrawable) bg;
				// Seconds become milliseconds with a floor of 1. E.g. enterDuration 0.35 gives a
				// 350 ms enter fade, while the exit fade gets 1 ms, so only one direction visibly
				// fades.
				final int duration = Math.max(1, (int) (1000 * (enter ? enterDuration : exitDuration)));
				if(enter) {
					lld.setEnterFadeDuration(duration);
					lld.setExitFadeDuration(1);
				} else {
					lld.setEnterFadeDuration(1);
					lld.setExitFadeDuration(duration);
				}
			}
			// Non-LevelListDrawable backgrounds still get the level, just without fade durations.
			bg.setLevel(enter ? getResources().getInteger(R.integer.item_background_level) : 0);
		}
	}

	@Nullable
	protected final Drawable getPopupBackground() {
		// Prefers lineBackground from the superclass over the view background.
		return lineBackground != null ? lineBackground : getBackground();
	}

	@Override
	public final void reset() {
		getPopupBackground();
	}

	@Nullable
	private ColoredEdgeEffect overlay;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While the edge effect exists, it alone decides interception and super is not consulted.
		if(overlay != null) {
			return overlay.onInterceptTouchEvent(this, ev);
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	/**
	 * Lets the edge effect consume touch events first when it is present.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final ColoredEdgeEffect oo = overlay;
		if(oo != null) {
			// Super handles the event only when the edge effect does not consume it.
			if(oo.onTouch(this, ev)) {
				return true;
			}
		}

		return super.onTouchEvent(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final ColoredEdgeEffect effect = overlay;
		if(effect != null) {
			effect.onPostDraw(canvas, this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		final ColoredEdgeEffect effect = overlay;
		if(effect != null) {
			// The new bounds are forwarded with -1 for each old bound.
			effect.onLayoutChange(this, l, t, r, b, -1, -1, -1, -1);
		}
	}

	/**
	 * Called from showPopup after the open flags are set and before the edge effect is made;
	 * removePopup is its counterpart, called first in closePopup.
	 */
	protected abstract void preparePopup(@NonNull View points, @NonNull Object state);

	protected abstract void removePopup();
}

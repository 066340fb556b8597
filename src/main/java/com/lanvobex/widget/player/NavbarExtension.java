/*
 * Hosts a collapsible panel that moves between four scene ids (0, 2131558734, 2131558735,
 * 2131558736) of the Scene found around it at attach time. transitionToScene picks a target scene
 * and animates to it. collapseCollapsable and getCollapseSceneForManualTrans map the current scene
 * to its collapse target. Touches go to the CollapsableTouchHelper, which drives the
 * CollapsableDragHandler. The Shim gets this view as its controller when either scene used for
 * collapsed=true begins, and is released, with the NavbarBase collapsed, once scene 0 or
 * 2131558734 settles. Nothing here touches a scene until onAttachedToWindow has found one.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.CollapsableHelper;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.SceneParams;
import com.lanvobex.widget.Shim;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.Animatable;
import unnamed.ClickActions;
import unnamed.Scene;
import unnamed.TouchEventHandler;
import unnamed.TouchTarget;
import unnamed.UiUtils;

public class NavbarExtension extends FastLayout implements Shim.ShimController, ClickActions, Animatable, Scene.SceneAnimListener, Scene.ParamsAnimListener, TouchTarget {
	/**
	 * View id of the Shim, looked up under the scene root on attach; -1 when the attribute is
	 * absent, meaning no shim.
	 */
	private int shimViewId;
	/**
	 * View id whose height is the draggable size; -1 means this view itself is the draggable one.
	 */
	private int draggableViewId;

	@Nullable
	protected Scene sceneController;
	@Nullable
	protected View draggableView;
	private Shim shim;
	private final @NonNull CollapsableHelper.CollapsableDragHandler collapsableHelper;
	private final @NonNull CollapsableHelper.CollapsableTouchHelper touchHelper;
	private final @NonNull CollapsableHelper.CollapsableConfig collapsableConfig;

	/**
	 * Durations in seconds, read from integer millisecond attributes.
	 */
	private float enterAnimTimeS;
	private float exitAnimTimeS;

	@Nullable
	private NavbarBase navbar;

	public NavbarExtension(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NavbarExtension(Context context) {
		this(context, null);
	}

	public NavbarExtension(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, 0);
		// Attribute indexes 0 to 3 hold the shim id, the draggable id, the enter time and the exit
		// time; a missing time defaults to 250 ms, which is 0.25 s after the division by 1000f.
		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.R, 0, 0);
		shimViewId = styled.getResourceId(0, -1);
		draggableViewId = styled.getResourceId(1, -1);
		enterAnimTimeS = styled.getInteger(2, 250) / 1000f;
		exitAnimTimeS = styled.getInteger(3, 250) / 1000f;
		styled.recycle();

		// Order matters: the config is passed to the drag handler, and the drag handler to the
		// touch helper.
		collapsableConfig = new CollapsableHelper.CollapsableConfig(context, attrs);
		collapsableHelper = new CollapsableHelper.CollapsableDragHandler(this, this, this, collapsableConfig);
		{ touchHelper = new CollapsableHelper.CollapsableTouchHelper(this, this, UiUtils.assertNonNull(getContext()), collapsableHelper); }
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	public float getTwoLineEnterAnimTimeS() {
		return enterAnimTimeS;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// A Scene is required: attaching throws when none is found in the hierarchy.
		Scene sceneController = this.sceneController = Scene.SceneFinder.findSceneInGroup(this);
		if(sceneController == null) {
			throw new RuntimeException();
		}

		// A view with this id that is not a Shim leaves shim null, so the shim calls below are
		// skipped.
		if(shimViewId != -1) {
			View shim = sceneController.getRootView().findViewById(shimViewId);
			if(shim instanceof Shim) {
				this.shim = (Shim)shim;
			}
		}

		final View draggableView;
		if(draggableViewId != -1) {
			draggableView = sceneController.getRootView().findViewById(draggableViewId);
		} else {
			draggableView = this;
		}

		this.draggableView = draggableView;

		// Gives the drag handler the same Scene, so drags and the transitions started here act on
		// one scene.
		collapsableHelper.scenes = sceneController;
	}

	public void setNavbar(NavbarBase navbar) {
		this.navbar = navbar;
	}

	@Override
	public int getCollapseSceneForManualTrans(int currentScene) {
		switch(currentScene) {
			case 2131558735: return 0;
			case 2131558736: return 2131558734;
		}
		return Integer.MIN_VALUE;
	}

	@Override
	public void collapseCollapsable(boolean animate) {
		final Scene sceneController = this.sceneController;
		if(sceneController == null) return;

		int destinationScene = Integer.MIN_VALUE;
		// Example: in state 0, scene 2131558736 goes to 2131558734 and 2131558735 goes to 0, while
		// 0 and 2131558734 keep MIN_VALUE and nothing happens. In any other state, 2131558734 and
		// 2131558736 go to 2131558734 and every other scene goes to 0.
		if(sceneController.getState() == 0) {
			switch(sceneController.getSceneMode()) {
				case 2131558735: {
					destinationScene = 0;
					break;
				}
				case 2131558736:
					destinationScene = 2131558734;
					break;
			}
		} else {
			destinationScene = 2131558734;
			if(!(sceneController.getSceneMode() == 2131558734 || sceneController.getSceneMode() == 2131558736)) {
				destinationScene = 0;
			}
		}

		// The animation starts only if the scene accepts the scroll. It uses the config's exit
		// time and this view as listener.
		if(destinationScene != Integer.MIN_VALUE && sceneController.tryScrollTo(destinationScene, false)) {
			sceneController.startTransitionAnim(true, collapsableConfig.animExitTimeS, this);
		}
	}

	@Override
	public int getCollapsableDraggableSize() {
		// 0 until attach sets draggableView.
		return draggableView != null ? draggableView.getHeight() : 0;
	}

	@Override
	public boolean canCollapse(boolean animate) {
		return true;
	}

	@Override
	public void onManualCollapseStarted() {
	}

	@Override
	public void onManualCollapseEnded(boolean animate) {
	}

	@Override
	public void onSceneTransitionAnimEnded(int scene, boolean settled, boolean cancelled) {
	}

	// ClickActions:
	@Override
	public boolean onChildViewClicked(View view) {
		// Any child click collapses the panel; returning false leaves the click unconsumed.
		collapseCollapsable(false);
		return false;
	}

	@Override
	public boolean onChildViewLongClicked(View view) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 0 - never intercept, 1 - always intercept, else default handling
		switch(touchHelper.onTouchMove(ev)) {
			case 1: return true;
			case 0: return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN is skipped and every other action goes to the touch helper. Returning true
		// for every event keeps the rest of the gesture coming to this view.
		final TouchEventHandler touchHelper = this.touchHelper;
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				break;
			}
			default: {
				touchHelper.onTouchMove(event);
				break;
			}
		}
		return true;
	}

	@Override
	public boolean isTouchAllowed() {
		return true;
	}

	@Override
	public boolean isTouchMoveAllowed() {
		// Moves are allowed in scenes 2131558736 and 2131558735 in any state, and in scenes 0 and
		// 2131558734 only while the state is 1. Example: scene 0 in state 0 makes both halves of
		// the test true, so the move is refused. Without a scene nothing is allowed.
		boolean canTouchControlScene = true;
		Scene sceneController = this.sceneController;
		if(sceneController != null) {
			final int scene = sceneController.getSceneMode();

			if((sceneController.getState() != 1 || !(scene == 2131558736 || scene == 2131558735 || scene == 0 || scene == 2131558734)) && !(scene == 2131558736 || scene == 2131558735)) {
				canTouchControlScene = false;
			}
		} else {
			canTouchControlScene = false;
		}
		return canTouchControlScene;
	}

	@Override
	public final void onStateChanged(SceneParams.CapturedSceneParams prev, int nextScene, boolean nextSceneSettled) {
		// Entering either scene used for collapsed=true makes this view the shim's controller.
		if(nextScene == 2131558735 || nextScene == 2131558736) {
			if(shim != null) shim.setShimController(this);
		}
	}

	@Override
	public final void onParamsAnim(float animFactor) {
	}

	@Override
	public final void onPositionChanged(SceneParams.CapturedSceneParams curr, boolean settled, int currentScene, int nextScene) {
		final Scene sceneController = this.sceneController;
		// Only settled positions count. Reaching scene 0 or 2131558734 releases the shim and
		// collapses the navbar.
		if(sceneController != null && settled) {
			if(currentScene == 0 || currentScene == 2131558734) {
				if(shim != null) {
					shim.clearShimController(this);
				}
				final NavbarBase navbar = this.navbar;
				if(navbar != null) navbar.collapse();
			}
		}
	}

	@Override
	public boolean handleShimOnClick(View shim) {
		// A tap on the shim collapses through the touch helper, and its result is returned.
		return touchHelper.onClickCollapse();
	}

	@Override
	public boolean handleShimOnTouchEvent(MotionEvent ev) {
		// Deliver this as an actual touch event
		return touchHelper.beginTouch(ev);
	}

	/**
	 * With collapsed set, statusBarLeft picks 2131558736 or 2131558735 and the config's anim time
	 * is used. Otherwise it picks 2131558734 with the enter time or 0 with the exit time.
	 */
	public final void transitionToScene(boolean collapsed, boolean statusBarLeft, boolean immediately) {
		final Scene sceneController = this.sceneController;

		final float animTimeS;
		final int scene;
		if(collapsed) {
			if(statusBarLeft) {
				scene = 2131558736;
			} else {
				scene = 2131558735;
			}
			animTimeS = collapsableConfig.animTimeS;
		} else {
			final boolean enter = statusBarLeft;
			if(enter) {
				animTimeS = enterAnimTimeS;
				scene = 2131558734;
			} else {
				animTimeS = exitAnimTimeS;
				scene = 0;
			}
		}

		final boolean animate = !immediately;
		if(sceneController != null) {
			// Animation needs the view to be attached. When it is detached or immediately is set,
			// the scene is passed to canHandleKey and no timing is used. Before the first attach
			// there is no scene and the call does nothing.
			if(animate && isAttachedToWindow()) {
				if(sceneController.tryScrollTo(scene, false)) {
					sceneController.startTransitionAnim(true, animTimeS, null);
				}
			} else {
				sceneController.canHandleKey(scene);
			}
		}
	}
}

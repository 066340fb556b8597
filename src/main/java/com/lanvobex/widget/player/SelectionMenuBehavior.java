/*
 * Runs a selection menu shown as a scene of the parent SceneFastLayout. Enter and exit
 * selection-mode messages on the main bus open and close it. Opening loads the menu layout on
 * demand and points its views at a command bus. The state goes from IDLE to IN_TRANSITION on open,
 * and to OPEN when the open-scene fling ends. Closing sets CLOSE, and the end of the scene-0 fling
 * returns it to IDLE. While not idle it listens for back presses, and it posts opened and closed
 * messages on the main bus around each session. The container is taken on attach, so openMenu does
 * nothing before then.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BackButtonHelper;
import com.lanvobex.widget.Behavior;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.LoadableBehavior;
import com.lanvobex.widget.SceneFastLayout;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.BusIdAware;
import unnamed.ExtendedLayoutInflater;
import unnamed.MessageBus;
import unnamed.Scene;
import unnamed.StateBusIdSetter;
import unnamed.UiUtils;

public class SelectionMenuBehavior implements View.OnAttachStateChangeListener, BackButtonHelper.BackButtonListener, Behavior,
		MessageBus.BusMessageListener, Scene.SceneAnimListener {

	/* State machine of SelectionMenuLayout */
	private static final int STATE_IDLE = 0x0;
	private static final int STATE_MENU_OPEN = 0x1;
	/**
	 * IN_TRANSITION holds both the OPEN and CLOSE bits, but states are only ever compared with ==
	 * and !=.
	 */
	private static final int STATE_MENU_IN_TRANSITION = 0x3;
	private static final int STATE_MENU_CLOSE = 0x2;

	@NonNull private final FastLayout mView;
	/**
	 * Default durations in seconds; the constructor overwrites both from styled attributes.
	 */
	protected float mAnimTimeS = .5f;
	protected float mAnimExitTimeS = .5f;

	private int mState = STATE_IDLE;
	@Nullable private SceneFastLayout mSelectionMenuContainer;
	/**
	 * Layout and command bus id of the current menu. Both return to 0 when the close fling ends,
	 * so 0 means no menu is loaded.
	 */
	private int mMenuLayoutId;
	private int mMenuCmdBusId;

	@Nullable private BackButtonHelper mBackButtonHelper;

	@NonNull private MessageBus mMsgBus = MessageBus.NOOP;

	public SelectionMenuBehavior (Context context, AttributeSet attrs, View view, boolean addOnAttachListener) {
		if (!(view instanceof ViewGroup)) throw new RuntimeException("not a view group=" + view);

		mView = (FastLayout)view;
		// Pass false when the owning view forwards its own attach callbacks, as
		// SelectionMenuLayout does; otherwise each callback would run twice.
		if (addOnAttachListener) {
			mView.addOnAttachStateChangeListener(this);
		}

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.au);
		int animTimeInt, animExitTimeInt;
		// Index 0 is the enter time in ms (default 500), and index 1 is the exit time, defaulting
		// to the enter time. For example, 300 with index 1 unset gives 0.3 s for both.
		animTimeInt = a.getInteger(0, 500);
		animExitTimeInt = a.getInteger(1, animTimeInt);
		mAnimTimeS = animTimeInt / 1000f;
		mAnimExitTimeS = animExitTimeInt / 1000f;
		a.recycle();
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		mMsgBus = MessageBus.MessageBusHelper.getBus(v.getContext(), R.id.bus_main);
		mMsgBus.subscribe(this);

		// Detach removed the back listener, so a menu still active on re-attach registers it
		// again.
		if (mState != STATE_IDLE) {
			addBackButtonListener();
		}

		mSelectionMenuContainer = (SceneFastLayout)UiUtils.assertNonNullWithMessage(mView.getParent(), "bad parent != selectionMenuContainer=" + mView.getParent());
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		if (mMsgBus != MessageBus.NOOP) {
			mMsgBus.unsubscribe(this);
			mMsgBus = MessageBus.NOOP;
		}
		removeBackButtonListener();
	}

	/**
	 * Only direct children of the topline view get the new id; nested views keep their old one.
	 */
	private void setTopLineViewsBusId(final int busId) {
		FastLayout topLineLayout = (FastLayout)UiUtils.assertNonNull(mView.findChildViewById(R.id.topline));

		for (int i = 0, count = topLineLayout.getChildCount(); i < count; i++) {
			View view = topLineLayout.getChildAt(i);

			if (view instanceof StateBusIdSetter) {
				((StateBusIdSetter)view).setStateBusId(busId);
			}
		}
	}

	/**
	 * Also covers direct children only. Each child may take both a message bus id and a state bus
	 * id.
	 */
	private static void setSelectionMenuItemsBusId(FastLayout selectionMenuContentLayout, int busId) {
		for (int i = 0, count = selectionMenuContentLayout.getChildCount(); i < count; i++) {
			View v = selectionMenuContentLayout.getChildAt(i);

			if (v instanceof BusIdAware) {
				((BusIdAware)v).setMsgBusId(busId);
			}
			if (v instanceof StateBusIdSetter) {
				((StateBusIdSetter)v).setStateBusId(busId);
			}
		}
	}

	private void addBackButtonListener() {
		BackButtonHelper backButtonHelper = mBackButtonHelper;
		// The helper is looked up once and cached. If from returns null, back presses are not
		// handled.
		if (backButtonHelper == null) {
			backButtonHelper = mBackButtonHelper = BackButtonHelper.from(mView.getContext());
		}
		if (backButtonHelper != null) {
			backButtonHelper.addBackButtonListener(this);
		}
	}

	private void removeBackButtonListener() {
		if (mBackButtonHelper != null) {
			mBackButtonHelper.removeBackButtonListener(this);
		}
	}

	private void openMenu(int layoutId, int cmdBusId) {
		if (mSelectionMenuContainer == null) return;

		final boolean reload, doTransition, transitionAnimated;
		// Four cases. A new layout while a menu is active closes it instantly, reloads, and runs a
		// non-animated transition. A new layout while idle reloads and animates. The same layout
		// while idle or closing just replays the animated transition. The same layout while
		// opening or open only refreshes the ids.
		if (mMenuLayoutId != layoutId) {
			if (mState == STATE_MENU_OPEN || mState == STATE_MENU_CLOSE || mState == STATE_MENU_IN_TRANSITION) {
				closeMenuImpl(false);
				reload = true;
				doTransition = true;
				transitionAnimated = false;
			} else {
				reload = doTransition = true;
				transitionAnimated = true;
			}
		} else if (mState != STATE_MENU_IN_TRANSITION && mState != STATE_MENU_OPEN) {
			reload = false;
			doTransition = true;
			transitionAnimated = true;
		} else {
			reload = doTransition = false;
			transitionAnimated = true;
		}

		mMenuLayoutId = layoutId;
		mMenuCmdBusId = cmdBusId;

		// The selectionmenu layout is loaded first. The menu layout is then inflated into
		// selection_menu_content, and the top-line and content children are pointed at the command
		// bus.
		if (reload) {
			FastLayout view = mView;
			Behavior behavior = Behavior.TagHelper.getBehaviorTag(view, R.id.loadable_behavior);
			if (behavior == null) {
				throw new AssertionError("bad behavior id=0x" + Integer.toHexString(R.id.loadable_behavior) + " clazz=" + LoadableBehavior.class + " view=" + view);
			}
			LoadableBehavior loadableBehavior = (LoadableBehavior)behavior;
			loadableBehavior.loadLayout(R.id.selectionmenu);			

			FastLayout selectionMenuContentLayout = (FastLayout)UiUtils.assertNonNull(mView.findChildViewById(R.id.selection_menu_content));
			((ExtendedLayoutInflater)UiUtils.requireActivity(mView.getContext()).getLayoutInflater()).inflateWithAttachIndex(layoutId, selectionMenuContentLayout, -1, null);

			setTopLineViewsBusId(cmdBusId);
			setSelectionMenuItemsBusId(selectionMenuContentLayout, cmdBusId);
		}

		if (doTransition) {
			// A non-animated transition runs with duration 0. Passing this routes the fling's end
			// to onSceneTransitionAnimEnded.
			mSelectionMenuContainer.getScene().startFling(R.id.selectionmenu, transitionAnimated ? mAnimTimeS : 0f, !transitionAnimated, this);
		}

		// Registration and the opened message happen only on entry from IDLE, so reopening during
		// a close posts no second opened message.
		if (mState == STATE_IDLE) {
			addBackButtonListener();

			mMsgBus.postNow(this, R.id.msg_selection_menu_opened, 0, 0, null);			
		}
		// OPEN is reached only through onSceneTransitionAnimEnded.
		mState = STATE_MENU_IN_TRANSITION; 
	}


	private void closeMenu(int layoutId, int cmdViewId) {
		// A layoutId of 0 closes whatever menu is active. Otherwise layout and bus id must both
		// match, so an exit for a different menu is ignored.
		if ((mState == STATE_MENU_OPEN || mState == STATE_MENU_IN_TRANSITION)
				&& (layoutId == 0 || (mMenuLayoutId == layoutId && mMenuCmdBusId == cmdViewId))) {
			closeMenuImpl(true);
		}
	}

	private void closeMenuImpl(boolean animated) {
		// CLOSE is set before the fling, so the scene-0 callback can move to IDLE. The unfocus
		// message goes to the command bus of the menu being closed.
		mState = STATE_MENU_CLOSE;

		sendMsgToBus(mMenuCmdBusId, R.id.msg_animate_unfocus, 0, 0, null);

		if (mSelectionMenuContainer != null) {
			mSelectionMenuContainer.getScene().startFling(0, animated ? mAnimExitTimeS : 0f, false, this);
		}
	}

	private void sendMsgToBus(int busId, int msgWhat, int arg1, int arg2, Object obj) {
		// With a bus id of 0, or no bus found for the id, the message is dropped.
		if (busId == 0) return;
		MessageBus msgBus = MessageBus.MessageBusHelper.findBus(mView.getContext(), busId);
		if (msgBus == null) return;

		msgBus.postNow(this, msgWhat, arg1, arg2, obj);
	}

	@Override
	public void onSceneTransitionAnimEnded(int sceneID, boolean wasCancel, boolean flingEnded) {
		// A cancelled fling changes no state.
		if (wasCancel) return;

		if (sceneID == R.id.selectionmenu) { // menu fully opened
			mState = STATE_MENU_OPEN;

		} else if (sceneID == 0 && mState != STATE_IDLE) { // menu fully closed, back to main state
			// Clearing the ids makes the next open see a new layout and reload it.
			removeBackButtonListener();

			mMenuLayoutId = 0;
			mMenuCmdBusId = 0;
			mState = STATE_IDLE;

			mMsgBus.postNow(this, R.id.msg_selection_menu_closed, 0, 0, null);
		}
	}

	@Override
	public boolean onBackButtonPressed() {
		// Back is consumed only while opening or open; during a close it returns false.
		if (mState == STATE_MENU_OPEN || mState == STATE_MENU_IN_TRANSITION) {
			closeMenuImpl(true);
			return true;
		}
		return false;
	}

	@Override
	public void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj) {
		switch (what) {
		case R.id.msg_enter_selection_mode:
			openMenu(arg1, arg2);
			break;
		case R.id.msg_exit_selection_mode:
			closeMenu(arg1, arg2);
			break;
		// Unlike exit selection mode, this ignores the layout and bus ids and also acts during
		// CLOSE, restarting the close fling with zero duration.
		case 2131558490: // close immediately, without animation
			if (mState == STATE_MENU_OPEN || mState == STATE_MENU_IN_TRANSITION || mState == STATE_MENU_CLOSE) {
				closeMenuImpl(false);
			}
			break;
		}
	}

}

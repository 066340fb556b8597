/*
 * Enables or disables a set of header views based on list state. On attach it finds the enclosing
 * PowerList, and only if that list is a StateBus does it work out the first enabled flag and
 * subscribe to the list's state message bus. Each later message for one of the two watched state
 * ids works out the flag again and applies it to every view in mViews, while the header menu is
 * enabled in both cases. Detaching, or finishing a transition into any scene other than the songs
 * scene, unsubscribes and removes the attach listener.
 */
package com.lanvobex.widget;

import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ItemProvider;
import unnamed.ListItem;
import unnamed.MessageBus;
import unnamed.ObjectList;
import unnamed.Scene;
import unnamed.StateBus;

/**
 * Enables the header views only while the list has items and neither of the watched states is set.
 */
@Deprecated
public class HeaderStateBehavior implements View.OnAttachStateChangeListener, Behavior, MessageBus.BusMessageListener
		, Scene.SceneTransitionListener {

	@NonNull
	private MessageBus mBus = MessageBus.NOOP;
	@NonNull
	private ViewGroup mViewGroup;
	@Nullable
	private StateBus mStateBus;

	private Scene mScene;

	private int mStateId;
	private int mStateId2;
	private ObjectList mViews;
	private View mHeaderMenu;

	/**
	 * Returns true only when the list item is known to have zero entries; an unset or cached item,
	 * or one without a provider, counts as not empty, so the views stay enabled. The layout params
	 * must be PowerList.LayoutParams, otherwise the cast throws.
	 */
	private boolean getIsEmpty() {
		final ListItem item = ((PowerList.LayoutParams)mViewGroup.getLayoutParams()).item;
		if (item == null || item.cached) {
			return false; // don't know
		}
		final ItemProvider provider = item.getProvider();
		if (provider == null) {
			return false; // don't know
		}
		return provider.getCount() == 0;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		final PowerList powerList = PowerList.findPowerList(mViewGroup, true);
		if (powerList instanceof StateBus) {
			StateBus stateBus = (StateBus)powerList;
			mStateBus = stateBus;
			boolean enableViews = !getIsEmpty();
			// A watched id of -1 marks that slot as unused, and the slot is skipped.
			if (enableViews && mStateId != -1 && stateBus.hasState(mStateId)) {
				enableViews = false;
			}
			if (enableViews && mStateId2 != -1 && stateBus.hasState(mStateId2)) {
				enableViews = false;
			}
			mBus = stateBus.getStateMsgBus();
			mBus.subscribe(this);
			setViewsEnabled(enableViews, true);
		}
	}

	private void setViewsEnabled(boolean enable, boolean enableMenu) {
		final Object[] all = mViews.items;
		for (int i = 0, size = mViews.size; i < size; ++i) {
			View v = (View)all[i];
			v.setEnabled(enable);
		}

		mHeaderMenu.setEnabled(enableMenu);
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		uninstall();
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		// The -1 check keeps a message whose id is -1 from matching an unused slot whose id is
		// also -1.
		if (msg == -1 || (msg != mStateId && msg != mStateId2)) return;

		final StateBus stateBus = mStateBus;

		boolean enable = !getIsEmpty();
		if (enable) {
			if (msg == mStateId) {
				// A zero arg1 enables and any other value disables; enabling still needs the other
				// watched state to be clear on the state bus.
				enable = arg1 == 0;
				if (enable) {
					if (stateBus != null && mStateId2 != -1 && stateBus.hasState(mStateId2)) {
						enable = false;    // another state is set
					}
				}
			} else if (msg == mStateId2) {
				enable = arg1 == 0;
				if (enable) {
					if (stateBus != null && mStateId != -1 && stateBus.hasState(mStateId)) {
						enable = false;    // another state is set
					}

				}
			}
		}
		setViewsEnabled(enable, true);
	}

	@Override
	public void onBeginSceneTransition(Scene scene, int iteration) {
	}

	@Override
	public void onEndSceneTransition(Scene scene, boolean in, int sceneId, int flags) {
		if (in && sceneId != R.id.songs) {
			uninstall();
		}
	}

	private void uninstall() {
		if (mScene != null) {
			mScene.removeSceneTransitionListener(this);
			mScene = null;
		}

		// Resetting to NOOP and removing the attach listener means a later attach of the same view
		// group will not subscribe again.
		mBus.unsubscribe(this);
		mBus = MessageBus.NOOP;
		mStateBus = null;

		mViewGroup.removeOnAttachStateChangeListener(this);
	}


}

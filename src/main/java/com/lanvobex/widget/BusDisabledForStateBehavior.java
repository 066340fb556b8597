/*
 * Enables or disables a view from one or two states on a state bus. The constructor reads a bus
 * id, up to two state ids and two message ids from styled attributes. It also optionally registers
 * itself for the view's attach events. On attach it looks up the bus, sets the enabled flag at
 * once and subscribes to the bus's message bus. Messages whose id matches a message id redo that
 * check. On detach it unsubscribes and falls back to the placeholder buses.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.StateBus;

/**
 * View that is disabled (not enabled) for specific state id. Behavior does the following:
 *
 * - subscribes to the bus when View attaches/detaches from window
 *
 * - when stateMsg is being sent, checks if it's the appropriate stateMsg and sets View enabled/disabled state
 */
public class BusDisabledForStateBehavior implements View.OnAttachStateChangeListener, Behavior, MessageBus.BusMessageListener {
	private int mBusId;
	private int mStateId, mStateId2;
	private int mStateMsgId, mStateMsgId2;

	/** message bus of the state bus, subscribed while attached */
	@NonNull private MessageBus mBus = MessageBus.NOOP;

	/** state bus the states are checked on */
	@NonNull private StateBus mStateBus = StateBus.NULL;

	@NonNull private View mView;

	public BusDisabledForStateBehavior(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes,
			@NonNull View parent, boolean subscribeToViewAttachEvents) {
		// -1 marks these as unset, and they stay -1 when no bus id attribute is given.
		mStateId2 = mStateMsgId = mStateMsgId2 = -1;
		mStateBus = StateBus.NULL;

		if (parent == null) throw new RuntimeException("no parent view");

		mView = parent;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BusDisabledForStateBehavior, defStyleAttr, defStyleRes);

		mBusId = a.getResourceId(0, -1);
		if (mBusId != -1) {
			mStateId = a.getResourceId(1, -1);
			if (mStateId != -1) {
				mStateId2 = a.getResourceId(2, -1);
			} else {
				Log.e("BusDisabledForStateBehavior", "no stateId "
						+ " parent=" + parent + " "
						+ attrs.getPositionDescription());
			}

			// Each message id defaults to its state id, so a message whose id equals the state id
			// triggers a re-check unless a separate message id is configured.
			mStateMsgId = a.getResourceId(3, mStateId);
			if (mStateMsgId != -1) {
				mStateMsgId2 = a.getResourceId(4, mStateId2);
			}
		}

		a.recycle();

		if (subscribeToViewAttachEvents) {
			parent.addOnAttachStateChangeListener(this);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " mView=" + mView;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		if (mBusId != -1) {
			Context context = v.getContext();

			StateBus stateBus = StateBus.BusProvider.BusProviderLookup.getProvider(context).getProvider().getBus(mBusId);
			mStateBus = stateBus;

			// Updating before subscribing makes the view show the current state right away,
			// without waiting for the next message.
			update();

			MessageBus bus = stateBus.getStateMsgBus();
			mBus = bus;
			bus.subscribe(this);
		}
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		if (mBusId != -1) {
			mBus.unsubscribe(this);
			// Falling back to the placeholders means no bus is held after detach, and a later
			// attach looks the bus up again.
			mBus = MessageBus.NOOP;
			mStateBus = StateBus.NULL;
		}
	}

	private void update() {
		StateBus bus = mStateBus;

		// The view is disabled if either configured state is present. For example, with the first
		// state absent and the second present, enabled starts true and the next check sets it
		// false.
		boolean enabled = mStateId == -1 || !bus.hasState(mStateId);
		if (mStateId2 != -1 && bus.hasState(mStateId2)) {
			enabled = false;
		}

		mView.setEnabled(enabled);
	}

	@Override
	public void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj) {
		// Unset message ids are -1, so a -1 message must not match them.
		if (what != -1 && (what == mStateMsgId || what == mStateMsgId2)) {
			update();
		}
	}
}

/*
 * Marks as activated the BusActionButton child of a view group whose arg1 equals a bus state
 * index. The constructor requires a ViewGroup, reads the bus, message and state ids, and registers
 * for attach events. On attach it finds the bus, subscribes and selects from the current state
 * index. Later messages with the message id pass the new state in arg1.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.StateBus;

/**
 * View behavior that is made for viewGroup behavior: it subscribes to state changes and activates
 * the child BusActionButton whose arg1 matches the state.
 */
public class BusSelectableBehavior implements View.OnAttachStateChangeListener, Behavior, MessageBus.BusMessageListener {
	@NonNull private ViewGroup mView;

	private int mStateBusId;
	private int mMsgId;
	private int mStateId;

	@NonNull private StateBus mStateBus = StateBus.NULL;

	/** message bus of the state bus, subscribed while attached */
	@NonNull private MessageBus mMsgBus = MessageBus.NOOP;

	/**
	 * -1 means nothing is selected yet, so the first valid state always runs the selection loop.
	 */
	private int mLastSelectedState = -1;

	public BusSelectableBehavior(Context context, AttributeSet attrs, View parent) {
		if (!(parent instanceof ViewGroup)) {
			throw new RuntimeException("view group expected, parent=" + parent);
		}
		mView = (ViewGroup)parent;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BusSelectableBehavior);

		mStateBusId = a.getResourceId(2, -1);
		mMsgId = a.getResourceId(0, -1);
		mStateId = a.getResourceId(1, -1);

		a.recycle();

		parent.addOnAttachStateChangeListener(this);
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		if (mStateBusId != -1) {
			StateBus bus = StateBus.StateBusLookup.findBus(mView.getContext(), mStateBusId);

			// If the lookup returns null, the previous bus is kept; on first attach that is
			// StateBus.NULL.
			if (bus != null) {
				mStateBus = bus;
			}

			mMsgBus = mStateBus.getStateMsgBus();
			if (mMsgBus != MessageBus.NOOP) {
				mMsgBus.subscribe(this);
			}
		}

		// This runs even without a bus id, and then queries StateBus.NULL.
		selectViewByState(mStateBus.getStateIndex(mStateId));
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		if (mMsgBus != MessageBus.NOOP) {
			mMsgBus.unsubscribe(this);
		}
	}

	protected void selectViewByState(int state) {
		int lastSelectedState = mLastSelectedState;
		// Negative states are ignored, and a repeated state skips the loop. For state 2 with
		// children whose arg1 is 0, 1 and 2, only the third is activated and the others are
		// deactivated.
		if (state >= 0 && state != lastSelectedState) {
			ViewGroup viewGroup = mView;
			int count = viewGroup.getChildCount();

			for (int i = 0; i < count; i++) {
				View v = viewGroup.getChildAt(i);
				if (v instanceof BusActionButton) {
					BusActionButton child = (BusActionButton)v;
					boolean selected = state == child.behavior.getArg1();

					selectUnselectButton(child, selected);
				}
			}

			mLastSelectedState = state;
		}
	}

	/**
	 * This protected hook lets subclasses change how selection is shown.
	 */
	protected void selectUnselectButton(BusActionButton button, boolean selected) {
		button.setActivated(selected);
	}

	@Override
	public void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj) {
		if (what == mMsgId) {
			if (arg1 != -1) {
				selectViewByState(arg1);
			}
		}
	}
}

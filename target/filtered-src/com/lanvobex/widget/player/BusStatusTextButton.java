package com.lanvobex.widget.player;

import common.BusMessageTarget;
import common.BusStateDelegate;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.widget.base.BusActionButton;

/**
 * Bus subscription and state handling are all delegated to busStatus. This class only forwards the
 * view lifecycle and bus callbacks to it.
 */
public class BusStatusTextButton extends BusActionButton {
	public final BusStateDelegate busStatus;

	public BusStatusTextButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public BusStatusTextButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		busStatus = new BusStateDelegate(context, attrs, defStyle, defStyleRes, this);
	}

	@Override public final int getStateBusId() {
		return busStatus.stateBusId;
	}

	@Override public final void onAttachedToWindow() {
		super.onAttachedToWindow();

		final BusStateDelegate busStatus = this.busStatus;
		// Skipped during a temporary detach, when the subscription is still held, so reattaching
		// doesn't subscribe twice. Subscribes first, then applies the current state.
		if(!busStatus.temporarilyDetached) {
			busStatus.subscribe();
			busStatus.applyState();
		}
	}

	@Override public final void onDetachedFromWindow() {
		final BusStateDelegate busStatus = this.busStatus;
		// Mirrors attach: unsubscribe only on a real detach, and before super.
		if(!busStatus.temporarilyDetached) {
			busStatus.unsubscribe();
		}

		super.onDetachedFromWindow();
	}

	@Override public final void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();

		// Read by the attach and detach handlers to tell a temporary detach from a real one.
		busStatus.temporarilyDetached = true;
	}

	@Override public final void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();

		busStatus.temporarilyDetached = false;
	}

	@Override public final void onBusMsg(BusMessageTarget bus, int msg, boolean messageTarget) {
		super.onBusMsg(bus, msg, messageTarget);

		busStatus.onBusMsg(bus, msg, messageTarget);
	}

	@Override public final void onStateBusStateChanged(BusMessageTarget bus, boolean added, int stateId, int arg) {
		super.onStateBusStateChanged(bus, added, stateId, arg);

		busStatus.onStateBusStateChanged(bus, added, stateId, arg);
	}

	/**
	 * No super call; message handling is entirely the delegate's.
	 */
	@Override public final void handleMsg(int stateBusId) {
		busStatus.handleMsg(stateBusId);
	}
}

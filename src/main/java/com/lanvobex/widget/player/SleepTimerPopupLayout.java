/*
 * Mirrors the player state bus's sleep-timer state in this popup's activated state. On a real
 * attach it subscribes to the player state's message bus and syncs. Timer and popup-show messages
 * then resync it. Temporary detach cycles skip both subscribing and unsubscribing, so the
 * subscription survives them. popupShown blocks message-driven syncs from onPopupClose until
 * closePopup, which clears it and syncs at once.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BasePopupLayout;
import com.lanvobex.widget.PopupLayout;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.StateBus;

public class SleepTimerPopupLayout extends PopupLayout implements MessageBus.BusMessageListener {

	private boolean popupShown;
	@NonNull private final StateBus playerState;

	public SleepTimerPopupLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);
		// Looked up once at construction; attach and detach both use its message bus.
		playerState = StateBus.StateBusLookup.requireBus(context, R.id.bus_player);
	}	

	@Override
	public void onStartTemporaryDetach() {
		temporarilyDetached = true;
		super.onStartTemporaryDetach();
	}

	@Override
	public void onFinishTemporaryDetach() {
		temporarilyDetached = false;
		super.onFinishTemporaryDetach();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Skipped during a temporary detach, matching the skipped unsubscribe in
		// onDetachedFromWindow, so the listener is never added twice.
		if (!temporarilyDetached) {
			playerState.getStateMsgBus().subscribe(this);

			syncActivated();
		}
	}

	@Override
	public final void onPopupClose(View v, BasePopupLayout.PopupState init) {
		super.onPopupClose(v, init);
		popupShown = true;
	}

	@Override
	public final boolean closePopup(View v, BasePopupLayout.PopupState init, boolean backButton) {
		popupShown = false;
		// Cleared before super so that later bus messages resync again.
		boolean r = super.closePopup(v, init, backButton);
		syncActivated();
		return r;
	}

	private void syncActivated() {
		// The activated state mirrors the player's running sleep timer.
		setActivated(playerState.hasState(R.id.state_player_sleep_timer));
	}	

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (!temporarilyDetached) {
			playerState.getStateMsgBus().unsubscribe(this);
		}
	}

	@Override
	public void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj) {
		switch (what) {
		case R.id.msg_player_sleep_timer: // the timer started, stopped or ran out
		case R.id.msg_popup_show:
			// While popupShown is true, timer and popup-show messages leave activation unchanged.
			if (!popupShown) {
				syncActivated();
			}
			break;
		}
	}


}

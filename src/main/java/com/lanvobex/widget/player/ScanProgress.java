/*
 * Shows this progress bar while the app state bus reports the scanning state, and makes it
 * INVISIBLE otherwise. A requested GONE is always kept. On attach it looks up the state bus and
 * syncs visibility from the current state. It then subscribes to that bus's message bus, so
 * scan-progress and scan-finished messages flip visibility directly. Detach unsubscribes. Until
 * the first attach, both fields hold the NOOP and NULL bus objects.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.StateBus;

/**
 * Shown while the scanning state is set. GONE is honored as requested, any other visibility follows the scanning state.
 */
public class ScanProgress extends ProgressBar implements MessageBus.BusMessageListener {

	@NonNull private MessageBus msgBus = MessageBus.NOOP;
	@NonNull private StateBus state = StateBus.NULL;

	public ScanProgress(Context context) {
		super(context);
	}

	public ScanProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScanProgress(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();	

		state = StateBus.StateBusLookup.requireBus(getContext(), R.id.bus_app);
		// Skipping the sync when GONE lets a GONE set in the layout or in code survive attach.
		if (getVisibility() != GONE) {
			updateVisibility();
		}

		// The subscribed bus is stored so that onDetachedFromWindow unsubscribes from the same
		// instance.
		msgBus = state.getStateMsgBus();
		msgBus.subscribe(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		msgBus.unsubscribe(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void setVisibility(int visibility) {
		// Any non-GONE request is replaced by the scanning-derived value. For example,
		// setVisibility(VISIBLE) while not scanning ends up INVISIBLE.
		if (visibility != GONE) {
			updateVisibility();
		} else {
			super.setVisibility(visibility);
		}
	}

	private void updateVisibility() {
		if (state.hasState(R.id.state_app_scanning)) {
			super.setVisibility(VISIBLE);
		} else {
			super.setVisibility(INVISIBLE);
		}
	}

	@Override
	public void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj) {
		switch (what) {
		case R.id.msg_scan_progress:
		case R.id.msg_indefinite_progress_show:
			// The GONE check stops bus messages from overriding a requested GONE.
			if (getVisibility() != GONE) {				
				super.setVisibility(VISIBLE);
			}
			break;
		case R.id.msg_app_tag_scan_finished:
			if (getVisibility() != GONE) {
				super.setVisibility(INVISIBLE);
			}				
			break;
		}
	}

}

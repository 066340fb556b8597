/*
 * Shows the playback position from the player-state bus and refreshes it every 500 ms while
 * playing (state value 1), shown (attached and visible) and not suspended (activity paused). show
 * and measureDrawable flip shown and start or stop the timer, through updateTextColor and
 * cancelTick. The tickScheduled flag prevents a second timer. Screen broadcasts on the secondary
 * bus count only when their object is this view's activity. A long click posts R.id.remaining to
 * the bus_pl_pl_actions bus.
 */
package com.lanvobex.widget.player;

import android.app.Activity;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastTextView;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.BufferUtils;
import unnamed.DataUtils;
import unnamed.MessageBus;
import unnamed.MessageBus.BusMessageListener;
import unnamed.MessageBus.MessageBusHelper;
import unnamed.StateBus;
import unnamed.StateBus.StateBusLookup;
import unnamed.UiUtils;

/**
 * Elapsed(track position) widget
 *
 * See state-bus elapsed-related messages
 */
public class Elapsed extends FastTextView implements Runnable, BusMessageListener {

	private boolean playing;
	private boolean shown;
	private boolean tickScheduled;
	private boolean suspended;

	/**
	 * Starts at Integer.MIN_VALUE, so the first setElapsed call renders unless it is passed that
	 * exact value.
	 */
	private int lastElapsed = Integer.MIN_VALUE;

	private final CharArrayBuffer elapsedBuffer = new CharArrayBuffer(16);

	@NonNull private StateBus stateHolder;
	@NonNull private MessageBus msgBus;
	@NonNull private MessageBus secondaryBus;
	@NonNull private Activity activity;

	public Elapsed(Context context, AttributeSet attrs) {
		super(context, attrs);

		stateHolder = StateBusLookup.requireBus(context, R.id.bus_player_state);
		msgBus = stateHolder.getStateMsgBus();

		if(stateHolder == StateBus.NULL || msgBus.getBusId() != R.id.bus_player_state) throw new AssertionError();

		secondaryBus = MessageBusHelper.getBus(context, R.id.bus_phone_broadcasts_secondary);
		activity = UiUtils.requireActivity(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		msgBus.subscribe(this);
		secondaryBus.subscribe(this);

		if(stateHolder.hasState(R.id.ps_max_duration)) {
			measureEllipsis();
		}

		show();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the timer before unsubscribing, so the pending tick is removed on detach.
		measureDrawable();
		msgBus.unsubscribe(this);
		secondaryBus.unsubscribe(this);

		super.onDetachedFromWindow();
	}

	private void measureEllipsis() {
		applyState(stateHolder.getStateIndex(R.id.ps_state));
	}

	private void applyState(int state) {
		// The text is refreshed for any state, so a paused position is still shown.
		updateElapsed();
		switch(state) {
			// The timer starts only if the view is also shown and not suspended.
			case 1: {
				playing = true;
				if(shown && !suspended) {
					updateTextColor();
				}
				break;
			}
			default: {
				playing = false;
				cancelTick();
				break;
			}
		}
	}

	@Override
	public void onStartTemporaryDetach() {
		measureDrawable();
	}

	@Override
	public void onFinishTemporaryDetach() {
		show();
	}

	// ------------------------------------------------------------------------
	//                Visibility logic with start/stop logic
	// ------------------------------------------------------------------------

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		if(visibility == View.VISIBLE) {
			show();
		} else {
			measureDrawable();
		}
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if(visibility == View.VISIBLE) {
			show();
		} else {
			measureDrawable();
		}
	}

	@Override
	public boolean performLongClick() {
		boolean result = super.performLongClick();
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		Context context = getContext();
		MessageBusHelper.getBus(context, R.id.bus_pl_pl_actions).postNow(this, R.id.remaining, 0, 0, null);

		return result;
	}

	// ------------------------------------------------------------------------
	//                       Playing logic
	// ------------------------------------------------------------------------

	private void show() {
		if(!shown) {
			shown = true;
			// shown is set even when the timer can't start, so a later state change or resume can
			// start it.
			if(playing && !suspended) {
				updateElapsed();
				updateTextColor();
			}
		}
	}

	private void measureDrawable() {
		if(shown) {
			shown = false;
			cancelTick();
		}
	}

	private void updateTextColor() {
		if(!tickScheduled) {
			tickScheduled = true;
			// tickScheduled stays true for the whole loop, so calling this again can't start a
			// second chain.
			postDelayed(this, 500L);
		}
	}

	private void cancelTick() {
		if(tickScheduled) {
			tickScheduled = false;
			removeCallbacks(this);
		}
	}

	@Override
	public void run() {
		updateElapsed();
		// Reposts without checking flags; the loop ends only when cancelTick removes the pending
		// callback.
		postDelayed(this, 500L);
	}

	private void updateElapsed() {
		int elapsedMs = stateHolder.getStateIndex(R.id.ps_elapsed);
		setElapsed(elapsedMs);
	}

	private void setElapsed(int elapsedMs) {
		// Skips reformatting on ticks where the position hasn't moved.
		if(lastElapsed == elapsedMs) {
			return;
		}
		int len = elapsedBuffer.sizeCopied;
		StringBuilder sb = UiUtils.sharedBuilder;
		sb.setLength(0);
		DataUtils.appendTimeMillis(sb, elapsedMs, false);
		BufferUtils.copyToBuffer(sb, elapsedBuffer);
		// The second argument is true only when the text length changed, for example a 4-char
		// string becoming 5 chars.
		setTextBuffer(elapsedBuffer, elapsedBuffer.sizeCopied != len);

		lastElapsed = elapsedMs;
	}

	@Override
	public int getBaseline() {
		return getHeight() / 2;
	}

	@Override
	public CharSequence getTextForAccessibility() {
		CharSequence text = super.getTextForAccessibility();
		if(text != null) {
			text = text.toString().replace(':', ' ');
		}
		return text;
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		switch(msg) {
			case R.id.apw_msg_stateset: {
				measureEllipsis();
				break;
			}
			case R.id.ps_elapsed_ms: {
				updateElapsed();
				break;
			}
			case R.id.ps_elapsed_ms_sec_resync: {
				updateElapsed();
				break;
			}
			case R.id.ps_elapsed_ms_resync: {
				updateElapsed();
				break;
			}
			case R.id.ps_state_changed: {
				// arg1 carries the new state value and is applied without reading the state bus.
				applyState(arg1);
				break;
			}
			case R.id.apw_msg_activityPause: {
				cancelTick();
				suspended = true;
				break;
			}
			case R.id.apw_msg_activityResume: {
				suspended = false;
				if(shown && playing) {
					updateTextColor();
				}
				break;
			}
			case R.id.br_scroll_reset: {
				// arg1 is shown directly as elapsed ms, bypassing the state bus.
				setElapsed(arg1);
				break;
			}
			case R.id.br_screen_on_act: {
				// An identity check on the activity, so broadcasts for other activities are
				// ignored.
				if(obj == activity) {
					show();
				}
				break;
			}
			case R.id.br_screen_off:
			case R.id.br_screen_off_act: {
				if(obj == activity) {
					measureDrawable();
				}
				break;
			}
		}
	}
}

/*
 * Play/pause button that mirrors the player state. On attach it subscribes to the player state bus
 * and sets activated from the playing index, then follows state messages until detach.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.StateBus;

public class PlayPauseButton extends PlayPauseToggle implements MessageBus.BusMessageListener {
	@NonNull
	private StateBus playerState = StateBus.NULL;

	public PlayPauseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		StateBus playerState = this.playerState = StateBus.StateBusLookup.requireBus(getContext(), R.id.bus_player_state);

		playerState.getStateMsgBus().subscribe(this);
		updateActivated(playerState.getStateIndex(R.id.state_index_playing));
	}

	private void updateActivated(int playing) {
		// Activated means a playing value of 1; without a drawable the current state is kept.
		if(getDrawable() != null) {
			setActivated(playing == 1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		playerState.getStateMsgBus().unsubscribe(this);
		playerState = StateBus.NULL;
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int playing, int arg2, Object object) {
		switch(msg) {
			// Both messages carry the playing flag in arg1.
			case R.id.MSG_STATE_UPDATED: {
				updateActivated(playing);
				break;
			}
			case R.id.MSG_STATE_ALL_UPDATED: {
				updateActivated(playing);
				break;
			}
		}
	}

	@Override
	public CharSequence getTextForAccessibility() {
		// An activated button announces pause, because a click would pause.
		return getContext().getString(isActivated() ? R.string.stateTextPause : R.string.stateTextPlay);
	}

}

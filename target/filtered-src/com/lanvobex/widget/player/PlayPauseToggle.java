package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastButton;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.MessageBus;

/**
 * Play/Pause button: a click posts the toggle message to the player control bus.
 */
public class PlayPauseToggle extends FastButton {
	@Nullable
	private MessageBus msgBus;

	public PlayPauseToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean performClick() {
		MessageBus bus = this.msgBus;
		if(bus == null) {
			// Looked up on the first click and cached for later ones.
			bus = this.msgBus = MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_player_control);
		}
		// Posted before super.performClick, so the toggle is sent before the click listeners run.
		bus.postNow(this, R.id.CONTROL_MSG_UPD_TOGGLE, 0, 0, null);
		return super.performClick();
	}
}

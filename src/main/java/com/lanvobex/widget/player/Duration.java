/*
 * Shows a time read from the player-state bus, formatted into a reused 16-char buffer. The
 * constructor requires that bus and fails fast if it is missing or its message bus has another id.
 * The view subscribes only while attached and re-renders on state-set and elapsed messages.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastTextView;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.BufferUtils;
import unnamed.DataUtils;
import unnamed.MessageBus;
import unnamed.MessageBus.BusMessageListener;
import unnamed.StateBus;
import unnamed.StateBus.StateBusLookup;
import unnamed.UiUtils;

/**
 * Duration(track duration) widget
 *
 * We use data util appendTimeMillis() directly without accessing intermediate state
 */
public class Duration extends FastTextView implements BusMessageListener {

	private final CharArrayBuffer durationBuffer = new CharArrayBuffer(16);

	@NonNull private StateBus stateHolder;
	@NonNull private MessageBus msgBus;

	public Duration(Context context, AttributeSet attrs) {
		super(context, attrs);

		stateHolder = StateBusLookup.requireBus(context, R.id.bus_player_state);
		msgBus = stateHolder.getStateMsgBus();

		// Throws AssertionError when the context provides no player-state bus, so the view can
		// only be built under one that does.
		if(stateHolder == StateBus.NULL || msgBus.getBusId() != R.id.bus_player_state) throw new AssertionError();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		msgBus.subscribe(this);

		// Renders at attach only when the max-duration state is present; otherwise it waits for a
		// message.
		if(stateHolder.hasState(R.id.ps_max_duration)) {
			measureEllipsis();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		msgBus.unsubscribe(this);

		super.onDetachedFromWindow();
	}

	private void measureEllipsis() {
		// Reads the ps_duration state and formats it through the shared builder before copying it
		// into the buffer.
		int max = stateHolder.getStateIndex(R.id.ps_duration);
		StringBuilder sb = UiUtils.sharedBuilder;
		sb.setLength(0);
		DataUtils.appendTimeMillis(sb, max, false);
		BufferUtils.copyToBuffer(sb, durationBuffer);
		setTextBuffer(durationBuffer, true);
	}

	@Override
	public int getBaseline() {
		return getHeight() / 2;
	}

	@Override
	public CharSequence getTextForAccessibility() {
		CharSequence text = super.getTextForAccessibility();
		if(text != null) {
			// Colons become spaces for screen readers, so "3:45" is read as "3 45".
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
				measureEllipsis();
				break;
			}
		}
	}
}

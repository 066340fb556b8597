/*
 * Shows text maintained by a VolumeInfoView helper, built once in the constructor with this view
 * as its target. On attach, the view resolves the primary and player state buses from the context,
 * subscribes the helper to each one's message bus and asks it to update the text. On detach it
 * unsubscribes the helper and puts placeholder buses back. While the helper's enabled flag is
 * raised, between onStartTemporaryDetach and onFinishTemporaryDetach, both hooks skip this wiring,
 * so subscriptions are kept across a temporary detach.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import unnamed.MessageBus;
import unnamed.StateBus;
import unnamed.StateBus.StateBusLookup;
import unnamed.VolumeInfoView;

public class DSPInfoTextView extends TextView {
	/**
	 * {@code VolumeInfoView} implementation
	 */
	private VolumeInfoView attachHelper;

	public DSPInfoTextView(Context context) {
		this(context, null, 0, 0);
	}

	public DSPInfoTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public DSPInfoTextView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public DSPInfoTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		attachHelper = new VolumeInfoView(context, attrs, this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		VolumeInfoView attachHelper = this.attachHelper;
		// Skipped while temporarily detached
		if(!attachHelper.enabled) {
			Context context = getContext();
			attachHelper.dspState = StateBusLookup.requireBus(context, R.id.bus_primary);
			attachHelper.bus = attachHelper.dspState.getStateMsgBus();
			attachHelper.bus.subscribe(attachHelper);
			attachHelper.playerState = StateBusLookup.requireBus(context, R.id.bus_player);
			attachHelper.statusBus = attachHelper.playerState.getStateMsgBus();
			attachHelper.statusBus.subscribe(attachHelper);
			// Runs last, once both state references and both message buses on the helper are
			// assigned.
			attachHelper.updateText();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		VolumeInfoView attachHelper = this.attachHelper;
		if(!attachHelper.enabled) {
			attachHelper.bus.unsubscribe(attachHelper);
			attachHelper.bus = MessageBus.NOOP;
			attachHelper.statusBus.unsubscribe(attachHelper);
			// Placeholders replace the references, so nothing from the last attach is held until
			// the next attach.
			attachHelper.dspState = StateBus.NULL;
			attachHelper.playerState = StateBus.NULL;
			attachHelper.statusBus = MessageBus.NOOP;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		// While true, the attach and detach hooks leave the helper's subscriptions alone.
		attachHelper.enabled = true;
	}

	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		attachHelper.enabled = false;
	}
}

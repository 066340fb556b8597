/*
 * A linear knob bound to one DSP parameter, whose id comes from styled attributes along with an
 * optional refresh message id. On attach it subscribes to the primary message bus, keeps the
 * secondary bus for outgoing commands and reads the parameter's stored float from the primary
 * state bus. Each value change is posted as an update command, and incoming messages move the knob
 * back to the stored or broadcast value.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.MessageBus.BusMessageListener;
import unnamed.MessageBus.MessageBusHelper;
import unnamed.StateBus;
import unnamed.StateBus.StateBusLookup;

public class DSPLinearKnob extends LinearKnob implements BusMessageListener {

	@NonNull private MessageBus msgBus;
	@NonNull private MessageBus paramBus;
	@NonNull private StateBus stateHolder;

	private int param;
	private int refreshMsg;

	{
		msgBus = MessageBus.NOOP;
		paramBus = MessageBus.NOOP;
		stateHolder = StateBus.NULL;
	}

	public DSPLinearKnob(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		// Index 0 holds the parameter id and index 1 the refresh message id; both are 0 when
		// absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.g, defStyle, defStyleRes);
		param = a.getResourceId(0, 0);
		refreshMsg = a.getResourceId(1, 0);

		a.recycle();
	}

	public DSPLinearKnob(Context context) {
		this(context, null, 0, 0);
	}

	public DSPLinearKnob(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		Context context = getContext();
		msgBus = MessageBusHelper.subscribeBus(context, R.id.bus_primary, this);
		paramBus = MessageBusHelper.getBus(context, R.id.bus_secondary);
		stateHolder = StateBusLookup.getBus(context, R.id.bus_primary);

		applyParamValue(stateHolder, false);
	}

	@Override
	protected void onDetachedFromWindow() {
		msgBus.unsubscribe(this);
		msgBus = MessageBus.NOOP;
		stateHolder = StateBus.NULL;

		paramBus = MessageBus.NOOP;

		super.onDetachedFromWindow();
	}

	private void applyParamValue(@NonNull StateBus stateHolder, boolean flingAnim) {
		float value = stateHolder.getStateFloat(param);
		setValueAnimate(value, flingAnim, false);
	}

	@Override
	protected final void notifyValueChanged(float newValue, boolean fromUser) {
		super.notifyValueChanged(newValue, fromUser);

		// Posts on every change, user-driven or not. The float travels as raw bits in arg2: for
		// example, 0.5f becomes 0x3F000000, and receivers restore it with Float.intBitsToFloat.
		paramBus.postNow(this, R.id.msg_update_dps_cmd, param, Float.floatToRawIntBits(newValue), null);
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		// Checked before the switch because refreshMsg comes from attributes and can't be a case
		// label; if it equals msg_dsp_refresh, this animated branch wins.
		if(msg == refreshMsg) {
			applyParamValue(stateHolder, true);
			return;
		}

		switch(msg) {
			case R.id.msg_dsp_refresh: {
				applyParamValue(stateHolder, false);
				break;
			}
			case R.id.msg_dsp_param_value: {
				// Ignored while the user holds the knob, so a broadcast doesn't fight the drag.
				if(arg1 == param && !isPressed()) {
					setValueAnimate(Float.intBitsToFloat(arg2), true, false);
				}
				break;
			}
		}
	}
}

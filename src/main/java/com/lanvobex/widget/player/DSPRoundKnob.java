/*
 * A round knob tied to a DSP parameter and, optionally, to an enabling state flag, both taken from
 * styled attributes or the setters. On attach it subscribes to the primary bus, keeps the
 * secondary bus for outgoing commands and applies the stored value and enable state from the
 * primary state bus, animating if the animate attribute is set. User changes go out as update
 * commands. Bus messages re-apply state, move the value or toggle enabled.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.MessageBus.BusMessageListener;
import unnamed.MessageBus.MessageBusHelper;
import unnamed.Scene;
import unnamed.StateBus;
import unnamed.StateBus.StateBusLookup;
import unnamed.UiUtils;

/**
 * If the enablingParam is set, it's used to enable the knob. Otherwise the general "enable" property is used.
 */
public class DSPRoundKnob extends RoundKnob implements BusMessageListener {

	@NonNull private MessageBus paramBus;
	@NonNull private MessageBus enablingBus;
	@NonNull private StateBus stateHolder;

	private int param;
	private int enablingParam;
	private int refreshMsg;
	// animate on init
	private boolean animate;

	{
		paramBus = MessageBus.NOOP;
		enablingBus = MessageBus.NOOP;
		stateHolder = StateBus.NULL;
	}

	public DSPRoundKnob(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.h, defStyleAttr, defStyleRes);
		param = ta.getResourceId(0, 0);
		// Indexes: 0 is the parameter, 1 the refresh message, 2 the enabling flag and 3
		// animate-on-attach. Ids default to 0, which switches the related behavior off.
		enablingParam = ta.getResourceId(2, 0);
		refreshMsg = ta.getResourceId(1, 0);

		animate = ta.getBoolean(3, false);

		ta.recycle();
	}

	public DSPRoundKnob(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public DSPRoundKnob(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	/**
	 * The stored value isn't re-read here; the new id is used from the next change, applyState or
	 * message.
	 */
	public void setParam(int p) {
		param = p;
	}

	public void setEnablingParam(int p) {
		enablingParam = p;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		Context context = getContext();
		paramBus = MessageBusHelper.subscribeBus(context, R.id.bus_primary, this);
		enablingBus = MessageBusHelper.getBus(context, R.id.bus_secondary);
		stateHolder = StateBusLookup.getBus(context, R.id.bus_primary);

		applyState(stateHolder, animate);
	}

	@Override
	protected void onDetachedFromWindow() {
		paramBus.unsubscribe(this);
		paramBus = MessageBus.NOOP;
		stateHolder = StateBus.NULL;

		enablingBus = MessageBus.NOOP;

		super.onDetachedFromWindow();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		View labelView = valueLabel;
		if(labelView != null) {
			Scene scene = Scene.SceneFinder.findScene(this);
			if(scene != null) {
				int[] resId = UiUtils.sTmpResId;
				// While pressed, the label's offsets follow the is_pressed state; otherwise they
				// follow a 0 entry. With no scene found, nothing is bound.
				resId[0] = pressed? R.id.is_pressed : 0;
				scene.bindViewOffsets(labelView, resId, 0.0F);
			}
		}
	}

	private void applyState(@NonNull StateBus stateHolder, boolean animate) {
		if(enablingParam != 0) {
			// The knob is enabled only when the state bus reports that flag as present.
			boolean enable = stateHolder.hasState(enablingParam);
			setEnabled(enable);
		}
		if(param != 0) {
			float value = stateHolder.getStateFloat(param);
			setValueAnimate(value, animate);
		}
	}

	@Override
	protected final void onValueChanged(float newValue, boolean fromUser) {
		super.onValueChanged(newValue, fromUser);

		if(fromUser && param != 0) {
			// With snapping on, the snapped value is sent instead of the raw drag position.
			float newVal = hasSnap? snappedValue : newValue;
			enablingBus.postNow(this, R.id.msg_update_dps_cmd, param, Float.floatToRawIntBits(newVal), null);
		}
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		if(msg == refreshMsg) {
			applyState(stateHolder, true);
			return;
		}

		switch(msg) {
			case R.id.msg_dsp_refresh: {
				applyState(stateHolder, false);
				break;
			}
			case R.id.msg_dsp_param_value: {
				if(arg1 == param && !isPressed()) {
					float newValue = Float.intBitsToFloat(arg2);
					// Parsed as (hasSnap && snappedValue != newValue) || (!hasSnap && value !=
					// newValue), so only a value that differs from the one in use starts an
					// animation.
					if(hasSnap && snappedValue != newValue || !hasSnap && value != newValue) {
						setValueAnimate(newValue, true);
					}
				}
				break;
			}
			case R.id.msg_state_changed: {
				if(enablingParam != 0) {
					if(arg1 == enablingParam) {
						// An arg2 of 1 enables the knob; any other value disables it.
						setEnabled(arg2 == 1);
					}
				}
				break;
			}
		}
	}
}

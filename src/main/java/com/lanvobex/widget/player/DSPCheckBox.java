/*
 * Check box bound to named states on the primary state bus. It mirrors them on attach, on its
 * refresh message and on msg_state_changed, and it reports its own changes on the secondary bus. A
 * click that leaves it checked can post a toast to the player bus, and a long click can post a
 * configured message. Buses and state are fetched on attach and reset to MessageBus.NOOP and
 * StateBus.NULL on detach.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastCheckBox;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.DeviceQuirks;
import unnamed.MessageBus;
import unnamed.StateBus;

public class DSPCheckBox extends FastCheckBox implements MessageBus.BusMessageListener {
	private int checkedId;
	private int enabledId;
	private int refreshMsg;
	private @Nullable String clickValue;
	private @Nullable String clickLabel;
	private int longClickMsg;

	private @NonNull MessageBus primaryBus = MessageBus.NOOP;
	private @NonNull MessageBus secondaryBus = MessageBus.NOOP;
	private @NonNull StateBus state = StateBus.NULL;

	public DSPCheckBox(Context context) {
		this(context, null, 0, 0);
	}

	public DSPCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public DSPCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DSPCheckBox, defStyleAttr, defStyleRes);
		checkedId = a.getResourceId(R.styleable.DSPCheckBox_dsp_checked_id, 0);
		enabledId = a.getResourceId(R.styleable.DSPCheckBox_dsp_enabled_id, 0);
		refreshMsg = a.getResourceId(R.styleable.DSPCheckBox_dsp_refresh_msg, 0);

		longClickMsg = a.getResourceId(R.styleable.DSPCheckBox_long_click_dsp_msg, 0);

		// The label is read only together with a click value, so it stays null otherwise and the
		// toast then carries the value alone.
		clickValue = a.getString(R.styleable.DSPCheckBox_click_dsp_value);
		if(clickValue != null) {
			clickLabel = a.getString(R.styleable.DSPCheckBox_click_dsp_value_label);
		}

		a.recycle();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		Context c = getContext();
		primaryBus = MessageBus.MessageBusHelper.subscribeBus(c, R.id.bus_primary, this);
		secondaryBus = MessageBus.MessageBusHelper.getBus(c, R.id.bus_secondary);

		// State is applied right away so the box reflects the current state before any message
		// arrives.
		state = StateBus.StateBusLookup.getBus(c, R.id.bus_primary);

		applyState(state);
	}

	@Override
	protected void onDetachedFromWindow() {
		primaryBus.unsubscribe(this);
		primaryBus = MessageBus.NOOP;

		state = StateBus.NULL;
		secondaryBus = MessageBus.NOOP;

		super.onDetachedFromWindow();
	}

	@Override
	public boolean performClick() {
		// super.performClick runs first so that checked already holds the state the click
		// produced.
		boolean result = super.performClick();

		// A click toast is posted only if the click checked the box and the value is non-empty.
		if(checked) {
			if(clickValue != null && clickValue.length() > 0) {
				// With a label, the payload is {label, value}, which the toast shows as title and
				// subtitle; without one, the value becomes the title.
				Object val = clickLabel != null ? new CharSequence[] { clickLabel, clickValue } : clickValue;
				MessageBus bus = MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_player);
				bus.postNow(this, R.id.msg_post_toast_TEXT, 0, 0, val);
			}
		}

		return result;
	}

	@Override
	public boolean performLongClick() {
		// With no longClickMsg, the long click only goes to the superclass, without haptic
		// feedback.
		if(longClickMsg != 0) {
			secondaryBus.postNow(this, longClickMsg, 0, 0, null);

			if(DeviceQuirks.hapticFeedbackEnabled) {
				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
		}

		return super.performLongClick();
	}

	private void applyState(@NonNull StateBus state) {
		// The enabled state is touched only when enabledId is set; checked is always taken from
		// checkedId.
		if(enabledId != 0) {
			setEnabled(state.hasState(enabledId));
		}
		setChecked(state.hasState(checkedId));
	}

	@Override
	public final void onCheckedChanged(boolean isChecked, boolean clickable) {
		super.onCheckedChanged(isChecked, clickable);
		// Only changes reported as clickable are sent, with arg1 = checkedId and arg2 = 1 for
		// checked or 0 for unchecked.
		if(clickable) secondaryBus.postNow(this, R.id.msg_update_dps_cmd, checkedId, isChecked ? 1 : 0, null);
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		// The configured refresh message is tested before the switch, so it takes precedence over
		// the fixed cases.
		if(msg == refreshMsg) {
			applyState(state);
		} else
		switch(msg) {
		case R.id.msg_player_state_restored:
			applyState(state);
			break;

		case R.id.msg_state_changed:
			if(arg1 == checkedId) {
				// arg1 names the state and arg2 equals 1 for on; setChecked is skipped when the
				// box already matches.
				boolean b = arg2 == 1;
				if(b != checked) {
					setChecked(b);
				}
			}
			if(enabledId != 0 && arg1 == enabledId) {
				boolean en = arg2 == 1;
				setEnabled(en);
			}
			break;
		}
	}
}

package com.lanvobex.widget.player;

import common.FeatureFlags;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

public class DSPToneRoundKnobLayout extends DSPRoundKnobLayout {

	public DSPToneRoundKnobLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		final RoundKnob knob = this.knob;

		// toneMode sets the range. 0 gives no format and a 0..0 range. 1 gives 0..15 with one
		// decimal. Anything else gives 0..100 with the percent string, or no format if that string
		// is empty.
		switch(FeatureFlags.toneMode.value) {
			case 0:
				knob.valueFormat = null;
				knob.minValue = 0;
				knob.originValue = 0;
				knob.maxValue = 0;
				knob.defaultValue = 0;
				knob.decimals = -1;
				break;
			case 1:
				knob.valueFormat = "%.1f";
				knob.minValue = 0;
				knob.originValue = 0;
				knob.maxValue = 15;
				knob.defaultValue = 0;
				knob.decimals = 1;
				break;
			default:
				final String format = context.getString(R.string.f0_percent);
				knob.valueFormat = format != null && format.length() != 0? format : null;
				knob.minValue = 0;
				knob.originValue = 0;
				knob.maxValue = 100;
				knob.defaultValue = 0;
				knob.decimals = 0;
				break;
		}

	}

	@Override public final CharSequence readAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		// Set before super.readAttributes so the attribute reading sees it.
		noLabels = FeatureFlags.toneMode.value == 0;
		return super.readAttributes(context, attrs, defStyle, defStyleRes);
	}
}

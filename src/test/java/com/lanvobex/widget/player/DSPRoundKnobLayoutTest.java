package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MessageBus;

/** The DSP screen's round knob layout: its knob starts at the tone state's value and a turn posts the param and the new value. */
@RunWith(RobolectricTestRunner.class)
public class DSPRoundKnobLayoutTest {

	private static MotionEvent event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	@Test
	public void turningTheKnobPostsItsParamAndValueToTheDspParamsBus() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScreenStates screen = new ScreenStates(activity);
		screen.state(R.id.bus_primary).put(R.id.b__bass, 0.5f).put(R.id.dsp_tone_enabled, true);
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.hParam, "@id/b__bass").addAttribute(R.attr.hEnablingParam, "@id/dsp_tone_enabled")
				.addAttribute(R.attr.amAttr0, "@android:color/black").addAttribute(R.attr.amIndicatorDrawable2, "@android:color/white")
				.build();
		DSPRoundKnobLayout layout = new DSPRoundKnobLayout(screen, attrs);
		activity.setContentView(layout);
		ShadowLooper.idleMainLooper();

		DSPRoundKnob knob = layout.findViewById(R.id.apw_knob);
		assertTrue(knob.isEnabled());
		assertEquals(0.5f, knob.getValue(), 0f);

		List<int[]> posted = new ArrayList<>();
		MessageBus.BusMessageListener listener = (bus, msgId, arg1, arg2, obj) -> posted.add(new int[] {msgId, arg1, arg2});
		ScreenStates.bus(R.id.bus_secondary).subscribe(listener);
		try {
			knob.layout(0, 0, 200, 200);
			// from the right edge, 30 degrees clockwise around the centre: a tenth of the 300 degree sweep
			knob.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 100));
			knob.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100 + 100 * (float) Math.cos(Math.PI / 6), 150));
			knob.onTouchEvent(event(MotionEvent.ACTION_UP, 100 + 100 * (float) Math.cos(Math.PI / 6), 150));
		} finally {
			ScreenStates.bus(R.id.bus_secondary).unsubscribe(listener);
		}
		int[] last = posted.get(posted.size() - 1);
		assertEquals(R.id.msg_update_dps_cmd, last[0]);
		assertEquals(R.id.b__bass, last[1]);
		assertEquals(0.6f, Float.intBitsToFloat(last[2]), 0.001f);
	}
}

package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MessageBus;

/** A DSP check box shows its effect's state from the DSP state bus and a tap sends the toggle to the DSP. */
@RunWith(RobolectricTestRunner.class)
public class DSPCheckBoxTest {
	private final List<int[]> posted = new ArrayList<>();
	private final MessageBus.BusMessageListener dsp = (bus, msgId, arg1, arg2, obj) -> posted.add(new int[] {msgId, arg1, arg2});

	private DSPCheckBox limiterBox() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScreenStates screen = new ScreenStates(activity);
		screen.state(R.id.bus_primary).put(R.id.dsp_enabled, true);
		DSPCheckBox box = new DSPCheckBox(screen, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dsp_checked_id, "@com.lanvobex.audioplayer:id/dsp_limiter_enabled")
				.addAttribute(R.attr.dsp_enabled_id, "@com.lanvobex.audioplayer:id/dsp_enabled").build());
		activity.setContentView(box);
		ShadowLooper.idleMainLooper();
		return box;
	}

	@Test
	public void tappingTheBoxSendsTheEffectsNewStateToTheDsp() {
		DSPCheckBox box = limiterBox();
		assertTrue(box.isEnabled());
		assertFalse(box.isChecked()); // the limiter is off in the state
		MessageBus secondary = ScreenStates.bus(R.id.bus_secondary);
		secondary.subscribe(dsp);
		try {
			box.performClick();
			assertTrue(box.isChecked());
			box.performClick();
		} finally {
			secondary.unsubscribe(dsp);
		}
		assertEquals(2, posted.size());
		assertEquals(R.id.msg_update_dps_cmd, posted.get(0)[0]);
		assertEquals(R.id.dsp_limiter_enabled, posted.get(0)[1]);
		assertEquals(1, posted.get(0)[2]);
		assertEquals(0, posted.get(1)[2]);
	}

	@Test
	public void aStateChangeFromTheDspChecksTheBoxWithoutSendingItBack() {
		DSPCheckBox box = limiterBox();
		MessageBus secondary = ScreenStates.bus(R.id.bus_secondary);
		secondary.subscribe(dsp);
		try {
			ScreenStates.bus(R.id.bus_primary).postNow(this, R.id.msg_state_changed, R.id.dsp_limiter_enabled, 1, null);
			assertTrue(box.isChecked());
			ScreenStates.bus(R.id.bus_primary).postNow(this, R.id.msg_state_changed, R.id.dsp_enabled, 0, null);
			assertFalse(box.isEnabled());
		} finally {
			secondary.unsubscribe(dsp);
		}
		assertTrue(posted.isEmpty());
	}
}

package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.MessageBus;
import unnamed.StateBus;

/**
 * The DSP state bus (bus_primary) that the player's pipeline registers: commands posted on
 * bus_secondary reach the equalizer state, which reports them back; a volume key shows the
 * player's volume panel.
 */
@RunWith(RobolectricTestRunner.class)
public class DspStateBusTest extends PlayerServiceHarness {
	private static final int DSP_BUS = 2131558453;
	private static final int DSP_CMD_BUS = 2131558454;

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startThePlayer() {
		startService();
	}

	private void idle() {
		shadowOf(core.getPlayerThread().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records the events the DSP state posts on its own bus. */
	private List<int[]> events() {
		final List<int[]> seen = new ArrayList<>();
		MessageBus.MessageBusHelper.getBus(app, DSP_BUS).subscribe(new MessageBus.BusMessageListener() {
			@Override public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object extra) {
				seen.add(new int[] {msg, arg1, arg2});
			}
		});
		return seen;
	}

	private static boolean has(List<int[]> events, int msg, int arg1, int arg2) {
		for(int[] e : events) if(e[0] == msg && e[1] == arg1 && e[2] == arg2) return true;
		return false;
	}

	@Test
	public void aKnobCommandSetsTheBandAndTheStateReportsIt() {
		StateBus dsp = StateBus.StateBusLookup.requireBus(app, DSP_BUS);
		assertEquals(10, ((int[]) dsp.getStateValue(2131558674)).length);
		List<int[]> events = events();

		MessageBus.MessageBusHelper.getBus(app, DSP_CMD_BUS).postNow(null, 2131558651, 3, Float.floatToRawIntBits(0.75f), null);
		idle();

		assertEquals(0.75f, ((float[]) dsp.getStateValue(2131558675))[3], 1e-6f);
		assertEquals(0.5f, ((float[]) dsp.getStateValue(2131558675))[2], 1e-6f);
		// The knobs' echo: band index and the value's bits
		assertTrue(has(events, 2131558648, 3, Float.floatToRawIntBits(0.75f)));
	}

	@Test
	public void stoppingThePlayerSavesTheEqualizerStopsItsKnobsAndTakesItsBusAway() {
		android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		com.lanvobex.widget.player.EqKnobsFastLayout knobs = new com.lanvobex.widget.player.EqKnobsFastLayout(activity);
		activity.setContentView(knobs);
		idle();
		assertEquals(10, knobs.getChildCount());
		assertTrue(knobs.getChildAt(3).isEnabled());
		MessageBus.MessageBusHelper.getBus(app, DSP_CMD_BUS).postNow(null, 2131558651, 3, Float.floatToRawIntBits(0.75f), null);
		idle();
		stopService();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(false, knobs.getChildAt(3).isEnabled());

		assertEquals(StateBus.NULL, StateBus.StateBusLookup.findBus(app, DSP_BUS));
		// Band 3 of the knobs is the 250 Hz band; level 0.75 is gain 0.5
		assertTrue(app.getSharedPreferences("eq", 0).getString("eq_data", "").contains("250=0.5;"));
	}

	@Test
	public void balanceLeavingItsMiddleTurnsItsSwitchOnAndBackOff() {
		StateBus dsp = StateBus.StateBusLookup.requireBus(app, DSP_BUS);
		MessageBus cmd = MessageBus.MessageBusHelper.getBus(app, DSP_CMD_BUS);
		List<int[]> events = events();

		cmd.postNow(null, 2131558650, 2131558676, Float.floatToRawIntBits(0.75f), null);
		idle();
		assertEquals(0.75f, dsp.getStateFloat(2131558676), 1e-6f);
		assertTrue(dsp.hasState(2131558676));
		assertTrue(has(events, 2131558647, 2131558670, 1));

		// A value out of range is refused: no change and no event
		events.clear();
		cmd.postNow(null, 2131558650, 2131558676, Float.floatToRawIntBits(1.5f), null);
		idle();
		assertEquals(0.75f, dsp.getStateFloat(2131558676), 1e-6f);
		assertTrue(events.isEmpty());

		cmd.postNow(null, 2131558650, 2131558676, Float.floatToRawIntBits(0.5f), null);
		idle();
		assertEquals(false, dsp.hasState(2131558676));
		assertTrue(has(events, 2131558647, 2131558670, 0));
	}

	@Test
	public void aDspCheckBoxTurnsTheTonesOffAndFollowsTheirState() {
		StateBus dsp = StateBus.StateBusLookup.requireBus(app, DSP_BUS);
		android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		com.lanvobex.widget.player.DSPCheckBox box = new com.lanvobex.widget.player.DSPCheckBox(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dsp_checked_id, "@com.lanvobex.audioplayer:id/res_7f0d0109").build());
		activity.setContentView(box);
		idle();
		assertTrue(box.isChecked());

		box.performClick();
		idle();
		assertEquals(false, dsp.hasState(2131558665));

		// Turned on from elsewhere: the box follows the switch event
		MessageBus.MessageBusHelper.getBus(app, DSP_CMD_BUS).postNow(null, 2131558650, 2131558665, 1, null);
		idle();
		assertTrue(dsp.hasState(2131558665));
		assertTrue(box.isChecked());
	}

	@Test
	public void aVolumeCommandSetsThePlayersVolumeStep() {
		StateBus dsp = StateBus.StateBusLookup.requireBus(app, DSP_BUS);
		// The player's scale is the stream's 15 steps here: 0.4 is step 6
		MessageBus.MessageBusHelper.getBus(app, DSP_CMD_BUS).postNow(null, 2131558650, 2131558678, Float.floatToRawIntBits(0.4f), null);
		idle();
		assertEquals(0.4f, dsp.getStateFloat(2131558678), 1e-6f);
		assertEquals(0.4f, TypedPrefs.vol_speaker, 1e-6f);
	}

	@Test
	public void aPresetPickedInTheListLoadsAndIsKeptAsTheUsersChoice() {
		StateBus dsp = StateBus.StateBusLookup.requireBus(app, DSP_BUS);
		List<int[]> events = events();

		// As the preset popup posts it: arg1 1 turns the equalizer on
		MessageBus.MessageBusHelper.getBus(app, DSP_CMD_BUS).postNow(null, 2131558655, 1, 0,
				new unnamed.AbstractVolumeControl.Snapshot(42, "Club", "62=0.5;preamp=1.5"));
		idle();

		assertEquals(42, dsp.getStateLong(2131558681));
		assertEquals("Club", dsp.getStateName(2131558680));
		assertEquals(0.75f, ((float[]) dsp.getStateValue(2131558675))[1], 1e-6f);
		assertEquals(0.75f, dsp.getStateFloat(2131558661), 1e-6f);
		assertTrue(dsp.hasState(2131558664));
		// The list re-reads the chosen preset on this event
		assertTrue(has(events, 2131558643, 0, 0));
		android.content.SharedPreferences eq = app.getSharedPreferences("eq", 0);
		assertEquals(42, eq.getLong("eq_user_preset_id", 0));
		assertEquals("Club", eq.getString("eq_user_preset_name", null));
	}

	@Test
	public void aReverbPresetPickedInItsListReachesTheReverb() {
		StateBus dsp = StateBus.StateBusLookup.requireBus(app, DSP_BUS);
		// As the reverb preset popup posts it
		MessageBus.MessageBusHelper.getBus(app, DSP_CMD_BUS).postNow(null, 2131558656, 1, 0,
				new unnamed.AbstractVolumeControl.Snapshot(7, "Hall", "1=0.8"));
		idle();

		assertEquals(7, dsp.getStateLong(2131558684));
		assertEquals("Hall", dsp.getStateName(2131558683));
		assertEquals(0.8f, dsp.getStateFloat(2131558686), 1e-6f);
	}

	@Test
	public void aVolumeKeyShowsThePlayersVolumePanel() {
		TypedPrefs.volume_popup = true;
		try {
			Robolectric.buildActivity(SettingsActivity.class).setup();
			// Changes within 250 ms of the player's own volume change are its own echo
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
					.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", android.media.AudioManager.STREAM_MUSIC)
					.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 5));
			idle();
			Dialog panel = ShadowDialog.getLatestDialog();
			assertNotNull(panel);
			assertTrue(panel.isShowing());
			assertNotNull(panel.findViewById(R.id.knob));
		} finally {
			TypedPrefs.volume_popup = false;
		}
	}
}

package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.player.DSPCheckBox;
import com.lanvobex.widget.player.LinearKnob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.StateBus;

/**
 * The main screen's EQ scene: the EQ intent shows its switches, knobs and preset popups; the knobs and switches change the DSP state
 * and the preset popup opens its list;
 * the nav bar's More panel opens the EQ scene and the help page.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MainScreenEqTest extends PlayerServiceHarness {
	private static final int DSP_STATE = 2131558453;

	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	private void idle() {
		shadowOf(core.getPlayerThread().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<MainActivity> launched() {
		startService();
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending(); // the main screen binds the player service
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		assertEquals(null, controller.get().findViewById(R.id.eq_knobs));
		return controller;
	}

	private MainActivity launch() {
		ActivityController<MainActivity> controller = launched();
		controller.newIntent(new Intent("com.lanvobex.audioplayer.ACTION_OPEN_EQ").putExtra("eqTab", 1));
		idle();
		return controller.get();
	}

	private static MotionEvent event(int action, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 10, y, 0);
	}

	/** Drags the knob from its thumb (found by touching down along it) by dy */
	private static void drag(LinearKnob knob, float dy) {
		float y = 0;
		for (; y < knob.getHeight() && !knob.isPressed(); y += 2) knob.onTouchEvent(event(MotionEvent.ACTION_DOWN, y));
		knob.onTouchEvent(event(MotionEvent.ACTION_MOVE, y + dy));
		knob.onTouchEvent(event(MotionEvent.ACTION_UP, y + dy));
	}

	@Test
	public void theEqIntentShowsTheEqSceneWhoseKnobsAndSwitchesChangeTheDsp() {
		MainActivity main = launch();
		StateBus dsp = StateBus.StateBusLookup.requireBus(main, DSP_STATE);
		View knobs = main.findViewById(R.id.eq_knobs);
		assertTrue(knobs.isShown());
		assertTrue(main.findViewById(R.id.eq_preamp).isShown());
		assertTrue(main.findViewById(R.id.eq_presets).isShown());
		assertTrue(main.findViewById(R.id.eq_reverb_presets).isShown());
		MainScreenJobsTest.draw(main, new java.io.File("target/main-eq.png"));

		// A band knob dragged up a quarter of its travel
		LinearKnob band = (LinearKnob) ((android.view.ViewGroup) knobs).getChildAt(3);
		float before = ((float[]) dsp.getStateValue(2131558675))[3];
		drag(band, -band.getHeight() / 4f);
		idle();
		assertTrue(((float[]) dsp.getStateValue(2131558675))[3] > before);

		// The bass knob sets its level; the tone switch turns the tones off
		LinearKnob bass = main.findViewById(R.id.eq_bass);
		float bassBefore = dsp.getStateFloat(2131558662);
		drag(bass, -bass.getHeight() / 4f);
		idle();
		assertTrue(dsp.getStateFloat(2131558662) > bassBefore);
		assertEquals(bass.getValue(), dsp.getStateFloat(2131558662), 1e-6f);
		DSPCheckBox tone = main.findViewById(R.id.eq_check_tone);
		boolean wasOn = dsp.hasState(2131558665);
		assertEquals(wasOn, tone.isChecked());
		tone.performClick();
		idle();
		assertEquals(!wasOn, dsp.hasState(2131558665));

		// The EQ preset popup opens on a tap and lists the presets
		com.lanvobex.widget.BasePopupListLayout presets = main.findViewById(R.id.eq_presets);
		presets.performClick();
		for (int i = 0; i < 200 && (presets.listAdapter == null || presets.listAdapter.getCount() == 0); i++) {
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
			idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(presets.listAdapter.getCount() > 1);
		assertEquals(presets.listAdapter.getCount(), presets.popupList.getChildCount());
	}

	/** Opens the nav bar's More panel and taps its entry */
	private MainActivity tapMoreEntry(int entry) {
		MainActivity main = launched().get();
		View button = main.findViewById(entry);
		main.findViewById(R.id.navbutton_more).performClick();
		assertTrue(button.isShown());
		button.performClick();
		idle();
		return main;
	}

	@Test
	public void theMorePanelsEqualizerEntryOpensTheEqScene() {
		MainActivity main = tapMoreEntry(R.id.more_eq);
		assertTrue(main.findViewById(R.id.eq_knobs).isShown());
	}

	@Test
	public void theMorePanelsHelpEntryOpensTheHelpPage() {
		tapMoreEntry(R.id.more_support);
		Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (started != null && !Intent.ACTION_VIEW.equals(started.getAction())) started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(started.getDataString().endsWith("/faq/"));
	}
}

package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.dialogs.AddEqPresetActivity;
import com.lanvobex.audioplayer.dialogs.AddReverbPresetActivity;
import com.lanvobex.audioplayer.dialogs.EqPresetAssignActivity;
import com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.player.DSPCheckBox;
import com.lanvobex.widget.player.LinearKnob;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.RestLibrary;
import unnamed.StateBus;

/**
 * The main screen's EQ scene: the EQ intent shows its switches, knobs and preset popups; the knobs and switches change the DSP state,
 * the bass and treble knobs set their bands, the DSP info shows the playing output and the DSP line, which follows the knobs at a track change or a bind,
 * a tapped preset row applies its preset, one assigned to the playing file applies when it plays, the add-preset buttons open the add screens, which save a preset set by touch;
 * the nav bar's More panel opens the EQ scene (and closes) and the help page.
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
		if (core == null) startService();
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

	private Uri playing;

	/** The EQ scene, opened from the launched main screen while the library's track (file 7) plays */
	private MainActivity launchPlaying() throws Exception {
		startService();
		play(playing = libraryTrack());
		return launch();
	}

	private static MotionEvent event(int action, float y) {
		return event(action, 10, y);
	}

	private static MotionEvent event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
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
		// The band knobs sit side by side
		android.view.ViewGroup row = (android.view.ViewGroup) knobs;
		for (int i = 1; i < row.getChildCount(); i++) assertTrue(row.getChildAt(i).getLeft() >= row.getChildAt(i - 1).getRight() - 1);
		LinearKnob band = (LinearKnob) row.getChildAt(3);
		float before = ((float[]) dsp.getStateValue(2131558675))[3];
		drag(band, -band.getHeight() / 4f);
		idle();
		assertTrue(((float[]) dsp.getStateValue(2131558675))[3] > before);

		// The tone switch turns the tones off
		DSPCheckBox tone = main.findViewById(R.id.eq_check_tone);
		boolean wasOn = dsp.hasState(2131558665);
		assertEquals(wasOn, tone.isChecked());
		MainScreenJobsTest.tap(tone);
		idle();
		assertEquals(!wasOn, dsp.hasState(2131558665));
	}

	@Test
	public void theBassAndTrebleKnobsSetTheirBandsAndReadThemBack() {
		MainActivity main = launch();
		StateBus dsp = StateBus.StateBusLookup.requireBus(main, DSP_STATE);
		// Each knob by its label: the band of that name in the DSP's stored state (90 Hz bass, 10 kHz treble)
		Object[][] knobs = {{R.id.eq_bass, 2131558663, "bass="}, {R.id.eq_treble, 2131558662, "treble="}};
		for (Object[] k : knobs) {
			LinearKnob knob = main.findViewById((Integer) k[0]);
			assertTrue(knob.isShown());
			float before = dsp.getStateFloat((Integer) k[1]);
			assertEquals(before, knob.getValue(), 1e-6f);
			drag(knob, -knob.getHeight() / 4f);
			idle();
			assertTrue(knob.getValue() > before);
			assertEquals(knob.getValue(), dsp.getStateFloat((Integer) k[1]), 1e-6f);
			assertTrue(((unnamed.EqualizerState) dsp).getEqualizerState().contains(k[2] + Float.toString(knob.getValue()) + ";"));
		}
	}

	/** A finger tap on the view's middle */
	private void tap(View view) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** A finger tap on the view's middle, through the scene that holds it (what lies over it takes the tap) */
	private void tapInScene(View view, View scene) {
		int[] at = new int[2], origin = new int[2];
		view.getLocationInWindow(at);
		scene.getLocationInWindow(origin);
		float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		scene.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void thePreampTurnsByTouchAndEachDspSwitchTurnsItsPart() {
		MainActivity main = launch();
		StateBus dsp = StateBus.StateBusLookup.requireBus(main, DSP_STATE);
		assertTrue(((android.widget.TextView) main.findViewById(R.id.eq_dsp_info)).getText().length() > 0);

		// A drag along the preamp knob's rim, from its right edge down and round
		View preamp = main.findViewById(R.id.eq_preamp).findViewById(R.id.apw_knob);
		float before = dsp.getStateFloat(2131558661), w = preamp.getWidth(), h = preamp.getHeight();
		preamp.onTouchEvent(event(MotionEvent.ACTION_DOWN, w - 1, h / 2));
		preamp.onTouchEvent(event(MotionEvent.ACTION_MOVE, w * 0.85f, h * 0.85f));
		preamp.onTouchEvent(event(MotionEvent.ACTION_MOVE, w / 2, h - 1));
		preamp.onTouchEvent(event(MotionEvent.ACTION_UP, w / 2, h - 1));
		idle();
		assertTrue(dsp.getStateFloat(2131558661) != before);

		// reverb, limiter, mono and the DSP switch, each tapped
		int[][] switches = {{R.id.eq_check_reverb, 2131558666}, {R.id.eq_check_limiter, 2131558672}, {R.id.eq_check_mono, 2131558667},
				{R.id.eq_check_dsp, 2131558669}};
		for (int[] box : switches) {
			boolean was = dsp.hasState(box[1]);
			tap(main.findViewById(box[0]));
			assertEquals(main.getResources().getResourceEntryName(box[0]), !was, dsp.hasState(box[1]));
		}
	}

	@Test
	public void theDspInfoShowsThePlayingOutputAndTheDspStateInReachOfAFinger() throws Exception {
		MainActivity main = launchPlaying();
		StateBus dsp = StateBus.StateBusLookup.requireBus(main, DSP_STATE), player = StateBus.StateBusLookup.requireBus(main, R.id.bus_player);
		android.widget.TextView info = main.findViewById(R.id.eq_dsp_info);
		String text = info.getText().toString(), dspLine = dsp.getStateName(2131558696);
		assertTrue(text, text.startsWith("Output\n"));
		int rate = player.getStateIndex(R.id.res_7f0d00ae);
		assertTrue(rate > 0);
		assertTrue(text, text.contains(unnamed.DataUtils.formatSampleRate(rate) + " kHz"));
		assertTrue(text, dspLine.length() > 0 && text.contains(dspLine));

		// A finger drags the info up, a little at a time, until the DSP line is in its frame
		View frame = (View) info.getParent();
		android.text.Layout layout = info.getLayout();
		int top = layout.getLineTop(layout.getLineForOffset(text.indexOf(dspLine))), bottom = layout.getLineBottom(layout.getLineForOffset(text.indexOf(dspLine) + dspLine.length() - 1));
		for (int i = 0; i < 40 && frame.getScrollY() + frame.getHeight() < bottom; i++) {
			float x = frame.getWidth() / 2f, y = frame.getHeight() - 2;
			long now = SystemClock.uptimeMillis();
			frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int j = 1; j <= 6; j++) frame.dispatchTouchEvent(MotionEvent.obtain(now, now + j * 10, MotionEvent.ACTION_MOVE, x, y - j * 5, 0));
			frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, x, y - 30, 0)); // held: no fling
			frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y - 30, 0));
			idle();
		}
		assertTrue(frame.getScrollY() <= top && frame.getScrollY() + frame.getHeight() >= bottom);
		MainScreenJobsTest.draw(main, new java.io.File("target/main-eq-info.png"));
	}

	/** A knob moved, then the next track or a screen binding the player: the DSP info line shows the knob's new value */
	@Test
	public void theDspInfoLineFollowsAMovedKnobAtTheNextTrackAndAtABind() throws Exception {
		startService();
		play(libraryAlbums());
		MainActivity main = launch();
		StateBus dsp = StateBus.StateBusLookup.requireBus(main, DSP_STATE);
		android.widget.TextView info = main.findViewById(R.id.eq_dsp_info);
		LinearKnob treble = main.findViewById(R.id.eq_treble), bass = main.findViewById(R.id.eq_bass);
		drag(treble, -treble.getHeight() / 4f);
		idle();
		String line = dsp.getStateName(2131558696);
		command(4, null); // next
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Low Tide.mp3"));
		settle();
		assertTrue(info.getText().toString(), info.getText().toString().contains(line));

		drag(bass, -bass.getHeight() / 4f);
		idle();
		line = dsp.getStateName(2131558696);
		controller.get().onBind(new Intent()); // the system hands a screen's binding to the player
		waitFor(() -> true);
		assertTrue(info.getText().toString(), info.getText().toString().contains(line));
	}

	/** Taps the popup open; its second row, shown, as tall as a finger and wide */
	private View openPopup(MainActivity main, int id) {
		com.lanvobex.widget.BasePopupListLayout popup = main.findViewById(id);
		tap(popup);
		for (int i = 0; i < 200 && (popup.popupList == null || popup.popupList.getChildCount() < 2); i++) {
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
			idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, popup.state);
		View row = popup.popupList.getChildAt(1);
		assertTrue(row.isShown());
		assertTrue(row.getHeight() >= 32 * main.getResources().getDisplayMetrics().density - 1 && row.getWidth() > 100);
		return row;
	}

	@Test
	public void aTappedPresetRowAppliesItsPreset() {
		MainActivity main = launch();
		StateBus dsp = StateBus.StateBusLookup.requireBus(main, DSP_STATE);
		View row = openPopup(main, R.id.eq_presets);
		MainScreenJobsTest.draw(main, new java.io.File("target/main-eq-presets.png"));
		float[] bands = ((float[]) dsp.getStateValue(2131558675)).clone();
		long presetBefore = dsp.getStateLong(2131558681);
		tapInScene(row, main.findViewById(R.id.res_7f0d0017));
		assertTrue(dsp.getStateLong(2131558681) != presetBefore);
		assertTrue(!java.util.Arrays.equals(bands, (float[]) dsp.getStateValue(2131558675)));

		main.onBackPressed();
		idle();
		row = openPopup(main, R.id.eq_reverb_presets);
		long reverbBefore = dsp.getStateLong(2131558684);
		tapInScene(row, main.findViewById(R.id.res_7f0d0017));
		assertTrue(dsp.getStateLong(2131558684) != reverbBefore);
	}

	/** Long-presses the EQ popup's second row (selecting it), then taps the selection menu's button that says label; the screen it starts */
	private Intent selectionMenuCommand(MainActivity main, String label) {
		View row = openPopup(main, R.id.eq_presets), scene = main.findViewById(R.id.res_7f0d0017), root = main.getWindow().getDecorView();
		int[] at = new int[2], origin = new int[2];
		row.getLocationInWindow(at);
		scene.getLocationInWindow(origin);
		float x = at[0] - origin[0] + row.getWidth() / 2f, y = at[1] - origin[1] + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		scene.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		scene.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		View button = null;
		android.view.ViewGroup menu = main.findViewById(R.id.selection_menu_content); // the main screen's selection menu
		for (int i = 0; i < menu.getChildCount(); i++) if (menu.getChildAt(i) instanceof com.lanvobex.widget.FastTextView && label.equals(((com.lanvobex.widget.FastTextView) menu.getChildAt(i)).getText())) button = menu.getChildAt(i);
		assertTrue(button.isShown());
		tapInScene(button, root);
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** A preset assigned to the playing file ("This file only", OK) is applied when the file plays again */
	@Test
	public void aPresetAssignedToThePlayingFileIsAppliedWhenTheFilePlays() throws Exception {
		MainActivity main = launchPlaying();
		StateBus dsp = StateBus.StateBusLookup.requireBus(main, DSP_STATE);
		Intent assign = selectionMenuCommand(main, "Assign"); // the assign screen
		assertEquals(com.lanvobex.audioplayer.dialogs.EqPresetAssignActivity.class.getName(), assign.getComponent().getClassName());
		com.lanvobex.audioplayer.dialogs.EqPresetAssignActivity dialog = Robolectric.buildActivity(com.lanvobex.audioplayer.dialogs.EqPresetAssignActivity.class, assign).setup().get();
		View root = dialog.getWindow().getDecorView();
		tapInScene(dialog.findViewById(R.id.for_file_only), root); // "This file only"
		tapInScene(dialog.findViewById(R.id.button1), root); // OK
		assertTrue(dialog.isFinishing());
		long preset = 0;
		for (int i = 0; i < 100 && preset == 0; i++) { // the data commands' thread binds it
			Thread.sleep(20);
			idle();
			try (android.database.Cursor c = ((unnamed.DatabaseProvider) org.robolectric.RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase()
					.rawQuery("SELECT preset_id FROM eq_preset_songs WHERE file_id=7", null)) {
				if (c.moveToFirst()) preset = c.getLong(0);
			}
		}
		final long assigned = preset;
		assertTrue(assigned != 0);

		// A band moved (the DSP leaves the preset), then the file plays again
		drag((LinearKnob) ((android.view.ViewGroup) main.findViewById(R.id.eq_knobs)).getChildAt(3), -20);
		idle();
		assertEquals(0, dsp.getStateLong(2131558681));
		play(playing);
		waitFor(() -> dsp.getStateLong(2131558681) == assigned);
	}

	/** The assign screen's outputs, OK, Cancel and Unassign in a column, finger-sized (target/eq-preset-assign.png); a tapped output and OK bind the preset to it */
	@Test
	public void aSelectedPresetsAssignOpensTheAssignScreenWhichBindsByTouch() throws Exception {
		Intent intent = selectionMenuCommand(launch(), "Assign");
		assertEquals(EqPresetAssignActivity.class.getName(), intent.getComponent().getClassName());
		EqPresetAssignActivity assign = dialog(EqPresetAssignActivity.class, intent, "target/eq-preset-assign.png",
				R.id.title, R.id.label, R.id.bind_to_speaker, R.id.bind_to_bt, R.id.for_folder_only, R.id.button1);
		View unassign = assign.findViewById(R.id.button3), cancel = assign.findViewById(R.id.button2), ok = assign.findViewById(R.id.button1);
		assertTrue(unassign.getRight() <= cancel.getLeft() && cancel.getRight() <= ok.getLeft() && unassign.getTop() == ok.getTop());
		assertTrue(ok.getHeight() >= 48 * assign.getResources().getDisplayMetrics().density - 1 && ok.getWidth() > 100);
		ScreenLayoutsTest.tap(assign.findViewById(R.id.bind_to_bt));
		ScreenLayoutsTest.tap(assign.findViewById(R.id.button1));
		waitFor(() -> "1".equals(column(assign.mTarget.uri, "bind_to_bt", null)));
	}

	@Test
	public void aSelectedPresetsRenameOpensTheNameDialog() {
		assertEquals(com.lanvobex.audioplayer.dialogs.EditNameActivity.class.getName(), selectionMenuCommand(launch(), "Rename").getComponent().getClassName());
	}

	/** The EQ add button's screen: its title, name, outputs and buttons in a column (target/add-eq-preset.png); a typed name, a tapped output and Add save the bands as a preset bound to it */
	@Test
	public void theAddPresetButtonOpensAScreenThatSavesAPresetByTouch() throws Exception {
		MainActivity main = launch();
		tap(main.findViewById(R.id.eq_add_preset));
		AddEqPresetActivity add = named(dialog(AddEqPresetActivity.class, shadowOf(main.getApplication()).getNextStartedActivity(), "target/add-eq-preset.png",
				R.id.title, R.id.input_1, R.id.bind_to_speaker, R.id.bind_to_wired, R.id.for_folder_only, R.id.confirm), "Evening Tide");
		assertEquals("Add preset", ((android.widget.TextView) add.findViewById(R.id.title)).getText().toString());
		ScreenLayoutsTest.tap(add.findViewById(R.id.bind_to_wired));
		ScreenLayoutsTest.tap(add.findViewById(R.id.confirm));
		waitFor(() -> "1".equals(column(RestLibrary.get(main).eqPresets.getContentUri(), "bind_to_wired", "Evening Tide")));
	}

	/** The reverb add button's screen: its title, name and buttons in a column (target/add-reverb-preset.png); a typed name and Add save the reverb's settings */
	@Test
	public void theAddReverbPresetButtonOpensAScreenThatSavesAPresetByTouch() throws Exception {
		MainActivity main = launch();
		tap(main.findViewById(R.id.eq_add_reverb_preset));
		AddReverbPresetActivity add = named(dialog(AddReverbPresetActivity.class, shadowOf(main.getApplication()).getNextStartedActivity(), "target/add-reverb-preset.png",
				R.id.title, R.id.input_1, R.id.confirm), "Night Room");
		ScreenLayoutsTest.tap(add.findViewById(R.id.confirm));
		waitFor(() -> StateBus.StateBusLookup.requireBus(main, DSP_STATE).getStateName(R.id.reverb_preset_unsaved_data).equals(column(RestLibrary.get(main).reverbPresetProvider.getContentUri(), "_data", "Night Room")));
	}

	/** The screen that intent starts, laid out: the views of ids one under the other, its buttons' words shown, drawn to png */
	private <T extends android.app.Activity> T dialog(Class<T> type, Intent intent, String png, int... ids) throws Exception {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T dialog = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		ScreenLayoutsTest.layOut(dialog);
		ScreenLayoutsTest.stacked(dialog, ids);
		StartTest.writeScreen(dialog, new java.io.File(png));
		return dialog;
	}

	/** The name typed into the add screen; its confirm button (beside Cancel) reads Add */
	private <T extends android.app.Activity> T named(T add, String name) throws Exception {
		((android.widget.EditText) add.findViewById(R.id.input_1)).setText(name);
		settle();
		View confirm = add.findViewById(R.id.confirm), cancel = add.findViewById(R.id.cancel);
		assertEquals("Add", String.valueOf(((com.lanvobex.widget.FastTextView) confirm).getText()));
		assertEquals(cancel.getTop(), confirm.getTop());
		assertTrue(confirm.getLeft() >= cancel.getRight());
		return add;
	}

	/** The column of the row at uri (named name, unless null), or null */
	private static String column(android.net.Uri uri, String column, String name) {
		try (android.database.Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column},
				name == null ? null : "name=?", name == null ? null : new String[] {name}, null)) {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Opens the nav bar's More panel and taps its entry */
	private MainActivity tapMoreEntry(int entry) {
		MainActivity main = launched().get();
		View button = main.findViewById(entry);
		MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_more));
		assertTrue(button.isShown());
		MainScreenJobsTest.tap(button);
		idle();
		return main;
	}

	@Test
	public void theMorePanelsEqualizerEntryOpensTheEqSceneAndClosesThePanel() {
		MainActivity main = tapMoreEntry(R.id.more_eq);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(main.findViewById(R.id.eq_knobs).isShown());
		assertTrue(!main.findViewById(R.id.view_navbar_extension).isShown() && !main.findViewById(R.id.navbutton_more).isActivated());
	}

	@Test
	public void theMorePanelsHelpEntryOpensTheHelpPage() {
		tapMoreEntry(R.id.more_support);
		Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (started != null && !Intent.ACTION_VIEW.equals(started.getAction())) started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(started.getDataString().endsWith("/faq/"));
	}
}

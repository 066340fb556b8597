package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.AudioBufferActivity;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/**
 * The settings that act, reached as a user reaches them: the launched main screen's More -> Settings, then the rows'
 * taps. The player runs with the audio core's stand-in, which records what it is given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest extends PlayerServiceHarness {
	@After
	public void endTheProcessPreferences() {
		new SettingsRowsTest().endTheProcessPreferences();
		if (mainScreen != null) mainScreen.get().finish(); // the next test's settings open from its own screen, not from this one
	}

	/** The launched main screen's More -> Settings: the settings list */
	static PreferenceFragment settingsFromTheMainScreen() {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false));
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		PlayerServiceHarness.bindingPending();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_more));
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(main.findViewById(R.id.more_settings));
		return page(next(SettingsActivity.class));
	}

	/** The next activity of that type that the app started, created as the system creates it */
	static <T extends Activity> T next(Class<T> type) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (started != null && !type.getName().equals(started.getComponent().getClassName()));
		assertNotNull(type.getName(), started);
		final T activity = Robolectric.buildActivity(type, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static PreferenceFragment page(SettingsActivity settings) {
		for (Fragment f : settings.getFragmentManager().getFragments()) {
			if (f instanceof SettingsFragment) return (PreferenceFragment) f;
		}
		throw new AssertionError("no settings page");
	}

	/** Taps the row titled title, as a finger on the settings list does; the page that it opens */
	static PreferenceFragment open(PreferenceFragment page, String title) {
		final ListView list = page.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final Object row = list.getAdapter().getItem(i);
			if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
				shadowOf(list).performItemClick(i);
				return page(next(SettingsActivity.class));
			}
		}
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()));
		throw new AssertionError(title + " not in " + titles);
	}

	/** Drags the seek bar's thumb from its start to fraction of its width, as a finger does */
	static void drag(SeekBar seek, float fraction) {
		final long t = SystemClock.uptimeMillis();
		final float y = seek.getHeight() / 2f, x = seek.getWidth() * fraction;
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View rowView(PreferenceFragment page, String key) {
		final ListView list = page.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == page.findPreference(key)) return list.getChildAt(i);
		}
		throw new AssertionError(key);
	}

	static Bitmap draw(Activity activity, String file) {
		final View decor = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File("target", file))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return bitmap;
	}

	@Test
	public void theLightSettingsThemeDrawsLight() {
		final PreferenceFragment display = open(settingsFromTheMainScreen(), "Display");
		SettingsRowsTest.tap(display, "settings_theme");
		SettingsRowsTest.choose(display, 1);
		final Bitmap page = draw(next(SettingsActivity.class), "settings-light.png");
		// Below the rows, the page's own background
		final int bg = page.getPixel(page.getWidth() / 2, page.getHeight() - 20);
		assertTrue(Integer.toHexString(bg), android.graphics.Color.luminance(bg) > 0.8f);
	}

	/** The Folders row, tapped, lists the storage's folders; Podcasts checked beside the library's Music and OK are scanned by the library's scanner, each folder once */
	@Test
	public void theFoldersRowAddsAFolderWithNoSecondRow() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final java.io.File music = com.lanvobex.audioplayer.StartTest.song(), podcasts = new java.io.File(music.getParentFile(), "Podcasts");
		assertTrue(podcasts.mkdirs());
		com.lanvobex.audioplayer.scanner.ScanFiles.mp3(new java.io.File(podcasts, "Talk.mp3"), "TIT2", "Talk", "TLEN", "200000");
		// The library holds Music, as the first start's choice leaves it
		TypedPrefs.folders = music.getPath() + "/";
		((unnamed.TypedPrefsManager) app.getSystemService("TypedPrefsManager")).commit();
		com.lanvobex.audioplayer.scanner.ScanDispatcherService.scanDirs(app, "folders selected");
		com.lanvobex.audioplayer.StartTest.runScan(app, "folders selected");

		final PreferenceFragment library = open(settingsFromTheMainScreen(), "Folders and library");
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(rowView(library, "folders"));
		// A list hands on a tap once the row has shown pressed
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		final android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		final ListView rows = dialog.getListView();
		// The list scrolled to Podcasts' row (the rows hold whole paths), which a finger checks
		int podcastsRow = 0;
		while (!(podcasts.getPath() + "/").equals(rows.getItemAtPosition(podcastsRow))) podcastsRow++;
		rows.setSelection(podcastsRow);
		shadowOf(Looper.getMainLooper()).idle();
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(rows.getChildAt(podcastsRow - rows.getFirstVisiblePosition()));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		final android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		com.lanvobex.audioplayer.StartTest.runScan(app, "folders selected");
		// The scan's progress closes at its end
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress instanceof android.app.ProgressDialog && !progress.isShowing());

		final android.database.sqlite.SQLiteDatabase db = com.lanvobex.audioplayer.scanner.ScanFiles.db(app);
		assertEquals(1, android.database.DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM folders WHERE path=? COLLATE NOCASE", new String[] {music.getPath() + "/"}));
		assertEquals(1, android.database.DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM folder_files WHERE name='Morning Tune.mp3'", null));
		assertEquals(1, android.database.DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM folder_files WHERE title_tag='Talk'", null));
	}

	/** A file added to the playing folder, then More -> Settings -> Folders and library -> Rescan folders: the folder's page shows its row, and a tap on that row plays it */
	@Test
	public void aRowThatARescanAddsToThePlayingFolderPlaysItsTrack() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final java.io.File music = com.lanvobex.audioplayer.StartTest.song(), added = new java.io.File(music, "Afternoon.mp3");
		com.lanvobex.audioplayer.scanner.ScanFiles.mp3(new java.io.File(music, "Evening Song.mp3"), "TIT2", "Evening Song", "TLEN", "200000");
		for (java.io.File f : music.listFiles()) try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(f, "rw")) { r.setLength(200 * 16000); } // 200 s for the core's stand-in
		shadowOf(app).grantPermissions(((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false));
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		TypedPrefs.folders = music.getPath() + "/";
		com.lanvobex.audioplayer.scanner.ScanDispatcherService.scanDirs(app, "folders selected");
		com.lanvobex.audioplayer.StartTest.runScan(app, "folders selected");
		startService();
		final long folder = android.database.DatabaseUtils.longForQuery(com.lanvobex.audioplayer.scanner.ScanFiles.db(app), "SELECT folder_id FROM folder_files WHERE title_tag='Evening Song'", null);
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		PlayerServiceHarness.bindingPending();
		final MainActivity main = (mainScreen = Robolectric.buildActivity(MainActivity.class, new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY",
				unnamed.RestLibrary.get(app).folders.getContentUri().buildUpon().appendEncodedPath(folder + "/files").build(), app, MainActivity.class)).setup()).get();
		final com.lanvobex.audioplayer.list.ListWidget list = main.findViewById(R.id.bus_library);
		final android.os.Looper data = ((unnamed.ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper();
		waitFor(() -> { shadowOf(data).idle(); return list.getChildCount() == 2; });
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(list.getChildAt(0));
		waitFor(() -> core.getPlayerState() == 1);

		com.lanvobex.audioplayer.scanner.ScanFiles.mp3(added, "TIT2", "Afternoon", "TLEN", "200000"); // its row comes first
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_more));
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(main.findViewById(R.id.more_settings));
		SettingsRowsTest.touch(open(page(next(SettingsActivity.class)), "Folders and library"), "rescan_folders");
		com.lanvobex.audioplayer.StartTest.runScan(app, "pref rescan_folders");
		waitFor(() -> { shadowOf(data).idle(); return list.getChildCount() == 3; });
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(list.getChildAt(0));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.equals(added.getPath()));
	}

	@Test
	public void theReplayGainRowsReachThePlayersCore() throws Exception {
		startService();
		final PreferenceFragment rg = open(settingsFromTheMainScreen(), "Replay gain");
		SettingsRowsTest.tap(rg, "rg_type");
		SettingsRowsTest.choose(rg, 1);
		drag(rowView(rg, "rg_preamp_mb").findViewById(R.id.seekbar_seek), 0.75f);
		waitFor(() -> TypedPrefs.rg_preamp_mb > 0 && sent(5) != null && sent(5)[4] == TypedPrefs.rg_preamp_mb);

		// The DSP plugin (3) is told the type (4: on, from the track's tags) and the default gain and preamp (5)
		assertEquals(Arrays.toString(sent(4)), 1, sent(4)[3]);
		assertEquals(TypedPrefs.rg_default_mb, sent(5)[3]);
	}

	/** The last message of the DSP plugin's param that the core's stand-in was given, or null */
	private static int[] sent(int param) {
		final com.lanvobex.audioplayer.processing.ShadowPipeline2 core = com.lanvobex.audioplayer.processing.ShadowPipeline2.last;
		int[] last = null;
		synchronized (core.routed) {
			for (int[] m : core.routed) if (m.length > 4 && m[0] == 3 && m[1] == param) last = m;
		}
		return last;
	}

	@Test
	public void anOutputListsTheHostsDevicesAndADevicesBufferReachesTheOutput() throws Exception {
		final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setOutputDevices(Arrays.asList(
				AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
				AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()));
		startService();
		final PreferenceFragment output = open(open(settingsFromTheMainScreen(), "Outputs"), "OpenSL ES");
		final android.preference.PreferenceGroup devices = (android.preference.PreferenceGroup) output.findPreference("output_devices");
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < devices.getPreferenceCount(); i++) rows.add(String.valueOf(devices.getPreference(i).getTitle()));
		assertEquals("[Headset, Speaker]", rows.toString());

		final PreferenceFragment speaker = open(output, "Speaker");
		SettingsRowsTest.tap(speaker, "buffer_size");
		// The buffer screen: its title, text, preset, bars and buttons in a column (target/audio-buffer.png), set and saved by touch
		final AudioBufferActivity buffer = next(AudioBufferActivity.class);
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.layOut(buffer);
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.stacked(buffer, R.id.title, R.id.buf_settings_for, R.id.buf_presets_spinner, R.id.hw_buf_ms_val,
				R.id.hw_buf_ms_seekbar, R.id.dsp_bufs_seekbar, R.id.post_fade_seekbar, R.id.hw_total, R.id.btn_yes);
		assertEquals(buffer.findViewById(R.id.btn_no).getTop(), buffer.findViewById(R.id.btn_yes).getTop());
		draw(buffer, "audio-buffer.png");
		final SeekBar bufMs = buffer.findViewById(R.id.hw_buf_ms_seekbar);
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.drag(bufMs, 0.5f);
		final int chosen = bufMs.getProgress() + 20;
		assertTrue(String.valueOf(chosen), chosen > 40 && chosen < 80);
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.tap(buffer.findViewById(R.id.btn_yes));

		waitFor(() -> core.getForegroundHelper().getReadyPipeline().getIntParam(4101, 0) == chosen);
	}

	@Test
	public void aPagesDetailsAndTheListsBuyRowOpenTheBuyScreenWhichStaysUnpaid() {
		final PreferenceFragment root = settingsFromTheMainScreen();
		final PreferenceFragment buy = open(root, RuntimeEnvironment.getApplication().getString(R.string.buy));
		assertNotNull(buy.findPreference("license_status"));

		final PreferenceFragment display = open(root, "Display");
		shadowOf(display.getActivity()).clickMenuItem(R.id.options_details);
		assertTrue(display.getActivity().isFinishing());
		assertNotNull(page(next(SettingsActivity.class)).findPreference("license_status"));
		assertEquals(0, common.AppConfig.licenseStatus.value);
	}

	@Test
	public void aboutsVersionRowShowsTheAppsVersion() {
		final PreferenceFragment about = open(settingsFromTheMainScreen(), "About");
		final String version = String.valueOf(about.findPreference("about_version").getSummary());
		assertTrue(version, version.startsWith("1.0 ("));
	}
}

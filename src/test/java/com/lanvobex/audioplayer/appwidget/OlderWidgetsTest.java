package com.lanvobex.audioplayer.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The older widget set (appwidget/): placed on the home screen it reads the running player's
 * track and state; its buttons send the player service's API commands.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderWidgetsTest extends PlayerServiceHarness {
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static int imageRes(View widget, int id) {
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void placed4x1WidgetShowsTheCurrentTrackAndThatItPlays() throws Exception {
		startService();
		play(libraryTrack());
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x1Provider.class, R.layout.appwidget_4x1));
		assertEquals("Harbour Lights", text(widget, R.id.title));
		assertEquals("Nora Quill - Paper Boats", text(widget, R.id.line2));
		assertEquals(R.drawable.matte_pause_big_selector, imageRes(widget, R.id.play_button));
	}

	@Test
	public void aPlacedWidgetRedrawsWhenThePlayerStartsAndPauses() throws Exception {
		int id = widgets.createWidget(Widget4x1Provider.class, R.layout.appwidget_4x1);
		startService();
		play(libraryTrack());
		assertEquals("Harbour Lights", text(widgets.getViewFor(id), R.id.title));
		assertEquals(R.drawable.matte_pause_big_selector, imageRes(widgets.getViewFor(id), R.id.play_button));
		command(2, null);
		waitFor(() -> core.getPlayerState() == 2);
		assertEquals(R.drawable.matte_play_big_selector, imageRes(widgets.getViewFor(id), R.id.play_button));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void placedAlbumArtWidgetShowsTheCoverBesideThePlayingTrack() throws Exception {
		playLibraryTrackWithCover();
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x1AAProvider.class, R.layout.appwidget_4x1_aa));
		assertEquals("Harbour Lights", text(widget, R.id.title));
		assertShowsCover(widget.findViewById(R.id.album_art));
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.logo).getVisibility());
	}

	/** The library track plays, a cover (a blue square) beside it in its folder. */
	private void playLibraryTrackWithCover() throws Exception {
		startService();
		Uri track = libraryTrack();
		android.graphics.Bitmap cover = android.graphics.Bitmap.createBitmap(120, 120, android.graphics.Bitmap.Config.ARGB_8888);
		cover.eraseColor(0xFF2060C0);
		try(java.io.FileOutputStream out = new java.io.FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib/cover.png"))) {
			cover.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		play(track);
	}

	private static void assertShowsCover(ImageView art) {
		assertEquals(View.VISIBLE, art.getVisibility());
		android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) art.getDrawable()).getBitmap();
		assertEquals(0xFF2060C0, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void placedAlbumArtWidgetShowsThePlayingTracksEmbeddedPicture() throws Exception {
		startService();
		Uri track = libraryTrack();
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(120, 120, android.graphics.Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF2060C0);
		java.io.ByteArrayOutputStream apic = new java.io.ByteArrayOutputStream(), frames = new java.io.ByteArrayOutputStream();
		apic.write("\0image/png\0\3\0".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, apic);
		com.lanvobex.audioplayer.dialogs.TaggedSongs.frame(frames, "APIC", apic.toByteArray());
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(com.lanvobex.audioplayer.dialogs.TaggedSongs.mp3(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib/Harbour Lights.mp3"), frames), "rw")) {
			raf.setLength(30 * 16000L);
		}
		// as the scanner keeps a tagged file with a picture
		((unnamed.DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase().execSQL("UPDATE folder_files SET tag_status=1, aa_status=1");
		play(track);
		assertShowsCover(widgets.getViewFor(widgets.createWidget(Widget4x1AAProvider.class, R.layout.appwidget_4x1_aa)).findViewById(R.id.album_art));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void placed4x4WidgetTakesTheThemesLayoutAndShowsTheCover() throws Exception {
		common.UiPrefs.theme.set(R.style.ActivityTheme_White);
		playLibraryTrackWithCover();
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x4AAProvider.class, R.layout.appwidget_4x4_black));
		assertEquals(0xFFFFFFFF, ((android.graphics.drawable.ColorDrawable) widget.getBackground()).getColor());
		assertEquals("Harbour Lights", text(widget, R.id.title));
		assertEquals("Paper Boats", text(widget, R.id.line3));
		assertShowsCover(widget.findViewById(R.id.image));
	}

	@Test
	public void aTrackWithoutArtShowsTheDefaultArtInItsPlace() throws Exception {
		startService();
		play(track("bare/Tune.mp3", 10));
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x1AAProvider.class, R.layout.appwidget_4x1_aa));
		assertEquals("Tune.mp3", text(widget, R.id.title));
		assertEquals(View.GONE, widget.findViewById(R.id.album_art).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.logo).getVisibility());
	}

	@Test
	public void placed4x2WidgetShowsTheFolderItPlaysByAndTheRepeatMode() throws Exception {
		startService();
		play(libraryAlbums());
		command(8, new Intent().putExtra("repeat", 1));
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x2AAProvider.class, R.layout.appwidget_4x2));
		assertEquals("Harbour Lights", text(widget, R.id.title));
		assertEquals("lib", text(widget, R.id.folder));
		assertEquals(R.drawable.folder_24dp_tinted, imageRes(widget, R.id.type_image));
		assertEquals(android.R.drawable.ic_menu_rotate, imageRes(widget, R.id.repeat_icon));
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.album_art_frame).getVisibility());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void withArtAnimationOnThe4x4BringsTheCoverInThroughItsFlipper() throws Exception {
		playLibraryTrackWithCover();
		com.lanvobex.audioplayer.preference.TypedPrefs.aa_anim = true;
		try {
			View widget = widgets.getViewFor(widgets.createWidget(Widget4x4AAProvider.class, R.layout.appwidget_4x4_black));
			android.view.ViewGroup flipper = widget.findViewById(R.id.view_flipper);
			assertTrue(flipper instanceof android.widget.ViewFlipper);
			assertShowsCover(flipper.findViewById(R.id.image));
		} finally {
			com.lanvobex.audioplayer.preference.TypedPrefs.aa_anim = false;
		}
	}

	/** The intent a finger's tap on the widget's button, on the home screen, hands to the system. */
	private static Intent clicked(View widget, int id) {
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(widget.findViewById(id));
		Intent started = startedService(API_COMMAND);
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void playAndForwardButtonsSendCommandsThatPauseAndMoveToTheNextTrack() throws Exception {
		startService();
		play(libraryAlbums());
		int id = widgets.createWidget(Widget4x1Provider.class, R.layout.appwidget_4x1);
		android.app.Activity home = com.lanvobex.audioplayer.widgetpackcommon.WidgetsWhilePlayingTest.onHomeScreen(id, 250, 56);
		com.lanvobex.audioplayer.MainScreenJobsTest.draw(home, new java.io.File("target/widget-4x1.png"));
		View widget = home.getWindow().getDecorView();
		// A library folder's list moves by folder too: its folder buttons show
		assertEquals(View.VISIBLE, widget.findViewById(R.id.folder_next_button).getVisibility());
		assertEquals(R.drawable.matte_folder_next_selector, imageRes(widget, R.id.folder_next_button));

		Intent forward = clicked(widget, R.id.ff_button);
		assertEquals(4, forward.getIntExtra("cmd", -1));
		command(forward);
		waitFor(() -> "Low Tide.mp3".equals(core.getCrossfadeHelper().getCurrentTrack().fileName));

		Intent play = clicked(widget, R.id.play_button);
		assertEquals(1, play.getIntExtra("cmd", -1));
		command(play);
		waitFor(() -> core.getPlayerState() == 2);
	}

	@Test
	public void withoutAPlayerTheWidgetAsksToOpenTheApp() {
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x1Provider.class, R.layout.appwidget_4x1));
		android.content.Context app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.widget_no_songs_selected), text(widget, R.id.title));
		assertEquals(app.getString(R.string.widget_tap_to_open_power_amp), text(widget, R.id.line2));
		assertEquals(R.drawable.matte_play_big_selector, imageRes(widget, R.id.play_button));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void the4x4sShuffleAndRepeatButtonsSendTheCommandsThatChangeThePlayersModes() throws Exception {
		startService();
		play(libraryAlbums());
		int id = widgets.createWidget(Widget4x4AAProvider.class, R.layout.appwidget_4x4_black);
		android.app.Activity home = com.lanvobex.audioplayer.widgetpackcommon.WidgetsWhilePlayingTest.onHomeScreen(id, 250, 250);
		com.lanvobex.audioplayer.MainScreenJobsTest.draw(home, new java.io.File("target/widget-4x4.png"));
		View widget = home.getWindow().getDecorView();

		Intent shuffle = clicked(widget, R.id.shuffle_button);
		assertEquals(9, shuffle.getIntExtra("cmd", -1));
		command(shuffle);
		assertEquals(1, core.getCrossfadeHelper().queue.getShuffleMode());

		Intent repeat = clicked(widget, R.id.repeat_button);
		assertEquals(8, repeat.getIntExtra("cmd", -1));
		command(repeat);
		assertTrue(core.getCrossfadeHelper().queue.getRepeatMode() != 0);
	}

	/**
	 * The older art 4x1 and 4x2 on a home screen at their declared least size (the 4x1 also at a phone's cell) while a
	 * library folder plays: each shown button lies inside the widget at a finger's size, and a finger's tap sends its command.
	 */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void theOlderArtWidgetsButtonsTakeAFingerAtTheirLeastSize() throws Exception {
		startService();
		play(libraryAlbums());
		android.content.Context app = RuntimeEnvironment.getApplication();
		float dp = app.getResources().getDisplayMetrics().density;
		int[][] commands = {{R.id.rw_button, 5}, {R.id.folder_prev_button, 7}, {R.id.play_button, 1}, {R.id.folder_next_button, 6}, {R.id.ff_button, 4}};
		Object[][] placed = {{Widget4x1AAProvider.class, R.layout.appwidget_4x1_aa, 40}, {Widget4x1AAProvider.class, R.layout.appwidget_4x1_aa, 56}, {Widget4x2AAProvider.class, R.layout.appwidget_4x2, 110}};
		for (Object[] p : placed) {
			@SuppressWarnings("unchecked") int id = widgets.createWidget((Class<? extends android.appwidget.AppWidgetProvider>) p[0], (Integer) p[1]);
			android.app.Activity home = com.lanvobex.audioplayer.widgetpackcommon.WidgetsWhilePlayingTest.onHomeScreen(id, 250, (Integer) p[2]);
			com.lanvobex.audioplayer.MainScreenJobsTest.draw(home, new File("target/widget-" + ((Class<?>) p[0]).getSimpleName() + "-" + p[2] + ".png"));
			View widget = home.getWindow().getDecorView();
			for (int[] command : commands) {
				View button = widget.findViewById(command[0]);
				if (button.getVisibility() == View.GONE) continue; // the 4x1 shows no previous folder
				String name = ((Class<?>) p[0]).getSimpleName() + " " + p[2] + "dp " + app.getResources().getResourceEntryName(command[0]);
				android.graphics.Rect shown = new android.graphics.Rect();
				assertTrue(name + " shows", button.getGlobalVisibleRect(shown));
				assertTrue(name + " " + shown, shown.width() == button.getWidth() && shown.height() == button.getHeight() && shown.width() >= 24 * dp && shown.height() >= 24 * dp);
				shadowOf((android.app.Application) app).clearStartedServices();
				assertEquals(name, command[1], clicked(widget, command[0]).getIntExtra("cmd", -1));
			}
		}
	}

	/** The 4x4 art widget's List button, tapped on the home screen while a library track plays, opens the main screen on the playing track's list */
	@Test
	public void the4x4sListButtonOpensThePlayingTracksList() throws Exception {
		startService();
		Uri folder = libraryAlbums();
		play(folder.buildUpon().appendEncodedPath("8").build());
		int id = widgets.createWidget(Widget4x4AAProvider.class, R.layout.appwidget_4x4_black);
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(com.lanvobex.audioplayer.widgetpackcommon.WidgetsWhilePlayingTest.onHomeScreen(id, 250, 250).findViewById(R.id.playing_now));
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals("com.lanvobex.audioplayer.ACTION_SHOW_LIST", tapped.getAction());

		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending(); // the main screen binds the player service
		try {
			com.lanvobex.audioplayer.list.ListWidget list = org.robolectric.Robolectric.buildActivity(com.lanvobex.audioplayer.MainActivity.class, tapped).setup().get().findViewById(R.id.bus_library);
			for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				shadowOf(((unnamed.ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
			}
			assertEquals(folder.buildUpon().fragment("8").build(), list.getStateValue(R.id.uri));
			assertEquals("Low Tide", ((com.lanvobex.widget.FastTextView) ((android.view.ViewGroup) list.getChildAt(1)).getChildAt(0)).getText().toString());
		} finally {
			System.clearProperty("robolectric.createActivityContexts");
		}
	}

	@Test
	public void aListRepeatingAsAWholeDisablesTheFolderButtons() throws Exception {
		startService();
		play(libraryAlbums());
		command(8, new Intent().putExtra("repeat", 1));
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x1Provider.class, R.layout.appwidget_4x1));
		assertFalse(widget.findViewById(R.id.folder_next_button).isEnabled());
		assertFalse(widget.findViewById(R.id.folder_prev_button).isEnabled());
	}

	@Test
	public void theNoBackgroundSettingMakesTheWidgetsBackgroundTransparent() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		((android.content.SharedPreferences) app.getSystemService("__prefs")).edit().putBoolean("no_bg_widgets", true).commit();
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x1Provider.class, R.layout.appwidget_4x1));
		assertEquals(R.drawable.transparent, imageRes(widget, R.id.widget_bg));
	}
}

package com.lanvobex.audioplayer.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.PlayerServiceCore;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The older widget set (appwidget/): placed on the home screen it reads the running player's
 * track and state; its buttons send the player service's API commands.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderWidgetsTest {
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	private ServiceController<PlayerService> controller;
	private PlayerServiceCore core;

	@After
	public void stopService() {
		if(controller != null) controller.destroy();
	}

	private void startService() {
		controller = Robolectric.buildService(PlayerService.class).create();
		core = controller.get().getServiceCore();
		waitFor(() -> core.getForegroundHelper().getReadyPipeline() != null);
	}

	/** Plays uri, as an API command opens it. */
	private void play(Uri uri) {
		command(new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 20).setData(uri));
		waitFor(() -> core.getPlayerState() == 1);
	}

	private void command(Intent i) {
		// Commands closer than 200 ms apart are taken as a key's repeat and dropped
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		controller.withIntent(i).startCommand(0, 1);
		shadowOf(core.getPlayerThread().getLooper()).idle();
	}

	private void waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while(!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(core.getPlayerThread().getLooper()).idle();
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch(InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	private static Uri file(String name, int seconds) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		f.getParentFile().mkdirs();
		try(RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(seconds * 16000L);
		}
		return Uri.fromFile(f);
	}

	/** A library track: file 7, "Harbour Lights" by Nora Quill on "Paper Boats". */
	private Uri libraryTrack() throws Exception {
		String dir = new File(file("lib/Harbour Lights.mp3", 30).getPath()).getParent() + "/";
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider)RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'lib', ?, ?, 0, '/', 1, 1, 0)", new Object[]{dir, dir});
		db.execSQL("INSERT INTO artists (_id, artist, artist_sort) VALUES (1, 'Nora Quill', 'Nora Quill')");
		db.execSQL("INSERT INTO albums (_id, album, album_sort, album_artist_id) VALUES (1, 'Paper Boats', 'Paper Boats', 1)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, album_id, artist_id, duration, created_at) VALUES (7, 1, 'Harbour Lights.mp3', 1, 'Harbour Lights', 1, 1, 30000, 1)");
		return core.getCrossfadeHelper().library.files.getContentUri().buildUpon().appendEncodedPath("7").build();
	}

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
		play(file("bare/Tune.mp3", 10));
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x1AAProvider.class, R.layout.appwidget_4x1_aa));
		assertEquals("Tune.mp3", text(widget, R.id.title));
		assertEquals(View.GONE, widget.findViewById(R.id.album_art).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.logo).getVisibility());
	}

	@Test
	public void placed4x2WidgetShowsTheFolderItPlaysByAndTheRepeatMode() throws Exception {
		file("Road Trip/1.mp3", 10);
		file("Road Trip/2.mp3", 10);
		startService();
		play(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Road Trip")));
		command(new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 8).putExtra("repeat", 1));
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x2AAProvider.class, R.layout.appwidget_4x2));
		assertEquals("1.mp3", text(widget, R.id.title));
		assertEquals("Road Trip", text(widget, R.id.folder));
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

	/** The intent a click on the widget's button hands to the system. */
	private static Intent clicked(View widget, int id) {
		widget.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while(!"com.lanvobex.audioplayer.API_COMMAND".equals(started.getAction()));
		assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void playAndForwardButtonsSendCommandsThatPauseAndMoveToTheNextTrack() throws Exception {
		file("list/1.mp3", 10);
		file("list/2.mp3", 10);
		startService();
		play(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "list")));
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x1Provider.class, R.layout.appwidget_4x1));
		// A list read from a folder moves by folder too: its folder buttons show
		assertEquals(View.VISIBLE, widget.findViewById(R.id.folder_next_button).getVisibility());
		assertEquals(R.drawable.matte_folder_next_selector, imageRes(widget, R.id.folder_next_button));

		Intent forward = clicked(widget, R.id.ff_button);
		assertEquals(4, forward.getIntExtra("cmd", -1));
		command(forward);
		waitFor(() -> "2.mp3".equals(core.getCrossfadeHelper().getCurrentTrack().fileName));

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
	public void the4x4sShuffleAndRepeatButtonsSendTheCommandsThatChangeThePlayersModes() throws Exception {
		file("modes/1.mp3", 10);
		file("modes/2.mp3", 10);
		startService();
		play(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "modes")));
		View widget = widgets.getViewFor(widgets.createWidget(Widget4x4AAProvider.class, R.layout.appwidget_4x4_black));

		Intent shuffle = clicked(widget, R.id.shuffle_button);
		assertEquals(9, shuffle.getIntExtra("cmd", -1));
		command(shuffle);
		assertEquals(1, core.getCrossfadeHelper().queue.getShuffleMode());

		Intent repeat = clicked(widget, R.id.repeat_button);
		assertEquals(8, repeat.getIntExtra("cmd", -1));
		command(repeat);
		assertTrue(core.getCrossfadeHelper().queue.getRepeatMode() != 0);
	}

	@Test
	public void aListRepeatingAsAWholeDisablesTheFolderButtons() throws Exception {
		file("loop/1.mp3", 10);
		file("loop/2.mp3", 10);
		startService();
		play(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "loop")));
		command(new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 8).putExtra("repeat", 1));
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

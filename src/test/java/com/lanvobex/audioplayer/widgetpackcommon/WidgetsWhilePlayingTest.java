package com.lanvobex.audioplayer.widgetpackcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.StartTest;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pack widgets placed on the home screen while a library track plays, built by the widget updater service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsWhilePlayingTest extends PlayerServiceHarness {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A placed widget of provider, built by the updater service that its placement starts */
	private int placed(Class<? extends BaseCommonWidgetProvider> provider, int layout) {
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
		Intent update;
		do update = shadowOf(app).getNextStartedService(); while (!WidgetUpdaterService.class.getName().equals(update.getComponent().getClassName()));
		Robolectric.buildService(WidgetUpdaterService.class, update).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return id;
	}

	/** A home screen that shows the placed widget id in a cell of widthDp x heightDp, where a finger can tap it */
	public static android.app.Activity onHomeScreen(int id, int widthDp, int heightDp) {
		android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		android.widget.FrameLayout screen = new android.widget.FrameLayout(home);
		android.view.View widget = shadowOf(AppWidgetManager.getInstance(home)).getViewFor(id);
		float dp = home.getResources().getDisplayMetrics().density;
		screen.addView(widget, new android.widget.FrameLayout.LayoutParams(Math.round(widthDp * dp), Math.round(heightDp * dp)));
		home.setContentView(screen);
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	@Test
	public void theTitleAreaOfA4x2WidgetOpensTheMainScreenOnThePlayingTrack() throws Exception {
		startService();
		android.net.Uri folder = libraryAlbums();
		play(folder.buildUpon().appendEncodedPath("8").build());
		int id = placed(Widget4x2Provider.class, R.layout.G);
		shadowOf(app).clearNextStartedActivities();
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(onHomeScreen(id, 250, 110).findViewById(R.id.D));
		Intent tapped = shadowOf(app).getNextStartedActivity();
		android.content.pm.ResolveInfo resolved = app.getPackageManager().resolveActivity(tapped, 0);
		assertNotNull("resolves", resolved);

		// the system starts what it resolves to: the startup, granted at the first start, hands on to the main screen
		shadowOf(app).grantPermissions(((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false));
		StartupActivity startup = (StartupActivity) Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(android.app.Activity.class), tapped).setup().get();
		Intent toMain = StartTest.awaitStart(startup, MainActivity.class);
		assertEquals("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT", toMain.getAction());

		// the main screen opens on the playing track's folder, at the track's row
		System.setProperty("robolectric.createActivityContexts", "true");
		bindingPending(); // the main screen binds the player service
		com.lanvobex.audioplayer.list.ListWidget list = Robolectric.buildActivity(MainActivity.class, toMain).setup().get().findViewById(com.lanvobex.audioplayer.R.id.bus_library);
		for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(((unnamed.ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
		assertEquals(folder.buildUpon().fragment("8").build(), list.getStateValue(com.lanvobex.audioplayer.R.id.uri));
		assertEquals(2, list.getCount());
		assertEquals("Low Tide", ((com.lanvobex.widget.FastTextView) ((android.view.ViewGroup) list.getChildAt(1)).getChildAt(0)).getText().toString());
	}

	/** The centre pixel of the art that the widget shows, 0 without art */
	private int artShown(int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		android.widget.ImageView art = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.o);
		if (art == null || !(art.getDrawable() instanceof android.graphics.drawable.BitmapDrawable)) return 0;
		android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) art.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** A cover (a blue square) in the library's folder, as the scanner keeps it */
	private void folderCover() throws Exception {
		android.graphics.Bitmap cover = android.graphics.Bitmap.createBitmap(120, 120, android.graphics.Bitmap.Config.ARGB_8888);
		cover.eraseColor(0xFF2060C0);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(app.getCacheDir(), "lib/cover.png"))) {
			cover.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("UPDATE folders SET thumb='cover.png'");
		db.execSQL("UPDATE folder_files SET tag_status=1");
	}

	/**
	 * Each pack widget set to show the art, on a home screen at the least size that a phone's launcher gives its cells
	 * (drawn to target/), while a track with art plays: a finger reaches Next and the title area beside the art.
	 */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void thePackWidgetsWithArtTakeAFingerOnNextAndOnTheirTitle() throws Exception {
		startService();
		android.net.Uri folder = libraryAlbums();
		track("lib/Low Tide.mp3", 30); // it plays on through the taps
		folderCover();
		Object[][] sizes = {{Widget2x2Provider.class, R.layout.C, 110, 110}, {Widget4x1Provider.class, R.layout.D, 250, 56}, {Widget4x2Provider.class, R.layout.G, 250, 110},
				{Widget4x2ProviderCover.class, R.layout.G, 250, 110}, {WidgetKg4x1Provider.class, R.layout.X, 250, 56}, {Widget4x4Provider.class, R.layout.I, 250, 250},
				{WidgetKeyguardProvider.class, R.layout.Y, 250, 110}};
		int[] ids = new int[sizes.length];
		android.content.SharedPreferences prefs = unnamed.WidgetNotifier.getPrefs(app);
		for (int i = 0; i < sizes.length; i++) {
			@SuppressWarnings("unchecked") Class<? extends BaseCommonWidgetProvider> provider = (Class<? extends BaseCommonWidgetProvider>) sizes[i][0];
			ids[i] = placed(provider, (Integer) sizes[i][1]);
			// as the art checkbox of the widget's configure screen saves it
			unnamed.StyleSettings style = provider.newInstance().loadWidgetState(app, prefs, ids[i]);
			style.flags |= 0x1000;
			android.content.SharedPreferences.Editor edit = prefs.edit();
			style.saveTo(edit, ids[i]);
			edit.commit();
		}
		play(folder.buildUpon().appendEncodedPath("8").build());
		float dp = app.getResources().getDisplayMetrics().density;
		for (int i = 0; i < sizes.length; i++) {
			int id = ids[i];
			String name = ((Class<?>) sizes[i][0]).getSimpleName();
			waitFor(() -> artShown(id) == 0xFF2060C0);
			android.app.Activity home = onHomeScreen(id, (Integer) sizes[i][2], (Integer) sizes[i][3]);
			com.lanvobex.audioplayer.MainScreenJobsTest.draw(home, new java.io.File("target/widget-" + name + ".png"));
			android.view.View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);

			android.view.View next = widget.findViewById(R.id.c), title = widget.findViewById(R.id.D);
			for (android.view.View control : new android.view.View[] {next, title}) {
				assertTrue(name + " " + control.getWidth() + "x" + control.getHeight(), control.getWidth() >= 24 * dp && control.getHeight() >= 24 * dp);
			}
			shadowOf(app).clearStartedServices();
			com.lanvobex.audioplayer.MainScreenJobsTest.tap(next);
			assertEquals(name, 4, startedService(API_COMMAND).getIntExtra("cmd", -1));
			shadowOf(app).clearNextStartedActivities();
			com.lanvobex.audioplayer.MainScreenJobsTest.tap(title);
			assertEquals(name, "com.lanvobex.audioplayer.ACTION_SHOW_CURRENT", shadowOf(app).getNextStartedActivity().getAction());
			// taken off the home screen: the providers' queues and states are kept statically, and widget ids come again in the next test
			((BaseCommonWidgetProvider) ((Class<?>) sizes[i][0]).newInstance()).onDeleted(app, new int[] {id});
		}
		BaseCommonWidgetProvider.clearStateCache();
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aPlayingTracksFolderCoverStaysOnTheWidgetAcrossTheUpdatersRebuilds() throws Exception {
		startService();
		android.net.Uri track = libraryTrack();
		folderCover();
		int id = placed(Widget4x4Provider.class, R.layout.I);
		play(track);
		waitFor(() -> artShown(id) == 0xFF2060C0);

		Robolectric.buildService(WidgetUpdaterService.class, new Intent(app, WidgetUpdaterService.class).setAction("com.lanvobex.audioplayer.TRACK_CHANGED")).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		settle();
		assertEquals(0xFF2060C0, artShown(id));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aPlayingTracksEmbeddedPictureShowsOnTheWidget() throws Exception {
		startService();
		android.net.Uri track = libraryTrack();
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(120, 120, android.graphics.Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFFC04020);
		java.io.ByteArrayOutputStream apic = new java.io.ByteArrayOutputStream();
		apic.write("\0image/png\0\3\0".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, apic);
		java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
		com.lanvobex.audioplayer.dialogs.TaggedSongs.frame(frames, "APIC", apic.toByteArray());
		java.io.File song = com.lanvobex.audioplayer.dialogs.TaggedSongs.mp3(new java.io.File(app.getCacheDir(), "lib/Harbour Lights.mp3"), frames);
		try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(song, "rw")) {
			raf.setLength(30 * 16000L);
		}
		// as the scanner keeps a tagged file with a picture
		((unnamed.DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase().execSQL("UPDATE folder_files SET tag_status=1, aa_status=1");
		int id = placed(Widget4x4Provider.class, R.layout.I);
		play(track);
		waitFor(() -> artShown(id) == 0xFFC04020);
	}
}

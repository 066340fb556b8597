package com.lanvobex.audioplayer.widgetpackcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;

import unnamed.PlayerConstants;
import unnamed.StyleSettings;
import unnamed.PlayerState;
import unnamed.PlayerStateLoader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetsTest {
	private Application app;
	private ShadowAppWidgetManager widgets;

	@Before public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** The player's saved track, as PlayerStateLoader reads it, and its sticky status broadcast. */
	private void playerHas(String title, String artist, boolean paused) {
		app.getSharedPreferences("PlayerService", Context.MODE_PRIVATE).edit()
				.putString("uri", "file:///music/" + title + ".mp3").putString("title", title)
				.putString("artist", artist).putString("album", "Invented Album")
				.putInt("listSize", 12).putInt("posHint", 4).commit();
		app.sendStickyBroadcast(new Intent("com.lanvobex.audioplayer.STATUS_CHANGED")
				.putExtra("status", 1).putExtra("paused", paused).putExtra("api", 700));
	}

	private static void collectTexts(View v, List<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private List<String> textsOf(int widgetId) {
		final List<String> texts = new ArrayList<>();
		collectTexts(widgets.getViewFor(widgetId), texts);
		return texts;
	}

	@Test public void eachSizeIsConfiguredSavedAndShowsTheCurrentTrack() {
		playerHas("First Song", "Some Artist", false);
		final Object[][] sizes = {
				{Widget2x2Configure.class, Widget2x2Provider.class, R.layout.C},
				{Widget4x1Configure.class, Widget4x1Provider.class, R.layout.D},
				{Widget4x2Configure.class, Widget4x2Provider.class, R.layout.G},
				{Widget4x4Configure.class, Widget4x4Provider.class, R.layout.I},
				{WidgetKg4x1Configure.class, WidgetKg4x1Provider.class, R.layout.X},
				{WidgetKg4x4Configure.class, WidgetKeyguardProvider.class, R.layout.Y},
		};
		for (Object[] size : sizes) {
			@SuppressWarnings("unchecked")
			final int id = widgets.createWidget((Class<? extends AppWidgetProvider>) size[1], (Integer) size[2]);
			final Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
					.setClass(app, (Class<?>) size[0])
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("redirect", true);
			@SuppressWarnings("unchecked")
			final Activity activity = Robolectric.buildActivity((Class<? extends Activity>) size[0], configure).create().start().postCreate(null).resume().get();
			// Robolectric can't show this screen (its menu's ShareActionProvider asks the package manager for what it lacks): Save is clicked
			activity.findViewById(R.id.b).performClick();

			final String name = ((Class<?>) size[0]).getSimpleName();
			assertTrue(name, activity.isFinishing());
			assertEquals(name, Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertTrue(name, widgetPrefs().contains(id + "flags"));
			final List<String> texts = textsOf(id);
			assertTrue(name + " " + texts, texts.contains("First Song"));
			assertTrue(name + " " + texts, texts.toString().contains("Some Artist"));
			assertEquals(name, R.drawable.ll11, playIconOf(id));
		}
	}

	@Test public void withNoSavedTrackTheNoTrackTextShowsOnce() {
		final int id = widgets.createWidget(Widget4x2Provider.class, R.layout.G);
		Robolectric.buildService(WidgetUpdaterService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final List<String> texts = textsOf(id);
		assertEquals(texts.toString(), 1, java.util.Collections.frequency(texts, app.getString(R.string.iIiI)));
	}

	@Test public void aPlayerStateChangeReachesPlacedWidgetsThroughTheUpdaterService() {
		playerHas("First Song", "Some Artist", false);
		final int id = widgets.createWidget(Widget4x2Provider.class, R.layout.G);
		playerHas("Second Song", "Other Artist", true);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent("com.lanvobex.audioplayer.TRACK_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		final Intent forwarded = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdaterService.class.getName(), forwarded.getComponent().getClassName());
		assertEquals("com.lanvobex.audioplayer.TRACK_CHANGED", forwarded.getAction());

		Robolectric.buildService(WidgetUpdaterService.class, forwarded).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(textsOf(id).toString(), textsOf(id).contains("Second Song"));
		assertEquals(R.drawable.iiii, playIconOf(id));
	}

	@Test public void playAndNextButtonsSendTheirCommandsToThePlayerService() {
		playerHas("First Song", "Some Artist", false);
		final int id = widgets.createWidget(Widget4x4Provider.class, R.layout.I);
		final PlayerStateLoader loader = new PlayerStateLoader(app);
		loader.notifyIfAwake(loader.readState(app), true);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();

		// play, previous folder, next and previous track, each under its icon
		final int[][] buttons = {{R.id.B, 1, R.drawable.ll11}, {R.id.h, 7, android.R.drawable.ic_media_rew},
				{R.id.c, 4, android.R.drawable.ic_media_next}, {R.id.F, 5, android.R.drawable.ic_media_previous}};
		final Activity home = WidgetsWhilePlayingTest.onHomeScreen(id, 250, 250);
		for (int[] button : buttons) {
			final ImageView view = (ImageView) home.findViewById(button[0]);
			assertEquals(button[2], shadowOf(view.getDrawable()).getCreatedFromResId());
			com.lanvobex.audioplayer.MainScreenJobsTest.tap(view);
			shadowOf(Looper.getMainLooper()).idle();
			final Intent command = shadowOf(app).getNextStartedService();
			assertEquals("com.lanvobex.audioplayer.API_COMMAND", command.getAction());
			assertEquals(button[1], command.getIntExtra("cmd", -1));
			assertEquals(PlayerConstants.PLAYER_SERVICE, command.getComponent());
		}
	}

	/** The keyguard widgets keep their own ids: the updater service rebuilds each widget with its own provider's screen. */
	@Test public void keyguardAndPlainWidgetsEachKeepTheirOwnConfigureScreen() {
		playerHas("First Song", "Some Artist", false);
		final int plain = widgets.createWidget(Widget4x4Provider.class, R.layout.I);
		final int keyguard = widgets.createWidget(WidgetKeyguardProvider.class, R.layout.Y);
		for (int i = 0; i < 2; i++) {
			Robolectric.buildService(WidgetUpdaterService.class, new Intent(app, WidgetUpdaterService.class)
					.setAction("com.lanvobex.audioplayer.TRACK_CHANGED")).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		final Object[][] expected = {{plain, Widget4x4Configure.class}, {keyguard, WidgetKg4x4Configure.class}};
		for (Object[] widget : expected) {
			com.lanvobex.audioplayer.MainScreenJobsTest.tap(WidgetsWhilePlayingTest.onHomeScreen((Integer) widget[0], 250, 250).findViewById(R.id.IIII));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(((Class<?>) widget[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** A rebuild of the queued widgets hands on only the queued ids, not the queue's empty slots (widget id 0). */
	@Test public void aRebuildOfTheQueuedWidgetsBuildsNoWidgetZero() {
		playerHas("First Song", "Some Artist", false);
		widgets.createWidget(Widget4x2Provider.class, R.layout.G);
		final Widget4x2Provider provider = new Widget4x2Provider();
		final PlayerState state = new PlayerStateLoader(app).readState(app);
		provider.updateWidgets(app, widgetPrefs(), null, false, state);
		provider.updateWidgets(app, widgetPrefs(), null, false, state);
		final unnamed.IntArraySet queue = provider.getQueueState();
		for (int i = 0; i < queue.size; i++) assertTrue(queue.values[i] != 0);
	}

	@Test public void theTrackArtTheNotifierIsHandedShowsInTheWidget() {
		playerHas("First Song", "Some Artist", false);
		final int id = widgets.createWidget(Widget4x4Provider.class, R.layout.I);
		final PlayerStateLoader loader = new PlayerStateLoader(app);
		final PlayerState state = loader.readState(app);
		state.albumArt = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		state.timestamp = 1;
		loader.notifyIfAwake(state, true);

		final ImageView art = (ImageView) widgets.getViewFor(id).findViewById(R.id.o);
		assertNotNull(art);
		final Bitmap shown = ((BitmapDrawable) art.getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
	}

	@Test public void editedStylesComeBackFromTheSavedJsonWhenTheScreenIsRecreated() {
		final int id = widgets.createWidget(Widget4x2Provider.class, R.layout.G);
		final Intent configure = new Intent(app, Widget4x2Configure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("redirect", true);
		final ActivityController<Widget4x2Configure> first =
				Robolectric.buildActivity(Widget4x2Configure.class, configure).create().start().postCreate(null).resume();
		final StyleSettings edited = first.get().styles.get(0);
		edited.name = "Mine \"quoted\"";
		edited.textColor = 0x80123456;
		final Bundle saved = new Bundle();
		first.saveInstanceState(saved);

		final Widget4x2Configure second = Robolectric.buildActivity(Widget4x2Configure.class, configure).create(saved).get();
		assertEquals(first.get().styles.size(), second.styles.size());
		assertEquals("Mine \"quoted\"", second.styles.get(0).name);
		assertEquals(0x80123456, second.styles.get(0).textColor);
		assertEquals("Light", second.styles.get(second.styles.size() - 1).name);
	}

	/** The list view's actions, sent by name (CommonWidgetProvider.setShowListClick, BaseWidgetProvider.bindShowList), open the main screen */
	@Test public void theListViewsActionsResolveToTheMainScreen() {
		for (String action : new String[] {"com.lanvobex.audioplayer.ACTION_SHOW_CURRENT", "com.lanvobex.audioplayer.ACTION_SHOW_LIST"}) {
			final android.content.pm.ResolveInfo to = app.getPackageManager().resolveActivity(new Intent(action).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			assertNotNull(action, to);
			assertEquals(action, com.lanvobex.audioplayer.MainActivity.class.getName(), to.activityInfo.name);
		}
	}

	/** The resource the play/pause button shows: ll11 while playing, iiii while paused. */
	private int playIconOf(int widgetId) {
		final ImageView play = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.B);
		return shadowOf(play.getDrawable()).getCreatedFromResId();
	}

	private android.content.SharedPreferences widgetPrefs() {
		return unnamed.WidgetNotifier.getPrefs(app);
	}
}

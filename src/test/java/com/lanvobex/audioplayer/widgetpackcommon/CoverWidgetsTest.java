package com.lanvobex.audioplayer.widgetpackcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import unnamed.PlayerState;
import unnamed.WidgetNotifier;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoverWidgetsTest {
	private Application app;
	private ShadowAppWidgetManager widgets;

	@Before public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	private void playerHas(String title, String artist) {
		app.getSharedPreferences("PlayerService", Context.MODE_PRIVATE).edit()
				.putString("uri", "file:///music/" + title + ".mp3").putString("title", title)
				.putString("artist", artist).commit();
		app.sendStickyBroadcast(new Intent("com.lanvobex.audioplayer.STATUS_CHANGED")
				.putExtra("status", 1).putExtra("paused", false).putExtra("api", 700));
	}

	private static String textsOf(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		final StringBuilder out = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(textsOf(((ViewGroup) v).getChildAt(i)));
		}
		return out.toString();
	}

	/** Configure screen -> save -> the cover's views: track, play state, its own layout rule; play and settings clicks. */
	@Test public void eachCoverIsConfiguredSavedAndShowsTheTrackWithItsOwnLayout() {
		playerHas("Cover Song", "Cover Artist");
		final float density = app.getResources().getDisplayMetrics().density;
		final Class<?>[][] covers = {
				{Widget4x2ConfigureCover.class, Widget4x2ProviderCover.class},
				{Widget4x4ConfigureCover.class, Widget4x4ProviderCover.class}};
		final int[] layouts = {R.layout.G, R.layout.I};
		for (int i = 0; i < covers.length; i++) {
			@SuppressWarnings("unchecked")
			final int id = widgets.createWidget((Class<Widget4x2Provider>) covers[i][1], layouts[i]);
			final Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, covers[i][0])
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("redirect", true);
			@SuppressWarnings("unchecked")
			final Activity activity = Robolectric.buildActivity((Class<Activity>) covers[i][0], configure)
					.create().start().postCreate(null).resume().get();
			// Robolectric can't show this screen (its menu's ShareActionProvider asks the package manager for what it lacks): Save is clicked
			activity.findViewById(R.id.b).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

			final View root = widgets.getViewFor(id);
			assertTrue(textsOf(root), textsOf(root).contains("Cover Song|") && textsOf(root).contains("Cover Artist"));
			assertEquals(R.drawable.ll11, shadowOf(((ImageView) root.findViewById(R.id.B)).getDrawable()).getCreatedFromResId());
			if (i == 0) {
				final View sideButton = root.findViewById(R.id.h);
				assertEquals(Math.round(48 * density), sideButton.getLayoutParams().width);
				assertEquals(Math.round(8 * density), sideButton.getPaddingLeft());
			} else {
				assertEquals(Math.round(32 * density), root.getPaddingBottom());
			}

			final Activity home = WidgetsWhilePlayingTest.onHomeScreen(id, 250, i == 0 ? 110 : 250);
			shadowOf(app).clearStartedServices();
			com.lanvobex.audioplayer.MainScreenJobsTest.tap(home.findViewById(R.id.B));
			com.lanvobex.audioplayer.MainScreenJobsTest.tap(home.findViewById(R.id.IIII));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("cmd", -1));
			final Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(covers[i][0].getName(), opened.getComponent().getClassName());
			assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		}
	}

	/** The cover keeps its own queue of widget ids: rebuilding its widgets leaves a plain 4x2 beside it as it is. */
	@Test public void aCoverRebuildsOnlyItsOwnWidgets() {
		playerHas("Cover Song", "Cover Artist");
		final int plain = widgets.createWidget(Widget4x2Provider.class, R.layout.G);
		final int cover = widgets.createWidget(Widget4x2ProviderCover.class, R.layout.G);
		final SharedPreferences prefs = WidgetNotifier.getPrefs(app);
		final Widget4x2ProviderCover coverProvider = new Widget4x2ProviderCover();
		final PlayerState state = coverProvider.getNotifier(app).readState(app);
		new Widget4x2Provider().updateWidgets(app, prefs, new int[] {plain}, false, state);
		coverProvider.updateWidgets(app, prefs, new int[] {cover}, false, state);

		coverProvider.updateWidgets(app, prefs, null, false, state);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, widgets.getViewFor(plain).findViewById(R.id.h).getLayoutParams().width);
		assertEquals(Math.round(48 * app.getResources().getDisplayMetrics().density),
				widgets.getViewFor(cover).findViewById(R.id.h).getLayoutParams().width);
	}

	/** The updater service holds the covers: a placed cover gets the player's track without its screen. */
	@Test public void aPlacedCoverIsBuiltByTheUpdaterService() {
		playerHas("Placed Song", "Placed Artist");
		final int id = widgets.createWidget(Widget4x4ProviderCover.class, R.layout.I);
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdaterService.class.getName(), started.getComponent().getClassName());

		Robolectric.buildService(WidgetUpdaterService.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final View root = widgets.getViewFor(id);
		assertTrue(textsOf(root), textsOf(root).contains("Placed Song|"));
		assertEquals(Math.round(32 * app.getResources().getDisplayMetrics().density), root.getPaddingBottom());
	}

	/** The player's notifier holds the covers: the track's art it is handed shows in both. */
	@Test public void theTrackArtThePlayersNotifierIsHandedShowsInTheCovers() {
		playerHas("Cover Song", "Cover Artist");
		WidgetNotifier.getPrefs(app).edit().clear().commit(); // the widget store is kept statically: no styles of earlier tests
		final int[] ids = {widgets.createWidget(Widget4x2ProviderCover.class, R.layout.G), widgets.createWidget(Widget4x4ProviderCover.class, R.layout.I)};
		// placed: the updater service builds them
		Robolectric.buildService(WidgetUpdaterService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final unnamed.PlayerStateLoader loader = new unnamed.PlayerStateLoader(app);
		final PlayerState state = loader.readState(app);
		state.albumArt = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		state.timestamp = 1;
		loader.notifyIfAwake(state, true);
		for (int id : ids) {
			final ImageView art = (ImageView) widgets.getViewFor(id).findViewById(R.id.o);
			assertEquals(64, ((android.graphics.drawable.BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
		}
	}
}

package com.lanvobex.audioplayer.widgetpackcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.PlayerStateLoader;

/** The pack widgets' buttons on a home screen, each touched by a finger: what it shows is what it does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PackWidgetButtonsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Object[][] widgets;
	private int[] ids;

	/** Taken off the home screen: the providers keep their queues and states statically, and widget ids come again in the next test */
	@After public void removeTheWidgets() throws Exception {
		for (int i = 0; i < ids.length; i++) ((BaseCommonWidgetProvider) ((Class<?>) widgets[i][0]).newInstance()).onDeleted(app, new int[] {ids[i]});
		BaseCommonWidgetProvider.clearStateCache();
	}

	/** Placed widgets of each provider, built while the player holds a track */
	private int[] placed(Object[][] widgets) {
		this.widgets = widgets;
		app.getSharedPreferences("PlayerService", Context.MODE_PRIVATE).edit()
				.putString("uri", "file:///music/First Song.mp3").putString("title", "First Song").commit();
		ids = new int[widgets.length];
		for (int i = 0; i < widgets.length; i++) {
			@SuppressWarnings("unchecked") Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) widgets[i][0];
			ids[i] = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, (Integer) widgets[i][1]);
		}
		PlayerStateLoader loader = new PlayerStateLoader(app);
		loader.notifyIfAwake(loader.readState(app), true);
		shadowOf(Looper.getMainLooper()).idle();
		return ids;
	}

	/** The picture that a button draws */
	private static int picture(View button) {
		return ((ImageView) button).getDrawable() == null ? 0 : shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}

	/** What a finger's tap on the button does: "cmd N" sent to the player, or the screen that it opens; the finger must reach the button itself */
	private String tap(View button) {
		boolean[] reached = {false};
		button.setOnTouchListener((v, e) -> {
			reached[0] |= e.getActionMasked() == MotionEvent.ACTION_DOWN;
			return false;
		});
		shadowOf(app).clearStartedServices();
		shadowOf(app).clearNextStartedActivities();
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(button);
		String name = button.getResources().getResourceEntryName(button.getId());
		assertTrue(name + " is not the view under the finger", reached[0]);
		Intent service = shadowOf(app).getNextStartedService(), activity = shadowOf(app).getNextStartedActivity();
		return service != null ? "cmd " + service.getIntExtra("cmd", -1) : activity != null ? activity.getComponent().getClassName() : "nothing";
	}

	/** The folder buttons of each pack widget at a phone's cell: the forward picture goes to the next folder (6), the rewind picture to the previous one (7) */
	@Test public void eachFolderButtonGoesTheWayItsPictureShows() {
		Object[][] widgets = {{Widget2x2Provider.class, R.layout.C, 110, 110}, {Widget4x1Provider.class, R.layout.D, 250, 56}, {Widget4x2Provider.class, R.layout.G, 250, 110},
				{Widget4x4Provider.class, R.layout.I, 250, 250}, {WidgetKg4x1Provider.class, R.layout.X, 250, 56}, {WidgetKeyguardProvider.class, R.layout.Y, 250, 110}};
		int[] ids = placed(widgets);
		for (int i = 0; i < ids.length; i++) {
			View row = WidgetsWhilePlayingTest.onHomeScreen(ids[i], (Integer) widgets[i][2], (Integer) widgets[i][3]).findViewById(R.id.I1iI);
			String name = ((Class<?>) widgets[i][0]).getSimpleName();
			for (int id : new int[] {R.id.g, R.id.h}) {
				View button = row.findViewById(id);
				String does = tap(button);
				if (picture(button) == android.R.drawable.ic_media_ff) assertEquals(name + " forward", "cmd 6", does);
				else assertEquals(name + " rewind", "cmd 7", does);
			}
		}
	}

	/** The pack's 4x1 and keyguard 4x1 at their least size: each drawn button is a finger's size and does what its picture shows */
	@Test public void everyDrawnButtonOfThe4x1WidgetsAtTheirLeastSizeDoesWhatItShows() {
		Object[][] widgets = {{Widget4x1Provider.class, R.layout.D, Widget4x1Configure.class}, {WidgetKg4x1Provider.class, R.layout.X, WidgetKg4x1Configure.class}};
		int[] ids = placed(widgets);
		float dp = app.getResources().getDisplayMetrics().density;
		for (int i = 0; i < ids.length; i++) {
			ViewGroup row = WidgetsWhilePlayingTest.onHomeScreen(ids[i], 250, 40).findViewById(R.id.I1iI);
			for (int c = 0; c < row.getChildCount(); c++) {
				View button = row.getChildAt(c);
				if (button.getVisibility() != View.VISIBLE) continue;
				String name = ((Class<?>) widgets[i][0]).getSimpleName() + " " + button.getResources().getResourceEntryName(button.getId());
				assertTrue(name + " " + button.getWidth() + "x" + button.getHeight(), button.getWidth() >= 24 * dp && button.getHeight() >= 24 * dp);
				int shows = picture(button);
				String expected = shows == android.R.drawable.ic_media_previous ? "cmd 5" : shows == android.R.drawable.ic_media_next ? "cmd 4"
						: shows == android.R.drawable.ic_media_rew ? "cmd 7" : shows == android.R.drawable.ic_media_ff ? "cmd 6"
						: shows == R.drawable.ll11 || shows == R.drawable.iiii ? "cmd 1" : shows == android.R.drawable.ic_menu_preferences ? ((Class<?>) widgets[i][2]).getName()
						: button.getId() == R.id.M ? "cmd 9" : "cmd 8"; // the shuffle and repeat states
				assertEquals(name, expected, tap(button));
			}
		}
	}
}

package com.lanvobex.audioplayer.widgetpackcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
	private Application app;

	/** A placed widget of provider, built by the updater service that its placement starts */
	private int placed(Class<? extends BaseCommonWidgetProvider> provider, int layout) {
		app = RuntimeEnvironment.getApplication();
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
		Intent update;
		do update = shadowOf(app).getNextStartedService(); while (!WidgetUpdaterService.class.getName().equals(update.getComponent().getClassName()));
		Robolectric.buildService(WidgetUpdaterService.class, update).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return id;
	}

	@Test
	public void theTitleAreaOfA4x2WidgetHandsTheMainScreenItsShowCurrent() throws Exception {
		startService();
		play(libraryTrack());
		int id = placed(Widget4x2Provider.class, R.layout.G);
		shadowOf(app).clearNextStartedActivities();
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.D).performClick();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		android.content.pm.ResolveInfo resolved = app.getPackageManager().resolveActivity(tapped, 0);
		assertNotNull("resolves", resolved);

		// the system starts what it resolves to: the startup, granted at the first start, hands on to the main screen
		shadowOf(app).grantPermissions(((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false));
		StartupActivity startup = (StartupActivity) Robolectric.buildActivity(Class.forName(resolved.activityInfo.name).asSubclass(android.app.Activity.class), tapped).setup().get();
		Intent toMain = StartTest.awaitStart(startup, MainActivity.class);
		assertEquals("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT", toMain.getAction());
	}
}

package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.widgetpackcommon.Widget4x1Provider;
import com.lanvobex.audioplayer.widgetpackcommon.WidgetUpdaterService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A stop that another app sends through the public API, announced: the sticky status and the placed widgets say stopped. */
@RunWith(RobolectricTestRunner.class)
public class StopAnnouncedTest extends PlayerServiceHarness {
	private final Application app = RuntimeEnvironment.getApplication();

	private ServiceController<WidgetUpdaterService> updater;

	/** What the placed widget's Play/Pause shows once the widget updater ran each start that the widgets' receiver asked for: its drawable's resource and level, null without one */
	private String playPause(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (!WidgetUpdaterService.class.getName().equals(i.getComponent().getClassName())) continue;
			if (updater == null) updater = Robolectric.buildService(WidgetUpdaterService.class).create();
			updater.withIntent(i).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Drawable d = ((android.widget.ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.B)).getDrawable();
		return d == null ? null : shadowOf(d).getCreatedFromResId() + "/" + d.getLevel();
	}

	private Intent status() {
		return app.registerReceiver(null, new IntentFilter("com.lanvobex.audioplayer.STATUS_CHANGED"));
	}

	/** The system keeps a copy of a sticky broadcast, which ApiBroadcastsTest's shadow gives */
	@Test
	@org.robolectric.annotation.Config(shadows = ApiBroadcastsTest.ShadowStickyNeedsPermission.class)
	public void theApisStopSaysStoppedInTheStatusBroadcastAndOnTheWidget() throws Exception {
		startService();
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget4x1Provider.class, R.layout.D);
		play(libraryTrack());
		waitFor(() -> status() != null && status().getIntExtra("state", -1) == 1 && playPause(id) != null);
		String playing = playPause(id);

		app.sendBroadcast(new Intent(API_COMMAND).setComponent(new ComponentName(app, PowerampAPIReceiver.class)).putExtra("cmd", 14));
		command(startedService(API_COMMAND));
		waitFor(() -> status().getIntExtra("state", -1) == 0);
		assertTrue(status().getBooleanExtra("paused", false));
		settle();
		assertNotEquals("Play/Pause as while playing", playing, playPause(id));
	}
}

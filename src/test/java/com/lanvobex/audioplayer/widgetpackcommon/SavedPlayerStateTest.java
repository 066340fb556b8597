package com.lanvobex.audioplayer.widgetpackcommon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The player's saved state, as the widgets' updater service reads it once the player is gone. A class of its own
 * (its own process, as the app has): the widget providers keep static state across the tests of one JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPlayerStateTest extends PlayerServiceHarness {
	@Test
	public void aNewerWidgetPlacedAfterThePlayerStoppedShowsTheSavedTrackThroughTheUpdaterService() throws Exception {
		startService();
		play(libraryTrack());
		stopService();
		// The core saves the player's state on its own thread as it goes
		core.getPlayerThread().join(5000);
		android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widget = shadowOf(manager).createWidget(Widget4x2Provider.class, R.layout.G);
		Intent update;
		do {
			update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!update.getBooleanExtra("updateByOs", false));
		org.robolectric.Robolectric.buildService(WidgetUpdaterService.class, update).create().startCommand(0, 1);
		StringBuilder texts = new StringBuilder();
		java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>(java.util.List.of(shadowOf(manager).getViewFor(widget)));
		while (!views.isEmpty()) {
			android.view.View v = views.pop();
			if (v instanceof android.widget.TextView) texts.append(((android.widget.TextView) v).getText()).append('|');
			for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) views.push(((android.view.ViewGroup) v).getChildAt(i));
		}
		assertTrue(texts.toString(), texts.toString().contains("Harbour Lights|"));
	}
}

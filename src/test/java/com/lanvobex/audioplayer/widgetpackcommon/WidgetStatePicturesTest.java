package com.lanvobex.audioplayer.widgetpackcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The pack's 4x2 widget on a home screen while a track plays: Play/Pause, shuffle and repeat each draw their state as a finger changes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetStatePicturesTest extends PlayerServiceHarness {
	private final Application app = RuntimeEnvironment.getApplication();
	private int id;

	/** Taken off the home screen: the providers keep their queues and states statically, and widget ids come again in the next test */
	@After public void removeTheWidget() {
		new Widget4x2Provider().onDeleted(app, new int[] {id});
		BaseCommonWidgetProvider.clearStateCache();
	}

	/** Runs the widget updater service's starts, as the system runs those that the widget's placement and the player's broadcasts ask for */
	private void updaterServiceRuns() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; )
			if (WidgetUpdaterService.class.getName().equals(start.getComponent().getClassName()))
				Robolectric.buildService(WidgetUpdaterService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		playerUpdatesWidgets();
	}

	/** Lets the player's API thread, which hands the player's state to the widgets, run for 50 ms until it is idle */
	private void playerUpdatesWidgets() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		shadowOf(core.getCrossfadeHelper().externalApi.getLooper()).idle();
	}

	/** The pixels that the button draws */
	private static Bitmap picture(View button) {
		Bitmap b = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
		button.draw(new android.graphics.Canvas(b));
		return b;
	}

	/**
	 * The pictures that the button of the placed widget draws while a library track plays, first as the player shows it,
	 * then after each of touches taps by a finger on the home screen, each handed to the player.
	 */
	private List<Bitmap> touched(int buttonId, int touches) throws Exception {
		startService();
		id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget4x2Provider.class, R.layout.G);
		updaterServiceRuns();
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		play(libraryTrack());
		waitFor(() -> { // shown playing
			playerUpdatesWidgets();
			android.graphics.drawable.Drawable b = ((ImageView) widget.findViewById(R.id.B)).getDrawable();
			return b != null && shadowOf(b).getCreatedFromResId() == R.drawable.ll11;
		});
		View button = WidgetsWhilePlayingTest.onHomeScreen(id, 250, 110).findViewById(buttonId);
		List<Bitmap> pictures = new ArrayList<>();
		pictures.add(picture(button));
		for (int i = 0; i < touches; i++) {
			if (i > 0) WidgetsWhilePlayingTest.onHomeScreen(id, 250, 110);
			MainScreenJobsTest.tap(button);
			// the test applies a widget update on the thread that sends it (a launcher, on its own): off the window, the player's API thread may
			((ViewGroup) widget.getParent()).removeView(widget);
			command(startedService(API_COMMAND));
			Bitmap before = pictures.get(i);
			waitFor(() -> {
				playerUpdatesWidgets();
				return !picture(button).sameAs(before);
			});
			updaterServiceRuns();
			pictures.add(picture(button));
		}
		return pictures;
	}

	/** Each picture of the list differs from all the others */
	private static void allApart(List<Bitmap> pictures) {
		for (int i = 0; i < pictures.size(); i++)
			for (int j = i + 1; j < pictures.size(); j++) assertFalse(i + " and " + j, pictures.get(i).sameAs(pictures.get(j)));
	}

	@Test public void playPauseDrawsPlayingAndPausedApart() throws Exception {
		allApart(touched(R.id.B, 1));
		assertEquals(2, core.getPlayerState()); // paused
	}

	/** Shuffle's five modes, 0 to 4 */
	@Test public void shuffleDrawsEachOfItsModes() throws Exception {
		allApart(touched(R.id.M, 4));
	}

	/** Repeat's six modes, 0, 5, 3, 1, 2, 4 */
	@Test public void repeatDrawsEachOfItsModes() throws Exception {
		allApart(touched(R.id.E, 5));
	}
}

package com.lanvobex.audioplayer;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's list page while a track plays: the playing list's rows. */
@RunWith(RobolectricTestRunner.class)
public class PlayingListRowsTest extends PlayerServiceHarness {
	/** Launched while a library track plays, and launched again: the list page's rows have their size and are laid out */
	@Test
	public void thePlayingListsRowsAreLaidOutAtAStartAndAfterARestart() throws Exception {
		startService();
		assertRowsLaidOut(launchMain(libraryAlbums()));
		mainScreen.pause().stop().destroy();
		assertRowsLaidOut(launchMain(null));
	}

	private static void assertRowsLaidOut(MainActivity main) throws InterruptedException {
		settle();
		ViewGroup list = main.findViewById(R.id.bus_library);
		assertTrue(list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			assertTrue(row + " is laid out", row.getWidth() > 0 && row.getHeight() > 0 && row.isLaidOut() && !row.isLayoutRequested());
		}
	}
}

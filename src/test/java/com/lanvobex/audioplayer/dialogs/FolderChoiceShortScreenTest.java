package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartTest;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * On a short screen (a phone in landscape) the music folders that the first start offers keep OK in the window: the
 * tree, dragged, shows Music to choose, and the choice is finished with OK, each by a finger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h300dp")
public class FolderChoiceShortScreenTest {
	@After
	public void stopPlayer() {
		new MusicFoldersActivityTest().stopPlayer();
	}

	@Test
	public void theFirstStartsChoiceIsFinishedWithOkByAFinger() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final File music = StartTest.song();
		final Intent offered = StartTest.awaitStart(StartTest.main(app, StartTest.start(app)), MusicFoldersActivity.class);
		final MusicFoldersActivity folders = Robolectric.buildActivity(MusicFoldersActivity.class, offered).setup().get();
		// The tree loads on its own thread; the window lays it out.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		final ListView tree = folders.findViewById(R.id.tree_list);

		Finger.tap(tree.getChildAt(0).findViewById(R.id.checkbox));
		FolderTreeScrollTest.dragUp(tree);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		Finger.tap(MusicFoldersActivityTest.row(tree, "Music").findViewById(R.id.checkbox));
		Finger.tap(folders.findViewById(R.id.accept));

		assertEquals(music.getPath() + "/", TypedPrefs.folders);
		assertTrue(folders.isFinishing());
	}
}

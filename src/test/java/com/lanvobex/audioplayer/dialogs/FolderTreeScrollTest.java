package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartTest;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * The music folders tree that the first start offers, opened by a finger until its rows pass the dialog's fold, scrolls
 * by a finger's drag, and a folder that was below the fold is then ticked by a finger and chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderTreeScrollTest {
	@After
	public void stopPlayer() {
		new MusicFoldersActivityTest().stopPlayer();
	}

	@Test
	public void theTreeDraggedByAFingerShowsALowerFolderToTick() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final File music = StartTest.song();
		for (int i = 1; i <= 9; i++) {
			final File album = new File(music, "Band " + i + "/Album");
			album.mkdirs();
			ScanFiles.mp3(new File(album, "Song.mp3"), "TIT2", "Song " + i, "TPE1", "Band " + i, "TLEN", "90000");
		}
		final Intent offered = StartTest.awaitStart(StartTest.main(app, StartTest.start(app)), MusicFoldersActivity.class);
		final MusicFoldersActivity folders = Robolectric.buildActivity(MusicFoldersActivity.class, offered).setup().get();
		final ListView tree = MusicFoldersActivityTest.settle(folders);
		Finger.tap(tree.getChildAt(0).findViewById(R.id.checkbox));
		Finger.tap(MusicFoldersActivityTest.row(tree, "Music").findViewById(R.id.title));
		MusicFoldersActivityTest.settle(folders);
		assertTrue(tree.getLastVisiblePosition() < tree.getCount() - 2);

		dragUp(tree);
		MusicFoldersActivityTest.settle(folders);

		final CheckBox box = MusicFoldersActivityTest.row(tree, "Band 8").findViewById(R.id.checkbox);
		Finger.tap(box);
		assertTrue(box.isChecked());
		ScreenLayoutsTest.tap(folders.findViewById(R.id.accept));
		assertEquals(new File(music, "Band 8").getPath() + "/", TypedPrefs.folders);
	}

	/** A finger's drag up a list: down near its bottom, moves up to near its top, then up */
	public static void dragUp(View list) {
		final int[] at = new int[2];
		list.getLocationInWindow(at);
		final View window = list.getRootView();
		final float x = at[0] + list.getWidth() / 2f, from = at[1] + list.getHeight() * 0.9f, to = at[1] + list.getHeight() * 0.1f;
		final long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
	}
}

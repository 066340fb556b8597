package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartTest;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanFiles;
import com.lanvobex.widget.app.AlertDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The music folders screen that the first start offers (StartTest's start): a choice of no folder, accepted by a finger,
 * is refused; the screen stays and asks for a folder, and nothing is stored or scanned. A finger on a folder's name opens
 * it, and its subfolders, an empty one too, are chosen and scanned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicFoldersActivityTest {
	@After
	public void stopPlayer() {
		StartTest.stopPlayer();
		// The next test's fresh install has no stored choice (the preferences and their fields outlive a test here)
		unnamed.TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication()).edit().remove("folders").commit();
		TypedPrefs.folders = null;
	}

	@Test
	public void anEmptyChoiceIsRefused() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final Intent offered = StartTest.awaitStart(StartTest.main(app, StartTest.start(app)), MusicFoldersActivity.class);
		final MusicFoldersActivity folders = Robolectric.buildActivity(MusicFoldersActivity.class, offered).setup().get();

		FolderChoice.acceptOnly(folders);

		final AlertDialogActivity whoops = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(folders).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.select_a_folder), ((TextView) whoops.findViewById(R.id.message)).getText().toString());
		assertFalse(folders.isFinishing());
		assertTrue(TypedPrefs.folders, TextUtils.isEmpty(TypedPrefs.folders));
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			assertFalse("com.lanvobex.audioplayer.ACTION_SCAN_DIRS".equals(started.getAction()) && "folders selected".equals(started.getStringExtra("cause")));
		}
	}

	@Test
	public void aFolderOpenedByFingerOffersItsSubfoldersToChoose() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final File music = StartTest.song(), rock = new File(music, "Rock");
		rock.mkdirs();
		new File(music, "Empty").mkdirs();
		ScanFiles.mp3(new File(rock, "Loud.mp3"), "TIT2", "Loud", "TPE1", "Bo", "TLEN", "90000");
		final Intent offered = StartTest.awaitStart(StartTest.main(app, StartTest.start(app)), MusicFoldersActivity.class);
		final MusicFoldersActivity folders = Robolectric.buildActivity(MusicFoldersActivity.class, offered).setup().get();
		final ListView tree = settle(folders);

		// The storage, checked on a fresh install, unchecked; then Music opened by its name
		Finger.tap(tree.getChildAt(0).findViewById(R.id.checkbox));
		Finger.tap(row(tree, "Music").findViewById(R.id.title));
		settle(folders);
		for (String sub : new String[] {"Rock", "Empty"}) {
			final CheckBox box = row(tree, sub).findViewById(R.id.checkbox);
			Finger.tap(box);
			assertTrue(sub, box.isChecked());
		}
		assertFalse(((CheckBox) row(tree, "Music").findViewById(R.id.checkbox)).isChecked());
		ScreenLayoutsTest.tap(folders.findViewById(R.id.accept));

		assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(rock.getPath() + "/", new File(music, "Empty").getPath() + "/")),
				new java.util.TreeSet<>(java.util.Arrays.asList(TypedPrefs.folders.split(File.pathSeparator))));
		StartTest.runScan(app, "folders selected");
		assertEquals(1, android.database.DatabaseUtils.longForQuery(ScanFiles.db(app), "SELECT COUNT(*) FROM folder_files WHERE title_tag='Loud'", null));
		assertEquals(0, android.database.DatabaseUtils.longForQuery(ScanFiles.db(app), "SELECT COUNT(*) FROM folder_files WHERE title_tag='Morning Tune'", null));
	}

	/** The tree's loads on their own thread and its opened rows' growth, then the screen laid out */
	static ListView settle(MusicFoldersActivity folders) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		ScreenLayoutsTest.layOut(folders);
		return folders.findViewById(R.id.tree_list);
	}

	static View row(ListView tree, String label) {
		final StringBuilder rows = new StringBuilder();
		for (int i = 0; i < tree.getChildCount(); i++) {
			final CharSequence title = ((TextView) tree.getChildAt(i).findViewById(R.id.title)).getText();
			if (label.contentEquals(title)) return tree.getChildAt(i);
			rows.append(title).append(';');
		}
		throw new AssertionError(label + " not in " + rows);
	}
}

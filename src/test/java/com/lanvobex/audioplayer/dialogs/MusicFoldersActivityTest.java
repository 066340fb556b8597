package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.FolderTreeAdapter;

/**
 * The music-folders picker the folders setting opens: it scans the storage's folders into a tree, and the folders
 * checked there become the folders the library scans.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicFoldersActivityTest {
	private static void finishScans() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void checkedFoldersBecomeTheLibraryFolders() throws Exception {
		final File storage = Environment.getExternalStorageDirectory();
		new File(storage, "Music/Albums").mkdirs();
		new File(storage, "Podcasts").mkdirs();

		final ActivityController<MusicFoldersActivity> controller = Robolectric.buildActivity(MusicFoldersActivity.class).setup();
		final MusicFoldersActivity activity = controller.get();
		finishScans();

		// The storage is the top row, its folders the rows below it once it is expanded.
		final ListView list = activity.findViewById(R.id.tree_list);
		final FolderTreeAdapter adapter = (FolderTreeAdapter) list.getAdapter();
		assertTrue(adapter.getCount() >= 1);
		activity.treeManager.insertNode(adapter.getItem(0));
		FolderTreeAdapter.FolderInfo music = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			final FolderTreeAdapter.FolderInfo f = (FolderTreeAdapter.FolderInfo) adapter.getItem(i);
			if ("Music".equals(f.label)) music = f;
		}
		// The whole storage is the library at first: it is unchecked, then Music alone is checked.
		activity.setFolderChecked((FolderTreeAdapter.FolderInfo) adapter.getItem(0), false);
		activity.setFolderChecked(music, true);

		activity.findViewById(R.id.accept).performClick();

		assertEquals(new File(storage, "Music").getAbsolutePath() + "/", TypedPrefs.folders);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}

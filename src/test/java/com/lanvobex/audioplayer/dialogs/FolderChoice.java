package com.lanvobex.audioplayer.dialogs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.lanvobex.audioplayer.R;

import unnamed.FolderTreeAdapter;

/** The music folders' choice as a user makes it: the storage's row expanded, one folder alone checked, then accepted */
public final class FolderChoice {
	private FolderChoice() {
	}

	public static void acceptOnly(MusicFoldersActivity activity, String label) throws InterruptedException {
		// The folder tree loads on its own thread.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		FolderTreeAdapter tree = (FolderTreeAdapter) ((ListView) activity.findViewById(R.id.tree_list)).getAdapter();
		activity.treeManager.insertNode(tree.getItem(0));
		activity.setFolderChecked((FolderTreeAdapter.FolderInfo) tree.getItem(0), false);
		for (int i = 0; i < tree.getCount(); i++) {
			FolderTreeAdapter.FolderInfo folder = (FolderTreeAdapter.FolderInfo) tree.getItem(i);
			if (label.equals(folder.label)) activity.setFolderChecked(folder, true);
		}
		activity.findViewById(R.id.accept).performClick();
	}
}

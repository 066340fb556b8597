package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

/**
 * The music folders' choice as a user makes it by finger: the screen laid out in a column (drawn to
 * target/music-folders.png), the storage's row (shown open) unchecked, the named folders checked, then OK
 */
public final class FolderChoice {
	private FolderChoice() {
	}

	public static void acceptOnly(MusicFoldersActivity activity, String... labels) throws Exception {
		// The folder tree loads on its own thread.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.stacked(activity, R.id.title, R.id.empty, R.id.tree_list, R.id.accept);
		View cancel = activity.findViewById(R.id.cancel), ok = activity.findViewById(R.id.accept);
		assertEquals(activity.getString(R.string.cancel) + " " + activity.getString(R.string.ok),
				((com.lanvobex.widget.FastButton) cancel).getText() + " " + ((com.lanvobex.widget.FastButton) ok).getText());
		assertTrue(cancel.getRight() <= ok.getLeft() && cancel.getTop() == ok.getTop() && ok.getHeight() >= 48 * activity.getResources().getDisplayMetrics().density - 1);

		ListView tree = activity.findViewById(R.id.tree_list);
		View storage = tree.getChildAt(0);
		ScreenLayoutsTest.tap(storage.findViewById(R.id.checkbox));
		// The opened rows grow to their height.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		ScreenLayoutsTest.layOut(activity);
		for (String label : labels) {
			for (int i = 0; i < tree.getChildCount(); i++) {
				if (label.equals(((TextView) tree.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
					ScreenLayoutsTest.tap(tree.getChildAt(i).findViewById(R.id.checkbox));
					assertTrue(label, ((CheckBox) tree.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
				}
			}
		}
		// The check boxes' drawables at their new state, not mid-animation
		activity.getWindow().getDecorView().jumpDrawablesToCurrentState();
		com.lanvobex.audioplayer.StartTest.writeScreen(activity, new java.io.File("target/music-folders.png"));
		ScreenLayoutsTest.tap(ok);
	}
}

package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.AlertDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * On a short screen the Tag encoding choices, asked by a finger on their row, are taller than the dialog: Cancel
 * stands whole in the window, a finger's drag scrolls the choices, and the lowest one, then shown whole, is chosen by
 * a finger.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h300dp")
public class ListDialogScrollTest {
	@After
	public void endTheProcessPreferences() {
		new SettingsRowsTest().endTheProcessPreferences();
	}

	/** Whether the view is shown whole: no parent, nor the window, cuts any of it off */
	private static boolean whole(View v) {
		final Rect shown = new Rect();
		return v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight() && v.getHeight() > 0;
	}

	@Test
	public void theChoicesDraggedByAFingerShowTheLowestToChoose() {
		final PreferenceFragment tags = SettingsRowsTest.openPage("local_res_for_tags_settings");
		SettingsRowsTest.touch(tags, "tag_encoding");
		final AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class,
				shadowOf(tags.getActivity()).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("Cancel lies below the window", whole(dialog.findViewById(R.id.negative_button)));
		final ListView choices = SettingsRowsTest.find(dialog.getWindow().getDecorView(), ListView.class);
		final int lowest = choices.getCount() - 1;
		assertTrue(choices.getLastVisiblePosition() < lowest || !whole(choices.getChildAt(lowest - choices.getFirstVisiblePosition())));

		com.lanvobex.audioplayer.dialogs.FolderTreeScrollTest.dragUp(choices);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals(lowest, choices.getLastVisiblePosition());
		final View gbk = choices.getChildAt(lowest - choices.getFirstVisiblePosition());
		assertTrue("the lowest choice is not shown whole", whole(gbk));
		MainScreenJobsTest.tap(gbk);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getPressedStateDuration()));
		// The new encoding is asked to be confirmed, then stored
		final Intent confirm = shadowOf(tags.getActivity()).getNextStartedActivity();
		MainScreenJobsTest.tap(Robolectric.buildActivity(AlertDialogActivity.class, confirm).setup().get().findViewById(R.id.positive_button));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GBK", tags.getPreferenceManager().getSharedPreferences().getString("tag_encoding", null));
	}
}

package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.AlertDialogActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The message that a question tells after its Yes stands in the dialog's toast scene, apart from the question's title */
@RunWith(RobolectricTestRunner.class)
public class ToastSceneTest {
	@After
	public void endTheProcessPreferences() {
		new SettingsRowsTest().endTheProcessPreferences();
	}

	/** Cue sheets turned on, then off by a finger: the question's Yes tells that the library is rescanned */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theToldMessageStandsReadableInItsOwnPlace() {
		final PreferenceFragment tags = SettingsRowsTest.openPage("local_res_for_tags_settings");
		SettingsRowsTest.touch(tags, "process_cues");
		SettingsRowsTest.touch(tags, "process_cues");
		final AlertDialogActivity question = Robolectric.buildActivity(AlertDialogActivity.class,
				shadowOf(tags.getActivity()).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		MainScreenJobsTest.tap(question.findViewById(R.id.positive_button));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

		final TextView told = question.findViewById(R.id.dialog_frame_toast_text);
		assertEquals(question.getString(R.string.kLeave), told.getText().toString());
		final Rect toldAt = new Rect();
		assertTrue(told.isShown() && told.getGlobalVisibleRect(toldAt) && told.getWidth() > 0 && told.getHeight() > 0 && told.getAlpha() == 1f);
		final View title = question.findViewById(R.id.title);
		final Rect titleAt = new Rect();
		assertFalse(title.isShown() && title.getGlobalVisibleRect(titleAt) && Rect.intersects(toldAt, titleAt));
	}
}

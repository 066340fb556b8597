package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.AlertDialogActivity;
import com.lanvobex.widget.FastTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The question that a Tag encoding chosen by a finger asks reads words: its title is the app's label, and neither its
 * message, its buttons nor the message shown once it is answered reads a string's name. A notification type other
 * than Automatic, chosen on the notification page, shows the page's note in words, also when the page opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class NamedStringsTest {
	@After
	public void endTheProcessPreferences() {
		new SettingsRowsTest().endTheProcessPreferences();
	}

	@Test
	public void theTagEncodingQuestionReadsWords() {
		final PreferenceFragment tags = SettingsRowsTest.openPage("local_res_for_tags_settings");
		SettingsRowsTest.touch(tags, "tag_encoding");
		final AlertDialogActivity choices = Robolectric.buildActivity(AlertDialogActivity.class,
				shadowOf(tags.getActivity()).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		MainScreenJobsTest.tap(SettingsRowsTest.find(choices.getWindow().getDecorView(), ListView.class).getChildAt(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getPressedStateDuration()));

		final AlertDialogActivity question = Robolectric.buildActivity(AlertDialogActivity.class,
				shadowOf(tags.getActivity()).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(question.getString(R.string.app_name), ((FastTextView) question.findViewById(R.id.title)).getText());
		final TextView message = question.findViewById(R.id.message);
		for (String shown : new String[] { message.getText().toString(),
				((FastTextView) question.findViewById(R.id.positive_button)).getText(),
				((FastTextView) question.findViewById(R.id.negative_button)).getText() }) {
			assertFalse(shown, shown.isEmpty() || shown.startsWith("K "));
		}
		MainScreenJobsTest.tap(question.findViewById(R.id.positive_button));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The question stays, telling what the answer started.
		final String told = String.valueOf(((TextView) question.findViewById(R.id.dialog_frame_toast_text)).getText());
		assertFalse(told, told.equals("null") || told.startsWith("K "));
	}

	@Test
	public void theNotificationTypeNoteReadsWords() {
		final PreferenceFragment notify = SettingsRowsTest.openPage("ui_notify");
		SettingsRowsTest.tap(notify, "notification_type");
		SettingsRowsTest.choose(notify, 1);
		final PreferenceFragment again = SettingsRowsTest.openPage("ui_notify"); // the page as it opens with that type
		assertEquals(again.getString(R.string.kNotificationTypeMsg), again.findPreference("notification_type_msg").getSummary());
	}
}

package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about row of the settings opens the changelog: its text followed by its address, under the about title. */
@RunWith(RobolectricTestRunner.class)
public class ChangelogActivityTest {
	@Test
	public void showsTheChangelogAndItsAddress() {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangelogActivity.class);
		final ChangelogActivity activity = Robolectric.buildActivity(ChangelogActivity.class, intent).setup().get();

		assertEquals(activity.getString(R.string.full_changelog) + activity.getString(R.string.full_changelog_url),
				((TextView) activity.findViewById(R.id.text)).getText().toString());
		assertEquals(activity.getString(R.string.about), ((TextView) activity.findViewById(R.id.title)).getText().toString());
	}
}

package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audio info and EQ presets dialogs, which nothing in the tree starts: the app theme gives each its dialog
 * layout, so they open, the audio info one under its title.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleDialogsTest {
	@Test
	public void audioInfoAndEqPresetsOpenInTheirDialogLayout() {
		AudioInfoActivity info = Robolectric.buildActivity(AudioInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AudioInfoActivity.class)).setup().get();
		assertEquals(info.getString(R.string.audio_info), ((TextView) info.findViewById(R.id.title)).getText().toString());

		EqPresetsActivity presets = Robolectric.buildActivity(EqPresetsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EqPresetsActivity.class)).setup().get();
		assertFalse(presets.isFinishing());
	}
}

package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Opening a track's lyrics with no lookup mode stored asks for one; the choice opens the lyrics screen for the track,
 * and a remembered choice is stored so that the next track's lyrics open at once.
 */
@RunWith(RobolectricTestRunner.class)
public class LyricsChooserDialogActivityTest {
	private static final String PATH = "/sdcard/Music/Harbour.mp3";

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	/** The screen a track's lyrics are opened from */
	private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

	/** No lookup mode stored yet (the preference file outlives a test; the app's preference manager reads it back) */
	@Before
	public void noModeStored() {
		((Application) RuntimeEnvironment.getApplication()).getPreferences().edit().putInt("lyrics_type", 0).commit();
	}

	/** The chooser as openLyrics starts it, with mode type picked and "remember" as given, then OK pressed */
	private LyricsChooserDialogActivity choose(int type, boolean remember) {
		LyricsChooserDialogActivity.openLyrics(screen, PATH);
		Intent asked = app.getNextStartedActivity();
		assertEquals(LyricsChooserDialogActivity.class.getName(), asked.getComponent().getClassName());
		LyricsChooserDialogActivity chooser = Robolectric.buildActivity(LyricsChooserDialogActivity.class, asked).setup().get();
		int[] buttons = {R.id.lyrics_type_tags_then_search, R.id.lyrics_type_search, R.id.lyrics_type_tags_only};
		((RadioButton) chooser.findViewById(buttons[type - 1])).setChecked(true);
		((CheckBox) chooser.findViewById(R.id.checkbox)).setChecked(remember);
		Finger.tap(chooser.findViewById(R.id.dialog_apply_button));
		return chooser;
	}

	private void assertLyricsScreenOpened(Intent intent) {
		assertEquals(LyricsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(PATH, intent.getStringExtra("obj"));
	}

	@Test
	public void aRememberedChoiceIsStoredAndSkipsTheChooserNextTime() {
		LyricsChooserDialogActivity chooser = choose(3, true);
		assertLyricsScreenOpened(app.getNextStartedActivity());
		assertEquals(3, TypedPrefs.lyrics_type);
		assertEquals(3, ((Application) RuntimeEnvironment.getApplication()).getPreferences().getInt("lyrics_type", 0));

		LyricsChooserDialogActivity.openLyrics(screen, PATH);
		Intent next = app.getNextStartedActivity();
		assertLyricsScreenOpened(next);
		assertEquals(3, next.getIntExtra("type", 0));
	}

	@Test
	public void aChoiceNotRememberedOpensTheLyricsOnlyThisTime() {
		LyricsChooserDialogActivity chooser = choose(2, false);
		assertLyricsScreenOpened(app.getNextStartedActivity());
		assertEquals(0, TypedPrefs.lyrics_type);

		LyricsChooserDialogActivity.openLyrics(screen, PATH);
		assertEquals(LyricsChooserDialogActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertNull(app.getNextStartedActivity());
	}
}

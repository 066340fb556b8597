package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.MusicFoldersActivity;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsFragment;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FolderTreeAdapter;

/**
 * The questions the program asks through AlertDialogWrapper: each opens the dialog activity the builder's intent
 * names, and that activity's buttons answer the asker over the dialog bus.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogWrapperQuestionsTest {
	/** The question the asker started, run as the system would run it. */
	private static AlertDialogActivity openQuestion(android.app.Activity asker) {
		final Intent question = shadowOf(asker).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), question.getComponent().getClassName());
		return Robolectric.buildActivity(AlertDialogActivity.class, question).setup().get();
	}

	/** A settings screen as the program opens it: SettingsActivity with the screen's "open_path". */
	private static PreferenceFragment openSettings(String screen) {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final Intent service = new Intent(app, com.lanvobex.audioplayer.player.PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
				Robolectric.buildService(com.lanvobex.audioplayer.player.PlayerService.class, service).create().get().onBind(service));
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(app, SettingsActivity.class).putExtra("open_path", screen)).setup().get();
		for (Fragment f : settings.getFragmentManager().getFragments()) {
			if (f instanceof SettingsFragment) return (PreferenceFragment) f;
		}
		throw new AssertionError(screen);
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void musicFoldersWithNothingCheckedSaysSoAndItsCloseEndsTheQuestion() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
		final MusicFoldersActivity folders = Robolectric.buildActivity(MusicFoldersActivity.class).setup().get();
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		final ListView list = folders.findViewById(R.id.tree_list);
		folders.setFolderChecked((FolderTreeAdapter.FolderInfo) list.getAdapter().getItem(0), false);
		final int orientation = folders.getRequestedOrientation();

		com.lanvobex.audioplayer.MainScreenJobsTest.tap(folders.findViewById(R.id.accept));

		final AlertDialogActivity question = openQuestion(folders);
		assertEquals(folders.getString(R.string.select_a_folder), ((TextView) question.findViewById(R.id.message)).getText().toString());
		// The folders screen keeps its orientation while its question is up.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, folders.getRequestedOrientation());
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(question.findViewById(R.id.positive_button));
		settle();
		assertEquals(orientation, folders.getRequestedOrientation());
	}

	@Test
	public void restoreDefaultsCancelledInItsQuestionKeepsTheScreensValues() {
		final PreferenceFragment screen = openSettings("res_7f060003");
		final android.app.Activity settings = screen.getActivity();
		final SharedPreferences prefs = screen.getPreferenceManager().getSharedPreferences();
		prefs.edit().putString("restore_defaults", "changed").commit();
		screen.findPreference("restore_defaults").getOnPreferenceClickListener().onPreferenceClick(screen.findPreference("restore_defaults"));

		final AlertDialogActivity question = openQuestion(settings);
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(question.findViewById(R.id.negative_button));
		settle();

		assertEquals("changed", prefs.getString("restore_defaults", null));
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, settings.getRequestedOrientation());
	}

	@Test
	public void playlistsExportAskedAndAcceptedTellsHowManyWereWritten() throws InterruptedException {
		final PreferenceFragment library = openSettings("settings_folders_library");
		library.findPreference("playlists_export").getOnPreferenceClickListener().onPreferenceClick(library.findPreference("playlists_export"));

		final AlertDialogActivity question = openQuestion(library.getActivity());
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(question.findViewById(R.id.positive_button));
		shadowOf(Looper.getMainLooper()).idle();
		// The export runs on its own thread; its count comes back to the question as its toast.
		final TextView toast = question.findViewById(R.id.dialog_frame_toast_text);
		final String exported = question.getString(R.string.playlists_exported, 0);
		for (int i = 0; i < 500 && !exported.contentEquals(toast.getText()); i++) {
			Thread.sleep(20); // real time: the export's thread runs on the machine's clock, which SystemClock.sleep doesn't move
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(exported, toast.getText().toString());
	}
}

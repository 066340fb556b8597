package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.audioplayer.scanner.ScanFiles;
import com.lanvobex.widget.AlertDialogActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * An ID3 title in a one-byte encoding (text encoding 0) holding Windows-1251 bytes: read right once Tag encoding is set
 * to Windows-1251 by a finger and its rescan ran, and again in a new file scanned after the program started anew.
 */
@RunWith(RobolectricTestRunner.class)
public class TagEncodingTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** "Привет" in Windows-1251, as ScanFiles writes a frame's text: byte for byte */
	private static final String CYRILLIC_BYTES = new String("Привет".getBytes(Charset.forName("windows-1251")), StandardCharsets.ISO_8859_1);

	private static String title(Application app, String file) {
		try (Cursor c = ScanFiles.db(app).rawQuery("SELECT title_tag FROM folder_files WHERE name=?", new String[] {file})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static void setMusicFolder(File music) {
		TypedPrefs.folders = music.getAbsolutePath();
		TypedPrefs.scan_min_track_duration = 0;
	}

	private static Intent scanRequest(Application app) {
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (ScanDispatcherService.class.getName().equals(started.getComponent().getClassName())) return started;
		}
		throw new AssertionError("no scan");
	}

	@Test
	public void aWindows1251TitleReadsRightAfterTheChoiceAndAfterAStart() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File music = tmp.newFolder("Music");
		ScanFiles.mp3(new File(music, "01.mp3"), "TIT2", CYRILLIC_BYTES, "TLEN", "200000");
		setMusicFolder(music);
		ScanDispatcherService.startDirScan(app, "test", false, false, false, false);
		ScanFiles.run(app, scanRequest(app));

		final PreferenceFragment tags = SettingsRowsTest.openPage("local_res_for_tags_settings");
		while (shadowOf(app).getNextStartedService() != null) ; // the player's, at the start
		SettingsRowsTest.touch(tags, "tag_encoding");
		final AlertDialogActivity choices = Robolectric.buildActivity(AlertDialogActivity.class,
				shadowOf(tags.getActivity()).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		final ListView list = SettingsRowsTest.find(choices.getWindow().getDecorView(), ListView.class);
		assertEquals("Windows-1251", String.valueOf(list.getItemAtPosition(1)));
		MainScreenJobsTest.tap(list.getChildAt(1 - list.getFirstVisiblePosition()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getPressedStateDuration()));
		MainScreenJobsTest.tap(Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(tags.getActivity()).getNextStartedActivity())
				.setup().get().findViewById(R.id.positive_button));
		shadowOf(Looper.getMainLooper()).idle();
		ScanFiles.run(app, scanRequest(app));
		assertEquals("Привет", title(app, "01.mp3"));

		// A new process: the platform's charset, a provider not yet wired, then the Application that the system creates
		ReflectionHelpers.setStaticField(unnamed.Charsets.class, "defaultCharset", Charset.defaultCharset());
		((com.lanvobex.audioplayer.rest.RestProvider) app.getSystemService("__RestProvider")).milkProvider = null;
		final com.lanvobex.audioplayer.Application started = new com.lanvobex.audioplayer.Application();
		ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, started, "attachBaseContext",
				ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
		started.onCreate();
		setMusicFolder(music); // the start loaded the settings from the file, where the test set none
		ScanFiles.mp3(new File(music, "02.mp3"), "TIT2", CYRILLIC_BYTES, "TLEN", "200000");
		ScanDispatcherService.startDirScan(app, "test", false, false, false, false);
		ScanFiles.run(app, scanRequest(app));
		assertEquals("Привет", title(app, "02.mp3"));
	}
}

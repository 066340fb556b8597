package com.lanvobex.audioplayer.scanner;

import static org.junit.Assert.assertEquals;
import static com.lanvobex.audioplayer.scanner.ScanFiles.db;
import static com.lanvobex.audioplayer.scanner.ScanFiles.mp3;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import android.preference.PreferenceFragment;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import core.TrackFormatter;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** A finished library scan and a settings change, as the scan service and the settings screens tell them on the app bus, reach their readers. */
@RunWith(RobolectricTestRunner.class)
public class AppBusMessagesTest extends PlayerServiceHarness {
	/** The folder scan, then the tag scan it queues */
	private void scan() {
		Application app = RuntimeEnvironment.getApplication();
		ScanDispatcherService service = Robolectric.buildService(ScanDispatcherService.class).create().get();
		service.onHandleIntent(new Intent(app, ScanDispatcherService.class).setAction("com.lanvobex.audioplayer.ACTION_SCAN_DIRS").putExtra("cause", "test"));
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if ("com.lanvobex.audioplayer.ACTION_SCAN_TAGS".equals(started.getAction())) service.onHandleIntent(started);
		}
	}

	/** The settings screen path, as the settings list opens it */
	private static PreferenceFragment open(String path) {
		Application app = RuntimeEnvironment.getApplication();
		Intent service = new Intent(app, PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
				Robolectric.buildService(PlayerService.class, service).create().get().onBind(service));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(app, SettingsActivity.class).putExtra("open_path", path)).setup().get();
		return (PreferenceFragment) settings.getFragmentManager().getFragments().stream().filter(f -> f instanceof PreferenceFragment).findFirst().get();
	}

	/** An invented minute-long mp3 titled title */
	private static void song(File f, String title) throws Exception {
		mp3(f, "TIT2", title, "TPE1", "Ann", "TLEN", "60000");
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(60 * 16000L);
		}
	}

	private static File library() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TypedPrefs.scan_min_track_duration = 0;
		return new File(TypedPrefs.folders = app.getCacheDir() + "/Music");
	}

	@Test
	public void theOpenFoldersScreenShowsWhatTheFinishedScanFound() throws Exception {
		File music = library();
		music.mkdirs();
		song(new File(music, "Song.mp3"), "Song");
		PreferenceFragment screen = open("settings_folders_library");
		scan();
		// the finish refills the row half a second later, from a count query
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		settle();
		assertEquals("Folders: 1, files: 1", screen.findPreference("rescan_folders").getSummary().toString());
	}

	@Test
	public void aRescanThatChangedThePlayingTracksTagsReloadsThePlayersList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File music = library();
		music.mkdirs();
		File file = new File(music, "Song.mp3");
		song(file, "Before");
		startService();
		scan();
		String id;
		try (Cursor c = db(app).rawQuery("SELECT _id FROM folder_files", null)) {
			c.moveToFirst();
			id = c.getString(0);
		}
		play(core.getCrossfadeHelper().library.files.getContentUri().buildUpon().appendEncodedPath(id).build());
		assertEquals("Before", core.getCrossfadeHelper().getCurrentTrack().getTitle("", TrackFormatter.Field.TITLE));

		song(file, "After");
		file.setLastModified(file.lastModified() + 60000);
		scan();
		// the player's handler reloads its list: the queue's track comes with the new tags
		waitFor(() -> "After".equals(core.getCrossfadeHelper().queue.getCurrentTrack().getTitle("", TrackFormatter.Field.TITLE)));
	}

	@Test
	public void aLibraryOptionChangedInTheSettingsReloadsThePlayersList() throws Exception {
		startService();
		play(libraryTrack());
		db(RuntimeEnvironment.getApplication()).execSQL("UPDATE folder_files SET title_tag='Harbour Lights (Live)'");
		// the option's screen tells the app bus "settings", as an option that changes the lists does
		android.preference.Preference option = open("res_7f060025").findPreference("title_filename");
		option.getOnPreferenceChangeListener().onPreferenceChange(option, true);
		waitFor(() -> "Harbour Lights (Live)".equals(core.getCrossfadeHelper().queue.getCurrentTrack().getTitle("", TrackFormatter.Field.TITLE)));
	}
}

package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanvobex.widget.player.data.IdAndPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

import unnamed.DataCommandExecutor;

/** Invented tagged songs for the dialog tests, and the dialog the data commands start for one. */
public final class TaggedSongs {
	private TaggedSongs() {
	}

	/** An ID3v2.3 frame: its id, its size, no flags, then body */
	public static void frame(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		out.write(new byte[] {0, 0, (byte) (body.length >> 8), (byte) body.length, 0, 0});
		out.write(body);
	}

	/** A Latin-1 text frame */
	public static void text(ByteArrayOutputStream out, String id, String value) throws IOException {
		frame(out, id, ("\0" + value).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Writes f: an ID3v2.3 tag of these frames, then an MPEG frame's header */
	public static File mp3(File f, ByteArrayOutputStream frames) throws IOException {
		int n = frames.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
		frames.writeTo(file);
		file.write(new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, 0x00});
		Files.write(f.toPath(), file.toByteArray());
		return f;
	}

	/** The main screen launched on the files page, whose one row is song (file 1 of folder 1): a finger's long press on the row,
	 * then its tap on the selection menu's button that reads label; the activity that the command starts */
	public static Intent fromFilesPage(File song, String label) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		String dir = song.getParent() + "/";
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', ?, ?, 0, '/', 1, 1, 0)", new Object[] {dir, dir});
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, title_tag, track_number, tag_status, created_at) VALUES (1, 1, ?, 'Song', 1, 1, 1)", new Object[] {song.getName()});
		app.getSystemService("DataCmdExecutor");
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		android.net.Uri files = unnamed.RestLibrary.get(app).files.getContentUri();
		com.lanvobex.audioplayer.MainActivity main = org.robolectric.Robolectric.buildActivity(com.lanvobex.audioplayer.MainActivity.class,
				new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", files, app, com.lanvobex.audioplayer.MainActivity.class)).setup().get();
		System.clearProperty("robolectric.createActivityContexts");
		android.view.ViewGroup list = main.findViewById(com.lanvobex.audioplayer.R.id.bus_library);
		for (int i = 0; i < 100 && list.getChildCount() < 1; i++) idle(app);
		com.lanvobex.audioplayer.MainScreenJobsTest.longPress(list.getChildAt(0));
		idle(app);
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(com.lanvobex.audioplayer.list.ListMenusTest.find(main.findViewById(com.lanvobex.audioplayer.R.id.selection_menu_content), label));
		Intent intent = null;
		for (int i = 0; i < 100 && intent == null; i++) {
			idle(app);
			intent = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(label, intent);
		return intent;
	}

	private static void idle(android.content.Context app) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(((unnamed.ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
	}

	/** The activity start that the data command cmd (with arg1, for the file of id) hands to the system */
	static Intent started(int cmd, int arg1, long id, File song) throws InterruptedException {
		DataCommandExecutor commands = (DataCommandExecutor) RuntimeEnvironment.getApplication().getSystemService("DataCmdExecutor");
		commands.onBusMsg(commands.bus, cmd, arg1, 0, new IdAndPath(id, song.getPath()));
		Intent intent = null;
		for (int i = 0; i < 100 && intent == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(intent);
		return intent;
	}
}

package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartTest;
import com.lanvobex.audioplayer.dialogs.EditNameActivity;
import com.lanvobex.audioplayer.dialogs.InfoActivity;
import com.lanvobex.audioplayer.dialogs.PlaylistSelectActivity;
import com.lanvobex.audioplayer.dialogs.PlaylistSortActivity;
import com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest;
import com.lanvobex.audioplayer.dialogs.SelectAlbumArtActivity;
import com.lanvobex.audioplayer.dialogs.TaggedSongs;
import com.lanvobex.widget.AlertDialogActivity;
import com.lanvobex.widget.BusActionButton;
import com.lanvobex.widget.player.PlaylistSelectListLayout;
import com.lanvobex.widget.player.data.IdAndPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AlbumArtResolver;
import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;
import unnamed.RestLibrary;

/**
 * The lists' selection menu on the main screen: a long press and a tap select rows, the menu shows
 * the page's commands, and a command's button does its job on the selected rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ListMenusTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private MainActivity main;
	private ListWidget list;

	@Test
	public void addToQueueQueuesTheSelectedTracks() {
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).files.getContentUri(), 3);
		list.onChildViewLongClicked(list.getChildAt(0));
		list.onChildViewClicked(list.getChildAt(2));

		tap("Add to queue");

		assertEquals(0, list.getModalState());
		assertEquals("1,3", column("SELECT folder_file_id FROM queue ORDER BY folder_file_id"));
	}

	/** Details of the one selected track open the track's info screen, where its tags are edited and its lyrics shown */
	@Test
	public void detailsOpenTheSelectedTracksInfo() {
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).files.getContentUri(), 3);
		list.onChildViewLongClicked(list.getChildAt(1));

		tap("Details");

		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(2, ((IdAndPath) info.getBundleExtra("obj").getParcelable("obj")).id);
	}

	/** The info screen of a tagged track lays its rows out one under the other, its buttons below them (drawn to target/info.png) */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theInfoScreenLaysOutItsRows() throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		TaggedSongs.text(frames, "TIT2", "Lighthouse");
		TaggedSongs.text(frames, "TPE1", "Night Ferries");
		TaggedSongs.text(frames, "TALB", "Coastline");
		TaggedSongs.mp3(new File(tmp.getRoot(), "02 Lighthouse.mp3"), frames);
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).files.getContentUri(), 3);
		db().execSQL("UPDATE folders SET path=?", new Object[] {tmp.getRoot().getPath() + "/"});
		list.onChildViewLongClicked(list.getChildAt(1));
		tap("Details");

		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ScreenLayoutsTest.layOut(info);
		ScreenLayoutsTest.stacked(info, R.id.tag_filename_value, R.id.tag_title_value, R.id.tag_artist_value, R.id.tag_album_value, R.id.album_art, R.id.edit_button);
		StartTest.writeScreen(info, new File("target/info.png"));
		assertEquals("Coastline", ((TextView) info.findViewById(R.id.tag_album_value)).getText().toString());
	}

	/** Share hands the selected files to the system as content addresses of the app's file provider, which tells their names and sizes */
	@Test
	public void shareHandsTheSelectedFilesOn() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		Files.write(new File(music, "01 Harbour.mp3").toPath(), new byte[] {7, 8});
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).files.getContentUri(), 3);
		db().execSQL("UPDATE folders SET path=?", new Object[] {music.getPath() + "/"});
		list.onChildViewLongClicked(list.getChildAt(0));
		list.onChildViewClicked(list.getChildAt(2));

		tap("Share");

		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		try (Cursor c = app.getContentResolver().query(files.get(0), null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("01 Harbour.mp3", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(2, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	/** The questions say what they ask, their title, message and buttons one under the other: remove duplicates on a playlist's entries (drawn to target/question.png), share on the playlists page */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theQuestionsSayWhatTheyAsk() throws Exception {
		openPlaylists();
		db().execSQL("UPDATE folders SET path=?", new Object[] {Environment.getExternalStorageDirectory().getPath() + "/"});
		list.onChildViewLongClicked(list.getChildAt(0));
		tap("Share");
		AlertDialogActivity share = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Share", text(share, R.id.title));
		assertTrue(text(share, R.id.message), text(share, R.id.message).contains("600 files"));
		ScreenLayoutsTest.tap(share.findViewById(R.id.positive_button));
		for (int i = 0; i < 5; i++) idle();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(app).getNextStartedActivity().getAction());

		openEntries();
		list.onChildViewLongClicked(list.getChildAt(0));
		tap("Remove duplicates");
		AlertDialogActivity question = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Remove duplicates", text(question, R.id.title));
		assertTrue(text(question, R.id.message), text(question, R.id.message).contains("repeated"));
		assertEquals("OK", text(question, R.id.positive_button));
		ScreenLayoutsTest.layOut(question);
		ScreenLayoutsTest.stacked(question, R.id.title, R.id.message, R.id.positive_button);
		StartTest.writeScreen(question, new File("target/question.png"));
	}

	/** Add to playlist opens the playlist select dialog with the selected tracks; a chosen playlist gets them and the dialog closes, so a later new playlist gets its tracks once */
	@Test
	public void addToPlaylistAddsTheSelectedTracksToTheChosenPlaylist() throws Exception {
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).files.getContentUri(), 3);
		db().execSQL("INSERT INTO playlists (_id, playlist, created_at) VALUES (5, 'Evening', 1)");
		list.onChildViewLongClicked(list.getChildAt(0));
		list.onChildViewClicked(list.getChildAt(1));

		tap("Add to playlist");
		org.robolectric.android.controller.ActivityController<PlaylistSelectActivity> shown = Robolectric.buildActivity(PlaylistSelectActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		PlaylistSelectActivity select = shown.get();
		PlaylistSelectListLayout playlists = select.findViewById(R.id.list);
		for (int i = 0; i < 200 && playlists.popupList.getChildCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		ScreenLayoutsTest.tap(playlists.popupList.getChildAt(0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the list clicks the row once it has shown it pressed
		for (int i = 0; i < 5; i++) idle();

		assertEquals("1,2", column("SELECT folder_file_id FROM playlist_entries WHERE playlist_id=5 ORDER BY folder_file_id"));
		// The dialog tells the tracks are added and closes; the system then destroys it
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(select.isFinishing());
		shown.pause().stop().destroy();

		// A later add to a new playlist adds the selection once
		list.onChildViewLongClicked(list.getChildAt(2));
		tap("Add to playlist");
		PlaylistSelectActivity second = Robolectric.buildActivity(PlaylistSelectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ScreenLayoutsTest.layOut(second);
		ScreenLayoutsTest.tap(second.findViewById(R.id.create_button));
		EditNameActivity name = Robolectric.buildActivity(EditNameActivity.class, shadowOf(second).getNextStartedActivity()).setup().get();
		((EditText) name.findViewById(R.id.edit_text)).setText("Night");
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			idle();
		}
		ScreenLayoutsTest.tap(name.findViewById(R.id.positiveButton));
		for (int i = 0; i < 10; i++) idle();
		assertEquals("3", column("SELECT folder_file_id FROM playlist_entries JOIN playlists ON playlists._id=playlist_id WHERE playlist='Night'"));
	}

	/** On a file playlist's entries page (opened by a tap on the playlists page) the menu's sort opens the sort dialog for it, and remove duplicates, confirmed, drops the repeated entry;
	 * the sort dialog's title, orders and Close stand in a column (target/playlist-sort.png), and Reverse order and Title, tapped, sort the entries */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPlaylistsEntriesAreSortedAndTheirDuplicatesRemoved() throws Exception {
		openEntries();
		Uri entries = (Uri) list.getStateValue(R.id.uri);

		list.onChildViewLongClicked(list.getChildAt(0));
		tap("Sort");
		Intent sort = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistSortActivity.class.getName(), sort.getComponent().getClassName());
		assertEquals(entries.getPath(), ((Uri) sort.getParcelableExtra("uri")).getPath());

		list.onChildViewLongClicked(list.getChildAt(0));
		tap("Remove duplicates");
		AlertDialogActivity question = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ScreenLayoutsTest.tap(question.findViewById(R.id.positive_button));
		for (int i = 0; i < 5; i++) idle();
		assertEquals("1,2", column("SELECT _id FROM playlist_entries ORDER BY _id"));

		PlaylistSortActivity dialog = dialog(PlaylistSortActivity.class, sort, "target/playlist-sort.png", R.id.title, R.id.dlg_sort, R.id.dlg_close);
		ViewGroup orders = dialog.findViewById(R.id.dlg_sort);
		View title = orders.findViewWithTag("1"), desc = dialog.findViewById(R.id.opt_desc), close = dialog.findViewById(R.id.dlg_close);
		assertTrue(title.getTop() >= orders.findViewWithTag("0").getBottom() && desc.getTop() >= orders.findViewWithTag("9").getBottom());
		assertEquals("Close", text(dialog, R.id.dlg_close));
		assertTrue(close.getHeight() >= 48 * dialog.getResources().getDisplayMetrics().density - 1);
		ScreenLayoutsTest.tap(desc);
		ScreenLayoutsTest.tap(title);
		for (int i = 0; i < 5; i++) idle();
		StringBuilder order = new StringBuilder();
		try (Cursor c = app.getContentResolver().query(entries, new String[] {"title_tag"}, null, null, null)) {
			while (c.moveToNext()) order.append(c.getString(0)).append(';');
		}
		assertEquals("Lighthouse;Harbour;", order.toString());
		ScreenLayoutsTest.tap(close);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(dialog.isFinishing());
	}

	/** On the playlists page the menu's rename opens the name dialog for the selected playlist, its title, name and Cancel beside OK in a column (target/edit-name.png); OK, tapped, renames it */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPlaylistIsRenamed() throws Exception {
		db().execSQL("INSERT INTO playlists (_id, playlist, created_at) VALUES (5, 'Evening', 1)");
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).playlists.getContentUri(), 1);
		list.onChildViewLongClicked(list.getChildAt(0));

		tap("Rename");
		EditNameActivity rename = dialog(EditNameActivity.class, shadowOf(main).getNextStartedActivity(), "target/edit-name.png", R.id.title, R.id.edit_text, R.id.positiveButton);
		View cancel = rename.findViewById(R.id.negativeButton), ok = rename.findViewById(R.id.positiveButton);
		assertEquals("Cancel", text(rename, R.id.negativeButton));
		assertEquals("OK", text(rename, R.id.positiveButton));
		assertTrue(cancel.getRight() <= ok.getLeft() && cancel.getTop() == ok.getTop() && ok.getHeight() >= 48 * rename.getResources().getDisplayMetrics().density - 1);
		((EditText) rename.findViewById(R.id.edit_text)).setText("Late evening");
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			idle();
		}
		ScreenLayoutsTest.tap(ok);
		for (int i = 0; i < 5; i++) idle();

		assertEquals("Late evening", column("SELECT playlist FROM playlists"));
		// the page shows the new name at once
		for (int i = 0; i < 100 && !shows(list, "Late evening"); i++) idle();
		assertTrue(shows(list, "Late evening"));
	}

	/** Back, with the selection menu open, closes the menu and ends the selection */
	@Test
	public void backEndsTheSelection() {
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).files.getContentUri(), 3);
		list.onChildViewLongClicked(list.getChildAt(0));
		idle();
		assertEquals(1, list.getModalState());

		main.onBackPressed();
		for (int i = 0; i < 5; i++) idle();

		assertEquals(0, list.getModalState());
	}

	private static boolean shows(View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) v).getText()))) return true;
		if (v instanceof com.lanvobex.widget.FastTextView && text.equals(String.valueOf(((com.lanvobex.widget.FastTextView) v).getText()))) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** On the playlists page the menu's delete asks first; confirmed, the selected playlist goes */
	@Test
	public void aPlaylistIsDeleted() {
		db().execSQL("INSERT INTO playlists (_id, playlist, created_at) VALUES (5, 'Evening', 1), (6, 'Morning', 2)");
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).playlists.getContentUri(), 2);
		list.onChildViewLongClicked(list.getChildAt(0));

		tap("Delete");
		AlertDialogActivity question = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ScreenLayoutsTest.tap(question.findViewById(R.id.positive_button));
		for (int i = 0; i < 5; i++) idle();

		assertEquals("Morning", column("SELECT playlist FROM playlists"));
	}

	/** On a playlist's entries page the menu's album art opens the art picker for the playlist */
	@Test
	public void albumArtOpensThePickerForThePlaylist() throws Exception {
		openEntries();
		list.onChildViewLongClicked(list.getChildAt(0));

		tap("Album art");

		Intent art = shadowOf(app).getNextStartedActivity();
		assertEquals(SelectAlbumArtActivity.class.getName(), art.getComponent().getClassName());
		assertEquals(5L, art.getLongExtra("obj", 0));
	}

	/** The art picker's load from disk, tapped under its list (target/select-album-art.png): a picked JPEG becomes the playlist's album art, where the art lookup reads it */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void albumArtIsLoadedFromDisk() throws Exception {
		openEntries();
		list.onChildViewLongClicked(list.getChildAt(0));
		tap("Album art");
		SelectAlbumArtActivity picker = dialog(SelectAlbumArtActivity.class, shadowOf(app).getNextStartedActivity(), "target/select-album-art.png", R.id.title, R.id.select_coverlist, R.id.select_ok);
		assertEquals("Load from disk", text(picker, R.id.select_ok));
		ScreenLayoutsTest.tap(picker.findViewById(R.id.select_ok));
		Intent chooser = shadowOf(picker).getNextStartedActivity();

		File jpeg = tmp.newFile("cover.jpg");
		Bitmap art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		art.eraseColor(0xFF2040E0);
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			art.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

		CharArrayBuffer path = new CharArrayBuffer(512);
		AlbumArtResolver.buildCoverPath(RestLibrary.get(app).files.getPrimaryTable(), "mix", path);
		File cover = new File(new String(path.data, 0, path.sizeCopied));
		for (int i = 0; i < 200 && cover.length() == 0; i++) Thread.sleep(10);
		byte[] bytes = Files.readAllBytes(cover.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertNotNull(cover.getPath(), saved);
		int blue = saved.getPixel(32, 32);
		assertTrue(Integer.toHexString(blue), Color.blue(blue) > 200 && Color.red(blue) < 80);
	}

	/** The queue page's commands, each from a long press on its first row (track 1) there */
	@Test
	public void theQueuesCommandsRun() throws Exception {
		db().execSQL("INSERT INTO playlists (_id, playlist, created_at) VALUES (5, 'Evening', 1)");
		db().execSQL("INSERT INTO queue (_id, folder_file_id, sort, created_at) VALUES (1, 1, 1, 1), (2, 2, 2, 1), (3, 3, 3, 1)");
		Uri queue = RestLibrary.get(RuntimeEnvironment.getApplication()).queueEntity.getContentUri();
		open(queue, 3);

		onQueue("Share");
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		onQueue("Details");
		assertEquals(1, ((IdAndPath) shadowOf(app).getNextStartedActivity().getBundleExtra("obj").getParcelable("obj")).id);

		onQueue("Add to playlist");
		PlaylistSelectActivity select = Robolectric.buildActivity(PlaylistSelectActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		PlaylistSelectListLayout playlists = select.findViewById(R.id.list);
		for (int i = 0; i < 200 && playlists.popupList.getChildCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		ScreenLayoutsTest.tap(playlists.popupList.getChildAt(0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the list clicks the row once it has shown it pressed
		for (int i = 0; i < 5; i++) idle();
		assertEquals("1", column("SELECT folder_file_id FROM playlist_entries WHERE playlist_id=5"));

		onQueue("Delete");
		AlertDialogActivity question = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ScreenLayoutsTest.tap(question.findViewById(R.id.positive_button));
		for (int i = 0; i < 5; i++) idle();
		assertEquals("2,3", column("SELECT folder_file_id FROM queue ORDER BY sort"));

		onQueue("Clear the queue");
		assertEquals("", column("SELECT folder_file_id FROM queue"));
	}

	/** The queue page's menu, opened by a finger's long press, offers no Sort: the sort dialog's order reaches QueueEntity.canAddFromProvider, which sorts nothing */
	@Test
	public void theQueuesMenuOffersNoSort() throws Exception {
		db().execSQL("INSERT INTO queue (_id, folder_file_id, sort, created_at) VALUES (1, 3, 1, 1), (2, 1, 2, 1)");
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).queueEntity.getContentUri(), 2);
		for (int i = 0; i < 20; i++) idle();
		ScreenLayoutsTest.press(list.getChildAt(0), 1000);
		idle();
		assertNotNull(find(main.findViewById(R.id.selection_menu_content), "Delete"));
		assertEquals(null, find(main.findViewById(R.id.selection_menu_content), "Sort"));
	}

	/** Delete and Clear the queue, by a finger's taps on the queue page, show there at once (target/queue-deleted.png) */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theQueuePageShowsADeleteAndAClearAtOnce() throws Exception {
		db().execSQL("INSERT INTO queue (_id, folder_file_id, sort, created_at) VALUES (1, 1, 1, 1), (2, 2, 2, 1), (3, 3, 3, 1)");
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).queueEntity.getContentUri(), 3);
		for (int i = 0; i < 20; i++) idle();
		ScreenLayoutsTest.press(list.getChildAt(0), 1000);
		ScreenLayoutsTest.tap(find(main.findViewById(R.id.selection_menu_content), "Delete"));
		for (int i = 0; i < 5; i++) idle();
		AlertDialogActivity question = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ScreenLayoutsTest.layOut(question);
		ScreenLayoutsTest.tap(question.findViewById(R.id.positive_button));
		for (int i = 0; i < 5; i++) idle();
		assertEquals("2,3", column("SELECT folder_file_id FROM queue ORDER BY sort"));
		assertEquals("Lighthouse,Tide", shownRows());
		com.lanvobex.audioplayer.MainScreenJobsTest.draw(main, new File("target/queue-deleted.png"));

		main.onBackPressed(); // out of the selection
		for (int i = 0; i < 5; i++) idle();
		ScreenLayoutsTest.press(list.getChildAt(0), 1000);
		ScreenLayoutsTest.tap(find(main.findViewById(R.id.selection_menu_content), "Clear the queue"));
		for (int i = 0; i < 5; i++) idle();
		assertEquals("", column("SELECT folder_file_id FROM queue"));
		assertEquals("", shownRows());
	}

	/** On the queue page a finger's long press shows the rows' drag handles (target/queue-drag.png); the first row dragged by its handle below the third moves there in the queue */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aQueueRowDraggedByItsHandleMovesInTheQueue() throws Exception {
		db().execSQL("INSERT INTO queue (_id, folder_file_id, sort, created_at) VALUES (1, 1, 1, 1), (2, 2, 2, 1), (3, 3, 3, 1)");
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).queueEntity.getContentUri(), 3);
		for (int i = 0; i < 20; i++) idle();
		View row = list.getChildAt(0);
		assertTrue(shows(row, "Harbour"));
		ScreenLayoutsTest.press(row, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the handles fade in
		View handle = row.findViewById(R.id.res_7f0d029a);
		assertTrue(handle != null && handle.isShown());
		com.lanvobex.audioplayer.MainScreenJobsTest.draw(main, new File("target/queue-drag.png"));
		int[] at = new int[2];
		handle.getLocationInWindow(at);
		float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
		View window = handle.getRootView();
		long down = android.os.SystemClock.uptimeMillis();
		window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++) { // down by two and a half rows
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
			window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + step * 30, android.view.MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() / 4f, 0));
		}
		window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 330, android.view.MotionEvent.ACTION_UP, x, y + 2.5f * row.getHeight(), 0));
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			idle();
		}
		assertEquals("2,3,1", column("SELECT folder_file_id FROM queue ORDER BY sort"));
	}

	/** The titles of the rows the list shows, top to bottom */
	private String shownRows() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			for (String title : new String[] {"Harbour", "Lighthouse", "Tide"}) {
				if (list.getChildAt(i).isShown() && shows(list.getChildAt(i), title)) sb.append(sb.length() == 0 ? "" : ",").append(title);
			}
		}
		return sb.toString();
	}

	/** A long press on the queue's first row, then the selection menu's command */
	private void onQueue(String command) {
		for (int i = 0; i < 20; i++) idle();
		list.onChildViewLongClicked(list.getChildAt(0));
		tap(command);
	}

	/** The playlists page (opened unless open); a tap opens file playlist 5's entries (tracks 1, 2 and 1 again) */
	private void openEntries() throws Exception {
		if (list == null) openPlaylists();
		list.onChildViewClicked(list.getChildAt(0));
		for (int i = 0; i < 100 && list.getChildCount() < 3; i++) idle();
		for (int i = 0; i < 20; i++) idle();
		assertEquals(3, list.getCount());
	}

	/** The main screen on the playlists page, its one row file playlist 5 */
	private void openPlaylists() throws Exception {
		File m3u = tmp.newFile("mix.m3u8");
		db().execSQL("INSERT INTO playlists (_id, playlist, playlist_path, num_files, created_at) VALUES (5, 'mix', ?, 3, 1)", new Object[] {m3u.getPath()});
		db().execSQL("INSERT INTO playlist_entries (_id, playlist_id, folder_file_id, sort) VALUES (1, 5, 1, 1), (2, 5, 2, 2), (3, 5, 1, 3)");
		open(RestLibrary.get(RuntimeEnvironment.getApplication()).playlists.getContentUri(), 1);
	}

	/** The library of three tracks, one playlist; the main screen opened on uri until rows rows show */
	private void open(Uri uri, int rows) {
		app = (Application) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = db();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', '/music/', '/music/', 0, '/', 3, 3, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, created_at) VALUES"
				+ " (1, 1, '01 Harbour.mp3', 1, 'Harbour', 1), (2, 1, '02 Lighthouse.mp3', 2, 'Lighthouse', 2), (3, 1, '03 Tide.mp3', 3, 'Tide', 3)");
		app.getSystemService("DataCmdExecutor");
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		main = Robolectric.buildActivity(MainActivity.class, new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", uri, app, MainActivity.class)).setup().get();
		list = main.findViewById(R.id.bus_library);
		for (int i = 0; i < 100 && list.getChildCount() < rows; i++) idle();
		System.clearProperty("robolectric.createActivityContexts");
	}

	/** Taps the shown selection menu's button that reads label, and lets the commands run */
	private void tap(String label) {
		idle();
		BusActionButton button = find(main.findViewById(R.id.selection_menu_content), label);
		assertNotNull(label, button);
		ScreenLayoutsTest.tap(button);
		for (int i = 0; i < 5; i++) idle();
	}

	public static BusActionButton find(View v, String label) {
		if (v instanceof BusActionButton && label.equals(String.valueOf(((BusActionButton) v).getText()))) return (BusActionButton) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				BusActionButton found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The screen that intent starts, laid out: the views of ids one under the other, drawn to png */
	private <T extends Activity> T dialog(Class<T> type, Intent intent, String png, int... ids) throws Exception {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T dialog = Robolectric.buildActivity(type, intent).setup().get();
		for (int i = 0; i < 5; i++) idle();
		ScreenLayoutsTest.layOut(dialog);
		ScreenLayoutsTest.stacked(dialog, ids);
		StartTest.writeScreen(dialog, new File(png));
		return dialog;
	}

	private static String text(android.app.Activity activity, int id) {
		View v = activity.findViewById(id);
		return String.valueOf(v instanceof TextView ? ((TextView) v).getText() : ((com.lanvobex.widget.FastTextView) v).getText());
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
	}

	private SQLiteDatabase db() {
		return ((DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
	}

	/** The query's first column, its rows joined by commas */
	private String column(String sql) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = db().rawQuery(sql, null)) {
			while (c.moveToNext()) sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
		}
		return sb.toString();
	}
}

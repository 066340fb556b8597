package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lanvobex.audioplayer.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseProvider;

/**
 * Edit tags: the dialog opens with the file's tags, writes the typed title into the file's tag (through the TagWriter
 * stand-in), keeping the album, and marks the library row for a tag rescan (tag_status 0).
 */
@RunWith(RobolectricTestRunner.class)
public class EditTagActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedTitleIsWrittenAndTheRowIsRescanned() throws Exception {
		File dir = tmp.newFolder("Music");
		java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
		TaggedSongs.text(frames, "TIT2", "Harbour");
		TaggedSongs.text(frames, "TALB", "Sea Songs");
		File song = TaggedSongs.mp3(new File(dir, "01 Harbour.mp3"), frames);
		SQLiteDatabase db = ((DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', ?, ?, 0, '/', 1, 1, 0)",
				new Object[] {dir.getPath() + "/", dir.getPath() + "/"});
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, title_tag, track_number, tag_status, created_at) VALUES (1, 1, '01 Harbour.mp3', 'Harbour', 1, 1, 1)");

		// As the data commands open it for a file
		Intent intent = TaggedSongs.started(2131558495, 0, 1, song);
		assertEquals(EditTagActivity.class.getName(), intent.getComponent().getClassName());
		EditTagActivity activity = Robolectric.buildActivity(EditTagActivity.class, intent).setup().get();
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The fields open with the file's tags
		assertEquals("Sea Songs", ((EditText) activity.findViewById(R.id.album_edit_text)).getText().toString());
		((EditText) activity.findViewById(R.id.title_edit_text)).setText("Harbour Lights");
		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.positiveButton));

		// The write runs on its own thread; the row update follows it.
		for (int i = 0; i < 100 && tagStatus(db) != 0; i++) Thread.sleep(50);
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();

		String written = new String(Files.readAllBytes(song.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(written.startsWith("ID3"));
		assertTrue(new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains("Harbour Lights"));
		// What wasn't typed over stays
		assertTrue(new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains("Sea Songs"));
		assertEquals(0, tagStatus(db));
	}

	/** From the launched main screen: a long press on the files page's row, Details, Edit; a finger puts the cursor in the title's field,
	 * the keys type on, and Save, tapped, writes the title (the editor's fields, each under its tag, stand in a column: target/edit-tag.png) */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aTitleTypedInTheEditorsFieldIsSaved() throws Exception {
		java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
		TaggedSongs.text(frames, "TIT2", "Harbour");
		TaggedSongs.text(frames, "TALB", "Sea Songs");
		File song = TaggedSongs.mp3(new File(tmp.newFolder("Music"), "01 Harbour.mp3"), frames);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, TaggedSongs.fromFilesPage(song, "Details")).setup().get();
		ScreenLayoutsTest.layOut(info);
		ScreenLayoutsTest.tap(info.findViewById(R.id.edit_button));
		EditTagActivity editor = Robolectric.buildActivity(EditTagActivity.class, org.robolectric.Shadows.shadowOf(info).getNextStartedActivity()).setup().get();
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
		ScreenLayoutsTest.layOut(editor);
		ScreenLayoutsTest.stacked(editor, R.id.title, R.id.tag_filename_value, R.id.title_edit_text, R.id.artist_edit_text, R.id.album_artist_edit_text,
				R.id.album_edit_text, R.id.track_edit_text, R.id.year_edit_text, R.id.genre_edit_text, R.id.positiveButton);
		com.lanvobex.audioplayer.StartTest.writeScreen(editor, new File("target/edit-tag.png"));

		EditText title = editor.findViewById(R.id.title_edit_text);
		ScreenLayoutsTest.tap(title);
		assertTrue(title.hasFocus());
		for (android.view.KeyEvent key : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(" Lights".toCharArray())) {
			editor.dispatchKeyEvent(key);
		}
		assertEquals("Harbour Lights", title.getText().toString());
		com.lanvobex.widget.FastButton cancel = editor.findViewById(R.id.negativeButton), save = editor.findViewById(R.id.positiveButton);
		assertEquals("Save", String.valueOf(save.getText()));
		assertTrue(cancel.getRight() <= save.getLeft() && save.getHeight() >= 48 * editor.getResources().getDisplayMetrics().density - 1);
		ScreenLayoutsTest.tap(save);

		for (int i = 0; i < 100 && !new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains("Harbour Lights"); i++) Thread.sleep(50);
		assertTrue(new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains("Harbour Lights"));
		assertTrue(new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains("Sea Songs"));
	}

	/** On a short screen (a phone in landscape), from Info's Edit: Save stands in the window, a finger's drags bring the genre field in
	 * without closing the editor, and a title typed in its field is saved by a tap on Save, which then tells it and closes */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w640dp-h300dp-land")
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void onAShortScreenATypedTitleIsSavedBySave() throws Exception {
		java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
		TaggedSongs.text(frames, "TIT2", "Harbour");
		File song = TaggedSongs.mp3(new File(tmp.newFolder("Music"), "01 Harbour.mp3"), frames);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, TaggedSongs.fromFilesPage(song, "Details")).setup().get();
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		Finger.tap(info.findViewById(R.id.edit_button));
		EditTagActivity editor = Robolectric.buildActivity(EditTagActivity.class, org.robolectric.Shadows.shadowOf(info).getNextStartedActivity()).setup().get();
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		com.lanvobex.widget.FastButton save = editor.findViewById(R.id.positiveButton);
		assertTrue("Save lies out of the window", PlaylistSortShortScreenTest.whole(save));

		EditText title = editor.findViewById(R.id.title_edit_text);
		Finger.tap(title);
		for (android.view.KeyEvent key : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(" Lights".toCharArray())) {
			editor.dispatchKeyEvent(key);
		}
		View genre = editor.findViewById(R.id.genre_edit_text);
		for (int i = 0; i < 8 && !PlaylistSortShortScreenTest.whole(genre); i++) {
			FolderTreeScrollTest.dragUp((View) genre.getParent().getParent());
			org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		}
		assertTrue("the genre field is not brought in", PlaylistSortShortScreenTest.whole(genre));
		assertFalse("the drags closed the editor", editor.isFinishing());
		Finger.tap(save);

		for (int i = 0; i < 100 && !new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains("Harbour Lights"); i++) Thread.sleep(50);
		assertTrue(new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains("Harbour Lights"));
		android.widget.TextView toast = editor.findViewById(R.id.dialog_frame_toast_text);
		for (int i = 0; i < 100 && toast.getText().length() == 0; i++) { Thread.sleep(20); org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1)); }
		assertEquals(editor.getString(R.string.updated), toast.getText().toString());
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(editor.isFinishing());
	}

	/** Portrait and on a short screen, from Info's Edit: a finger opens Genres, drags its list to the last genre and picks it, opens Genres
	 * again and picks the first, and Save writes that genre into the file */
	@Test
	public void aGenrePickedTwiceFromTheDraggedGenresListIsSaved() throws Exception {
		File song = TaggedSongs.mp3(new File(tmp.newFolder("Music"), "01 Harbour.mp3"), new java.io.ByteArrayOutputStream());
		Intent details = TaggedSongs.fromFilesPage(song, "Details");
		for (String screen : new String[] {"w400dp-h700dp-port", "w640dp-h300dp-land"}) {
			EditTagActivity editor = editorFromInfo(song, details, screen);
			String[] genres = editor.getResources().getStringArray(R.array.__genres);
			EditText genre = editor.findViewById(R.id.genre_edit_text);
			for (String pick : new String[] {genres[genres.length - 1], genres[0]}) {
				android.view.ViewGroup list = com.lanvobex.audioplayer.EqSceneFingerTest.open(editor.findViewById(R.id.genres_popup_list));
				View row = null;
				for (int i = 0; i < 20 && row == null; i++) {
					for (int j = 0; j < list.getChildCount(); j++) {
						if (com.lanvobex.audioplayer.EqSceneFingerTest.shows(list.getChildAt(j), pick) && PlaylistSortShortScreenTest.whole(list.getChildAt(j))) row = list.getChildAt(j);
					}
					if (row == null) FolderTreeScrollTest.dragUp(list);
				}
				assertTrue(screen + ": " + pick + " is not reached", row != null);
				com.lanvobex.audioplayer.EqSceneFingerTest.tap(row);
				assertEquals(pick, genre.getText().toString());
			}
			Finger.tap(editor.findViewById(R.id.positiveButton));
			for (int i = 0; i < 100 && !new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains(genres[0]); i++) Thread.sleep(50);
			assertTrue(screen, new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains(genres[0]));
		}
	}

	/** Portrait and on a short screen, from Info's Edit: a title typed, Genres opened by finger, the window's Back closes the list only;
	 * Genres opened again, a finger's tap in the dialog below its list (above it where the list reaches the window's bottom) closes the
	 * list only, as the EQ popups' scrim does; the editor stays with the typed title, and Save writes it */
	@Test
	public void backOrATapOutsideTheOpenGenresListClosesTheListOnlyAndSaveWritesTheTypedTitle() throws Exception {
		File song = TaggedSongs.mp3(new File(tmp.newFolder("Music"), "01 Harbour.mp3"), new java.io.ByteArrayOutputStream());
		Intent details = TaggedSongs.fromFilesPage(song, "Details");
		for (String screen : new String[] {"w400dp-h700dp-port", "w640dp-h300dp-land"}) {
			EditTagActivity editor = editorFromInfo(song, details, screen);
			EditText title = editor.findViewById(R.id.title_edit_text);
			for (int i = 0; i < 4 && !PlaylistSortShortScreenTest.whole(title); i++) FolderTreeScrollTest.dragUp((View) title.getParent().getParent());
			com.lanvobex.audioplayer.EqSceneFingerTest.idle();
			Finger.tap(title);
			for (android.view.KeyEvent key : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("Lights".toCharArray())) {
				editor.dispatchKeyEvent(key);
			}
			com.lanvobex.widget.player.GenresPopupListLayout genres = editor.findViewById(R.id.genres_popup_list);
			com.lanvobex.audioplayer.EqSceneFingerTest.open(genres);
			View window = editor.getWindow().getDecorView();
			window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
			window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
			com.lanvobex.audioplayer.EqSceneFingerTest.idle();
			assertFalse(screen + ": Back closed the editor", editor.isFinishing());
			assertEquals(screen + ": Back left the list open", 0, genres.state);
			assertEquals("Lights", title.getText().toString());
			com.lanvobex.audioplayer.EqSceneFingerTest.open(genres);
			int[] at = new int[2];
			genres.getLocationInWindow(at);
			float y = at[1] + genres.getHeight() + 24 < window.getHeight() ? at[1] + genres.getHeight() + 24 : at[1] - 24;
			long now = android.os.SystemClock.uptimeMillis();
			window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, window.getWidth() / 2f, y, 0));
			window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, window.getWidth() / 2f, y, 0));
			com.lanvobex.audioplayer.EqSceneFingerTest.idle();
			assertFalse(screen + ": the tap closed the editor", editor.isFinishing());
			assertEquals(screen + ": the tap left the list open", 0, genres.state);
			assertEquals("Lights", title.getText().toString());
			Finger.tap(editor.findViewById(R.id.positiveButton));
			for (int i = 0; i < 100 && !new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains("Lights"); i++) Thread.sleep(50);
			assertTrue(screen, new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8).contains("Lights"));
		}
	}

	/** At the given screen, the song's tags written afresh, Info opened by its Details and its Edit tapped by finger: the editor it starts */
	private static EditTagActivity editorFromInfo(File song, Intent details, String screen) throws Exception {
		RuntimeEnvironment.setQualifiers(screen);
		TaggedSongs.mp3(song, new java.io.ByteArrayOutputStream());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, details).setup().get();
		com.lanvobex.audioplayer.EqSceneFingerTest.idle();
		Finger.tap(info.findViewById(R.id.edit_button));
		EditTagActivity editor = Robolectric.buildActivity(EditTagActivity.class, org.robolectric.Shadows.shadowOf(info).getNextStartedActivity()).setup().get();
		com.lanvobex.audioplayer.EqSceneFingerTest.idle();
		return editor;
	}

	private static int tagStatus(SQLiteDatabase db) {
		try (Cursor c = db.rawQuery("SELECT tag_status FROM folder_files WHERE _id=?", new String[] {"1"})) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}
}

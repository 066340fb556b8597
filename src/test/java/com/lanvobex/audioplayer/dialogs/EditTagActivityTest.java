package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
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
		activity.findViewById(R.id.positiveButton).performClick();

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

	private static int tagStatus(SQLiteDatabase db) {
		try (Cursor c = db.rawQuery("SELECT tag_status FROM folder_files WHERE _id=?", new String[] {"1"})) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}
}

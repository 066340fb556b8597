package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The music folders' auto find, as the folders settings open it: a folder the media store lists music in joins them. */
@RunWith(RobolectricTestRunner.class)
public class AutoFindDialogActivityTest {
	/** The system's media store as the test makes it: one song in a Podcasts folder. */
	public static final class MediaStore extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {"_data"});
			c.addRow(new Object[] {new File(Environment.getExternalStorageDirectory(), "Podcasts/Episode 1.mp3").getPath()});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aFolderWithMusicOutsideTheFoldersIsAddedAndScanned() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		new File(storage, "Music").mkdirs();
		new File(storage, "Podcasts").mkdirs();
		TypedPrefs.folders = new File(storage, "Music").getPath();
		Robolectric.setupContentProvider(MediaStore.class, "media");

		AutoFindDialogActivity dialog = Robolectric.buildActivity(AutoFindDialogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AutoFindDialogActivity.class)).setup().get();
		ScreenLayoutsTest.layOut(dialog);
		ScreenLayoutsTest.tap(dialog.findViewById(R.id.scan_after));
		ScreenLayoutsTest.tap(dialog.findViewById(R.id.btn_yes));
		for (int i = 0; i < 100 && !com.lanvobex.audioplayer.Application.autoFindRequested; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(TypedPrefs.folders, TypedPrefs.folders.contains(new File(storage, "Podcasts").getPath()));
		assertTrue(TypedPrefs.folders.contains(new File(storage, "Music").getPath()));
		assertTrue(com.lanvobex.audioplayer.Application.autoFindRequested);
		assertEquals(dialog.getString(R.string.new_folders_found, 1), ((android.widget.TextView) dialog.findViewById(R.id.dialog_frame_toast_title2)).getText().toString());
	}
}

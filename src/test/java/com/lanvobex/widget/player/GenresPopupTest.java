package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.EditTagActivity;
import com.lanvobex.audioplayer.dialogs.InfoActivity;
import com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest;
import com.lanvobex.audioplayer.dialogs.TaggedSongs;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.player.list.TextItemView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The tag editor's genres popup: a finger's tap opens the list of genre names, a tap on a row puts that genre in the genre field and closes the popup. */
@RunWith(RobolectricTestRunner.class)
public class GenresPopupTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void theOpenedPopupListsTheGenresAndAChosenRowReportsItsGenre() throws Exception {
		// the tag editor, opened from the files page's row: Details, Edit
		File song = TaggedSongs.mp3(new File(tmp.newFolder("Music"), "01 Harbour.mp3"), new java.io.ByteArrayOutputStream());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, TaggedSongs.fromFilesPage(song, "Details")).setup().get();
		ScreenLayoutsTest.layOut(info);
		ScreenLayoutsTest.tap(info.findViewById(R.id.edit_button));
		EditTagActivity editor = Robolectric.buildActivity(EditTagActivity.class, org.robolectric.Shadows.shadowOf(info).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		ScreenLayoutsTest.layOut(editor);
		GenresPopupListLayout genres = editor.findViewById(R.id.genres_popup_list);

		ScreenLayoutsTest.tap(genres);
		for (int i = 0; i < 200 && genres.listAdapter.getCount() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		ScreenLayoutsTest.layOut(editor);
		com.lanvobex.audioplayer.StartTest.writeScreen(editor, new File("target/edit-tag-genres.png"));
		String[] names = editor.getResources().getStringArray(R.array.__genres);
		assertEquals(1, genres.state);
		assertEquals(names.length, genres.listAdapter.getCount());
		View row = genres.popupList.getChildAt(0);
		assertTrue(row instanceof TextItemView);
		String title = ((FastTextView) row.findViewById(R.id.res_7f0d001d)).getText().toString();
		assertEquals(names[0], title);

		ScreenLayoutsTest.tap(row);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(title, ((EditText) editor.findViewById(R.id.genre_edit_text)).getText().toString());
		assertEquals(0, genres.state);
	}
}

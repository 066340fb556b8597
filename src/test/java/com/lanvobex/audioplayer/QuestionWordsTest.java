package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest;
import com.lanvobex.audioplayer.list.ListMenusTest;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.AlertDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The words of the questions that the pages ask */
@RunWith(RobolectricTestRunner.class)
public class QuestionWordsTest extends PlayerServiceHarness {
	/** A finger's long press on the Folders page's row, then the selection menu's Delete: the question says what goes */
	@Test
	public void theFoldersPagesDeleteQuestionAsksToDeleteTheFolder() throws Exception {
		startService();
		MainActivity main = launchMain(libraryTrack());
		EqSceneFingerTest.tap(main.findViewById(R.id.navbutton_folders));
		ViewGroup list = main.findViewById(R.id.bus_library);
		for (int i = 0; i < 50 && list.getChildCount() == 0; i++) EqSceneFingerTest.idle();
		ScreenLayoutsTest.press(list.getChildAt(0), 1000);
		EqSceneFingerTest.idle();
		ScreenLayoutsTest.tap(ListMenusTest.find(main.findViewById(R.id.selection_menu_content), "Delete"));
		EqSceneFingerTest.idle();
		Activity question = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View title = question.findViewById(R.id.title);
		assertEquals("Delete folder", String.valueOf(title instanceof android.widget.TextView ? ((android.widget.TextView) title).getText() : ((com.lanvobex.widget.FastTextView) title).getText()));
		assertEquals("The files of the selected folder will be deleted.", ((android.widget.TextView) question.findViewById(R.id.message)).getText().toString());
	}
}

package com.lanvobex.audioplayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.FolderTreeScrollTest;
import com.lanvobex.audioplayer.dialogs.PlaylistSelectActivity;
import com.lanvobex.widget.AlertDialogActivity;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import unnamed.DatabaseProvider;
import unnamed.ExecutorProvider;

/**
 * On a short screen a track's selection menu, opened by a finger's long press, shows its first commands in the window,
 * and a finger's drag brings in the lowest: each is tapped by a finger and does its job.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h300dp")
public class SelectionMenuShortScreenTest {
	private Application app;
	private MainActivity main;

	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void theMenusCommandsAreReachedByAFingerOnAShortScreen() {
		app = (Application) RuntimeEnvironment.getApplication();
		final SQLiteDatabase db = ((DatabaseProvider) app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'Music', '/music/', '/music/', 0, '/', 1, 1, 0)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, created_at) VALUES (1, 1, '01 Harbour.mp3', 1, 'Harbour', 1)");
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_files));
		idle();
		final ViewGroup list = main.findViewById(R.id.bus_library);

		MainScreenJobsTest.longPress(list.getChildAt(0));
		idle();
		tap("Add to playlist");
		assertEquals(PlaylistSelectActivity.class.getName(), started().getComponent().getClassName());

		MainScreenJobsTest.longPress(list.getChildAt(0));
		idle();
		FolderTreeScrollTest.dragUp(main.findViewById(R.id.selection_menu_content));
		idle();
		tap("Delete");
		assertEquals(AlertDialogActivity.class.getName(), started().getComponent().getClassName());
	}

	/** A finger's tap on the shown menu's command, which first stands whole in the window */
	private void tap(String label) {
		final View command = ListMenusTest.find(main.findViewById(R.id.selection_menu_content), label);
		final Rect shown = new Rect();
		assertTrue(label + " is not shown whole", command.getGlobalVisibleRect(shown) && shown.height() == command.getHeight());
		MainScreenJobsTest.tap(command);
		idle();
	}

	private Intent started() {
		Intent started = shadowOf(main).getNextStartedActivity();
		while (started != null && started.getComponent() == null) started = shadowOf(main).getNextStartedActivity();
		return started;
	}

	private void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
	}
}

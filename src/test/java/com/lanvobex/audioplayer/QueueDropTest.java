package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.list.ListWidget;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanFiles;
import com.lanvobex.widget.FastTextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.ExecutorProvider;
import unnamed.ListItem;
import unnamed.ScrollTargetListener;
import unnamed.VerticalGridEdgeEffect;

/** The queue page, opened from the library's root by a finger, after a row is dragged by its handle and dropped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QueueDropTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	/** Harbour dragged by its handle below Lighthouse: the rows then stand one under the other in the new order, each title laid out whole (target/queue-dropped.png) */
	@Test
	public void aDroppedRowLeavesTheRowsLaidOutWhole() throws Exception {
		app = (Application) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = tmp.newFolder("Music");
		String[] titles = {"Harbour", "Lighthouse", "Tide"};
		for (int i = 0; i < titles.length; i++) ScanFiles.mp3(new File(music, "0" + (i + 1) + " " + titles[i] + ".mp3"), "TIT2", titles[i], "TRCK", "" + (i + 1));
		TypedPrefs.folders = music.getAbsolutePath();
		ScanFiles.run(app, new Intent(app, com.lanvobex.audioplayer.scanner.ScanDispatcherService.class).setAction("com.lanvobex.audioplayer.ACTION_SCAN_DIRS")
				.putExtra("cause", "test").putExtra("onlyIfEmpty", false));
		ScanFiles.db(app).execSQL("INSERT INTO queue (folder_file_id, sort, created_at) SELECT _id, track_number, 1 FROM folder_files");
		((SharedPreferences) app.getSystemService("__prefs")).edit().putInt("library_lists", 1 << 8).commit(); // the root lists the queue
		app.getSystemService("DataCmdExecutor"); // as the player service creates it
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListWidget list = main.findViewById(R.id.bus_library);
		idle(20);

		java.util.Map<String, Integer> drawn = new java.util.HashMap<>();
		// The root by a long press on Folders, then its Queue row
		MainScreenJobsTest.longPress(main.findViewById(R.id.navbutton_folders));
		idle(20);
		MainScreenJobsTest.tap(list.getChildAt(0));
		idle(20);
		assertEquals("Harbour,Lighthouse,Tide", rows(list, drawn));

		// A long press shows the handles; Harbour's handle dragged down by a row and a quarter and let go
		View row = list.getChildAt(0);
		MainScreenJobsTest.longPress(row);
		idle(10);
		View handle = row.findViewById(R.id.res_7f0d029a);
		int[] at = new int[2];
		handle.getLocationInWindow(at);
		float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
		View window = main.getWindow().getDecorView();
		float rowX = row.getX(); // the one column's left, which the dragged row keeps though the finger drifts sideways
		long down = android.os.SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 5; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
			window.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 30, MotionEvent.ACTION_MOVE, x + step * 8, y + step * row.getHeight() / 4f, 0));
		}
		assertEquals(rowX, row.getX(), 0f);
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 180, MotionEvent.ACTION_UP, x, y + 1.25f * row.getHeight(), 0));
		idle(20);
		MainScreenJobsTest.draw(main, new File("target/queue-dropped.png"));

		assertEquals("Lighthouse,Harbour,Tide", rows(list, drawn));

		// A drag asked for on a row not laid out yet does not start, and the row keeps its view
		ListItem unplaced = new ListItem();
		View view = new View(main);
		unplaced.attach(view, 0, list.getProvider());
		assertFalse(((VerticalGridEdgeEffect) list.getLayoutEngine()).run2(list, unplaced, (ScrollTargetListener) list.getTouchHandler(), 0, null));
		assertSame(view, unplaced.getView());
	}

	/** The rows' titles top to bottom, each row below the one before and its title laid out, drawing as wide as it drew first (drawn) */
	private static String rows(ListWidget list, java.util.Map<String, Integer> drawn) {
		View[] byY = new View[list.getChildCount()];
		for (int i = 0; i < byY.length; i++) byY[i] = list.getChildAt(i);
		java.util.Arrays.sort(byY, (a, b) -> Float.compare(a.getY(), b.getY()));
		StringBuilder sb = new StringBuilder();
		float bottom = -Float.MAX_VALUE;
		for (View row : byY) {
			FastTextView title = (FastTextView) ((ViewGroup) row).getChildAt(0);
			assertTrue(title.getText(), row.getY() >= bottom && !title.isLayoutRequested() && title.getWidth() == row.getWidth() - title.getLeft());
			bottom = row.getY() + row.getHeight();
			Bitmap bitmap = Bitmap.createBitmap(title.getWidth(), title.getHeight(), Bitmap.Config.ARGB_8888);
			title.draw(new Canvas(bitmap));
			int right = -1;
			for (int x = 0; x < bitmap.getWidth(); x++) for (int y = 0; y < bitmap.getHeight(); y++) if (Color.alpha(bitmap.getPixel(x, y)) > 128) right = x;
			drawn.putIfAbsent(title.getText(), right);
			assertEquals(title.getText(), (int) drawn.get(title.getText()), right);
			sb.append(sb.length() == 0 ? "" : ",").append(title.getText());
		}
		return sb.toString();
	}

	private void idle(int times) {
		for (int i = 0; i < times; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			shadowOf(((ExecutorProvider) app.getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
	}
}

package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.dialogs.EditNameActivity;
import com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.BasePopupListLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EQ scene by finger from the launched main screen: one Back closes it, the transport row beside it takes a tap, a preset popup opens again and again */
@RunWith(RobolectricTestRunner.class)
public class EqSceneFingerTest extends PlayerServiceHarness {
	/** The main thread, for a second at most, and the data thread */
	public static void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			shadowOf(((unnamed.ExecutorProvider) RuntimeEnvironment.getApplication().getSystemService("__Executors")).getBackgroundExecutor().handler.getLooper()).idle();
		}
	}

	/** The EQ scene, opened by the nav bar's More and its Equalizer entry */
	public static MainActivity openEq(MainActivity main) {
		MainScreenJobsTest.tap(main.findViewById(R.id.navbutton_more));
		MainScreenJobsTest.tap(main.findViewById(R.id.more_eq));
		idle();
		assertTrue(main.findViewById(R.id.eq_knobs).isShown());
		return main;
	}

	private static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** A finger's tap on the window at the control's centre, which the control itself gets */
	public static void tap(View control) {
		boolean[] reached = {false};
		control.setOnTouchListener((v, e) -> {
			reached[0] |= e.getActionMasked() == MotionEvent.ACTION_DOWN;
			return false;
		});
		MainScreenJobsTest.tap(control);
		control.setOnTouchListener(null);
		assertTrue(control + " is not under the finger", reached[0]);
		idle();
	}

	@Test
	public void oneBackClosesTheEqOpenedOverALibraryPageAndTheNavBarsFoldersLeavesItForItsPage() throws Exception {
		startService();
		MainActivity main = launchMain(libraryTrack());
		idle();
		back(main); // the first start's help, closed as a user does
		tap(main.findViewById(R.id.navbutton_files));
		com.lanvobex.audioplayer.list.ListWidget list = main.findViewById(R.id.bus_library);
		String page = String.valueOf(list.getStateValue(R.id.uri));
		openEq(main);
		back(main);
		View knobs = main.findViewById(R.id.eq_knobs);
		assertTrue(knobs == null || !knobs.isShown());
		assertTrue(list.isShown() && list.getAlpha() == 1);
		assertTrue(String.valueOf(list.getStateValue(R.id.uri)).startsWith(page)); // the page, at the playing row

		openEq(main);
		tap(main.findViewById(R.id.navbutton_folders));
		knobs = main.findViewById(R.id.eq_knobs);
		assertTrue(knobs == null || !knobs.isShown());
		assertTrue(list.isShown() && list.getAlpha() == 1);
		assertEquals(unnamed.RestLibrary.get(main).folders.getContentUri(), list.getStateValue(R.id.uri));
	}

	@Test
	public void nextTakesAFingerWithTheEqOpen() throws Exception {
		startService();
		MainActivity main = openEq(launchMain(libraryAlbums()));
		tap(main.findViewById(R.id.btn_next));
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Low Tide.mp3"));
	}

	/** Whether a row of the open popup's list shows text */
	public static boolean shows(View v, String text) {
		if (v instanceof com.lanvobex.widget.FastTextView && text.equals(String.valueOf(((com.lanvobex.widget.FastTextView) v).getText()))) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Taps the popup open by finger; its list, once its rows show */
	public static ViewGroup open(BasePopupListLayout popup) throws InterruptedException {
		tap(popup);
		for (int i = 0; i < 100 && (popup.popupList == null || popup.popupList.getChildCount() < 2); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(1, popup.state);
		return popup.popupList;
	}

	/** A finger drags the open popup's list up by about a row */
	private static void dragUp(ViewGroup list) {
		int[] at = new int[2];
		list.getLocationInWindow(at);
		float x = at[0] + list.getWidth() / 2f, y = at[1] + list.getHeight() - 4;
		View window = list.getRootView();
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int j = 1; j <= 8; j++) window.dispatchTouchEvent(MotionEvent.obtain(now, now + j * 10, MotionEvent.ACTION_MOVE, x, y - j * 8, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, x, y - 64, 0)); // held: no fling
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y - 64, 0));
		idle();
	}

	@Test
	public void theEqPresetsPopupScrollsAndOpensAgainAfterItClosesShowingARenamedPreset() throws Exception {
		startService();
		MainActivity main = openEq(launchMain(null));
		BasePopupListLayout popup = main.findViewById(R.id.eq_presets);
		ViewGroup list = open(popup);
		// The list dragged to its end; its last row, long-pressed, renamed through the selection menu's Rename and the name dialog's OK
		for (int i = 0; i < 30; i++) dragUp(list);
		View last = list.getChildAt(0);
		for (int i = 1; i < list.getChildCount(); i++) if (list.getChildAt(i).getY() > last.getY()) last = list.getChildAt(i);
		MainScreenJobsTest.longPress(last);
		idle();
		ViewGroup menu = main.findViewById(R.id.selection_menu_content);
		for (int i = 0; i < menu.getChildCount(); i++) if (menu.getChildAt(i) instanceof com.lanvobex.widget.FastTextView && "Rename".equals(String.valueOf(((com.lanvobex.widget.FastTextView) menu.getChildAt(i)).getText()))) tap(menu.getChildAt(i));
		EditNameActivity name = Robolectric.buildActivity(EditNameActivity.class, shadowOf(main.getApplication()).getNextStartedActivity()).setup().get();
		((android.widget.EditText) name.findViewById(R.id.edit_text)).setText("Evening Harbour");
		settle();
		ScreenLayoutsTest.tap(name.findViewById(R.id.positiveButton));
		settle();

		// Closed by Back, then by a finger on the scrim beside its list, the popup opens again each time
		for (int i = 0; i < 3 && popup.state != 0; i++) back(main);
		assertEquals(0, popup.state);
		list = open(popup);
		View window = main.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, window.getWidth() - 10, window.getHeight() / 2f, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, window.getWidth() - 10, window.getHeight() / 2f, 0));
		idle();
		assertEquals(0, popup.state);
		list = open(popup);
		// Its list from the top: a finger drags it until the renamed preset shows
		assertTrue(!shows(list, "Evening Harbour"));
		for (int i = 0; i < 30 && !shows(list, "Evening Harbour"); i++) dragUp(list);
		assertTrue(shows(list, "Evening Harbour"));
	}
}

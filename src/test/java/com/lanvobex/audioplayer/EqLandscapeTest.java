package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.dialogs.FolderTreeScrollTest;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.BasePopupListLayout;
import com.lanvobex.widget.player.LinearKnob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import unnamed.StateBus;

/** The EQ scene in landscape on a screen 300dp high, a track playing: a band knob and the presets popup's last row are reached by a finger, which scrolls where they lie beyond the window */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h300dp-land")
public class EqLandscapeTest extends PlayerServiceHarness {
	/** Whether the view stands whole in the window, above the nav bar */
	private static boolean whole(View view, View navbar) {
		Rect shown = new Rect();
		int[] bar = new int[2];
		navbar.getLocationInWindow(bar);
		return view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight() && shown.bottom <= bar[1];
	}

	/** A finger drags the EQ column by dy, from y at the preamp's side beside its dial, and holds before it lifts (no fling) */
	private static void dragColumn(MainActivity main, float y, float dy) {
		View window = main.getWindow().getDecorView(), preamp = main.findViewById(R.id.eq_preamp);
		int[] at = new int[2];
		preamp.getLocationInWindow(at);
		float x = at[0] + preamp.getWidth() - 4;
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int j = 1; j <= 8; j++) window.dispatchTouchEvent(MotionEvent.obtain(now, now + j * 10, MotionEvent.ACTION_MOVE, x, y + dy * j / 8, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y + dy, 0));
		EqSceneFingerTest.idle();
	}

	@Test
	public void aFingerTurnsABandKnobAndChoosesThePresetsLastRow() throws Exception {
		startService();
		MainActivity main = EqSceneFingerTest.openEq(launchMain(libraryTrack()));
		StateBus dsp = StateBus.StateBusLookup.requireBus(main, 2131558453);
		View window = main.getWindow().getDecorView(), navbar = main.findViewById(R.id.navbar), frame = main.findViewById(R.id.res_7f0d0017);
		int[] at = new int[2];
		frame.getLocationInWindow(at);
		int top = at[1], bottom = at[1] + frame.getHeight();

		// A band knob, brought in by a finger's drag up the column, dragged down by its thumb while the column holds still
		LinearKnob band = (LinearKnob) ((ViewGroup) main.findViewById(R.id.eq_knobs)).getChildAt(3);
		for (int i = 0; i < 10 && !whole(band, navbar); i++) dragColumn(main, bottom - 2, top - bottom + 4);
		assertTrue(whole(band, navbar));
		float value = band.getValue(), gain = ((float[]) dsp.getStateValue(2131558675))[3];
		band.getLocationInWindow(at);
		int knobTop = at[1];
		float x = at[0] + band.getWidth() / 2f, y = at[1] - 2;
		long now = SystemClock.uptimeMillis();
		while (!band.isPressed() && (y += 2) < at[1] + band.getHeight()) { // the finger finds the thumb
			window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			if (!band.isPressed()) window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0));
		}
		for (int j = 1; j <= 8; j++) window.dispatchTouchEvent(MotionEvent.obtain(now, now + j * 10, MotionEvent.ACTION_MOVE, x, y + j * 3, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y + 24, 0));
		EqSceneFingerTest.idle();
		band.getLocationInWindow(at);
		assertEquals(knobTop, at[1]);
		assertTrue(band.getValue() < value);
		assertTrue(((float[]) dsp.getStateValue(2131558675))[3] < gain);

		// The column dragged back down; the EQ presets popup opened by a finger, its list dragged to its end, its last row tapped
		BasePopupListLayout popup = main.findViewById(R.id.eq_presets);
		for (int i = 0; i < 10 && !whole(popup, navbar); i++) dragColumn(main, top + 2, bottom - top - 4);
		ViewGroup list = EqSceneFingerTest.open(popup);
		for (int i = 0; i < 40; i++) FolderTreeScrollTest.dragUp(list);
		EqSceneFingerTest.idle();
		View last = list.getChildAt(0);
		for (int i = 1; i < list.getChildCount(); i++) if (list.getChildAt(i).getY() > last.getY()) last = list.getChildAt(i);
		assertTrue(EqSceneFingerTest.shows(last, "Preset J"));
		assertTrue(whole(last, navbar));
		long before = dsp.getStateLong(2131558681);
		EqSceneFingerTest.tap(last);
		assertTrue(dsp.getStateLong(2131558681) != before);
	}
}

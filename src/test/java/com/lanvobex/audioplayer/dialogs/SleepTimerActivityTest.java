package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.MsgBusSubscriber;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sleep timer dialog: the chosen minutes go to the player as seconds on the player command bus, and the
 * choice is kept for the next time the dialog opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerActivityTest {
	private final List<int[]> sent = new ArrayList<>();

	private SleepTimerActivity open() {
		MsgBusHelper.fromContextOrThrow(RuntimeEnvironment.getApplication(), R.id.bus_player_cmd).subscribe(new MsgBusSubscriber() {
			@Override public void onBusMsg(MsgBus srcBus, int what, int arg1, int arg2, Object obj) {
				if (what == R.id.cmd_player_set_sleep_timer) sent.add(new int[] {arg1, arg2});
			}
		});
		return Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
	}

	@Test
	public void setSendsTheMinutesAsSecondsAndKeepsTheChoice() {
		final SleepTimerActivity activity = open();
		// One form: one set of buttons, the stop button named
		assertEquals(3, buttonsIn(activity.getWindow().getDecorView()));
		assertEquals("Stop timer", ((android.widget.TextView) activity.findViewById(R.id.stop)).getText().toString());
		((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(6);
		((CheckBox) activity.findViewById(R.id.play_to_end)).setChecked(true);

		Finger.tap(activity.findViewById(R.id.ok));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, sent.size());
		assertEquals(45 * 60, sent.get(0)[0]);
		assertEquals(1, sent.get(0)[1]);
		assertTrue(activity.isFinishing());
		final SharedPreferences prefs = activity.getSharedPreferences("SleepTimerActivity", 0);
		assertEquals(6, prefs.getInt("sleep_seekbar", -1));
		assertTrue(prefs.getBoolean("play_to_end", false));
	}

	private static int buttonsIn(android.view.View v) {
		int n = v instanceof android.widget.Button && !(v instanceof CheckBox) ? 1 : 0;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) n += buttonsIn(((android.view.ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	@Test
	public void cancelSendsNothingAndKeepsNothing() {
		final SleepTimerActivity activity = open();
		((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(3);

		Finger.tap(activity.findViewById(R.id.cancel));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(sent.isEmpty());
		assertTrue(activity.isFinishing());
		assertFalse(activity.getSharedPreferences("SleepTimerActivity", 0).contains("sleep_seekbar"));
	}
}

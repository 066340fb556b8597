package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastCheckBox;
import com.lanvobex.widget.FastTextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MessageBus;

/** The player screen's sleep-timer popup: its slider picks the minutes and its buttons start or cancel the timer. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerPopupTest {
	private final List<int[]> sent = new ArrayList<>();
	private final MessageBus.BusMessageListener service = (bus, msgId, arg1, arg2, obj) -> {
		if (msgId == R.id.cmd_player_set_sleep_timer) sent.add(new int[] {arg1, arg2});
	};
	private SeekBar slider;
	private FastTextView label;
	private FastCheckBox playToEnd;

	/** The popup as the skin's layout builds it: the slider, label, check box and buttons, and the behavior tag. */
	private SleepTimerPopupLayout popup(Activity activity) {
		ScreenStates screen = new ScreenStates(activity);
		screen.state(R.id.state2);
		SleepTimerPopupLayout popup = new SleepTimerPopupLayout(screen, null);
		slider = new SeekBar(screen);
		slider.setId(R.id.rsb);
		label = new FastTextView(screen, null, 0, 0);
		label.setId(R.id.sleep_in_label);
		playToEnd = new FastCheckBox(screen);
		playToEnd.setId(R.id.play_to_ned_checkbox);
		popup.addView(slider);
		popup.addView(label);
		popup.addView(playToEnd);
		for (int id : new int[] {R.id.start_counting, R.id.cancel_counting}) {
			FastButton button = new FastButton(screen, null);
			button.setId(id);
			popup.addView(button);
		}
		new SleepTimerBehavior(screen, null, popup);
		activity.setContentView(popup);
		ShadowLooper.idleMainLooper();
		return popup;
	}

	@After
	public void forgetTheSavedChoice() {
		UITypedPrefs.sleep_seekbar = 0;
		UITypedPrefs.sleep_play_to_end = false;
	}

	@Test
	public void startSendsTheChosenMinutesInSecondsToTheServiceAndKeepsTheChoice() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SleepTimerPopupLayout popup = popup(activity);
		assertEquals(8, slider.getMax());
		slider.setProgress(4);
		assertEquals(activity.getString(R.string.sleep_in_label, activity.getString(R.string.sleep_value_label, 20)), label.getText().toString());
		playToEnd.performClick();

		MessageBus bus = ScreenStates.bus(R.id.bus_player_cmd);
		bus.subscribe(service);
		try {
			popup.findViewById(R.id.start_counting).performClick();
			popup.findViewById(R.id.cancel_counting).performClick();
		} finally {
			bus.unsubscribe(service);
		}
		assertEquals(2, sent.size());
		assertEquals(20 * 60, sent.get(0)[0]);
		assertEquals(1, sent.get(0)[1]);
		assertEquals(0, sent.get(1)[0]); // cancel: no timer
		assertEquals(4, UITypedPrefs.sleep_seekbar);
		assertEquals(true, UITypedPrefs.sleep_play_to_end);
	}
}

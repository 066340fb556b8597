package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MainThreadMessageBus;
import unnamed.MessageBus;
import unnamed.Scene;
import unnamed.StateBus;

/**
 * A selectable popup button made of the repeat modes shows the mode its state bus holds, a tap
 * moves to the next mode and posts it as a command, and a state message shows the new mode
 * without posting it back; a long press opens its popup, where a tap on a mode posts it and closes
 * the popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BusSelectablePopupButtonLayoutTest {
	/** The player's state bus: the repeat mode as the index of the repeat_button state. */
	static final class RepeatState implements StateBus {
		int mode;
		final MessageBus msgBus = new MainThreadMessageBus(R.id.bus_state_player);

		@Override public int getStateBusId() { return R.id.bus_state_player; }
		@Override public MessageBus getStateMsgBus() { return msgBus; }
		@Override public boolean hasState(int id) { return false; }
		@Override public int getStateIndex(int id) { return id == R.id.repeat_button ? mode : -1; }
		@Override public long getStateLong(int id) { return 0; }
		@Override public float getStateFloat(int id) { return 0; }
		@Override public String getStateName(int id) { return null; }
		@Override public Object getStateValue(int id) { return null; }
	}

	private static int shownMode(BusSelectablePopupButtonLayout layout) {
		int shown = -1;
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i).getVisibility() == View.VISIBLE) {
				assertEquals(-1, shown);
				shown = i;
			}
		}
		return shown;
	}

	private Activity activity;
	private final RepeatState repeat = new RepeatState();
	private final List<Integer> posted = new ArrayList<>();

	/** The repeat modes' popup button in the screen's menu placeholder, its popup's anchor. */
	private BusSelectablePopupButtonLayout repeatModes() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListSearchEditTextTest.Host host = new ListSearchEditTextTest.Host(activity);
		host.getProvider().registerBus(repeat);
		host.getMsgBus(R.id.bus_app_cmd).subscribe((MsgBus.MsgBusSubscriber) (b, what, arg1, arg2, obj) -> {
			if (what == R.id.cmd_player_set_repeat_mode) posted.add(arg1);
		});
		BusSelectablePopupButtonLayout layout = new BusSelectablePopupButtonLayout(host, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.wButtonLabels, "@array/repeat_options")
				.addAttribute(R.attr.wBattonIconsId, "@array/repeat_icons_32dp")
				.addAttribute(R.attr.busSelectablePopupButtonLayoutStateBusId, "@id/bus_state_player")
				.addAttribute(R.attr.busSelectablePopupButtonLayoutStateId, "@id/repeat_button")
				.addAttribute(R.attr.busSelectablePopupButtonLayoutMsgId, "@id/bus_state_changed")
				// the buttons' bus (index 7) and command (index 6)
				.addAttribute(R.attr.busSelectablePopupButtonLayoutIconResId, "@id/bus_app_cmd")
				.addAttribute(R.attr.busSelectablePopupButtonLayoutLabelResId, "@id/cmd_player_set_repeat_mode").build());
		MenuPlaceholderLayout screen = new MenuPlaceholderLayout(host);
		screen.setId(R.id.top_level);
		screen.addView(layout);
		activity.setContentView(screen);
		return layout;
	}

	@Test
	public void showsTheStatesModeATapPostsTheNextModeAndAStateMessageShowsItsMode() {
		repeat.mode = 2;
		BusSelectablePopupButtonLayout layout = repeatModes();

		assertEquals(4, layout.getChildCount());
		assertEquals(2, shownMode(layout));

		layout.performClick();
		assertEquals(List.of(3), posted);
		layout.performClick(); // past the last mode: back to the first
		assertEquals(List.of(3, 0), posted);

		repeat.msgBus.postNow(null, R.id.bus_state_changed, 1, 0, null);
		assertEquals(1, shownMode(layout));
		repeat.msgBus.postNow(null, R.id.bus_state_changed, -1, 0, null); // no mode: nothing changes
		assertEquals(1, shownMode(layout));
		assertEquals(List.of(3, 0), posted);
	}

	@Test
	public void aLongPressOpensThePopupAndATapOnAModeThereReportsItAndClosesIt() {
		BusSelectablePopupButtonLayout layout = repeatModes();
		// its place in the open popup scene, as the skin's scene params give it
		SceneParams.CapturedSceneParams open = new SceneParams.CapturedSceneParams(layout, true);
		open.setToVisibility(View.VISIBLE);
		Scene.SceneFinder.requireScene(layout).applySceneParams(open, R.id.POST_popupScene2, 0, new FastLayout.FlexLayoutParams(-1, -2), null, 0);
		assertTrue(layout.performLongClick());
		assertEquals(1, layout.state);

		layout.getChildAt(3).performClick();
		assertEquals(List.of(3), posted);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, layout.state);
	}
}

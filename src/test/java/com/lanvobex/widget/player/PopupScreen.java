package com.lanvobex.widget.player;

import android.app.Activity;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BasePopupListLayout;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.MenuPlaceholderLayout;
import com.lanvobex.widget.SceneParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import unnamed.AbstractVolumeControl;
import unnamed.MessageBus;

/** A popup list as the skin's layout places it: in the popups' anchor, shown over the screen while the popup scene is on, at a phone's size. */
final class PopupScreen {
	private PopupScreen() {
	}

	/** Puts the popup under id on the activity's screen, a screen of the popup's context */
	static MenuPlaceholderLayout show(Activity activity, BasePopupListLayout popup, int id) {
		MenuPlaceholderLayout root = new MenuPlaceholderLayout(popup.getContext());
		root.setId(R.id.res_7f0d0017); // the popups' default anchor
		popup.setId(id);
		root.addView(popup, new FastLayout.FlexLayoutParams(200, 60));
		SceneParams.CapturedSceneParams shown = new SceneParams.CapturedSceneParams(popup, true);
		shown.setToVisibility(View.VISIBLE);
		root.getScene().applySceneParams(shown, R.id.POST_popupScene2, 0, new FastLayout.FlexLayoutParams(200, 400), null, 0);
		activity.setContentView(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return root;
	}

	/** Taps the popup open and waits for its list, which a loader may fill off the main thread */
	static void open(BasePopupListLayout popup) throws InterruptedException {
		popup.performClick();
		for (int i = 0; i < 200 && popup.listAdapter.getCount() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Taps the row; what it posted as msgId on the bus of busId */
	static List<AbstractVolumeControl.Snapshot> tapPosts(View row, int busId, int msgId) {
		List<AbstractVolumeControl.Snapshot> posted = new ArrayList<>();
		MessageBus.BusMessageListener listener = (bus, id, arg1, arg2, obj) -> {
			if (id == msgId) posted.add((AbstractVolumeControl.Snapshot) obj);
		};
		MessageBus bus = ScreenStates.bus(busId);
		bus.subscribe(listener);
		try {
			row.performClick();
		} finally {
			bus.unsubscribe(listener);
		}
		ShadowLooper.idleMainLooper();
		return posted;
	}
}

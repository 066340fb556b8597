package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.lanvobex.audioplayer.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MessageBus;

/**
 * A toast message on the player bus fills the toast's title and subtitle and expands it in its
 * scene; once the message's duration is over the toast collapses again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToastFrameLayoutTest {
	private static FastTextView child(RatingBarTouchTest.Host host, int id) {
		FastTextView view = new FastTextView(host, null);
		view.setId(id);
		return view;
	}

	@Test
	public void aToastMessageExpandsTheToastWithItsTextsAndItCollapsesAfterItsDuration() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RatingBarTouchTest.Host host = new RatingBarTouchTest.Host(activity);
		ToastFrameLayout toast = new ToastFrameLayout(host, null);
		toast.setBackgroundColor(0xff303030); // its outline follows its background
		FastTextView title = child(host, R.id.toast_title);
		FastTextView subtitle = child(host, R.id.toast_subtitle);
		toast.addView(child(host, R.id.toast_icon));
		toast.addView(title);
		toast.addView(subtitle);
		toast.onFinishInflate();
		SceneFastLayout scene = new SceneFastLayout(host);
		scene.addView(toast);
		activity.setContentView(scene);

		MessageBus.MessageBusHelper.getBus(host, R.id.bus_player)
				.postNow(null, R.id.msg_post_toast_TEXT, 0, 400, new CharSequence[] { "Shuffle", "All songs" });
		assertEquals("Shuffle", title.getText().toString());
		assertEquals("All songs", subtitle.getText().toString());
		assertEquals(View.VISIBLE, subtitle.getVisibility());
		assertEquals(R.id.toast_expanded, scene.getScene().getSceneMode());

		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(R.id.toast_collapsed, scene.getScene().getSceneMode());
	}
}

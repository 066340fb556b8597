package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** FastCheckBoxOnly flips on a tap before its listeners and containers hear of it, and fades its visibility. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FastCheckBoxOnlyTest {
	private static MotionEvent event(int action) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 5, 5, 0);
	}

	private FastCheckBoxOnly attached(ClickableFastLayoutTest.Container container) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FastCheckBoxOnly box = new FastCheckBoxOnly(activity, null);
		box.setClickable(true);
		container.addView(box, new FrameLayout.LayoutParams(40, 40));
		activity.setContentView(container);
		ShadowLooper.idleMainLooper();
		return box;
	}

	@Test
	public void aTapChecksTheBoxAndReachesItsContainer() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		List<Boolean> seen = new ArrayList<>();
		ClickableFastLayoutTest.Container container = new ClickableFastLayoutTest.Container(host) {
			@Override
			public boolean onChildViewClicked(View view) {
				seen.add(((FastCheckBoxOnly) view).isChecked());
				return true;
			}
		};
		FastCheckBoxOnly box = attached(container);

		box.onTouchEvent(event(MotionEvent.ACTION_DOWN));
		box.onTouchEvent(event(MotionEvent.ACTION_UP));
		ShadowLooper.idleMainLooper();
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(box.isChecked());
		assertEquals(List.of(true, false), seen);
	}

	@Test
	public void hidingFadesOutThenGoesGoneWithItsAlphaRestored() {
		FastCheckBoxOnly box = attached(new ClickableFastLayoutTest.Container(Robolectric.buildActivity(Activity.class).setup().get()));
		box.setVisibilityAnimated(View.GONE, 200);
		assertEquals(View.VISIBLE, box.getVisibility()); // still fading
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(1f, box.getAlpha(), 0f);

		box.setVisibilityAnimated(View.VISIBLE, 0); // no duration: set at once, nothing animates
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals(1f, box.getAlpha(), 0f);
	}
}

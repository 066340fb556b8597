package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ClickActions;

/** A tap on a ClickableFastLayout reaches the ClickActions container around it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClickableFastLayoutTest {
	static class Container extends FrameLayout implements ClickActions {
		final List<View> clicked = new ArrayList<>();
		boolean handles = true;

		Container(Context context) {
			super(context);
		}

		@Override
		public boolean onChildViewClicked(View view) {
			clicked.add(view);
			return handles;
		}

		@Override
		public boolean onChildViewLongClicked(View view) {
			return false;
		}
	}

	private static MotionEvent event(int action) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 10, 10, 0);
	}

	@Test
	public void aTapIsHandedToTheNearestContainerThatTakesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Container outer = new Container(activity);
		Container inner = new Container(activity);
		inner.handles = false;
		ClickableFastLayout row = new ClickableFastLayout(activity);
		inner.addView(row, new FrameLayout.LayoutParams(100, 40));
		outer.addView(inner);
		activity.setContentView(outer);
		ShadowLooper.idleMainLooper();

		assertTrue(row.isClickable());
		row.onTouchEvent(event(MotionEvent.ACTION_DOWN));
		row.onTouchEvent(event(MotionEvent.ACTION_UP));
		ShadowLooper.idleMainLooper();

		assertEquals(List.of(row), inner.clicked); // offered to the nearest first, which declines
		assertEquals(List.of(row), outer.clicked);
		assertTrue("handled by a container, though no OnClickListener is set", row.performClick());

		outer.handles = false;
		assertFalse(row.performClick());
		assertSame(row, outer.clicked.get(outer.clicked.size() - 1));
	}
}

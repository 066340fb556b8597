package com.lanvobex.widget.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A drag on a FastLayout with a ScrollingBehavior scrolls it within its range, as ColorPreference's dialog content scrolls. */
@RunWith(RobolectricTestRunner.class)
public class ScrollingBehaviorTest {
	static MotionEvent ev(int action, float y) {
		final long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, 10, y, 0);
	}

	@Test
	public void dragScrollsWithinTheRangeAndAPullPastTheEndIsDroppedOnRelease() {
		final Context context = RuntimeEnvironment.getApplication();
		final FastLayout layout = new FastLayout(context);
		final ScrollingBehavior sb = new ScrollingBehavior(context, null, 0, 0, layout);
		assertSame(sb, layout.getTag(R.id.behavior_scrolling));
		new android.widget.FrameLayout(context).addView(layout); // the drag asks its parent not to intercept
		layout.layout(0, 0, 100, 100);
		layout.verticalScrollRange = 300;

		layout.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 90));
		layout.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 60)); // past the slop: the drag starts here
		layout.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 10));
		assertEquals(50, layout.getScrollY());

		layout.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, -400));
		assertEquals(200, layout.getScrollY());
		assertEquals(260, sb.scrollDelta);

		layout.dispatchTouchEvent(ev(MotionEvent.ACTION_CANCEL, -400));
		assertEquals(200, layout.getScrollY());
		assertEquals(0, sb.scrollDelta);
	}
}

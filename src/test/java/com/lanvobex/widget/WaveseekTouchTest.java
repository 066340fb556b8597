package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The wave seek bar takes its position from the finger: the thumb follows and the ratio is read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WaveseekTouchTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static MotionEvent event(int action, float x) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, 20, 0);
	}

	/** An autofill (thumb) seek bar 220 px wide with 10 px padding each side. */
	private Waveseek thumbBar() {
		Waveseek seek = new Waveseek(context, Robolectric.buildAttributeSet().addAttribute(R.attr.mode, "1").build());
		View thumb = new View(context);
		thumb.setId(R.id.p0);
		seek.addView(thumb);
		seek.setPadding(10, 0, 10, 0);
		new FrameLayout(context).addView(seek);
		seek.measure(View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		seek.layout(0, 0, 220, 40);
		return seek;
	}

	@Test
	public void thumbFollowsTheFingerAndClampsAtThePadding() {
		Waveseek seek = thumbBar();
		assertTrue(seek.onTouchEvent(event(MotionEvent.ACTION_DOWN, 60)));
		assertTrue(seek.isPressed());
		assertEquals(0.25f, seek.getRatio(), 0.001f);

		seek.onTouchEvent(event(MotionEvent.ACTION_MOVE, 160));
		assertEquals(0.75f, seek.getRatio(), 0.001f);
		assertEquals(160f, seek.getChildAt(0).getTranslationX(), 0.5f);

		seek.onTouchEvent(event(MotionEvent.ACTION_MOVE, 215)); // in the right padding
		seek.onTouchEvent(event(MotionEvent.ACTION_UP, 215));
		assertEquals(1f, seek.getRatio(), 0f);
		assertFalse(seek.isPressed());
	}

	@Test
	public void aDragOnTheScrollingBarsMovesThePositionAgainstTheFinger() {
		android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		Waveseek seek = new Waveseek(activity, Robolectric.buildAttributeSet().build()); // scrolling mode
		FrameLayout root = new FrameLayout(activity);
		root.addView(seek, new FrameLayout.LayoutParams(220, 40));
		activity.setContentView(root); // attached: the gesture controller gets its target
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		seek.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200));
		for (int x = 190; x >= 50; x -= 10) seek.onTouchEvent(event(MotionEvent.ACTION_MOVE, x));
		float dragged = seek.getRatio();
		assertTrue("ratio " + dragged, dragged > 0.1f && dragged < 0.3f); // about 150 px of some 600 px of bars
		seek.onTouchEvent(event(MotionEvent.ACTION_MOVE, 120)); // back to the right
		assertTrue(seek.getRatio() < dragged);
	}

	@Test
	public void downInThePaddingOrOnADisabledBarLeavesTheValue() {
		Waveseek seek = thumbBar();
		assertFalse(seek.onTouchEvent(event(MotionEvent.ACTION_DOWN, 5)));
		assertEquals(0f, seek.getRatio(), 0f);

		seek.setEnabled(false);
		seek.onTouchEvent(event(MotionEvent.ACTION_DOWN, 110));
		assertFalse(seek.onTouchEvent(event(MotionEvent.ACTION_MOVE, 150)));
		assertEquals(0f, seek.getRatio(), 0f);
	}
}

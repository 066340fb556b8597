package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.MessageBus;

/** The EQ screen's band knobs: built from the eq state bus, a touch posts the band to the eq bus, a band update moves its knob. */
@RunWith(RobolectricTestRunner.class)
public class EqKnobsTest {
	private static final int EQ_STATE = 2131558453, EQ_BUS = 2131558454;
	private final List<int[]> posted = new ArrayList<>();
	private final MessageBus.BusMessageListener eqListener = (bus, msgId, arg1, arg2, obj) -> posted.add(new int[] {msgId, arg1, arg2});
	private final float[] bands = {0.5f, 0.25f, 0.75f};

	@Before
	public void subscribeEqBus() {
		ScreenStates.bus(EQ_BUS).subscribe(eqListener);
	}

	@After
	public void unsubscribeEqBus() {
		ScreenStates.bus(EQ_BUS).unsubscribe(eqListener);
	}

	private EqKnobsFastLayout attachedLayout() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScreenStates screen = new ScreenStates(activity);
		// the eq state as the equalizer publishes it: band frequencies, band values, enabled
		screen.state(EQ_STATE).put(2131558674, new int[] {60, 1500, 16000}).put(2131558675, bands).put(2131558664, true);
		EqKnobsFastLayout layout = new EqKnobsFastLayout(screen);
		activity.setContentView(layout);
		ShadowLooper.idleMainLooper();
		return layout;
	}

	private static MotionEvent event(int action, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 10, y, 0);
	}

	@Test
	public void draggingABandKnobPostsTheBandAndItsValueToTheEqBus() {
		EqKnobsFastLayout layout = attachedLayout();
		assertEquals(3, layout.getChildCount());
		LinearKnob knob = (LinearKnob) layout.getChildAt(1);
		assertEquals(0.25f, knob.getValue(), 0f);
		assertTrue(knob.isEnabled());

		GradientDrawable thumb = new GradientDrawable();
		thumb.setSize(20, 20);
		knob.setThumb(thumb);
		knob.layout(0, 0, 40, 220);
		float onThumb = thumb.getBounds().centerY();
		posted.clear();
		knob.onTouchEvent(event(MotionEvent.ACTION_DOWN, onThumb));
		knob.onTouchEvent(event(MotionEvent.ACTION_MOVE, onThumb - 50)); // a quarter of the 200 px travel up
		knob.onTouchEvent(event(MotionEvent.ACTION_UP, onThumb - 50));

		int[] last = posted.get(posted.size() - 1);
		assertEquals(2131558651, last[0]);
		assertEquals(1, last[1]);
		assertEquals(0.5f, Float.intBitsToFloat(last[2]), 0.01f); // the themed thumb shortens the travel a little
	}

	@Test
	public void aBandUpdateMovesItsKnobUnlessTheUserHoldsItAndUnknownBandsAreIgnored() {
		EqKnobsFastLayout layout = attachedLayout();
		MessageBus stateMsgs = ScreenStates.bus(EQ_STATE);
		LinearKnob first = (LinearKnob) layout.getChildAt(0), second = (LinearKnob) layout.getChildAt(1);

		stateMsgs.postNow(this, 2131558648, 0, Float.floatToRawIntBits(0.9f), null);
		second.setPressed(true);
		stateMsgs.postNow(this, 2131558648, 1, Float.floatToRawIntBits(0.9f), null);
		stateMsgs.postNow(this, 2131558648, 7, Float.floatToRawIntBits(0.9f), null);
		assertEquals(0.9f, first.getValue(), 0f);
		assertEquals(0.25f, second.getValue(), 0f);

		// The equalizer switched off: every knob is disabled.
		stateMsgs.postNow(this, 2131558647, 2131558664, 0, null);
		assertFalse(first.isEnabled());
		assertFalse(second.isEnabled());
	}
}

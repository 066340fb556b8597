package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Knobs and toggles change their value on touch and report it to their listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KnobAndToggleTouchTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static MotionEvent event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	private final GradientDrawable thumb = new GradientDrawable();

	private LinearKnob knob(List<Float> reported) {
		LinearKnob knob = new LinearKnob(context, Robolectric.buildAttributeSet().build());
		thumb.setSize(40, 40);
		knob.setThumb(thumb);
		knob.setOnLinearKnobChangeListener((lk, value) -> reported.add(value));
		new android.widget.FrameLayout(context).addView(knob); // a knob lies in a layout, whose scrolling it holds off while dragged
		knob.layout(0, 0, 100, 300);
		return knob;
	}

	@Test
	public void linearKnobFollowsADragAndStepsOnATapBesideTheThumb() {
		List<Float> reported = new ArrayList<>();
		LinearKnob knob = knob(reported);
		float onThumb = thumb.getBounds().centerY();
		float travel = thumb.getBounds().bottom - 40; // value 0 puts the thumb at the bottom of its travel

		// Dragging the thumb up by a quarter of the travel raises the value by a quarter.
		assertTrue(knob.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, onThumb)));
		assertTrue(knob.isPressed());
		knob.onTouchEvent(event(MotionEvent.ACTION_MOVE, 50, onThumb - (knob.getHeight() - 40) / 4f));
		knob.onTouchEvent(event(MotionEvent.ACTION_UP, 50, onThumb));
		assertEquals(0.25f, knob.getValue(), 0.001f);
		assertEquals(knob.getValue(), reported.get(reported.size() - 1), 0f);
		assertFalse(knob.isPressed());
		assertEquals((int) (travel * 0.75f), thumb.getBounds().top, 1);

		// A tap above the thumb steps up by 0.05 onto the 0.05 grid: 0.25 -> 0.30.
		knob.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 0));
		knob.onTouchEvent(event(MotionEvent.ACTION_UP, 50, 0));
		assertEquals(0.30f, knob.getValue(), 0.0001f);
		assertEquals(0.30f, reported.get(reported.size() - 1), 0.0001f);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // real font metrics
	public void aWrapContentKnobKeepsItsWholeHoleAboveItsLabel() {
		LinearKnob knob = new LinearKnob(context, Robolectric.buildAttributeSet().build());
		GradientDrawable hole = new GradientDrawable();
		hole.setSize(20, 200);
		knob.setHole(hole);
		knob.setText("Bass");
		int unspecified = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED);
		knob.measure(unspecified, unspecified);
		knob.layout(0, 0, knob.getMeasuredWidth(), knob.getMeasuredHeight());
		assertEquals(200, hole.getBounds().height()); // the label's whole line lies below the hole
	}

	@Test
	public void disabledKnobIgnoresTouches() {
		List<Float> reported = new ArrayList<>();
		LinearKnob knob = knob(reported);
		knob.setEnabled(false);
		assertFalse(knob.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 0)));
		assertFalse(knob.onTouchEvent(event(MotionEvent.ACTION_UP, 50, 0)));
		assertEquals(0f, knob.getValue(), 0f);
		assertTrue(reported.isEmpty());
	}

	@Test
	public void toggleButtonFlipsOnATapBeforeItsClickListenerRuns() {
		android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		ToggleButton toggle = new ToggleButton(activity);
		activity.setContentView(toggle); // attached, so the tap's click is posted and run
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		List<Boolean> seen = new ArrayList<>();
		toggle.setOnClickListener(v -> seen.add(((ToggleButton) v).isChecked()));

		toggle.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
		toggle.onTouchEvent(event(MotionEvent.ACTION_UP, 10, 10));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertFalse(toggle.isChecked());
		assertEquals(List.of(true, false), seen);
	}
}

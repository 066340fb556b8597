package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.player.list.AAImageView;
import com.lanvobex.widget.player.list.AAItemView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import support.MsgBusHub;

/**
 * A rating bar in a row changes its stars on a tap or drag and, once the finger lifts on a new
 * value, posts update_data with the stars and the row's album id on the core bus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RatingBarTouchTest {
	static final class Host extends ContextWrapper implements common.BusHost {
		final MsgBusHub hub = new MsgBusHub(2);

		Host(Context base) {
			super(base);
		}

		@Override
		public MsgBus getMsgBus(int busId) {
			return hub.getMsgBus(busId);
		}
	}

	private final Host host = new Host(RuntimeEnvironment.getApplication());
	private final List<String> posted = new ArrayList<>();

	private static MotionEvent event(int action, float x) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, 10, 0);
	}

	/** A row bound to album 77 holding a bar of five 40 px stars. */
	private RatingBar barInRow() {
		RatingBar bar = new RatingBar(host, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.iconWidth, "40px").addAttribute(R.attr.iconHeight, "40px")
				.addAttribute(android.R.attr.clickable, "true").build());
		bar.setId(2131559426);
		AAImageView art = new AAImageView(host);
		art.setId(2131558420);
		new AAItemView(host) {
			{
				addView(art);
				addView(bar);
				onFinishInflate();
			}
		};
		art.setImageSource(null, 1, 77, 0, 0);
		host.getMsgBus(R.bus.bus_core).subscribe((MsgBus.MsgBusSubscriber) (b, what, arg1, arg2, obj) -> {
			if (what == R.bus_msg.update_data) posted.add(arg1 + ":" + obj);
		});
		bar.layout(0, 0, 200, 40);
		return bar;
	}

	private static void tap(RatingBar bar, float x) {
		bar.onTouchEvent(event(MotionEvent.ACTION_DOWN, x));
		bar.onTouchEvent(event(MotionEvent.ACTION_UP, x));
	}

	@Test
	public void tapOnTheThirdStarRatesThreeAndPostsIt() {
		RatingBar bar = barInRow();
		tap(bar, 100);
		assertEquals(3, bar.getSelectedStars());
		assertEquals(List.of("3:77"), posted);

		// The same value again is no change: nothing more is posted.
		tap(bar, 110);
		assertEquals(List.of("3:77"), posted);
	}

	@Test
	public void dragFollowsTheFingerAndIntoTheFirstHalfStarClears() {
		RatingBar bar = barInRow();
		bar.onTouchEvent(event(MotionEvent.ACTION_DOWN, 20));
		bar.onTouchEvent(event(MotionEvent.ACTION_MOVE, 190));
		assertEquals(5, bar.getSelectedStars());
		bar.onTouchEvent(event(MotionEvent.ACTION_MOVE, 5));
		bar.onTouchEvent(event(MotionEvent.ACTION_UP, 5));
		assertEquals(0, bar.getSelectedStars());
		assertTrue(posted.isEmpty()); // back at the value it had on the press
	}

	@Test
	public void aCancelBeforeAnyDragIsNoTapAndRatesNothing() {
		RatingBar bar = barInRow();
		bar.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		bar.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 100));
		assertEquals(0, bar.getSelectedStars());
		assertTrue(posted.isEmpty());
	}

	@Test
	public void tapOnTheOnlyStarClearsItAndTapOnAnUnratedFirstStarSetsIt() {
		RatingBar bar = barInRow();
		bar.setRating(1);
		tap(bar, 30);
		assertEquals(0, bar.getSelectedStars());
		tap(bar, 30);
		assertEquals(1, bar.getSelectedStars());
		assertEquals(List.of("0:77", "1:77"), posted);
	}

	@Test
	public void negativeRatingDisablesTheBarSoTouchesChangeNothing() {
		RatingBar bar = barInRow();
		bar.setRating(-1);
		tap(bar, 100);
		assertEquals(0, bar.getSelectedStars());
		assertTrue(posted.isEmpty());
	}
}

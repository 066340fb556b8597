package com.lanvobex.audioplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The rules of the app's own small widgets: what each reports after a touch, click or check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void menuImageButtonClickMovesToTheNextEntryAndWraps() {
		MenuImageButton button = new MenuImageButton(context);
		button.performClick();
		assertEquals("no entries: a click changes nothing", -1, button.getLevel());

		button.setEntries(new CharSequence[] {"Repeat off", "Repeat list", "Repeat song"});
		button.setLevel(1);
		button.performClick();
		assertEquals(2, button.getLevel());
		button.performClick();
		assertEquals(0, button.getLevel());
	}

	@Test
	public void fastImageViewFadesANewBitmapInOverHalfASecond() {
		android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		FastImageView view = new FastImageView(activity);
		activity.setContentView(view);
		ShadowLooper.idleMainLooper();
		view.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), true);
		assertEquals(0f, view.getAlpha(), 0f);
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(1f, view.getAlpha(), 0f);

		view.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), false);
		assertEquals("without animation the bitmap shows at once", 1f, view.getAlpha(), 0f);
	}

	@Test
	public void frequencyResponseScrollerDragsAndPagesTheLinkedKnobs() {
		android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		FrequencyResponseScroller scroller = new FrequencyResponseScroller(activity, null);
		scroller.setClickable(true);
		KnobsScrollView knobs = new KnobsScrollView(activity, null);
		View knobRow = new View(activity);
		knobRow.setMinimumWidth(1200);
		knobs.addView(knobRow, new ViewGroup.LayoutParams(1200, 100));
		root.addView(scroller, new LinearLayout.LayoutParams(300, 50));
		root.addView(knobs, new LinearLayout.LayoutParams(400, 100));
		scroller.setKnobsScrollView(knobs);
		activity.setContentView(root);
		ShadowLooper.idleMainLooper();

		long t = android.os.SystemClock.uptimeMillis();
		scroller.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		scroller.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 20, 0));
		scroller.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 20, 0));
		assertEquals("50 px over 300 px showing 1200 scroll units", 200, knobs.getScrollX());

		scroller.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 290, 20, 0));
		assertEquals("a touch right of the window pages by 200", 400, knobs.getScrollX());
	}

	@Test
	public void toggleButtonClickFlipsBeforeListenersAndTheStateSurvivesRestore() {
		ToggleButton button = new ToggleButton(context);
		boolean[] seen = new boolean[1];
		button.setOnClickListener(v -> seen[0] = ((ToggleButton) v).isChecked());
		button.performClick();
		assertTrue(seen[0]);

		android.os.Parcelable saved = button.onSaveInstanceState();
		ToggleButton restored = new ToggleButton(context);
		restored.onRestoreInstanceState(saved);
		assertTrue(restored.isChecked());
		restored.performClick();
		assertEquals(false, restored.isChecked());
	}

	private static final class IconParent extends FrameLayout implements IconSource {
		IconParent(Context context) {
			super(context);
		}

		@Override public int getIconRes() {
			return android.R.drawable.checkbox_on_background;
		}
	}

	@Test
	public void checkableRelativeLayoutMarksItsBackgroundAndShowsTheParentsCheckIcon() {
		IconParent parent = new IconParent(context);
		CheckableRelativeLayout item = new CheckableRelativeLayout(context);
		ColorDrawable background = new ColorDrawable(0xff202020);
		background.setLevel(3);
		item.setBackground(background);
		ImageView icon = new ImageView(context);
		icon.setVisibility(View.GONE);
		TagHolder holder = new TagHolder();
		holder.checkIcon = icon;
		item.setTag(holder);
		parent.addView(item);

		item.toggle();
		assertTrue(item.isChecked());
		assertEquals(7, item.getBackground().getLevel());
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertNotNull(icon.getDrawable());

		item.setChecked(false);
		assertEquals(3, item.getBackground().getLevel());
		assertEquals(View.GONE, icon.getVisibility());
	}
}

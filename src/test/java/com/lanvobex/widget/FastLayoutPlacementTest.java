package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** FastLayout places its children by gravity and by anchors to sibling edges. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FastLayoutPlacementTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private View child(FastLayout parent, int id, int w, int h, int gravity) {
		View v = new View(context);
		v.setId(id);
		FastLayout.FlexLayoutParams lp = new FastLayout.FlexLayoutParams(w, h);
		lp.gravity = gravity;
		parent.addView(v, lp);
		return v;
	}

	private static Rect bounds(View v) {
		return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	@Test
	public void childrenGoWhereTheirGravityAndAnchorsSay() {
		FastLayout layout = new FastLayout(context);
		View corner = child(layout, 1, 40, 20, Gravity.BOTTOM | Gravity.RIGHT);
		View first = child(layout, 2, 40, 20, Gravity.TOP | Gravity.LEFT);
		((FastLayout.FlexLayoutParams) first.getLayoutParams()).leftMargin = 10;
		View next = child(layout, 3, 30, 20, Gravity.TOP | Gravity.LEFT);
		FastLayout.FlexLayoutParams nextLp = (FastLayout.FlexLayoutParams) next.getLayoutParams();
		nextLp.leftAnchorId = 2; // attached from its left to the right of child 2
		nextLp.leftMargin = 5;
		View centered = child(layout, 4, 20, 10, Gravity.CENTER);

		layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 200, 100);

		assertEquals(new Rect(160, 80, 200, 100), bounds(corner));
		assertEquals(new Rect(10, 0, 50, 20), bounds(first));
		assertEquals(new Rect(55, 0, 85, 20), bounds(next));
		assertEquals(new Rect(90, 45, 110, 55), bounds(centered));
	}

	@Test
	public void aChildAddedWithPlainMarginParamsKeepsItsMargins() {
		FastLayout layout = new FastLayout(context);
		View v = new View(context);
		android.view.ViewGroup.MarginLayoutParams lp = new android.view.ViewGroup.MarginLayoutParams(40, 20);
		lp.setMargins(10, 6, 0, 0);
		layout.addView(v, lp);
		layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 200, 100);
		assertEquals(new Rect(10, 6, 50, 26), bounds(v));
	}
}

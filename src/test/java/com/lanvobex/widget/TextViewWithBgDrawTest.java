package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Paint;

import com.lanvobex.audioplayer.R;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** TextViewWithBg draws a box behind each line of its text, then the text over it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TextViewWithBgDrawTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachLineGetsItsBoxGrownByThePaddings() {
		TextViewWithBg view = new TextViewWithBg(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.textViewWithBgBackground, "@android:color/holo_blue_dark").build());
		view.setPadding(4, 2, 6, 3);
		view.setText("first line\nsecond");
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, 300, view.getMeasuredHeight());
		List<Rect> boxes = new ArrayList<>();
		view.draw(new Canvas(Bitmap.createBitmap(300, Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(Rect r, Paint paint) { // how the line-background colour draws
				if (paint.getColor() == 0xff0099cc) boxes.add(new Rect(r));
				super.drawRect(r, paint);
			}
		});

		assertEquals(2, view.getLineCount());
		assertEquals(2, boxes.size());
		android.text.Layout layout = view.getLayout();
		for (int i = 0; i < 2; i++) {
			Rect r = boxes.get(i);
			assertEquals(layout.getLineTop(i), r.top);
			assertEquals(layout.getLineTop(i + 1) + 2 + 3, r.bottom);
			assertEquals((int) (layout.getLineLeft(i) + 0.5f), r.left);
			assertEquals((int) (layout.getLineRight(i) + 0.5f) + 4 + 6, r.right);
		}
		assertTrue("the longer line has the wider box", boxes.get(0).width() > boxes.get(1).width());
	}
}

package com.lanvobex.audioplayer.gui.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DivTableLayout draws its dividers on the right edges of the first row's cells, over the whole height. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DivTableLayoutTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Rect> drawn = new ArrayList<>();
	private final ColorDrawable divider = new ColorDrawable(0xff000000) {
		@Override
		public int getIntrinsicWidth() {
			return 6;
		}

		@Override
		public void draw(Canvas canvas) {
			drawn.add(new Rect(getBounds()));
		}
	};

	private List<Rect> draw(boolean drawDivs, boolean drawLastDiv) {
		DivTableLayout table = new DivTableLayout(context, divider);
		DivTableRow row = new DivTableRow(context, (android.graphics.drawable.Drawable) null);
		for (int i = 0; i < 3; i++) {
			row.addView(new View(context), new TableRow.LayoutParams(40, 20));
		}
		table.addView(row);
		table.setDrawDivs(drawDivs);
		table.setDrawLastDiv(drawLastDiv);
		table.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		table.layout(0, 0, 300, 50);
		drawn.clear();
		table.draw(new Canvas(Bitmap.createBitmap(300, 50, Bitmap.Config.ARGB_8888)));
		return new ArrayList<>(drawn);
	}

	@Test
	public void dividersSitCentredOnCellEdgesAndTheLastStaysInsideItsCell() {
		assertEquals(List.of(new Rect(37, 0, 43, 50), new Rect(77, 0, 83, 50)), draw(true, false));
		assertEquals(List.of(new Rect(37, 0, 43, 50), new Rect(77, 0, 83, 50), new Rect(114, 0, 120, 50)), draw(true, true));
		assertEquals(List.of(), draw(false, true));
	}
}

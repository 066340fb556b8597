package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.lanvobex.audioplayer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A single-line FastTextView whose text is wider than it draws what fits and, with ellipsize end
 * (3), an ellipsis after it inside its width; without ellipsize the line is only cut. A text appearance gives its colour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
public class FastTextViewEllipsisTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Paint measure = new Paint();

	/** What the view draws: each text run and where it starts. */
	private List<String> draw(String ellipsize) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.singleLine, "true")
				.addAttribute(R.attr.text, "A title far too long for its row");
		if (ellipsize != null) attrs.addAttribute(R.attr.ellipsize, ellipsize);
		FastTextView view = new FastTextView(context, attrs.build());
		view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, 120, view.getMeasuredHeight());
		List<String> drawn = new ArrayList<>();
		view.draw(new Canvas(Bitmap.createBitmap(120, Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
				measure.set(paint);
				drawn.add(new String(text, index, count) + "@" + Math.round(x));
			}

			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				measure.set(paint);
				drawn.add(text.substring(start, end) + "@" + Math.round(x));
			}
		});
		return drawn;
	}

	@Test
	public void endEllipsisFollowsTheTextThatFitsWithinTheWidth() {
		List<String> drawn = draw("3");
		assertEquals(drawn.toString(), 2, drawn.size());
		String shown = drawn.get(0).substring(0, drawn.get(0).indexOf('@'));
		assertTrue(shown, "A title far too long for its row".startsWith(shown) && shown.length() < 32);
		String ellipsis = drawn.get(1);
		assertTrue(ellipsis, ellipsis.startsWith("\u2026@"));
		int at = Integer.parseInt(ellipsis.substring(2));
		assertTrue(at >= measure.measureText(shown.trim()) - 1);
		assertTrue(at + measure.measureText("\u2026") <= 121);
	}

	/** A text appearance (android:textAppearance) gives the view its colour and size, read through styleable aA */
	@Test
	public void aTextAppearanceGivesItsColourAndSize() {
		FastTextView view = new FastTextView(context, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.textAppearance, "@style/AccentedText").addAttribute(R.attr.text, "Accent").build());
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, 200, view.getMeasuredHeight());
		List<Paint> drawn = new ArrayList<>();
		view.draw(new Canvas(Bitmap.createBitmap(200, Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
				drawn.add(new Paint(paint));
			}

			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				drawn.add(new Paint(paint));
			}
		});
		assertEquals(Integer.toHexString(drawn.get(0).getColor()), 0xFF4FC3F7, drawn.get(0).getColor());
		assertEquals(14 * context.getResources().getDisplayMetrics().scaledDensity, drawn.get(0).getTextSize(), 0.5f); // Body2's size
	}

	@Test
	public void withoutEllipsizeTheLineIsOnlyCut() {
		List<String> drawn = draw(null);
		assertEquals(1, drawn.size());
		assertTrue(drawn.get(0), !drawn.get(0).contains("\u2026"));
	}

	@Test
	public void aViewDisabledInItsLayoutStaysVisible() {
		FastTextView view = new FastTextView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.enabled, "false").build());
		assertTrue(!view.isEnabled() && view.getAlpha() == 1f);
	}
}

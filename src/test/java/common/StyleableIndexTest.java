package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** DSPInfoHelper, VisPanelFrame and ButtonPref read their attributes by position: each attribute stands where they read it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StyleableIndexTest {
	@Test
	public void attributesStandAtThePositionsTheirReadersUse() {
		final Context context = RuntimeEnvironment.getApplication();
		final AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dspInfoTextSize, "12px")
				.addAttribute(R.attr.dspInfoGapSize, "5px")
				.addAttribute(R.attr.visPanelThumbHeight, "40px")
				.addAttribute(R.attr.buttonPrefVisible, "true")
				.build();
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.DSP_INFO);
		assertEquals(12, a.getDimensionPixelSize(15, 0));
		assertEquals(5, a.getDimensionPixelSize(10, 8));
		a.recycle();
		a = context.obtainStyledAttributes(attrs, StyleableAttrs.VIS_PANEL_FRAME);
		assertEquals(40, a.getDimensionPixelSize(1, 100));
		assertEquals(100, a.getDimensionPixelSize(0, 100));
		a.recycle();
		a = context.obtainStyledAttributes(attrs, StyleableAttrs.ButtonPref);
		assertTrue(a.getBoolean(2, false));
		a.recycle();
	}
}

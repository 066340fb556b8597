package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.widgetpackcommon.Widget4x2Configure;
import com.lanvobex.audioplayer.widgetpackcommon.Widget4x2Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Screens laid out one control under the other, not piled at the top left: the licence dialog (which nothing in the
 * tree starts) and a widget's configure screen, whose page indicators draw dots, not a screen-sized circle.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {
	public static void layOut(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1080, 1920);
	}

	/** Each view starts below the bottom of the one before it */
	public static void stacked(Activity activity, int... ids) {
		int bottom = -1;
		for (int id : ids) {
			View v = activity.findViewById(id);
			int top = 0;
			for (View p = v; p != null && p != activity.getWindow().getDecorView(); p = (View) p.getParent()) top += p.getTop();
			assertTrue(activity.getResources().getResourceEntryName(id), top >= bottom && v.getHeight() > 0);
			bottom = top + v.getHeight();
		}
	}

	@Test
	public void theLicenceDialogAndAWidgetsConfigureScreenStackTheirControls() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		ExpiredActivity expired = Robolectric.buildActivity(ExpiredActivity.class, new Intent(app, ExpiredActivity.class).putExtra("ecv", true)).setup().get();
		layOut(expired);
		stacked(expired, R.id.title, R.id.text, R.id.button1, R.id.button2);

		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget4x2Provider.class, R.layout.G);
		Activity configure = Robolectric.buildActivity(Widget4x2Configure.class, new Intent(app, Widget4x2Configure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("redirect", true)).create().start().postCreate(null).resume().get();
		layOut(configure);
		stacked(configure, R.id.b, R.id.z, R.id.y, R.id.l1ll, R.id.Z, R.id.O);
		assertTrue(configure.findViewById(R.id.O).getHeight() < 100);
	}
}

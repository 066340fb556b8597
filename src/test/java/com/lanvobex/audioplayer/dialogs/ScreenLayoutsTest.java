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

	/** A finger's press of ms on the view's middle, sent to its window at the view's place (what lies over it takes it) */
	public static void press(View view, long ms) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, at[0] + view.getWidth() / 2f, ms);
	}

	public static void tap(View view) {
		press(view, 50);
	}

	/** A finger's drag along the seek bar, in its window, from its start to fraction of its width */
	public static void drag(View bar, float fraction) {
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		touch(bar.getRootView(), at[0] + 1, at[1] + bar.getHeight() / 2f, at[0] + bar.getWidth() * fraction, 100);
	}

	private static void touch(View window, float x, float y, float toX, long ms) {
		long now = android.os.SystemClock.uptimeMillis();
		window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		if (toX != x) window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + ms / 2, android.view.MotionEvent.ACTION_MOVE, toX, y, 0));
		window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + ms, android.view.MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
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

	/** The dialogs that the settings, the folder choice, the reverb presets and add-to-playlist open stand in a column, their buttons
	 * side by side below (each drawn to target/dialog-NAME.png) */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void theDialogsStackTheirControls() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		column(Robolectric.buildActivity(ChangelogActivity.class, new Intent(app, ChangelogActivity.class)).setup().get(), "changelog", R.id.title, R.id.text, R.id.accept);
		column(Robolectric.buildActivity(AutoFindDialogActivity.class, new Intent(app, AutoFindDialogActivity.class)).setup().get(), "confirm",
				R.id.title, R.id.confirm_dialog_content, R.id.btn_yes);
		column(Robolectric.buildActivity(APMUnlockDialogActivity.class, new Intent(app, APMUnlockDialogActivity.class)).setup().get(), "unlock",
				R.id.title, R.id.email, R.id.account_select, R.id.pin, R.id.ok);
		column(Robolectric.buildActivity(ReverbPresetEditActivity.class, new Intent(app, ReverbPresetEditActivity.class).putExtra("name", "Hall")
				.putExtra("nameCol", "reverb_presets.name").setData(unnamed.RestLibrary.get(app).reverbPresetProvider.getContentUri())).setup().get(), "reverb-name",
				R.id.title, R.id.name_edit, R.id.positive_btn);
		android.os.Bundle obj = new android.os.Bundle();
		obj.putParcelable("obj", new com.lanvobex.audioplayer.rest.library.UriAndIds(unnamed.RestLibrary.get(app).files.getContentUri(), new long[] {7}, null, new android.os.Bundle()));
		column(Robolectric.buildActivity(PlaylistSelectActivity.class, new Intent(app, PlaylistSelectActivity.class).putExtra("obj", obj)).setup().get(), "playlist-select",
				R.id.title, R.id.create_button);
	}

	private static void column(Activity dialog, String name, int... ids) throws Exception {
		layOut(dialog);
		stacked(dialog, ids);
		View last = dialog.findViewById(ids[ids.length - 1]);
		assertTrue(name, last.getHeight() >= 48 * dialog.getResources().getDisplayMetrics().density - 1);
		com.lanvobex.audioplayer.StartTest.writeScreen(dialog, new java.io.File("target/dialog-" + name + ".png"));
	}
}

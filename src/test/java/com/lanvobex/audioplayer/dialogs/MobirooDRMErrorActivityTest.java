package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The DRM error dialog: show() opens it with the error; its update button opens the updates page and closes it. */
@RunWith(RobolectricTestRunner.class)
public class MobirooDRMErrorActivityTest {
	@Test
	public void showOpensTheErrorAndUpdateOpensTheUpdatesPage() {
		Application app = RuntimeEnvironment.getApplication();
		MobirooDRMErrorActivity.show(app, "signature mismatch");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent started = shadowOf(app).getNextStartedActivity();
		MobirooDRMErrorActivity activity = Robolectric.buildActivity(MobirooDRMErrorActivity.class, started).setup().get();
		assertEquals(app.getString(R.string.mobirooon_drm_error_text, "signature mismatch"),
				((TextView) activity.findViewById(R.id.updates_info)).getText().toString());

		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.btn_update));
		assertEquals("https://updates.mobileplatform.solutions/sprint/", shadowOf(app).getNextStartedActivity().getDataString());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAnErrorItTellsOfACheckFailure() {
		Application app = RuntimeEnvironment.getApplication();
		MobirooDRMErrorActivity activity = Robolectric.buildActivity(MobirooDRMErrorActivity.class,
				new Intent(app, MobirooDRMErrorActivity.class)).setup().get();
		assertEquals(app.getString(R.string.mobirooon_drm_error_text, "check failure"),
				((TextView) activity.findViewById(R.id.updates_info)).getText().toString());
	}
}

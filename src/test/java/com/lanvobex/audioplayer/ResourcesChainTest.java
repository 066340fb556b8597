package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The manifest, aapt's R and the resource APK reach Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesChainTest {
	@Test
	public void appResourcesResolveThroughR() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("com.lanvobex.audioplayer", context.getPackageName());
		assertEquals(context.getString(R.string.app_name), context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
	}
}

package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import _u5c5.AppContextHolder;

/** The store's purchase return: a rstr: link opens RstrActivity, which hands it to the licence VM and closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RstrActivityTest {
	@Before
	public void clearStep() {
		AppContextHolder.lastStep = null;
	}

	@Test
	public void rstrLinkReachesTheLicenceVmAndTheActivityCloses() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rstr://purchase?order=12345")).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(RstrActivity.class.getName(), info.activityInfo.name);

		RstrActivity activity = Robolectric.buildActivity(RstrActivity.class, link).create().get();
		assertTrue(activity.isFinishing());
		assertEquals("rNI", AppContextHolder.lastStep);
	}

	@Test
	public void otherSchemesAndMissingDataAreNotHandedOn() {
		RstrActivity.handleRstrIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/rstr")));
		RstrActivity.handleRstrIntent(new Intent(Intent.ACTION_VIEW));
		RstrActivity.handleRstrIntent(null);
		assertNull(AppContextHolder.lastStep);
	}
}

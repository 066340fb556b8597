package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.uservoice.uservoicesdk.activity.PortalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings' get-support row opens the support portal in its category, with the app's facts in the portal's
 * fields; an unpaid app is reported as on trial.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportPortalTest {
	@Before
	public void prefsReady() {
		// As the application's start does once the preferences are read.
		TypedPrefs.InitGuard.markInitialized();
	}

	@Test
	public void categoryPortalOpensWithTheAppFacts() {
		final Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
		UserVoiceHelper.openCategoryPortal(settings, 50053);

		final Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(PortalActivity.class.getName(), started.getComponent().getClassName());
		final ConfigStore config = SessionManager.getInstance().getConfig(settings);
		assertEquals(50053, config.categoryId);
		assertEquals("trial", config.fields.get("app_paidstatus"));
		assertEquals("License", config.fields.get("Category"));
	}
}

package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The layouts that the preferences in the build inflate, bound through those preferences. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreferenceWidgetLayoutsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void progressPreferenceShowsItsBarOnlyWhileLoading() {
		final ProgressPreference pref = new ProgressPreference(context, null);
		final View row = pref.getView(null, new FrameLayout(context));
		final ProgressBar bar = (ProgressBar) row.findViewById(R.id.loading);
		assertEquals(View.GONE, bar.getVisibility());
		pref.setLoading(true);
		pref.getView(row, new FrameLayout(context));
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void licenseStatusPreferenceShowsOneOfItsTwoViews() {
		final LicenseStatusPreference pref = new LicenseStatusPreference(context, null);
		pref.setLicensed(true);
		final View row = pref.getView(null, new FrameLayout(context));
		assertEquals(View.VISIBLE, row.findViewById(R.id.dpi_sync).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.licensed).getVisibility());
	}

	@Test
	public void switchConfigPreferenceAddsItsConfigButtonToTheRow() {
		final View row = new SwitchConfigPreference(context, null).getView(null, new FrameLayout(context));
		assertTrue(row.findViewById(R.id.configBtn).hasOnClickListeners());
	}
}

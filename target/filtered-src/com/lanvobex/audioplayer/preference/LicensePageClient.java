package com.lanvobex.audioplayer.preference;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.NullChecks;

/**
 * Only asserts that page-finished arrives on the main thread; it does nothing else.
 */
final class LicensePageClient extends WebViewClient {
	final SettingsLicenseActivity activity;

	LicensePageClient(SettingsLicenseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		NullChecks.checkMainThread();
	}
}

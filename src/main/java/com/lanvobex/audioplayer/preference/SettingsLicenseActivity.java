/*
 * Shows a bundled license text as HTML in a WebView, themed like the settings screens. onCreate
 * starts a thread that reads the raw resource through readLicenseText, then posts back to the
 * main-thread handler, which loads the text into the WebView and attaches a LicensePageClient.
 */
package com.lanvobex.audioplayer.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsLicenseActivity extends Activity {
	WebView webView;
	private int themeId;
	Handler uiHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the views are inflated with
		// it.
		themeId = SettingsActivity.getSettingsThemeResId();
		setTheme(themeId);
		super.onCreate(savedInstanceState);
		setTitle(2131231177);
		setContentView(2130968627);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(2131559032);

		final Thread t = new Thread(new Runnable() {

			@Override
			public final void run() {
				final CharSequence text = readLicenseText(SettingsLicenseActivity.this);
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						// Both calls run through uiHandler because a WebView may only be used on
						// the main thread.
						webView.loadDataWithBaseURL(null, String.valueOf(text), "text/html", "utf-8", null);
						webView.setWebViewClient(new LicensePageClient(SettingsLicenseActivity.this));
					}

				});
			}
		});
		t.start();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// The up arrow just finishes this activity.
		if (itemId == android.R.id.home) {
			finish();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the resource line by line and appends '\n' after each, so lines "a" and "b" give
	 * "a\nb\n"; an IOException yields an empty string, and the reader is closed either way.
	 */
	static CharSequence readLicenseText(final Context context) {
		BufferedReader reader = null;

		try {
			final Resources r = context.getResources();
			reader = new BufferedReader(new InputStreamReader(r.openRawResource(2131165185)));
			final StringBuilder sb = new StringBuilder();
			String str;
			while ((str = reader.readLine()) != null) {
				sb.append(str).append('\n');
			}
			return sb;
		} catch (IOException e) {
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
		}
		return "";
	}
}

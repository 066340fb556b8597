package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help screen opens the address it is given in its web view. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	@Test
	public void opensTheGivenAddress() {
		String url = "https://help.example.org/help/en/EqActivity";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("url", url);
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

		assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.helpWebView)).getLastLoadedUrl());
	}
}

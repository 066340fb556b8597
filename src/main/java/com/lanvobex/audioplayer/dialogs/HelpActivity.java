/*
 * Shows a help page in a dialog-styled activity. show() builds a language-specific URL from a
 * class's simple name and starts the activity with it as the "url" extra, and onCreate loads it
 * into a JavaScript-enabled WebView. The nested client keeps link navigation in that view and
 * hides the loading overlay once a page finishes or fails. Pages can call closeHelp() through the
 * registered bridge to finish the activity.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import common.PlayerPrefs;
import support.ActivityHelper;

public class HelpActivity extends BaseDialogActivity {
	private HelpWebViewClient webViewClient;

	private WebView webView;
	private View loadingView;
	private JsHelper jsHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.init(this);
		setContentView(R.layout.help_dialog);
		// Outside the tablet layout, the dialog window is stretched to the full screen width.
		if (!PlayerPrefs.tabletLayout.getValue()) {
			getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		}

		loadingView = findViewById(R.id.loadingView);
		WebView webView = (WebView) findViewById(R.id.helpWebView);
		webViewClient = new HelpWebViewClient();
		webView.setWebViewClient(webViewClient);
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ws.setDisplayZoomControls(false);
			getResources().getDisplayMetrics();
			ws.setDefaultFontSize(32);
		}
		ws.setBuiltInZoomControls(true);
		jsHelper = new JsHelper();
		// Page scripts reach JsHelper under this name; on API 17 and later only
		// @JavascriptInterface methods are callable.
		webView.addJavascriptInterface(jsHelper, "__powerAmpHost");

		this.webView = webView;
		String url = getIntent().getStringExtra("url");
		// Without the extra nothing is loaded and the loading view stays visible.
		if (url != null) {
			webView.setBackgroundColor(0xd5080808);
			webView.loadUrl(url);
		}
	}

	@Override
	public void onDestroy() {
		jsHelper = null;
		WebView webView = (WebView) findViewById(R.id.helpWebView);
		webView.destroy();
		webViewClient = null;
		super.onDestroy();
	}

	public static void show(Context context, Class<?> clazz) {
		final String lang = context.getString(R.string.language);
		// For example, language "en" and class PlayerActivity give the decoded prefix followed by
		// "help/en/PlayerActivity".
		String url = new String(Application.decode(Application.helpKey)) + "help/" + lang + "/" + clazz.getSimpleName();
		Intent intent = new Intent(context, HelpActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	private final class HelpWebViewClient extends WebViewClient {
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The overlay is hidden one second after the page finishes.
			loadingView.postDelayed(new Runnable() {
				@Override
				public final void run() {
					if (loadingView != null) loadingView.setVisibility(View.GONE);
				}
			}, 1000);
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			loadingView.setVisibility(View.GONE);
			// A failed load swaps the translucent dark background for opaque white.
			webView.setBackgroundColor(0xffffffff);
		}
	}

	private class JsHelper {
		@JavascriptInterface
		public void closeHelp() {
			// JavaScript bridge calls arrive on a WebView background thread, not the UI thread.
			finish();
		}
	}
}

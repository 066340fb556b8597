/*
 * Displays help pages from the app's website in a JavaScript-enabled WebView and exposes a
 * closeHelp hook so page script can close the activity. start() builds the URL from the site base,
 * the help_url string and the caller's class name. onCreate loads it only if its scheme and host
 * match the site. The web client keeps matching links in the view and sends others to an external
 * viewer, and hides the progress view a second after a page finishes, or at once on a load error.
 */
package com.lanvobex.audioplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvobex.audioplayer.widget.ThemeUtils;

public class HelpActivity extends Activity
	{
	private WebView webView;

	private View progressView;

	private JsHelper jsHelper;

	private HelpWebViewClient webClient;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		setContentView(R.layout.activity_help);

		progressView = findViewById(R.id.progress);
		final WebView view = (WebView)findViewById(R.id.web_view);
		
		webClient = new HelpWebViewClient();
		view.setWebViewClient(webClient);
		
		final WebSettings settings = view.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setPluginsEnabled(false);
		
		jsHelper = new JsHelper();
		// Page script calls closeHelp() on the object registered under this name; only methods
		// annotated @JavascriptInterface are reachable from script.
		view.addJavascriptInterface( jsHelper, "__powerAmpHost");
		
		this.webView = view;

		final Intent intent = getIntent();
		final String url = intent.getStringExtra("url");
		// A missing or off-site URL leaves the WebView empty with the progress view still shown.
		if( url != null && isSiteUrl(url) )
			{
			view.setBackgroundColor(0xd5080808);
			view.loadUrl(url);
			}
		}

	@Override
	protected void onDestroy()
		{
		jsHelper = null;
		((WebView)findViewById(R.id.web_view)).destroy();
		webClient = null;
		super.onDestroy();
		}

	public static void start(final Context context, final Class cls)
		{
		final String action = context.getString(R.string.help_url);
		final String host = new String(Application.decode(Application.SITE_URL));

		// For a caller class named SettingsActivity this gives the site base + "help/" + the
		// help_url string + "/SettingsActivity".
		final String url = host + "help/" + action + "/" + cls.getSimpleName();
		final Intent intent = new Intent(context, HelpActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
		}

	private static boolean isSiteUrl(final String url)
		{
		final Uri site = Uri.parse(new String(Application.decode(Application.SITE_URL)));
		final Uri target = Uri.parse(url);
		// Both parts of the site URL must be present, and they are compared case-insensitively;
		// path and port are ignored, so any page on that host passes.
		return site.getScheme() != null && site.getHost() != null
				&& site.getScheme().equalsIgnoreCase(target.getScheme())
				&& site.getHost().equalsIgnoreCase(target.getHost());
		}
	
	private class JsHelper
		{
		@JavascriptInterface
		public void closeHelp()
			{
			finish();
			}
		}
	
	private final class HelpWebViewClient extends WebViewClient
		{
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
			{
			if( isSiteUrl(url) )
				{
				view.loadUrl(url);
				}
			else
				{
				try
					{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				catch( ActivityNotFoundException e )
					{
					}
				}
			// Returning true tells the WebView the URL was handled here. On-site links are loaded
			// explicitly, others go to any app that handles ACTION_VIEW, and if no app does, the
			// exception is swallowed and the tap does nothing.
			return true;
			}

		@Override
		public void onPageFinished(final WebView view, final String url)
			{
			super.onPageFinished(view, url);
			// The progress view is hidden one second after each page finishes loading.
			progressView.postDelayed(new Runnable()
				{
				@Override
				public void run()
					{
					if( progressView != null )
						{
						progressView.setVisibility(View.GONE);
						}
					}
				}, 1000);
			}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
			progressView.setVisibility(View.GONE);
			// On error, the translucent dark background set before loading is replaced with opaque
			// white.
			webView.setBackgroundColor(0xffffffff);
			}
		}
	}

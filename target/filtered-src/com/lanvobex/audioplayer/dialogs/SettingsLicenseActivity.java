package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanvobex.audioplayer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Hidden activity that reads the license HTML on a worker thread and shows it in a WebView dialog.
 * It finishes when that dialog is dismissed or loading fails.
 */
public class SettingsLicenseActivity extends Activity
{
	private Handler messageHandler = null;
	private WebView webView = null;
	ProgressDialog progressDialog = null;
	AlertDialog licenseDialog = null;

	/**
	 * Each line is returned followed by '\n'. A read error yields "", which the loader treats the
	 * same as an empty resource.
	 */
	private static CharSequence readLicenseText(final Context ctx)
	{
		BufferedReader in = null;
		CharSequence htmlStr = "";
		try
		{
			in = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.licenses)));
			String line;
			final StringBuilder buffer = new StringBuilder();
			htmlStr = buffer;
			while((line = in.readLine()) != null)
				buffer.append(line).append('\n');
		}
		catch(IOException e)
		{
			htmlStr = "";
		}
		finally
		{
			try
			{
				in.close();
			}
			catch(IOException e)
			{
			}
		}
		return htmlStr;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only the dialogs are visible; the activity window stays hidden.
		setVisible(false);

		webView = new WebView(this);
		// Created on the main thread, so handleMessage runs there and can touch the dialogs.
		messageHandler = new Handler()
		{
			@Override
			public final void handleMessage(final Message msg)
			{
				super.handleMessage(msg);
				// what 0 carries the HTML in obj. Any other value (the loader sends 3) means the
				// text was empty.
				if(msg.what == 0)
				{
					final String html = (String)msg.obj;

					final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsLicenseActivity.this);
					builder.setCancelable(true).setView(webView).setTitle(R.string.licenses);

					licenseDialog = builder.create();
					licenseDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public final void onDismiss(DialogInterface dialog)
						{
							finish();
						}
					});

					webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

					// Show the dialog once the page is rendered
					webView.setWebViewClient(new WebViewClient()
					{
						@Override
						public final void onPageFinished(final WebView view, final String url)
						{
							try
							{
								progressDialog.dismiss();
								licenseDialog.show();
							}
							catch(Exception e)
							{
								Log.e("SettingsLicenseActivity", "", e);
							}
						}
					});

					webView = null;
				}
				else
				{
					progressDialog.dismiss();
					progressDialog = null;
					Toast.makeText(SettingsLicenseActivity.this, "Can't load licenses", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		};

		// Indeterminate and not cancelable, so the spinner stays up until the page has rendered or
		// loading fails.
		final ProgressDialog progress = ProgressDialog.show(SettingsLicenseActivity.this, getText(R.string.licenses), getText(R.string.loading), true, false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog = progress;
		new Thread(new LicenseLoader(messageHandler)).start();
	}

	@Override
	protected void onDestroy()
	{
		// Dismissed before super.onDestroy so no dialog window outlives the activity.
		if(licenseDialog != null && licenseDialog.isShowing())
		{
			licenseDialog.dismiss();
		}
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private final class LicenseLoader implements Runnable
	{
		private Handler handler;

		public LicenseLoader(final Handler handler)
		{
			this.handler = handler;
		}

		@Override
		public final void run()
		{
			int what = 0;
			// Runs on the worker thread; the result only reaches the UI through the handler.
			final CharSequence s = readLicenseText(SettingsLicenseActivity.this);
			if(TextUtils.isEmpty(s))
			{
				Log.e("SettingsLicenseActivity", "License HTML is empty");
				what = 3;
			}
			final Message msg = handler.obtainMessage(what, null);
			// obj is set only on success, and handleMessage casts it to String.
			if(what == 0) msg.obj = s.toString();
			handler.sendMessage(msg);
		}
	}
}

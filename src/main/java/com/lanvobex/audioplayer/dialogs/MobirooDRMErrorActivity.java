/*
 * Shows an error dialog whose text includes the message from the "e" extra, or "check failure"
 * when that extra is empty. The static show method waits 100 ms on the main handler, then starts
 * this activity in a new task, reusing an instance already at the top. The close button collapses
 * the dialog. The update button opens a web page through ACTION_VIEW and then collapses the dialog
 * even if nothing could open it.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastButton;

import proguard.annotation.Keep;

import unnamed.AppUtils;

@Deprecated
@Keep
public class MobirooDRMErrorActivity extends BaseDialogActivity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent srcIntent = getIntent();
		final String data = srcIntent.getStringExtra("e");
		// TextUtils.isEmpty covers both a missing extra and an empty string.
		final String error = TextUtils.isEmpty(data) ? "check failure" : data;
		final View root = findViewById(R.id.root);

		final LayoutInflater li = getLayoutInflater();
		final TextView tv = (TextView)findViewById(R.id.updates_info);

		setTitle(R.string.mobirooon_drm_error_title);
		tv.setText(getString(R.string.mobirooon_drm_error_text, error));

		FastButton closeButton = (FastButton)findViewById(R.id.btn_close);
		FastButton retryButton = (FastButton)findViewById(R.id.btn_retry);
		FastButton updateButton = (FastButton)findViewById(R.id.btn_update);

		// Only the close and update buttons are offered.
		retryButton.setVisibility(View.GONE);
		closeButton.setText(getString(R.string.close));
		closeButton.setOnClickListener(new View.OnClickListener() { @Override public final void onClick(final View view) {
			collapseDialog();
		}});

		updateButton.setVisibility(View.VISIBLE);
		updateButton.setText(R.string.check_for_updates);
		updateButton.setOnClickListener(new View.OnClickListener() { @Override public final void onClick(final View view) {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://updates.mobileplatform.solutions/sprint/"));
			// If no app can open the address, the error is logged and the dialog still collapses.
			try {
				startActivity(intent);
			} catch (Exception e) {
				Log.e("MobirooDRMErrorActivity", "", e);
			}
			collapseDialog();
		}});
	}

	/**
	 * NEW_TASK lets a non-activity context start the dialog, and SINGLE_TOP with CLEAR_TOP reuses
	 * an instance at the top instead of stacking another. The runnable holds the context until it
	 * runs.
	 */
	@Keep
	public static void show(final Context context, final String errorMessage) {
		AppUtils.mainHandler.postDelayed(new Runnable() {
			@Override public final void run() {
				final Intent i = new Intent(context, MobirooDRMErrorActivity.class);
				i.addFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				);
				i.putExtra("e", errorMessage);
				context.startActivity(i);
			}}, 100L);
	}
}

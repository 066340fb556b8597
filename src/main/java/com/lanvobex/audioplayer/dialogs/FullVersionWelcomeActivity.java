package com.lanvobex.audioplayer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;

/**
 * Full version welcome activity.
 */
public class FullVersionWelcomeActivity extends StandardDialogActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setDialogLayout();
		super.onCreate(savedInstanceState);

		ViewGroup content = (ViewGroup) findViewById(R.id.content);
		getLayoutInflater().inflate(R.layout.message, content);

		setTitle(R.string.thanks);
		TextView textView = (TextView)findViewById(R.id.title);
		textView.setText(R.string.message_thanks_full_version);

		textView = (TextView)findViewById(R.id.message);
		textView.setVisibility(View.GONE);

		// Only the OK button is shown, and it just closes the dialog.
		Button button0 = (Button)findViewById(R.id.button0);
		button0.setVisibility(View.VISIBLE);
		button0.setText(R.string.ok);
		button0.setOnClickListener(this);

		Button button1 = (Button)findViewById(R.id.button1);
		button1.setVisibility(View.GONE);

		Button button2 = (Button)findViewById(R.id.button2);
		button2.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.button0:
			finish();
			break;
		}
	}

	public static final void showIfNeeded(Context context){
		showIfNeeded(context, false);
	}

	/** Triggers launching the full version Welcome activity if the full Welcome flag is up or if forced. */
	public static final void showIfNeeded(final Context context, final boolean force){
		if(!force && !Application.O) {
			return; // Welcome activity is not needed
		}

		Handler handler = Application.getInstance().getHandler();
		if(handler == null) {
			return; // the application is gone, at least the main looper
		}
		// Launch after a short delay via the application handler
		handler.postDelayed(new Runnable(){
			@Override
			public final void run() {
				// Checked again because the flag may have been cleared during the 500 ms delay. If
				// two calls are pending, the first run clears it and the second returns, so only
				// one welcome is launched unless forced.
				if(!force && !Application.O) {
					return; // Welcome activity is not needed
				}
				Application.O = false;
				Application.K = false;
				final Intent intent = new Intent(context, FullVersionWelcomeActivity.class);
				// NEW_TASK is required because the context may not be an Activity. SINGLE_TOP
				// keeps a second instance from stacking on one already on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);

				Application.getInstance().getPreferences().edit().putBoolean("paid_welcome_shown", true).commit(); // Saving even if force
			}
		}, 500);
	}
}

/*
 * Exit-only error dialog for the case where the native libraries did not load or the app state is
 * -1; startIfNeeded opens it at most once per process.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import common.AppState;
import com.lanvobex.audioplayer.R;

public class FailedLibActivity extends StandardDialogActivity implements View.OnClickListener {

	/**
	 * Set by startIfNeeded and never cleared here, so later calls do nothing for the rest of the
	 * process.
	 */
	private static boolean launched;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflateContent(R.layout.dialog_yesno);
		setTitle(R.string.dialog_failedlib_title);

		int textId = !AppState.libsLoaded()
				? (AppState.libsLoaded() ? 2131231742 : 2131231743)
				: 2131231534;
		TextView text = (TextView)findViewById(R.id.text);
		text.setText(textId);
		Button button = (Button)findViewById(R.id.btn1);
		if (button != null) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);
			button.setText(R.string.exit);
		}
			hideButton(R.id.btn2);
			hideButton(R.id.btn3);
	}

	@Override
	protected final void onPrepareContent() {
		// stub
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	public static final void start(Context context) {
		// NEW_TASK is needed when the context is not an Activity.
		context.startActivity(new Intent(context, FailedLibActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static final void startIfNeeded(Context context) {
		if (!launched) {
			if (!AppState.libsLoaded() || AppState.state == -1) {
				launched = true;
				start(context);
			}
		}
	}
}

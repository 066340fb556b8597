/*
 * Inflates the layout whose resource id arrives in the "arg1" extra into the mainProgress
 * container. An id of 0 closes the activity at once, and a RuntimeException while inflating is
 * passed to handleThemeFailure before the activity finishes.
 */
package com.lanvobex.audioplayer.dialogs;

import android.os.Bundle;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastLayout;

/**
 * Shows a dialog whose layout resource id is passed as "arg1".
 */
public class DialogActivity extends BaseDialogActivity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int resId = getIntent().getIntExtra("arg1", 0);

		if( resId == 0 ) {
			finish();
		} else {
			getIntent().getIntExtra("arg2", 0);

			final FastLayout mainLayout = findViewById(R.id.mainProgress);
			try {
				getLayoutInflater().inflate(resId, mainLayout);
			} catch (RuntimeException e) {
				handleThemeFailure(e, this);
				finish();

			}

		}

	}

	@Override protected final void getLockScreen() {
		super.getLockScreen();
	}
}

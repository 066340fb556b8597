package com.lanvobex.audioplayer.dialogs;

import android.os.Bundle;
import android.view.View;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.FastTextView;

/**
 * Dialog with a title and one Close button. The second and third buttons are hidden.
 */
public class MediaRouteChooserActivity extends BaseDialogActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No views are set up when the base onCreate already finished the activity.
		if(isFinishing()) return;

		setTitle(R.string.mr_chooser_title);

		FastTextView close = (FastTextView)findViewById(R.id.button1);
		close.setOnClickListener(this);
		close.setTextResource(R.string.close);
		View button2 = findViewById(R.id.button2);
		button2.setVisibility(View.GONE);
		View button3 = findViewById(R.id.button3);
		button3.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button1: {
				DialogBehavior behavior = DialogBehavior.requireBehavior(this);
				// Only button1 is handled, and it dismisses the dialog.
				behavior.dismissDialog(false, true);
				break;
			}
		}
	}
}

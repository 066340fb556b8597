/*
 * Shows the first support dialog inside the shared base dialog layout, with a clickable info text
 * and two buttons. Send opens SupportSendMessageActivity and closes this one; cancel only closes
 * it.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

/**
 * Initial support dialog: send opens the message dialog, cancel closes.
 */
public class SupportDialogActivity extends BaseDialogActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.base_dialog);
		
		final ViewGroup cf_container = (ViewGroup)findViewById(R.id.base_dialog_content);
		// Support content goes into the base layout's content container, so setContentView must
		// run first.
		getLayoutInflater().inflate(R.layout.dialog_poweramp_support_initial, cf_container);

		TextView cf_title = (TextView)findViewById(R.id.base_dialog_title_text);
		cf_title.setText(R.string.dialog_poweramp_support);
		
		Button cf_button1 = (Button)findViewById(R.id.base_dialog_button1);
		Button cf_button2 = (Button)findViewById(R.id.base_dialog_button2);
		
		TextView cf_text = (TextView)findViewById(R.id.base_dialog_info_text);
		// Without a LinkMovementMethod, links in the info text would show but not react to taps.
		cf_text.setMovementMethod(LinkMovementMethod.getInstance());

		cf_button1.setText(R.string.base_send);
		cf_button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				final Intent cf_intent = new Intent(getApplicationContext(), SupportSendMessageActivity.class);
				startActivity(cf_intent);
				// Closing here keeps this dialog from sitting behind the message dialog in the
				// back stack.
				finish();
			}
		});
		
		
		cf_button2.setText(R.string.base_cancel);
		cf_button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
	}
	
	
}

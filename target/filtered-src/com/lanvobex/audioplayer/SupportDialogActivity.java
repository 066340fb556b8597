package com.lanvobex.audioplayer;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class SupportDialogActivity extends BaseDialogActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);

		ViewGroup content = (ViewGroup)findViewById(R.id.content);
		// Inflates the support body into the generic dialog's content container, so line1 can be
		// found only after this call.
		getLayoutInflater().inflate(R.layout.dialog_support, content);
		
		((TextView)findViewById(R.id.title)).setText(R.string.get_support);

		Button button1 = (Button)findViewById(R.id.button1);
		Button button3 = (Button)findViewById(R.id.button3);

		((TextView)findViewById(R.id.line1)).setMovementMethod(LinkMovementMethod.getInstance());
		
		button1.setText(R.string.send_message);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This dialog finishes after opening the send-message screen, so closing that
				// screen does not return here.
				startActivity(new Intent(getApplicationContext(), SupportSendMessageActivity.class));
				finish();
			}
		});
		button3.setText(R.string.close);

		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

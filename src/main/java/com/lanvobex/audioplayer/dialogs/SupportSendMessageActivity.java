/*
 * Collects a support request and hands it to an email app. A spinner picks the request type, which
 * sets mSupportType, switches which input sections show and changes the rule for enabling send.
 * Both text fields re-check that rule on each edit through a shared TextWatcher. Send builds a
 * plain-text body from the user's input plus device and build details, then opens a chooser and
 * closes the dialog.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.AppInfo;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.data.DeviceInfo;
import com.lanvobex.audioplayer.preference.TypedPrefs;

public class SupportSendMessageActivity extends BaseDialogActivity {
		
	private Button mButton1;
	
	private EditText mMessage;
	private EditText mOrder;
	
	// Support: 0 (feature request), 1 (bug), 2 (License)
	private int mSupportType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.base_dialog);
		
		final ViewGroup cf_container = (ViewGroup)findViewById(R.id.base_dialog_content);
		getLayoutInflater().inflate(R.layout.dialog_poweramp_support, cf_container);

		TextView cf_title = (TextView)findViewById(R.id.base_dialog_title_text);
		cf_title.setText(R.string.dialog_poweramp_support);
		
		mButton1 = (Button)findViewById(R.id.base_dialog_button1);
		Button cf_button2 = (Button)findViewById(R.id.base_dialog_button2);
		
		Spinner cf_spinner = (Spinner)findViewById(R.id.support_spinner);
		ArrayAdapter<CharSequence> cf_adapter = ArrayAdapter.createFromResource(this, R.array.poweramp_support_entries, android.R.layout.simple_spinner_item);
		cf_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cf_spinner.setAdapter(cf_adapter);
		
		cf_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			 	final View layout1 = findViewById(R.id.support_layout1);
				final View layout2 = findViewById(R.id.support_layout2);
				final TextView text = (TextView)findViewById(R.id.support_text);
				// Feature request shows layout2, bug hides both sections, and license shows
				// layout1 and moves focus to the order field.
				switch (position) {
					case 0:
						layout1.setVisibility(View.GONE);
						layout2.setVisibility(View.VISIBLE);
						text.setText(R.string.support_message_text22);
						break;
					case 1:
    					layout1.setVisibility(View.GONE);
						layout2.setVisibility(View.GONE);
						text.setText(R.string.support_message_text22);
						break;
					case 2:
			     		layout1.setVisibility(View.VISIBLE);
						layout2.setVisibility(View.GONE);
						text.setText(R.string.support_message_text21);
						
						mOrder.requestFocus();
						break;
					default:
						// Any other position leaves mSupportType and the button state unchanged.
						return;
				}
				mSupportType = position;
				updateSendButton();
			}
			
			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
				// Skip
			}
		});

		mButton1.setText(R.string.base_send);
		mButton1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The body is built fresh on each press, so it holds the field contents at the
				// moment of sending.
				final StringBuilder msg = new StringBuilder();
				// The body begins with the user's message, e.g. "Message: app crashes" followed by
				// a blank line.
				msg.append("Message: ").append(mMessage.getText().toString()).append("\n\n");
				
				String subject;
				switch (mSupportType) {
					case 0:
						subject = "Poweramp Feature Request";
						break;

					case 1:
						subject = "Poweramp Bug";
						break;

					case 2:
						// License requests also report the stored last error under key lerr_m, or
						// "unknown" when none is stored, plus the order text.
						final String last_error = ((android.content.SharedPreferences)getApplication().getSystemService("__prefs")).getString("lerr_m", "unknown");
						subject = "Poweramp License Issue";
						msg.append("Cause: ").append(last_error).append("\n");
						msg.append("Order: ").append(mOrder.getText());
						break;

					default:
						// An unknown type sends nothing and just closes.
						finish();
						return;
				}
				final Context cf_context = getApplicationContext();
				final Intent intent = new Intent(Intent.ACTION_SEND);
				msg.append("\n=========================\n");
				DeviceInfo.appendDeviceInfo(cf_context, msg);
				msg.append("\n");
				msg.append("Version Sign: ").append(AppInfo.getVersionSign(cf_context)).append("\n");
				// The theme id is written in hex, e.g. 255 becomes "ff", followed by the theme
				// package or an empty string.
				msg.append("Skin: ").append(Integer.toHexString(TypedPrefs.theme_id)).append(" ").append(
						TextUtils.isEmpty(TypedPrefs.theme_pak) ? "" : TypedPrefs.theme_pak).append("\n");
				msg.append("Phone Model: ").append(android.os.Build.MODEL).append("\n");
				msg.append("Product: ").append(android.os.Build.PRODUCT).append("\n");
				msg.append("Manufacturer: ").append(android.os.Build.MANUFACTURER).append("\n");
				msg.append("Board: ").append(android.os.Build.BOARD).append("\n");
				msg.append("Device: ").append(android.os.Build.DEVICE).append("\n");
				msg.append("Display: ").append(android.os.Build.DISPLAY).append("\n");
				msg.append("Android: ").append(android.os.Build.VERSION.RELEASE).append("\n");
				msg.append("Android Build ID: ").append(android.os.Build.ID).append("\n");
				msg.append("Fingerprint: ").append(android.os.Build.FINGERPRINT).append("\n");
				
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
					cf_context.getString(R.string.support_email)
				});
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, msg.toString());

				// The email MIME type steers the chooser toward mail apps.
				intent.setType("message/rfc822");
				// NEW_TASK is needed because the chooser is started from the application context,
				// not from this activity.
				cf_context.startActivity(Intent.createChooser(intent, "Title:").
						         addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
		
		mMessage = (EditText)findViewById(R.id.dialog_from);
		mMessage.addTextChangedListener(mTextWatcher);

		mOrder = (EditText)findViewById(R.id.value3_edittext);
		mOrder.addTextChangedListener(mTextWatcher);
		
    	// Runs after mMessage and mOrder are assigned, because the selection listener and
    	// updateSendButton read them; the caller may preselect a type through the "type" extra,
    	// default 0.
    	cf_spinner.setSelection(getIntent().getIntExtra("type", 0));
	}
	
	/**
	 * Shared by both text fields; any edit re-evaluates the send button.
	 */
	final TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			updateSendButton();
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
		}
	};
		
	/**
	 * Enables send only when the field that matters for the current type is long enough: for
	 * license requests the order needs at least 6 characters, otherwise the message needs at least
	 * 10, so a 9-character message keeps the button disabled.
	 */
	private void updateSendButton() {
		if (mSupportType == 2) {
			mButton1.setEnabled(mOrder.getText().length() >= 6);			
		} else {
			mButton1.setEnabled(mMessage.getText().length() >= 10);
		}
	}

}

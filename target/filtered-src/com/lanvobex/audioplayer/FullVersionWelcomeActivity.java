package com.lanvobex.audioplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FullVersionWelcomeActivity extends BaseDialogActivity implements android.view.View.OnClickListener
	{
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog);
		
		ViewGroup contentHolder = (ViewGroup)findViewById(R.id.content);
		getLayoutInflater().inflate(R.layout.dialog_content_welcome, contentHolder);
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.paid_welcome_title);

		TextView text = (TextView)findViewById(R.id.line1);
		text.setText(R.string.paid_welcome_line1);

		text = (TextView)findViewById(R.id.message);
		text.setText(R.string.paid_welcome_msg);
		
		Button b = (Button)findViewById(R.id.button1);
		b.setVisibility(View.VISIBLE);
		b.setText(R.string.OK);
		b.setOnClickListener(this);
		b = (Button)findViewById(R.id.button2);
		// Only the OK button is used, so the other two are hidden.
		b.setVisibility(View.GONE);
		b = (Button)findViewById(R.id.button3);
		b.setVisibility(View.GONE);
		}
	
	@Override
	public void onClick(View v)
		{
		switch(v.getId())
			{
			case R.id.button1:
				finish();
				break;
			}
		}
	
	/**
	 * Shows the welcome at most once. The static flag is cleared and "paid_welcome_shown" is
	 * persisted before starting the screen. commit() writes synchronously, so the flag is stored
	 * before the activity launches.
	 */
	public static final void showWelcomeOnce(Context context, SharedPreferences sharedPreferences)
		{
		if( Application.showPaidWelcome )
			{
			Application.showPaidWelcome = false;
			sharedPreferences.edit().putBoolean("paid_welcome_shown", true).commit();
			final Intent intent = new Intent(context, FullVersionWelcomeActivity.class);
			// NEW_TASK allows a non-Activity context to be passed.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			}
		}
	}

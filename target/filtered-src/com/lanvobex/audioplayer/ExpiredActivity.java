package com.lanvobex.audioplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog shown when the license has expired or cannot be verified. The KEY_CANT_VERIFY extra
 * chooses which.
 */
public class ExpiredActivity extends BaseDialogActivity
	{
	private static final String	KEY_CANT_VERIFY	= "ecv";

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog);

		final Intent intent = getIntent();
		final boolean cantVerify = intent.getBooleanExtra(KEY_CANT_VERIFY, false);
		
		final ViewGroup contentHolder = (ViewGroup)findViewById(R.id.content);
		getLayoutInflater().inflate(R.layout.dialog_expired, contentHolder);
		
		final TextView title = (TextView)findViewById(R.id.title);
		final Button button1 = (Button)findViewById(R.id.button1);
		final Button button2 = (Button)findViewById(R.id.button2);
		final Button button3 = (Button)findViewById(R.id.button3);
		final TextView line1 = (TextView)findViewById(R.id.line1);
		
		if(cantVerify) 
			{
			title.setText(R.string.poweramp_cant_verify);
			// The stored error text is HTML-escaped before going into the HTML-formatted message,
			// so it shows as plain text. It falls back to "unknown" when nothing is stored.
			line1.setText(Html.fromHtml(getString(R.string.power_cant_verify_message, 
					TextUtils.htmlEncode(Application.getInstance().getLicensePrefs().getString("lerr_m", "unknown")))));
			button1.setText(R.string.close);
			button1.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					finish();
					}
				});
			button3.setText(R.string.get_support);
			button3.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					// Opens the support form with type 2 and closes this dialog.
					startActivity((new Intent(getApplicationContext(), SupportSendMessageActivity.class)).putExtra("type", 2));
					finish();
					}
				});
			}
		else
			{
			line1.setText(Html.fromHtml(getString(R.string.poweramp_expired_message) + "<br/><br/>" + getString(R.string.pref_buy_msg)));
			title.setText(R.string.poweramp_expired);
			button1.setText(getString(R.string.buy_on_market));
			button1.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(new String(Application.decode(Application.MARKET_URL))));
					startActivity(i);
					finish();
					}
				});
			// button2 is only shown in the expired case.
			button2.setVisibility(View.VISIBLE);
			button2.setText(R.string.site);
			button2.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://audioplayer.example/"));
					startActivity(i);
					finish();
					}
				});
			button3.setText(R.string.cancel);
			button3.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					finish();
					}
				});
			}
		// button3 is shown in both cases, with a different label and action in each.
		button3.setVisibility(View.VISIBLE);
		}
	
	public static void start(Context context, boolean cantVerify)
		{
		Intent intent = new Intent(context, ExpiredActivity.class);
		// NEW_TASK lets a non-Activity context start this. CLEAR_TOP with SINGLE_TOP reuses an
		// existing instance instead of stacking copies.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(KEY_CANT_VERIFY, cantVerify);
		context.startActivity(intent);
		}
	}

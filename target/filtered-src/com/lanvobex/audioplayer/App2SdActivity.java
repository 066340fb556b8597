package com.lanvobex.audioplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class App2SdActivity extends BaseDialogActivity implements View.OnClickListener {
	public static final String WIDGET_PACK_PACKAGE = "com.lanvobex.audioplayer.widgetpack1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		
		ViewGroup content = (ViewGroup)findViewById(R.id.content);
		getLayoutInflater().inflate(R.layout.dialog_content_welcome, content);
		
		((TextView)findViewById(R.id.title)).setText(R.string.app2sd_title);
		((TextView)findViewById(R.id.line1)).setText(R.string.app2sd_line1);
		findViewById(R.id.logo).setVisibility(View.GONE);
		((TextView)findViewById(R.id.message)).setText(R.string.app2sd_msg);
		
		Button install = (Button)findViewById(R.id.button1);
		install.setVisibility(View.VISIBLE);
		install.setText(R.string.install_now);
		install.setOnClickListener(this);
		
		Button buy = (Button)findViewById(R.id.button2);
		buy.setVisibility(View.GONE);
		
		Button later = (Button)findViewById(R.id.button3);
		later.setText(R.string.later);
		later.setOnClickListener(this);
		later.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
		// No break after startActivity: execution falls through to the button3 case, so the dialog
		// also finishes after opening the market page.
		case R.id.button1:{        // open the market page, then close the dialog
			Intent goToMarket = new Intent(Intent.ACTION_VIEW);
			goToMarket.setData(Uri.parse("market://details?id=" + WIDGET_PACK_PACKAGE));
			startActivity(goToMarket);
		}
			
		case R.id.button3:   // later
			finish();
			break;
		}
	}
	
	/**
	 * Runs at most once per process because Application.showApp2Sd is cleared first. The dialog
	 * opens only when the widget pack package is not installed.
	 */
	public static final void showIfNeeded(Context context, SharedPreferences prefs) {
		if( Application.showApp2Sd ) {
			Application.showApp2Sd = false; // show only once
			
			// The flag is saved even when the pack is already installed, so the dialog is not
			// offered again. commit() writes synchronously.
			prefs.edit().putBoolean("app2sd_shown", true).commit();
			try {
				context.getPackageManager().getPackageInfo(WIDGET_PACK_PACKAGE, 0);
			} catch( PackageManager.NameNotFoundException e ) {
				Intent i = new Intent(context, App2SdActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required because the context passed in may not be an
				// Activity.
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			}
		}
	}
}

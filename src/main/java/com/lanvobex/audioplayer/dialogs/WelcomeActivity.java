/*
 * Shows a welcome dialog whose text, icon, buttons and title depend on three inputs: a purchase
 * flag in the launching intent, whether an earlier app version was recorded, and whether the
 * license status is at least 229. onCreate reads these inputs, wires the three buttons to onClick
 * and picks one of five layouts. It also stores closeSettingsOnOk, which finish reads later. When
 * the dialog finishes it can post a close-settings command on the app bus, and it opens the main
 * screen if the license check still passes.
 */
package com.lanvobex.audioplayer.dialogs;

import common.AppConfig;
import common.AppPrefKeys;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.base.FastButton;

public class WelcomeActivity extends BaseDialogActivity implements View.OnClickListener {
	/**
	 * Set in onCreate only when the "closeSettingsOnOK" string extra equals "true"; any other
	 * value or no extra leaves it false.
	 */
	public boolean closeSettingsOnOk;
	
	@Override public void finish() {
		// The base finish runs first, so the command and the launch below happen while this
		// activity is already finishing.
		super.finish();
		
		if( closeSettingsOnOk ) {
			MsgBusHelper.fromContextOrThrow( this, R.id.bus_app_cmd ).postFrom( this, R.id.cmd_app_close_settings, 0, 0, null );
		}

		// Repeats the license test that onCreate stores in _23, read again at finish time rather
		// than cached.
		if( AppConfig.licenseStatus.value >= 229 ) {
			// Opens the main screen once the welcome dialog is closed
			Intent i = new Intent( this, MainActivity.class );
			// A failed launch is only logged, so finishing never throws from here.
			try {
				startActivity( i );
			} catch( Throwable th ) {
				Log.e( "WelcomeActivity", "", th );
			}
		}
	}



	@Override public void onClick( View v ) {
		switch( v.getId() ) {
		case R.id.button1:
			collapseDialog();
			break;
		case R.id.button2: {
			Intent i = new Intent( this, ChangelogActivity.class );
			// The dialog stays open underneath the changelog.
			startActivity( i );
		} 	break;
		case R.id.button3: {
			try {
				Intent i = new Intent( this, SettingsActivity.class );
				i.putExtra( "open", "buy" );
				startActivity( i );
				// Collapsing happens only after startActivity returns, so if the launch throws the
				// dialog stays up and a toast is shown instead.
				collapseDialog();
			} catch( Exception ex ) {
				Toast.makeText( this, "Failed to open Poweramp settings", Toast.LENGTH_LONG ).show();	
			}
		}	break;
		}
	}
	
	
	
	@Override public final void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// The base onCreate may already have finished the activity, in which case no views are set
		// up.
		if( isFinishing() ) {
			return;
		}
		
		BaseApplication app = (BaseApplication)AUtils.getActivityApplicationOfClass( this, BaseApplication.class );
		if( app == null ) {
			// Without a BaseApplication there is no previous version code to read, so the dialog
			// closes at once, which also runs the finish override.
			finish();
			return;
		}
		
		final TextView line1 = (TextView)findViewById( R.id.line1 );
		final TextView iconLine = (TextView)findViewById( R.id.icon_line );
		final TextView message = (TextView)findViewById( R.id.message );
		final View icon = findViewById( R.id.icon );
		
		FastButton b2 = (FastButton)findViewById( R.id.button2 );
		b2.setOnClickListener( this );
		b2.setVisibility( View.VISIBLE );
		b2.setTextResource( R.string.changelog );
		hideButtonWithSeparator( R.id.button2, R.id.separator2 );
		
		FastButton b = (FastButton)findViewById( R.id.button1 );
		b.setTextResource( R.string.OK );
		b.setOnClickListener( this );
		showButtonWithSeparator( R.id.button1, R.id.separator );
		
		FastButton b3 = (FastButton)findViewById( R.id.button3 );
		// Hidden by default; only the update branch without the license shows it.
		b3.setVisibility( View.GONE );
		b3.setTextResource( R.string.pref_buy );
		b3.setOnClickListener( this );
		hideButtonWithSeparator( R.id.button3, R.id.separator3 );
		
		int prevVersionCode = app.getPreviousVersionCode();
		// A value of -1 means no earlier version was recorded and is treated as a first install;
		// any other value counts as an update.
		boolean update = prevVersionCode != -1;
		// The purchase flag is accepted either as the boolean extra "jp" or as the string extra
		// "jps" equal to "true".
		boolean jp = getIntent().getBooleanExtra( "jp", false ) || "true".equals( getIntent().getStringExtra( "jps" ) );
		
		final boolean _23 = AppConfig.licenseStatus.value >= 229;
		
		closeSettingsOnOk = "true".equals( getIntent().getStringExtra( "closeSettingsOnOK" ) );
		
		// Every branch below assigns a title, so setTitle always receives one of the four string
		// resources.
		int title;
		if( jp ) {
			// The purchase branch takes priority over the update and license checks, stores the
			// purchase and clears hidePromo.
			AppPrefKeys.purchased.set( true );
			AppPrefKeys.hidePromo.set( false );
			
			iconLine.setText( R.string.thanks_for_purchase );
			showButtonWithSeparator( R.id.button1, R.id.separator );
			icon.setVisibility( View.VISIBLE );
			iconLine.setVisibility( View.VISIBLE );
			line1.setVisibility( View.GONE );
			
			if( AppConfig.edition.type == 1 ) {
				message.setText( R.string.l_internet_required_24h );
				message.setVisibility( View.VISIBLE );
			} else {
				message.setVisibility( View.GONE );
			}
			title = R.string.app_name;
		} else {
			// Example: with an update and _23 false, the dialog shows welcome_msg, makes the buy
			// button visible, puts paid_update_line1 in line1 and uses welcome_title.
			if( update ) {
				if( _23 ) {
					message.setVisibility( View.GONE );
					icon.setVisibility( View.VISIBLE );
					iconLine.setVisibility( View.VISIBLE );
					line1.setVisibility( View.GONE );
					
					iconLine.setText( R.string.paid_update_line1 );
					title = R.string.paid_welcome_title;
				} else {
					message.setText( getString( R.string.welcome_msg ) );
					b3.setVisibility( View.VISIBLE );
					line1.setText( R.string.paid_update_line1 );
					title = R.string.welcome_title;
				}
			} else {
				// First install: with the license, only the icon line is shown under the
				// fv_app_name title; without it, message and line1 use the welcome strings.
				if( _23 ) {
					message.setVisibility( View.GONE );
					icon.setVisibility( View.VISIBLE );
					iconLine.setVisibility( View.VISIBLE );
					
					iconLine.setText( R.string.welcome_line1 );
					line1.setVisibility( View.GONE );
					title = R.string.fv_app_name;
				} else {
					message.setText( R.string.welcome_msg );
					line1.setText( R.string.welcome_line1 );
					title = R.string.welcome_title;
				}
			}
		}
		
		setTitle( title );
	}
}

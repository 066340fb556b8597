/*
 * Handles an internal broadcast that confirms a verified skin package. The receiver checks the
 * context, application context and action, then passes only the SKIN_VERIFIED action to
 * handleSkinVerified. That method confirms that the intent's signer key matches the package's
 * current signer and that the verifier returns state 1. Only then does it look up a version entry,
 * save the verifier's prefs, post a theme settings refresh on the app command bus, and optionally
 * open theme settings on the given style.
 */
package com.lanvobex.audioplayer.player;

import _u5c5.BehaviorUtils;
import common.ErrorLog;
import common.FsEntry;
import common.FsPrefs;
import common.SignerInfo;
import common.SkinVerifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.preference.PrefSearchIndexer;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;

import java.util.ArrayList;
import java.util.List;

public final class InternalAPIReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive( Context ctx, Intent intent ) {
		// Each failed precondition is logged and dropped without throwing.
		if( ctx == null || intent == null ) {
			ErrorLog.log( "InternalAPIReceiver", "onReceive FAIL context=" + ctx + " intent=" + intent );
			return;
		}
		
		// The application context is passed on because it outlives the receiver call.
		Context app = ctx.getApplicationContext();
		if( app == null ) {
			ErrorLog.log( "InternalAPIReceiver", "onReceive FAIL app=" + app + " intent=" + intent );
			return;
		}
		
		String action = intent.getAction();
		if( action == null ) {
			ErrorLog.log( "InternalAPIReceiver", "onReceive FAIL !action intent=" + intent );
			return;
		}
		// Any other action is silently ignored.
		if( action.equals( "com.lanvobex.audioplayer.SKIN_VERIFIED" ) ) {
			handleSkinVerified( app, intent );
		}
	}
	
	private static void handleSkinVerified( Context ctx, Intent intent ) {
		final String TAG = "InternalAPIReceiver";
		
		String pak = intent.getStringExtra( "target_pak" );
		String signerKey = intent.getStringExtra( "target_signer_key" );
		// Both extras must be non-null and non-empty; otherwise the broadcast is discarded.
		if( pak == null || pak.length() == 0 || signerKey == null || signerKey.length() == 0 ) {
			Log.e( TAG, "handleSkinVerified DISCARD missing target pak=" + pak + " signerKey=" + signerKey );
			return;
		}
		
		// The signer is read again from the package itself, so the key in the intent is only
		// accepted if it matches the installed package's current signer.
		SignerInfo current = SkinVerifier.resolveSigner( ctx, pak );
		if( current == null ) {
			Log.w( TAG, "handleSkinVerified DISCARD can't resolve signer pak=" + pak );
			return;
		}
		String currentKey = current.signerKey;
		if( !signerKey.equals( currentKey ) ) {
			StringBuilder sb = ErrorLog.join( "handleSkinVerified DISCARD signer-key mismatch pak=", pak, " token=", signerKey, " current=" );
			sb.append( currentKey );
			Log.w( TAG, sb.toString() );
			return;
		}
		
		// The trust result is passed to verify as its last argument, together with the resolved
		// signer.
		boolean soft = BehaviorUtils.isTrusted( pak, current );
		SkinVerifier verifier = SkinVerifier.INSTANCE;
		int state = verifier.verify( pak, false, current, soft );
		
		// Any state other than 1 stops processing, and the state is logged.
		if( state != 1 ) {
			StringBuilder sb = ErrorLog.join( "handleSkinVerified DISCARD not trusted pak=", pak, " signerKey=", signerKey, " state=" );
			sb.append( state );
			Log.w( TAG, sb.toString() );
			return;
		}
		
		FsPrefs fsPrefs = verifier.getPrefs();
		boolean settingsEnabled = fsPrefs.enabled;
		
		Thread.currentThread();
		// The list exists only when the prefs are enabled, which the null check below relies on.
		List handleList = settingsEnabled ? new ArrayList() : null;
		
		// A null path skips the entry lookup, but the prefs are still saved below.
		String versionPath = SkinVerifier.buildPath( pak, signerKey, ".v" );
		if( versionPath != null ) {
			FsEntry entry = fsPrefs.getEntry( versionPath, true );
			if( settingsEnabled && entry != null && handleList != null ) {
				handleList.add( versionPath );
			}
		}
		
		fsPrefs.save();
		
		Log.w( TAG, "handleSkinVerified ACCEPTED pak=" + pak + " signerKey=" + signerKey );
		
		// Refresh the settings index and the theme settings
		try {
			// Resets the indexing flag; any failure here is only logged so the bus posts still
			// run.
			PrefSearchIndexer.indexInProgress = false;
		} catch( Throwable t ) {
			Log.e( TAG, "", t );
		}
		MsgBus bus = MsgBusHelper.fromContextOrNoop( ctx, R.id.bus_app_cmd );
		// Asks the app to refresh its settings, with "ui_theme" as the payload.
		bus.post( R.id.cmd_app_settings_refresh, 0, 0, "ui_theme" );
		
		// Open the theme settings with the verified skin style selected
		int styleId = intent.getIntExtra( "target_skin_style_id", 0 );
		// A style id of 0 means none was given, so theme settings are not opened.
		if( styleId != 0 ) {
			Bundle theme_pak_b = new Bundle();
			theme_pak_b.putString( "open", "theme" );
			theme_pak_b.putString( "theme_pak", pak );
			theme_pak_b.putInt( "theme_id", styleId );
			bus.post( R.id.cmd_app_open_settings, 0, 0, theme_pak_b );
		}
	}
}

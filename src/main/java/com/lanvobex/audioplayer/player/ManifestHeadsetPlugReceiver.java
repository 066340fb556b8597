/*
 * Receives headset plug broadcasts and, unless turned off through the static disabled flag, passes
 * the plug state to ThemeHolder. It also reports whether the port name marks a USB audio device.
 */
package com.lanvobex.audioplayer.player;

import common.ThemeHolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.text.StringsKt;

public final class ManifestHeadsetPlugReceiver extends BroadcastReceiver {
	/** When set, headset plug broadcasts are ignored. */
	public static boolean disabled;
	
	@Override public final void onReceive( final Context ctx, Intent intent ) {
		if( disabled ) {
			return;
		}
		
		int state = intent.getIntExtra( "state", 0 );
		String name = intent.getStringExtra( "portName" );
		// The port name is matched by substring, so a null or missing name counts as not USB.
		boolean usb = name != null && name.contains( "USB-Audio" );
		boolean unplugged;
		
		// Example: state 0 means unplugged and state 1 means plugged; any other value returns
		// without a call.
		switch( state ) {
			case 0:
				unplugged = true;
				break;
			case 1:
				unplugged = false;
				break;
			default:
				return;
		}

		// USB ports pass 3 as the device argument, and all other ports pass 0.
		ThemeHolder.applyHeadsetState( ctx, unplugged, usb? 3 : 0, "ManifestHeadsetPlugReceiver", null, false, false );  
	}
}

/*
 * Media button receiver that hands each broadcast to MediaSessionWrapper and stops ordered
 * broadcasts from going further. It also offers sendCommand, which routes a command through
 * MediaSessionWrapper.dispatch, and playBeep, which sounds a short confirmation tone. The static
 * fields and the main-looper handler are shared across calls.
 */
package com.lanvobex.audioplayer.player;

import common.MediaHandler;
import common.MediaSessionWrapper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Looper;

import java.lang.ref.SoftReference;

public final class PSMediaButtonReceiver extends BroadcastReceiver {
	public static int clickCount;
	public static boolean longPressHandled;
	public static long lastDownTime;
	public static boolean waitingForClick;
	public static SoftReference contextRef;
	public static long lastUpTime;
	public static ComponentName receiverComponent;
	public static long lastClickTime;
	public static int lastKeyCode;
	public static int pendingCommand;
	
	public static final MediaSessionWrapper mediaSessionWrapper = new MediaSessionWrapper();
	
	public static final MediaHandler handler = new MediaHandler( Looper.getMainLooper(), 1, false );
	
	
	
	@Override public final void onReceive( Context context, Intent intent ) {
		MediaSessionWrapper.handleReceive( context, intent );
		if( isOrderedBroadcast() ) {
			// Ordered broadcasts are aborted so lower-priority receivers do not handle the same
			// button press.
			abortBroadcast();
		}
	}
	
	/**
	 * The short beep that confirms a command given without looking: reason 1 (play/pause) one
	 * tone, 2 (next) a higher one, 3 (previous) a lower one.
	 */
	public static void playBeep(Context context, int reason) {
		// Example: reason 2 selects TONE_PROP_BEEP2, reason 3 selects TONE_PROP_NACK, and 1 or any
		// other value selects TONE_PROP_BEEP.
		int tone = reason == 2 ? ToneGenerator.TONE_PROP_BEEP2 : reason == 3 ? ToneGenerator.TONE_PROP_NACK : ToneGenerator.TONE_PROP_BEEP;
		try {
			// Plays on the music stream at volume 60 of a 0 to 100 range.
			ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
			generator.startTone(tone, 150);
			// Releases the generator 300 ms later, after the 150 ms tone has ended; construction
			// failures are caught below and no tone plays.
			new android.os.Handler(Looper.getMainLooper()).postDelayed(generator::release, 300);
		} catch(RuntimeException ex) {
			// No tone generator on this device
		}
	}

	public static final void sendCommand( Context context, int command, int pause, Bundle extras ) {
		// Passes 0 for the fourth argument and a fixed tag string.
		MediaSessionWrapper.dispatch( context, command, pause, 0, extras, "MediaSessionWrapper" );
	}
}

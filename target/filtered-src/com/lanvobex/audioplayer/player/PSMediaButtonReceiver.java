package com.lanvobex.audioplayer.player;

import common.MediaHandler;
import common.MediaSessionWrapper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
			abortBroadcast();
		}
	}
	
	public static final void sendCommand( Context context, int command, int pause, Bundle extras ) {
		MediaSessionWrapper.dispatch( context, command, pause, 0, extras, "MediaSessionWrapper" );
	}
}

package com.lanvobex.audioplayer.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class HeadsetMicroService extends Service {
	public static final int DEFAULT_FLAGS;
	
	static {
		DEFAULT_FLAGS = 0;
	}

	

	@Override public final IBinder onBind( Intent intent ) {
		return null;
	}
	
}

package com.lanvobex.audioplayer.decoder.osl;

import common.AbstractPluginService;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

/**
 * Supplies both small and large icons, and always reports itself as seekable and supported.
 */
public class OslPluginService extends AbstractPluginService{

	public OslPluginService(Context context, NativePluginInfo info){
		super(context, info);
	}
	
	@Override public final int getIconRes(){
		return R.drawable.osl_24dp;
	}
	
	@Override public final int getLargeIconRes(){
		return R.drawable.osl_32dp;
	}
	
	@Override public final boolean isSeekable(){
		return true;
	}
	
	@Override public final boolean isSupported(){
		return true;
	}
	
}

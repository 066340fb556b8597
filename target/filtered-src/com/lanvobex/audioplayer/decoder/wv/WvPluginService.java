package com.lanvobex.audioplayer.decoder.wv;

import android.content.Context;

import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

import org.eclipse.jdt.annotation.NonNull;

import proguard.annotation.Keep;

public class WvPluginService extends InternalPluginService {
	@Keep
	public WvPluginService(Context context, @NonNull NativePluginInfo info) {
		super(context, info);
	}
}

package com.lanvobex.audioplayer.decoder.mpc;

import android.content.Context;

import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

import org.eclipse.jdt.annotation.NonNull;

import proguard.annotation.Keep;

public class MpcPluginService extends InternalPluginService {
	@Keep
	public MpcPluginService(Context context, @NonNull NativePluginInfo info) {
		super(context, info);
	}
}

package com.lanvobex.audioplayer.decoder.flac;

import android.content.Context;

import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

import org.eclipse.jdt.annotation.NonNull;

import proguard.annotation.Keep;

public class FlacPluginService extends InternalPluginService {
	@Keep
	public FlacPluginService(Context context, @NonNull NativePluginInfo info) {
		super(context, info);
	}
}

package com.lanvobex.audioplayer.decoder.ffmpeg;

import android.content.Context;

import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

import org.eclipse.jdt.annotation.NonNull;

import proguard.annotation.Keep;

public class FfmpegPluginService extends InternalPluginService {
	@Keep
	public FfmpegPluginService(Context context, @NonNull NativePluginInfo info) {
		super(context, info);
	}
}

package com.lanvobex.audioplayer.plugin.tempo;

import android.content.Context;

import com.lanvobex.audioplayer.plugin.BaseFloatParamsPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

import org.eclipse.jdt.annotation.NonNull;

import proguard.annotation.Keep;

/**
 * Has one float param with default 0.5, persisted under "plugins.tempo".
 */
public class TempoPluginService extends BaseFloatParamsPluginService {
	@NonNull
	private static final float[] DEFAULT_VALUES = new float[] {
		0.5f,
	};

	@Keep
  public TempoPluginService(Context context, @NonNull NativePluginInfo info) {
    super(context, info, DEFAULT_VALUES, "plugins.tempo");
  }

}

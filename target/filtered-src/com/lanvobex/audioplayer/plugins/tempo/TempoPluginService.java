package com.lanvobex.audioplayer.plugins.tempo;

import com.lanvobex.audioplayer.plugins.BaseFloatParamsPluginService;

/**
 * Single parameter with default 0.5, stored under plugins.tempo.
 */
public class TempoPluginService extends BaseFloatParamsPluginService {
	private static final float[] defaultValues = new float[] { 0.5f };

	public TempoPluginService() {
		super(defaultValues, "plugins.tempo");
	}

}

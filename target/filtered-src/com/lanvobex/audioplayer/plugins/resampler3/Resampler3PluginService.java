package com.lanvobex.audioplayer.plugins.resampler3;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.plugins.NativePluginInfo;

import java.nio.ByteBuffer;

import unnamed.PipelineConnection;
import unnamed.PluginMessages;
import unnamed.PluginService;

public class Resampler3PluginService extends PluginService {
	@Override
	public final void onAttach(Context context, NativePluginInfo pluginInfo) {
		super.onAttach(context, pluginInfo);
	}

	@Override
	public final void onDetach() {
	}

	public final void sendResampler(PipelineConnection renderer, boolean apply) {
		final SharedPreferences prefs = Application.getInstance().preferences;
		ByteBuffer bb = PluginMessages.allocate(pluginId, 1, PluginMessages.flags, 8);

		int i = prefs.getInt("resampler_type", 0);
		// Only bit 0 of resampler_type is kept.
		int v0 = i & 0x1;

		// dither goes into bits 8..11
		v0 |= (prefs.getInt("dither", 0) << 8) & 0xf00;

		// For example, type 1 with dither 3 gives 0x301.
		bb.putInt(v0);
		// The cutoff pref is stored in thousandths, so the default 970 becomes 0.97f.
		bb.putFloat((prefs.getInt("resampler_cutoff", 970)) / 1000f);
		renderer.send(bb);

		// Message 2 is sent only when apply is set. sendConfig never sets it.
		if (apply) renderer.send(PluginMessages.allocate(pluginId, 2, 0, 0));
	}

	@Override
	public final void sendConfig(PipelineConnection renderer) {
		sendResampler(renderer, false);
	}

}

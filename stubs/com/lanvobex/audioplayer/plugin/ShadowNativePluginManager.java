/*
 * Stand-in for the audio core's plugin table (native): it lists the plugins whose services the
 * Java side has, the way the core numbers them (the id is the index). Flags: the low byte is the
 * plugin type, the top bit marks the core's own plugins. Registered in robolectric.properties.
 */
package com.lanvobex.audioplayer.plugin;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lanvobex.audioplayer.plugin.NativePluginManager")
public class ShadowNativePluginManager {
	private static final String P = "com.lanvobex.audioplayer/";

	@Implementation
	protected static NativePluginInfo[] native_get_plugins() {
		return new NativePluginInfo[] {
			new NativePluginInfo(P + "plugin.dspi", 0, 0x80000008, "DSP"),
			new NativePluginInfo(P + "output.at", 1, 0x80000003, "Audio output"),
			new NativePluginInfo(P + "output.osl", 2, 0x80000003, "OpenSL output"),
			new NativePluginInfo(P + "decoder.ffmpeg", 3, 0x80000001, "FFmpeg decoder"),
			new NativePluginInfo(P + "plugin.milk", 4, 0x80000000, "Visualization"),
			new NativePluginInfo(P + "plugin.reverb", 5, 0x80000002, "Reverb"),
			new NativePluginInfo(P + "plugin.tempo", 6, 0x80000002, "Tempo"),
			new NativePluginInfo(P + "plugin.resampler3", 7, 0x80000002, "Resampler"),
			new NativePluginInfo(P + "output.cc", 8, 0x80000003, "Cast output"),
		};
	}

	/**
	 * The routes an output plays to, a bit each (1 << the route of AudioRouter: headset 0, speaker 1, Bluetooth 2,
	 * USB 3, other 4): the device outputs take the routes of the output devices that the host reports, the cast
	 * output only "other"; other plugins none.
	 */
	@Implementation
	protected static int native_output_get_supported_devices(int pluginID) {
		switch(pluginID) {
			case 1: case 2: return hostRoutes();
			case 8: return 1 << 4;
			default: return 0;
		}
	}

	private static int hostRoutes() {
		int routes = 0;
		AudioManager audio = (AudioManager) _u5c5.WeakAppHolder.appRef.get().getSystemService(Context.AUDIO_SERVICE);
		for(AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			switch(device.getType()) {
				case AudioDeviceInfo.TYPE_WIRED_HEADSET: case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: routes |= 1; break;
				case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: routes |= 1 << 1; break;
				case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: routes |= 1 << 2; break;
				case AudioDeviceInfo.TYPE_USB_DEVICE: case AudioDeviceInfo.TYPE_USB_HEADSET: routes |= 1 << 3; break;
				default: routes |= 1 << 4;
			}
		}
		return routes;
	}

	@Implementation
	protected static long native_output_get_options(int pluginID, int queryDevices) {
		return 0L;
	}
}

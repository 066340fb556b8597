package com.lanvobex.audioplayer.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvobex.audioplayer.Application;

import unnamed.PluginHost;
import unnamed.PluginService;

/**
 * Plugin service keeping a set of float params and the enabled state in shared preferences
 * and sending them to the native plugin.
 */
public abstract class BaseFloatParamsPluginService extends PluginService {
	/**
	 * Holds param values by 0-based index; stored keys ("p1".."pN") and host messages use the
	 * 1-based index. Length is fixed by defaults.
	 */
	public final float[] params;
	public boolean enabled;

	protected final float[] defaults; 
	
	private SharedPreferences preferences;
	private String prefsName;

	public BaseFloatParamsPluginService(float[] defaults, String prefsName) {
		params = new float[defaults.length];
		this.defaults = defaults;
		this.prefsName = prefsName;
	}

	@Override
	public void init(Context context, NativePluginInfo pluginInfo) {
		super.init(context, pluginInfo);
		preferences = this.context.getSharedPreferences(prefsName, Application.getPrefsMode());
		loadParams(preferences);
	}
	
	@Override
	public final void destroy() {
		// Params are persisted before the base service is torn down.
		saveParams();
		
		super.destroy();
	}
	
	public void loadParams(SharedPreferences p) {
		StringBuilder sb = new StringBuilder("p");
		int len = sb.length();
		
		// Keys are "p" plus i + 1, e.g. params[0] is read from "p1"; sb is cut back to "p" each
		// pass. Missing keys fall back to defaults[i], and enabled falls back to false.
		for(int i = 0; i < params.length; i++) {
			sb.append(Integer.toString(i + 1));
			params[i] = preferences.getFloat(sb.toString(), defaults[i]);
			sb.setLength(len);
		}
		
		enabled = preferences.getBoolean("enabled", false);
	}
	
	public final void saveParams() {
		synchronized (this) {
			SharedPreferences.Editor editor = preferences.edit();

			writeParams(editor);

			// commit() writes synchronously, so the values are on disk when this returns.
			editor.commit();
		}
	}
	
	public void writeParams(SharedPreferences.Editor editor) {
		StringBuilder sb = new StringBuilder("p");
		int len = sb.length();

		for(int i = 0; i < params.length; i++) {
			sb.append(Integer.toString(i + 1));
			editor.putFloat(sb.toString(), params[i]);
			sb.setLength(len);
		}
		editor.putBoolean("enabled", enabled);
	}

	@Override
	public final void sendState(PluginHost ph) {
		sendEnabled(ph, enabled);
		// Params go out only while enabled; setEnabled resends them when enabling.
		if(enabled) sendParams(ph);
	}
	
	public final void sendParams(PluginHost ph) {
		for(int i = 0; i < params.length; i++) {
			// message 2: set param
			ph.send(pluginId, 2, 0, i + 1, Float.floatToIntBits(params[i]), 0 ,0);
		}
	}

	private void sendEnabled(PluginHost ph, boolean enabled) {
		// message 1: set enabled
		ph.send(pluginId, 1, 0, enabled ? 1 : 0, 0, 0 ,0);
	}

	/**
	 * Sets the enabled state and sends it to the host; notifies a settings change if notifySettingsChanged is set
	 */
	public final void setEnabled(PluginHost ph, boolean enabled, boolean notifySettingsChanged) {
		synchronized (this) {
			// Repeating the current state sends nothing and does not notify.
			if(this.enabled != enabled) {
				this.enabled = enabled;

				sendEnabled(ph, enabled);
				if(enabled) sendParams(ph);

				if(notifySettingsChanged) notifyChanged(3);
			}
		}
	}
	
	public final void setParam(PluginHost ph, int param, float value) {
		synchronized (this) {
			// param is 1-based; values outside 1..params.length are ignored silently.
			if(param > 0 && param <= params.length) updateParam(ph, param, value, true);
		}
	}
	
	public void updateParam(PluginHost ph, int param, float value, boolean immediately) {
        params[param - 1] = value;
        // The float is sent as its raw IEEE 754 bits, e.g. 1.0f becomes 0x3F800000.
        ph.send(pluginId, 2, 0, param, Float.floatToIntBits(value), 0 ,0);
    }
}

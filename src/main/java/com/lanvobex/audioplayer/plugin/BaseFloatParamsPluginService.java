/*
 * Keeps a fixed-length array of float parameters and an enabled flag for a plugin service. It
 * persists them in a private SharedPreferences file under the keys p1, p2, … and "enabled", and
 * pushes each change to a BufferSink as drawRange commands addressed by the plugin id. Setters
 * bump version, and save() writes only when version differs from savedVersion unless forced;
 * onStop() always forces a save. Setters and save() lock on the service object itself.
 */
package com.lanvobex.audioplayer.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.BufferSink;
import unnamed.NullChecks;

public abstract class BaseFloatParamsPluginService extends InternalPluginService {

	public final float[] params;
	public boolean enabled;
	public int version;
	protected int savedVersion; /* version saved to prefs */
	protected final float[] defaults;
	@NonNull
	private final SharedPreferences prefs; /* sharedPrefs file */

	public BaseFloatParamsPluginService(Context context, @NonNull NativePluginInfo info, @NonNull float[] defaults, @NonNull String prefs) {
		super(context, info);
		// params must be allocated before loadParams() fills it, and its length fixes the valid
		// 1-based indices at 1..defaults.length.
		params = new float[defaults.length];
		this.defaults = defaults;
		this.prefs = NullChecks.assertNonNull(context.getSharedPreferences(prefs, Context.MODE_PRIVATE));
		loadParams(this.prefs);
	}

	@Override
	public final void onStop() {
		save(true);

		super.onStop();
	}

	// Loads params (p1, p2, ...) and the enabled flag from this service's prefs, marks them as saved
	protected void loadParams(SharedPreferences prefs) {
		StringBuilder sb = new StringBuilder("p");
		// l is the length of the "p" prefix; cutting the builder back to it after each key lets
		// one builder produce p1, p2, … in turn.
		int l = sb.length();

		for(int i = 0; i < params.length; i++) {
			int paramIx = i + 1;
			sb.append(Integer.toString(paramIx));
			String paramName = sb.toString();
			params[i] = this.prefs.getFloat(paramName, defaults[i]);
			sb.setLength(l);
		}
		enabled = this.prefs.getBoolean("enabled", false);
		// Marks the loaded state as saved, so save(false) writes nothing until a setter bumps
		// version.
		savedVersion = version;
	}

	/** Saves plugin's enabled flag/params to shared prefs which are loaded when it's created.
	 * @param force if true will save even if no changes */
	public final void save(boolean force) {
		synchronized(this) {
			if(force || version != savedVersion) {
				SharedPreferences.Editor editor = NullChecks.assertNonNull(prefs.edit());

				saveParams(editor);

				// commit() writes synchronously on the calling thread before savedVersion is
				// brought up to date.
				editor.commit();

				savedVersion = version;
			}
		}
	}

	protected void saveParams(@NonNull SharedPreferences.Editor editor) {
		StringBuilder sb = new StringBuilder("p");
		int l = sb.length();

		for(int i = 0; i < params.length; i++) {
			int paramIx = i + 1;
			sb.append(Integer.toString(paramIx));
			String paramName = sb.toString();
			editor.putFloat(paramName, params[i]);
			sb.setLength(l);
		}
		editor.putBoolean("enabled", enabled);
	}

	@Override
	public final void onMessage(int msg, @NonNull BufferSink out) {
		switch(msg) {
			case 16: // send current state: enabled flag and, if enabled, all params
				sendEnabled(out, enabled);
				if(enabled) {
					sendParams(out);
				}
				break;
		}
	}

	public final void sendParams(@NonNull BufferSink out) {
		for(int i = 0; i < params.length; i++) {
			float p = params[i];
			int ix = i + 1;

			// 2 - set param (1-based index, float bits)
			out.drawRange(id, 2, 0, ix, Float.floatToIntBits(p), 0, 0);
		}
	}

	private void sendEnabled(@NonNull BufferSink out, boolean enabled) {
		// 1 - set enabled
		out.drawRange(id, 1, 0, enabled ? 1 : 0, 0, 0, 0);
	}

	public final void setEnabled(@NonNull BufferSink out, boolean enabled) {
		synchronized(this) {
			// Only a real change bumps version and is sent; switching on also resends every param
			// so the receiver gets the current values.
			if(this.enabled != enabled) {
				this.enabled = enabled;
				version++;
				sendEnabled(out, enabled);
				if(enabled) {
					sendParams(out);
				}
			}
		}
	}

	public final void setParam(@NonNull BufferSink out, final int paramIx1based, final float param) {
		synchronized(this) {
			// Indices outside 1..params.length are ignored and version stays unchanged; with 3
			// params, index 0 or 4 does nothing.
			if(paramIx1based > 0 && paramIx1based <= params.length) {
				applyParam(out, paramIx1based, param);
			}
		}
	}

	protected void applyParam(@NonNull BufferSink out, final int paramIx1based, final float param) {
		version++;
		params[paramIx1based - 1] = param;
		out.drawRange(id, 2, 0, paramIx1based, Float.floatToIntBits(param), 0, 0);
	}

	public final float getParam(int paramIx) {
		// Out-of-range indices, including 0, return 0 instead of throwing.
		return (paramIx > 0 && paramIx <= params.length) ? params[paramIx - 1] : 0;
	}
}

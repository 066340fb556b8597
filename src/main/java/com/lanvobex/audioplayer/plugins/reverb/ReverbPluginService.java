/*
 * Keeps eight float parameters for a reverb plugin plus an optional selected preset, and persists
 * the preset's name and id alongside the base class's values. loadPreset reads a preset record
 * from the content provider and parses its stored index=value text into params. It then either
 * enables the plugin or resends params, all under the object lock. A parameter change with notify
 * set drops the preset selection. serializeParams writes params as 1-based index=value; text.
 */
package com.lanvobex.audioplayer.plugins.reverb;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.plugins.BaseFloatParamsPluginService;
import com.lanvobex.audioplayer.plugins.NativePluginInfo;

import unnamed.CommonPatterns;
import unnamed.PipelineConnection;
import unnamed.PresetsContract;

public class ReverbPluginService extends BaseFloatParamsPluginService {
	private static final float[] defaultValues = new float[] { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f };

	/** can be null */
	private Preset preset;

	public ReverbPluginService() {
		super(defaultValues, "plugins.reverb");
	}

	@Override
	public final void onAttach(Context context, NativePluginInfo pluginInfo) {
		super.onAttach(context, pluginInfo);
	}

	@Override
	protected final void writeParams(SharedPreferences.Editor editor) {
		super.writeParams(editor);
		// With no preset, the preset keys are removed.
		if (preset != null) {
			editor.putString("preset_name", preset.presetName);
			editor.putLong("preset_id", preset.presetId);
		} else {
			editor.remove("preset_name");
			editor.remove("preset_id");
		}
	}

	@Override
	protected final void loadParams(SharedPreferences preferences) {
		super.loadParams(preferences);
		String presetName = preferences.getString("preset_name", null);
		long presetId = preferences.getLong("preset_id", 0L);
		// A stored preset is restored only with a non-empty name and a non-zero id, and it is
		// marked as not user-selected.
		if (!TextUtils.isEmpty(presetName) && presetId != 0) {
			preset = new Preset(presetId, presetName, /*userSelected*/false);
		}
	}

	public final void loadPreset(PipelineConnection renderer, long presetId, boolean saved) {
		if (presetId == 0) return;

		// Looks up the preset by _id, fetching its stored parameter text and its name.
		Cursor c = context.getContentResolver().query(PresetsContract.contentUri, new String[] { "_data", "name" }, "_id=?",
			new String[] { Long.toString(presetId) }, null);

		if (c != null) {
			if (c.moveToNext()) {
				String path = c.getString(0);
				String name = c.getString(1);

				synchronized (this) {
					preset = new Preset(presetId, name, saved);

					if (saved || !enabled) { // If not saved, parameters are only applied while not enabled

						if (path != null && path.length() != 0) {
							// index=value pairs, index is 1-based
							String[] pairs = CommonPatterns.itemSeparator.split(path);
							for (String pair : pairs) {
								String[] keyVal = CommonPatterns.keyValueSeparator.split(pair, 2);
								if (keyVal.length == 2) {
									try {
										int id = Integer.parseInt(keyVal[0].trim(), 10);
										// Ids outside 1..params.length are skipped; for example,
										// 9=0.3 is ignored with eight params.
										if (id <= 0 || id > params.length) continue;
										float value = Float.parseFloat(keyVal[1].trim());
										params[id - 1] = value;
									} catch (NumberFormatException e) {
										Log.e("ReverbPluginService", "failed to parse preset value=" + keyVal[1] + " preset=" + path);
									}
								}
							}
						}

						// Enabling here is not persisted; when the plugin is already enabled, the
						// parsed params are sent directly.
						if (!enabled) {
							setEnabled(renderer, /*enabled*/true, /*persist*/false);
						} else {
							sendParams(renderer);
						}
					}
					// Listeners are notified even when a non-saved preset left params untouched
					// because the plugin was already enabled.
					notifyChanged(2);
				}
			}

			c.close();
		}
	}

	/** Serializes only params (without enabled state or preset), e.g.: <code>1=0.5;2=0.1;</code> */
	public final String serializeParams() {
		synchronized (this) {
			StringBuilder sb = new StringBuilder();
			// With all defaults this yields 1=0.0;2=0.0; and so on up to 8=0.0;, since each float
			// is appended in its decimal form.
			for (int i = 0; i < params.length; i++) {
				float v = params[i];
				sb.append(i + 1).append('=').append(v).append(';');
			}
			return sb.toString();
		}
	}

	public final Preset getPreset() {
		synchronized (this) {
			return this.preset;
		}
	}

	@Override
	protected final void updateParam(PipelineConnection renderer, int index, float value, boolean notify) {
		if (notify && preset != null) { // a changed parameter clears the preset selection
			preset = null;
		}
		super.updateParam(renderer, index, value, notify);
	}

	/**
	 * Immutable record of the chosen preset, created by loadParams from settings or by loadPreset.
	 */
	public final class Preset {
		/** _id of the preset record */
		public final long presetId;
		public final String presetName;
		/** Whether user has selected it or it was from settings */
		public final boolean userSelected;

		public Preset(long presetId, String presetName, boolean userSelected) {
			this.presetId = presetId;
			this.presetName = presetName;
			this.userSelected = userSelected;
		}

		@Override
		public final String toString() {
			return super.toString() + " id=" + presetId + " name=" + presetName + " userSelected=" + userSelected;
		}
	}

}

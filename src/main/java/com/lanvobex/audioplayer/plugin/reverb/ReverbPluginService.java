/*
 * Holds eight reverb parameters and tracks which stored preset, if any, they came from. Presets
 * are rows of a content provider whose data column holds a "n=value;" string. applyPreset parses
 * that string into params and then either sends the values or enables the effect, and
 * serializeParams writes the same format back. The current preset's id and name are saved along
 * with the parameters and restored on load, while a single parameter change through applyParam
 * drops the preset.
 */
package com.lanvobex.audioplayer.plugin.reverb;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.plugin.BaseFloatParamsPluginService;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.PlayerServiceCore;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

import org.eclipse.jdt.annotation.NonNull;

import proguard.annotation.Keep;

import unnamed.BufferSink;
import unnamed.DataUtils;
import unnamed.RestLibrary;
import unnamed.WidgetListener;

public class ReverbPluginService extends BaseFloatParamsPluginService {
	@NonNull
	private static final float[] DEFAULT_VALUES = new float[] {
		0f,  0f, 0f,  0f, 0f,  0f, 0f,  0f,
	};

  /**
   * Always 8, the length of the default array.
   */
  public static int getParamCount() {
		return DEFAULT_VALUES.length;
	}
	
	/**
	 * Null when the parameters don't come from a known preset.
	 */
	private Preset currentPreset;

	@Keep
  public ReverbPluginService(Context context, @NonNull NativePluginInfo info) {
    super(context, info, DEFAULT_VALUES, "plugins.reverb");
  }

  @Override
	protected final void saveParams(SharedPreferences.Editor ed) {
		super.saveParams(ed);
		
		// Without a preset both keys are removed, so a later load doesn't bring back an old one.
		if(currentPreset != null) {
			ed.putString("preset_name", currentPreset.presetName);
			ed.putLong("preset_id", currentPreset.presetId);
		} else {
			ed.remove("preset_name");
			ed.remove("preset_id");
		}
	}

  @Override
	protected final void loadParams(SharedPreferences prefs) {
		super.loadParams(prefs);

  	String presetName = prefs.getString("preset_name", null);
  	long presetId = prefs.getLong("preset_id", 0);
  	// A missing name or an id of 0 leaves currentPreset as it was. A restored preset is always
  	// marked as not user-selected.
  	if(!TextUtils.isEmpty(presetName) && presetId != 0) {
  		currentPreset = new Preset(presetId, presetName, false);
  	}
	}

  public final boolean applyCurrentPreset(@NonNull BufferSink bs) {
  	synchronized (this) {
  		Preset p = currentPreset;
  		// Returns false only when there is no preset; a missing row still returns true.
  		if(p == null) return false;
			long currentPresetId = p.presetId;
			boolean userSelected = p.userSelected;
			if(currentPresetId != 0) {
        ContentResolver cr = context.getContentResolver();
        final RestLibrary library = RestLibrary.get(context);
        Cursor c = cr.query(library.reverbPresetProvider.contentUri, new String[]{"_data", "name"}, "_id=?",
            new String[]{Long.toString(currentPresetId)}, null);
        if(c != null) {
          if(c.moveToNext()) {
            String presetString = c.getString(0);
            String presetName = c.getString(1);
            // forced is true here, so a preset that isn't user-selected enables the effect instead
            // of sending its parameters.
            applyPreset(bs, true, presetName, currentPresetId, presetString, userSelected);
          }
          c.close();
        }
			}
      return true;
  	}
  }

  /** Loads the stored preset id (its reverb_presets row) into the running player's pipeline; without a player, nothing. */
  public final void loadPreset(WidgetListener api, long presetId, boolean userSelected) {
    final PlayerService service = PlayerService.getInstance();
    final PlayerServiceCore core = service != null ? service.getServiceCore() : null;
    final BufferSink bs = core != null ? core.getForegroundHelper().getReadyPipeline() : null;
    // Without a running player that has a ready pipeline, the call does nothing and currentPreset
    // stays as it is.
    if(bs == null) return;
    Cursor c = context.getContentResolver().query(RestLibrary.get(context).reverbPresetProvider.contentUri, new String[]{"_data", "name"}, "_id=?",
        new String[]{Long.toString(presetId)}, null);
    if(c != null) {
      if(c.moveToNext()) applyPreset(bs, false, c.getString(1), presetId, c.getString(0), userSelected);
      c.close();
    }
  }

  public final void applyPreset(@NonNull BufferSink bs, boolean forced, String presetName, long presetId, String presetString, boolean userSelected) {
  	synchronized (this) {
	  	currentPreset = new Preset(presetId, presetName, userSelected);
			// Bumped under the same lock that replaces the preset, so it changes on every preset
			// application.
			version++;
      float[] params = this.params;

      if(presetString != null && presetString.length() != 0) {
      	String[] pairs = DataUtils.SEMICOLON_PATTERN.split(presetString);
      	for (String pair : pairs) {
      		String[] pairAndValue = DataUtils.EQUALS_PATTERN.split(pair, 2);
      		if(pairAndValue.length == 2) {
      			try {
      				int param = Integer.parseInt(pairAndValue[0].trim(), 10);
      				// Keys are 1-based and out-of-range keys are skipped. For example,
      				// "1=0.5;9=2;3=x" sets params[0] to 0.5, ignores key 9 and logs the bad value
      				// for key 3. Keys that are not named keep their previous values in the shared
      				// array.
      				if(param > 0 && param <= params.length) {
      					float value = Float.parseFloat(pairAndValue[1].trim());
      					params[param - 1] = value;
      				}
      			} catch (NumberFormatException e) {
      				Log.e("ReverbPluginService", "failed to parse preset value=" + pairAndValue[1] + " preset=" + presetString);
      			}
      		}
      	}
      }
			// In the forced system-preset case the parsed values stay in params, and only the
			// other branch calls sendParams directly.
			if(userSelected || !forced) { // not system preset or user preset
        sendParams(bs);
			} else {
        // forced system preset: enable the effect
				setEnabled(bs, true);
			}
    }
  }

	/**
	 * The output matches applyPreset's input. Defaults give "1=0.0;2=0.0;...;8=0.0;" with a
	 * trailing semicolon, and whatever follows that semicolon has no '=' and would be skipped when
	 * parsed.
	 */
	public final String serializeParams() {
		synchronized (this) {
			StringBuilder sb = new StringBuilder();
      for (int i = 0; i < params.length; i++) {
        float param = params[i];
				sb.append(i + 1).append('=').append(param).append(';');
			}
			return sb.toString();
		}
	}

  public final Preset getCurrentPreset() {
  	synchronized (this) {
    	return currentPreset;
		}
	}

  @Override
	protected final void applyParam(BufferSink bufferSink, int param, float value) {
    // A manual change means the parameters no longer match the preset, so the preset is cleared
    // before the value is applied.
    currentPreset = null;
		super.applyParam(bufferSink, param, value);
	}

	/**
	 * Immutable record of a preset's provider id, its name and whether the user picked it.
	 */
	public final class Preset  {
		public final long presetId;
		public final String presetName;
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

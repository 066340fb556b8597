package com.lanvobex.audioplayer.equalizer;

import android.content.Context;

import lib.DspiController;
import lib.PresetLoader;

/**
 * The running player's equalizer (its DSP controller), as the preset screens load presets into
 * it and read its settings to store them.
 */
public final class Equalizer {
	private final DspiController dsp;

	public Equalizer(DspiController dsp) {
		this.dsp = dsp;
	}

	/** The current settings as an eq preset row stores them in _data ("preamp=..", then a line a band). */
	public String getPath() {
		StringBuilder sb = new StringBuilder("preamp=").append(dsp.preamp);
		for (DspiController.EqBand band : dsp.eqBands.bands) sb.append('\n').append(band.name).append('=').append(band.gain);
		return sb.toString();
	}

	/** Loads the stored preset id (its eq_presets._data). */
	public void applyPreset(Context context, long id, boolean userSelected) {
		dsp.loadPreset(id);
	}

	/** Loads the settings of path as preset id. */
	public void applyPresetPath(String name, long id, String path, boolean userSelected) {
		PresetLoader.apply(dsp.presetState, userSelected, id, 255, path, 0L, true);
	}
}

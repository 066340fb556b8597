/*
 * Dialog for editing one plugin's output buffer settings on one device: hardware buffer length in
 * milliseconds, DSP buffer count, post-fade block count and a named preset. onCreate checks the
 * "uniqName" and "device" extras against the native plugin manager. It then loads saved values
 * from shared preferences under a key prefix built from both, and maps them onto three seek bars
 * whose progress is offset from the stored value. When the user drags a bar, updateLabel writes
 * the value back into the fields and any active preset is dropped; choosing a preset in the
 * spinner loads its values onto the bars. Save commits all four values, posts a device-selected
 * message on the player command bus and closes; cancel only closes. Stream rate and channel state
 * from the player bus appear in a status line that is refreshed on bus messages.
 */
package com.lanvobex.audioplayer.dialogs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.widget.FastButton;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.AudioOutputDeviceSettings;
import unnamed.AudioRouter;
import unnamed.BufferPreset;
import unnamed.DataUtils;
import unnamed.MessageBus;
import unnamed.OutputDevices;
import unnamed.OutputPrefs;
import unnamed.PluginInfo;
import unnamed.StateBus;
import unnamed.TypedPrefsManager;
import unnamed.UiUtils;

public class AudioBufferActivity extends BaseDialogActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Plugin unique name from the intent; together with device it forms the preference key prefix
	 * and the posted device event.
	 */
	private String uniqName;
	private String device;

	private String prefsKeyPrefix;
	private SharedPreferences prefs;

	private SeekBar bufMsSeekBar;
	private SeekBar dspBufsSeekBar;
	private SeekBar postFadeSeekBar;
	private Spinner presetSpinner;
	private int[] presetValues;

	private int bufMs;
	private int dspBufs;
	private int bufPreset;

	/**
	 * Spinner position restored when a manual seek bar change drops the preset.
	 */
	private int defaultPresetPos;
	/**
	 * Route value from AudioRouter.nameToRoute, passed to OutputPrefs.presetFor when a preset is
	 * chosen.
	 */
	private int deviceType;
	private int postFadeBlocks;

	@NonNull
	private StateBus styles = StateBus.NULL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		styles = StateBus.StateBusLookup.requireBus(this, R.id.bus_player);

		// Debug launches fill in fixed plugin and device extras so the checks below pass.
		if(getIntent().getBooleanExtra("__debug", false)) {
			getIntent().putExtra("uniqName", "com.lanvobex.audioplayer/output.at");
			getIntent().putExtra("device", "headset");
		}

		uniqName = getIntent().getStringExtra("uniqName");
		device = getIntent().getStringExtra("device");

		// Without both extras no preference key can be built, so the dialog closes at once.
		if(UiUtils.isNullOrEmpty(uniqName) || UiUtils.isNullOrEmpty(device)) {
			Log.e("AudioBufferActivity", "!mUniqName=" + uniqName + " !mDevice=" + device);
			collapseDialog();
			return;
		}

		final NativePluginManager nativePluginManager = (NativePluginManager)getApplication().getSystemService("__NativePluginManager");
		final NativePluginInfo nativePluginInfo = nativePluginManager.getNativePluginByName(uniqName);
		if(nativePluginInfo == null) {
			collapseDialog();
			Log.e("AudioBufferActivity", "!nativePluginInfo");
			return;
		}

		final PluginInfo pluginInfo = nativePluginManager.getPluginInfo2(nativePluginInfo.id);

		if(pluginInfo == null) {
			Log.e("AudioBufferActivity", "!pluginInfo");
			collapseDialog();
			return;
		}

		deviceType = AudioRouter.nameToRoute(device);

		setTitle(R.string.audio_buffers);

		final CharSequence bufferSettingsFor = AudioOutputDeviceSettings.formatBoldSummary(getString(R.string.buffer_settings_for_plugin_and_device),
				pluginInfo.getLocalizedName(this), AudioRouter.getDeviceLabel(this, device));
		((TextView)findViewById(R.id.buf_settings_for)).setText(bufferSettingsFor);

		bufMsSeekBar = (SeekBar)findViewById(R.id.hw_buf_ms_seekbar);
		// Bar progress 0..80 maps to 20..100 ms; updateLabel adds the 20 back.
		bufMsSeekBar.setMax(100 - 20);
		bufMsSeekBar.setOnSeekBarChangeListener(this);

		dspBufsSeekBar = (SeekBar)findViewById(R.id.dsp_bufs_seekbar);
		// Progress 0..7 maps to 1..8 DSP buffers.
		dspBufsSeekBar.setMax(8 - 1);
		dspBufsSeekBar.setOnSeekBarChangeListener(this);

		postFadeSeekBar = (SeekBar)findViewById(R.id.post_fade_seekbar); // Post fade blocks range 0..8
		postFadeSeekBar.setMax(9 - 1);
		postFadeSeekBar.setOnSeekBarChangeListener(this);

		prefs = TypedPrefsManager.getPrefs(this);
		// Keys look like <sanitized uniqName>_<device>_buf_ms, so each plugin and device pair
		// keeps its own settings.
		prefsKeyPrefix = DataUtils.sanitizeKey(uniqName) + "_" + device + "_";
		// Missing keys read as 0.
		bufMs = prefs.getInt(prefsKeyPrefix + "buf_ms", 0);
		dspBufs = prefs.getInt(prefsKeyPrefix + "dsp_bufs", 0);
		bufPreset = prefs.getInt(prefsKeyPrefix + "buf_preset", 0);
		postFadeBlocks = prefs.getInt(prefsKeyPrefix + "post_fade_blocks", 0);

		// With nothing saved, bufMs 0 gives setProgress(-20), which SeekBar clamps to 0;
		// updateAllLabels then reads progress 0 back and sets bufMs to 20, and dspBufs 0 likewise
		// becomes 1.
		bufMsSeekBar.setProgress(bufMs - 20);
		dspBufsSeekBar.setProgress(dspBufs - 1);
		postFadeSeekBar.setProgress(postFadeBlocks);

		presetValues = getResources().getIntArray(R.array.buf_presets_values_int);
		final Spinner presetSpinner = (Spinner)findViewById(R.id.buf_presets_spinner);

		final ArrayAdapter<CharSequence> presetsAdapter = ArrayAdapter.createFromResource(this, R.array.buf_presets, android.R.layout.simple_spinner_item);
		presetsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		presetSpinner.setAdapter(presetsAdapter);
		presetSpinner.setOnItemSelectedListener(this);
		this.presetSpinner = presetSpinner;

		// Runs after all three bars are set, so the fields and the total label take the clamped
		// progress.
		updateAllLabels();

		int selection = 0;
		defaultPresetPos = 0;
		// Finds the spinner position holding the saved preset value, and records a position whose
		// value is 0 when it isn't that match.
		for(int i = 0; i < presetValues.length; i++) {
			if(bufPreset == presetValues[i]) {
				selection = i;
			} else if(presetValues[i] == 0) {
				defaultPresetPos = i;
			}
		}
		presetSpinner.setSelection(selection);

		final FastButton saveBtn = (FastButton)findViewById(R.id.btn_yes);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setText(R.string.save);
		saveBtn.setOnClickListener(this);

		final FastButton cancelBtn = (FastButton)findViewById(R.id.btn_no);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setText(R.string.cancel);
		cancelBtn.setOnClickListener(this);

		// The result stays cancelled even after Save; saved values reach the player only through
		// the bus message.
		setResult(RESULT_CANCELED);

		updateStatus();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// Writes the fields, not the bars; updateLabel keeps the two in step.
			case R.id.btn_yes: {
				final SharedPreferences.Editor edit = prefs.edit();
				edit.putInt(prefsKeyPrefix + "buf_ms", bufMs);
				edit.putInt(prefsKeyPrefix + "dsp_bufs", dspBufs);
				edit.putInt(prefsKeyPrefix + "buf_preset", bufPreset);
				edit.putInt(prefsKeyPrefix + "post_fade_blocks", postFadeBlocks);
				// commit writes synchronously, so the values are stored before the bus message is
				// posted.
				edit.commit();

				// Notify about the newly set up device
				final OutputDevices.DeviceSelectedEvent deviceSelectedEvent = new OutputDevices.DeviceSelectedEvent(uniqName, device);
				// We pass info by reference
				MessageBus.Lookup.getBus(this, R.id.bus_player_cmd).postNow(this, R.id.msg_device_selected, 1, 0, deviceSelectedEvent);
			}

			// Save has no break and falls through here, so saving also closes the dialog.
			case R.id.btn_no:
				collapseDialog();
				return;
		}
	}

	private void updateAllLabels() {
		updateLabel(bufMsSeekBar, bufMsSeekBar.getProgress());
		updateLabel(dspBufsSeekBar, dspBufsSeekBar.getProgress());
		updateLabel(postFadeSeekBar, postFadeSeekBar.getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags drop the preset; progress set by onItemSelected arrives with fromUser
		// false, so its labels are refreshed there through updateAllLabels instead.
		if(fromUser) {

			// Drop preset
			if(bufPreset != 0) {
				bufPreset = 0;
				presetSpinner.setSelection(defaultPresetPos);
			}

			updateLabel(seekBar, progress);
		}
	}

	@SuppressLint("SetTextI18n")
	private void updateLabel(SeekBar seekBar, int progress) {
		switch(seekBar.getId()) {
			case R.id.hw_buf_ms_seekbar: {
				// The bar offsets are undone here, so the fields always hold real values.
				progress += 20;
				((TextView)findViewById(R.id.hw_buf_ms_val)).setText(UiUtils.formatOne(getString(R.string.hw_buf_ms_label), progress));
				bufMs = progress;
				break;
			}
			case R.id.dsp_bufs_seekbar: {
				progress += 1;
				((TextView)findViewById(R.id.dsp_bufs_val)).setText(Integer.toString(progress, 10));
				dspBufs = progress;
				break;
			}
			case R.id.post_fade_seekbar: {
				((TextView)findViewById(R.id.post_fade_val)).setText(Integer.toString(progress, 10));
				postFadeBlocks = progress;
				break;
			}
		}

		// Example: 40 ms with 3 DSP buffers shows 40 × (3 + 1) = 160.
		final int hwTotal = (bufMs * (dspBufs + 1));
		((TextView)findViewById(R.id.hw_total)).setText(getString(R.string.hw_buf_total, hwTotal));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Update the bufs relative to the selected preset

		bufPreset = presetValues[position];

		final OutputPrefs outputPrefs = new OutputPrefs(this);
		// A null preset leaves the bars where they are, only re-enabled.
		final BufferPreset preset = outputPrefs.presetFor(uniqName, deviceType, bufPreset);
		bufMsSeekBar.setEnabled(true);
		dspBufsSeekBar.setEnabled(true);
		postFadeSeekBar.setEnabled(true);

		if(preset != null) {
			// Same offsets as in onCreate; setProgress here isn't a user change, so the preset
			// just chosen is kept.
			bufMsSeekBar.setProgress(preset.bufMs - 20);
			dspBufsSeekBar.setProgress(preset.dspBufs - 1);
			postFadeSeekBar.setProgress(preset.postFadeBlocks);

			updateAllLabels();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	private void updateStatus() {
		final TextView statusView = (TextView)findViewById(R.id.status);
		statusView.setVisibility(View.VISIBLE);

		// Index values above 0 are shown as numbers, anything else as "~".
		final int rateIndex = styles.getStateIndex(R.id.sr_it);
		final int channelIndex = styles.getStateIndex(R.id.ch_it);
		statusView.setText(getString(R.string.stream_rate_ch,
				(rateIndex > 0 ? Integer.toString(rateIndex) : "~"),
				(channelIndex > 0 ? Integer.toString(channelIndex) : "~")));
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int seq, int from, Object chained) {
		// Rate, joined rate and channel messages refresh the status line; every message still goes
		// on to the superclass.
		switch(msg) {
			case R.id.sr_it:
			case R.id.join_sr_it:
			case R.id.ch_it:
				updateStatus();
				break;
		}

		super.onBusMsg(bus, msg, seq, from, chained);
	}
}

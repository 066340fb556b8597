package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvobex.audioplayer.EqActivity;
import com.lanvobex.audioplayer.EqPresetActivity;
import com.lanvobex.audioplayer.PlayerUIActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.equalizer.Equalizer;
import com.lanvobex.audioplayer.equalizer.EqualizerBand;
import com.lanvobex.audioplayer.player.Player;

/**
 * Deck with an equalizer summary (frequency response and preset name), an on/off button, a preset
 * button and a music volume knob.
 */
public class DeckEq extends Deck implements View.OnClickListener {
	private static final String TAG = "DeckEq";
	
	private static final int PRESET_REQUEST_CODE = 2000;

	private FrequencyResponseScroller frequencyResponseScroller;
	private RoundKnob volumeKnob;
	private String[] presetLabels;
	private ToggleButton equButton;
	private Button presetButton;
	private AudioManager audioManager;
	
	public DeckEq(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.DeckEq);
	}

	public DeckEq(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Resources resources = context.getResources();
		presetLabels = resources.getStringArray(R.array.eq_preset_labels);
		
		LayoutInflater.from(getContext()).inflate(R.layout.deck_eq, this, true);
		
		// The container takes focus and clicks, while the knob and scroller inside are made
		// non-focusable and non-clickable. A tap anywhere on them therefore opens EqActivity.
		LinearLayout projectedEntityView = (LinearLayout) findViewById(R.id.frs_volume_layout);
		projectedEntityView.setFocusable(true);
		projectedEntityView.setClickable(true);

		volumeKnob = (RoundKnob) findViewById(R.id.volume_knob);
		volumeKnob.setFocusable(false);
		volumeKnob.setClickable(false);
		
		equButton = (ToggleButton) findViewById(R.id.equ_button);
		equButton.setOnClickListener(this);
		
		presetButton = (Button) findViewById(R.id.pre_button);
		presetButton.setOnClickListener(this);
		
		frequencyResponseScroller = (FrequencyResponseScroller) findViewById(R.id.frequency_response_scroller);
		frequencyResponseScroller.setFocusable(false);
		frequencyResponseScroller.setClickable(false);

		projectedEntityView.setOnClickListener(new OnClickListener() {

			@Override
			public final void onClick(View v) {
				if(activity != null) {
					activity.openActivity(EqActivity.class);
				}
			}
		});
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	
	@Override
	public final void attachActivity(PlayerUIActivity activity) {
		super.attachActivity(activity);
	}
	
	@Override
	public final void release() {
		// After release, updateVolume must not run again, because it dereferences audioManager.
		audioManager = null;
		
		super.release();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.equ_button:
			toggleEqualizer();
			break;
		case R.id.pre_button:
			// The result returns to the activity's onActivityResult under PRESET_REQUEST_CODE.
			Intent intent = new Intent(activity, EqPresetActivity.class);
			activity.startActivityForResult(intent, PRESET_REQUEST_CODE);
			break;
		}
	}
	
	private void toggleEqualizer() {
		if(player == null) {
			Log.e(TAG, "toggleEqu mPlayer==null");
			return;
		}
		
		Equalizer equalizer = Player.getEqualizer();
		if(equalizer != null) {
			// The equalizer's enabled flag follows whatever checked state the button has at click
			// time.
			equalizer.setEnabled(equButton.isChecked());
		}
	}
	
	@Override
	public final void onVolumeKeyPressed(int keyCode) {
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			updateVolume();
		}
	}
	
	@Override
	public final void onPlayerChanged(Player player) {
		super.onPlayerChanged(player);
		updateEqualizerUi();
	}

	@Override
	public final void onPlayerUpdated() {
		updateEqualizerUi();
	}

	@Override
	public final void onVolumeChanged() {
		super.onVolumeChanged();
		updateVolume();
	}

	private void updateEqualizerUi() {
		if(player == null) {
			Log.e(TAG, "update mPlayer==null");
			return;
		}
		
		Equalizer equalizer = Player.getEqualizer();
		if(equalizer != null) {
			EqualizerBand[] bands = equalizer.getBands();
			// fr is sized for all bands, but only enabled bands are packed from slot 0. index
			// becomes the count passed to setGains. With 10 bands and 3 disabled, slots 0-6 are
			// filled and the count is 7.
			float[] fr = new float[bands.length];
			int index = 0;
			for(int i = 0, n = bands.length; i < n; ++i) {
				EqualizerBand equBand = bands[i];
				if(equBand.isEnabled()) {
					fr[index] = equBand.getLevel(false);
					index++;
				}
			}

			final String preset = equalizer.getPresetName();
			frequencyResponseScroller.setPresetName(preset);
			frequencyResponseScroller.setGains(fr, index);
			
			// Keeps the button in line with the equalizer's actual state.
			equButton.setChecked(equalizer.isEnabled());
		}
	}
	
	private void updateVolume() {
		float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Knob value is a 0..1 fraction in float math, e.g. 5 of 15 gives about 0.333.
		volumeKnob.setValue(current/max);
	}
}

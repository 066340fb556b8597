/*
 * A sleep-timer dialog where the seek bar picks an index into SLEEP_MINUTES and a label shows the
 * chosen duration. OK converts the minutes to seconds and passes them, with the play-to-end flag,
 * to Player.setSleepTimer; Reset passes 0. Both save the seek bar index and checkbox to private
 * preferences, which are restored next time. Cancel closes without saving. A Player instance
 * exists only between resume and pause, and the static timer call is skipped without one.
 */
package com.lanvobex.audioplayer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.player.Player;

public class SleepTimerActivity extends BaseDialogActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "SleepTimerActivity";

	private static final String PREF_PLAY_TO_END = "play_to_end";
	private static final String PREF_SLEEP_SEEKBAR = "sleep_seekbar";

	/**
	 * Index 0 means the timer is off. The seek bar max is length minus 1, which is 8, so progress
	 * maps straight to an index.
	 */
	private static final int SLEEP_MINUTES[] = new int[] { 0, 5, 10, 15, 20, 30, 45, 60, 120 };

	private CheckBox playToEndCheckBox;
	private SeekBar seekBar;
	private TextView sleepLabel;
    private SharedPreferences prefs;

    private Player player;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		
		setContentView(R.layout.activity_sleep_timer);
		sleepLabel = (TextView)findViewById(R.id.sleep_in_label);
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		seekBar.setMax(SLEEP_MINUTES.length - 1);
		seekBar.setOnSeekBarChangeListener(this);
        // Restores the saved index, defaulting to 0, which is disabled.
        seekBar.setProgress(prefs.getInt(PREF_SLEEP_SEEKBAR, 0));
        playToEndCheckBox = (CheckBox)findViewById(R.id.play_to_end);
        playToEndCheckBox.setChecked(prefs.getBoolean(PREF_PLAY_TO_END, false));
		findViewById(R.id.ok_button).setOnClickListener(this);
		findViewById(R.id.reset_button).setOnClickListener(this);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		
        // Called directly because restoring progress 0 onto a bar already at 0 fires no change
        // callback.
        updateLabel();

		startPlayer();
	}

	private void startPlayer() {
		player = new Player(this, null);
	}

	@Override
	protected void onDestroy() {
		if(player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(player != null) {
			player.release();
			player = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!isFinishing() && player == null) {
			startPlayer();
		}
	}

	/**
	 * For example, index 3 shows 15 minutes. Out-of-range values leave the label unchanged.
	 */
	private void updateLabel() {
		int index = seekBar.getProgress();
		
		if(index > 0 && index < SLEEP_MINUTES.length) {
			sleepLabel.setText(getString(R.string.sleep_in_s, getString(R.string.d_min, SLEEP_MINUTES[index])));
		} else if(index == 0) {
			sleepLabel.setText(getString(R.string.sleep_in_s, getString(R.string.timer_disabled)));
		}
	}

	@Override
	public void setTheme(int resid) {
		// Ignores the requested theme and always applies the platform dialog theme.
		super.setTheme(android.R.style.Theme_Dialog);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_button:
			if(player != null) {
				int index = seekBar.getProgress();
				
				if(index > 0 && index < SLEEP_MINUTES.length) {
					// Minutes times 60: index 5 passes 1800.
					Player.setSleepTimer(SLEEP_MINUTES[index] * 60, playToEndCheckBox.isChecked());				
				} else {
					Player.setSleepTimer(0, playToEndCheckBox.isChecked());				
				}
			}
            // Preferences are saved even when no player was available.
            savePreferences();
			finish();
			break;
		case R.id.cancel_button:
			finish();
			break;
		case R.id.reset_button:
			if(player != null) {
				Player.setSleepTimer(0, playToEndCheckBox.isChecked());				
			}
            savePreferences();
			finish();
			break;
		}
	}

    private void savePreferences(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_PLAY_TO_END, playToEndCheckBox.isChecked());
        editor.putInt(PREF_SLEEP_SEEKBAR, seekBar.getProgress());
        // commit writes synchronously before finish.
        editor.commit();
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		updateLabel();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

}

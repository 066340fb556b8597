/*
 * Shows a dialog where a seek bar picks a sleep-timer length from a fixed table and a checkbox
 * picks whether to play to the end. OK sends the chosen seconds through
 * PlayerClient.setSleepTimer, Stop sends zero, and both save the seek bar index and checkbox to
 * preferences that onCreate reads back. A PlayerClient is held only between create or resume and
 * pause or destroy, and the timer calls run only while it is held. A RuntimeException while
 * building the layout goes to showError.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerClient;

public class SleepTimerActivity extends BaseDialogActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Indexed by seek bar progress; entries are minutes, and index 0 is shown as the end of the
	 * current track by updateLabel. For example, progress 3 gives 15 minutes, which onClick sends
	 * as 900 seconds.
	 */
	private static final int[] durations =
	{0, 5, 10, 15, 20, 30, 45, 60, 120};

	private SeekBar seekBar;
	private CheckBox playToEnd;
	private SharedPreferences prefs;
	private PlayerClient timer;
	private TextView timeLabel;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.prefs = getSharedPreferences(SleepTimerActivity.class.getSimpleName(), Application.getPrefsMode());

		try
		{
			applyFeatureLayout(R.layout.dialog_activity);

			final ViewGroup content = (ViewGroup)findViewById(R.id.content);
			getLayoutInflater().inflate(R.layout.sleep_timer_dialog, content);

			timeLabel = (TextView)findViewById(R.id.title_text);
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			// Max is length - 1 (8), so every progress value is a valid index into durations.
			seekBar.setMax(durations.length - 1);
			seekBar.setOnSeekBarChangeListener(this);
			// timeLabel is already assigned because this listener may call updateLabel during
			// setProgress; the explicit updateLabel below covers the case where the progress does
			// not change.
			seekBar.setProgress(prefs.getInt("sleep_seekbar", 0));

			playToEnd = (CheckBox)findViewById(R.id.play_to_end);
			playToEnd.setChecked(prefs.getBoolean("play_to_end", false));

			final Button ok = (Button)findViewById(R.id.ok);
			final Button cancel = (Button)findViewById(R.id.cancel);
			final Button stop = (Button)findViewById(R.id.stop);

			ok.setText(R.string.set);
			stop.setText(R.string.sleep_stop_text);
			cancel.setText(R.string.dismiss);

			ok.setOnClickListener(this);
			stop.setOnClickListener(this);
			cancel.setOnClickListener(this);

			stop.setVisibility(View.VISIBLE);

			updateLabel();

			createTimer();
		}
		catch(final RuntimeException e)
		{
			showError(e, true);
		}
	}

	private void createTimer()
	{
		timer = new PlayerClient(this, null);
	}

	@Override
	public void onDestroy()
	{
		if(timer != null)
		{
			timer.release();
			timer = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		if(timer != null)
		{
			timer.release();
			timer = null;
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if(!isFinishing())
		{
			if(timer == null)
			{
				createTimer();
			}
		}
	}

	private void updateLabel()
	{
		final int progr = seekBar.getProgress();

		// Progress outside 0..length-1 matches neither branch and leaves the label as it is.
		if(progr > 0 && progr < durations.length)
		{
			timeLabel.setText(getString(R.string.sleep_timer_when_text, getString(R.string.after_x_minutes, durations[progr])));
		}
		else if(progr == 0)
		{
			timeLabel.setText(getString(R.string.sleep_timer_when_text, getString(R.string.by_end_of_the_current_track)));
		}
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v)
	{
		// Local copy, so the null checks and calls below use one value even if onPause clears the
		// field.
		final PlayerClient timer = this.timer;

		switch(v.getId())
		{
			case R.id.ok:
				if(timer != null)
				{
					final int progr = seekBar.getProgress();
					// For example, progress 5 gives durations[5] = 30 minutes, sent as 1800
					// seconds. Progress 0 sends 0 seconds with play-to-end true, matching the
					// end-of-track label.
					if(progr > 0 && progr < durations.length)
					{
						PlayerClient.setSleepTimer(durations[progr] * 60, playToEnd.isChecked());
					}
					else
					{
						PlayerClient.setSleepTimer(0, true);
					}
				}
				savePrefs();
				break;
			case R.id.stop:
				if(timer != null)
				{
					// Zero seconds with play-to-end false, unlike the OK case for index 0.
					PlayerClient.setSleepTimer(0, false);
				}
				savePrefs();
				break;
			// Cancel finishes without saving; any other id returns without finishing.
			case R.id.cancel:
				break;
			default:
				return;
		}
		finish();
	}

	private void savePrefs()
	{
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("play_to_end", playToEnd.isChecked());
		editor.putInt("sleep_seekbar", seekBar.getProgress());
		editor.commit();
	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
	{
		updateLabel();
	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar)
	{
	}
}

/*
 * Checks, on devices that DeviceQuirks marks as qualifying, whether the effect reported by
 * AudioManager.getBeatsState is active, and then either asks the user about it or turns it off,
 * depending on TypedPrefs.htc_41_beats_state (0 ask, 1 disable automatically, 2 leave alone).
 * showWarningIfNeeded is the entry point: for state 0 it starts this activity, and for state 1 it
 * calls applyBeatsState directly. The activity's buttons rewrite the state, save TypedPrefs and
 * finish. Both static methods reach the hidden AudioManager methods by reflection, and any failure
 * sets the state to 2 so that later checks stop trying.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.widget.MessageHelper;

import java.lang.reflect.Method;

import unnamed.DeviceQuirks;

public class HTCBeats41WarningActivity extends BaseDialogActivity implements View.OnClickListener
{
	/**
	 * This flag is per process and is never persisted, so while the state stays 0 the prompt
	 * appears at most once per process.
	 */
	private static boolean warningShown;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			applyFeatureLayout(R.layout.dialog_frame);

			final ViewGroup contentView = findViewById(R.id.dialog_content);

			getLayoutInflater().inflate(R.layout.dialog_htc_beats41, contentView);
			((TextView)findViewById(R.id.summary)).setText(R.string.htc_beats_warning);

			final Button enable = findViewById(R.id.dialog_apply_button);
			enable.setVisibility(View.VISIBLE);
			enable.setText(R.string.enable_beats41);
			enable.setOnClickListener(this);

			final Button button2 = findViewById(R.id.dialog_save_button);
			button2.setVisibility(View.GONE);

			final Button disable = findViewById(R.id.dialog_discard_button);
			disable.setText(R.string.disable_beats41);
			disable.setVisibility(View.VISIBLE);
			disable.setOnClickListener(this);
		}
		catch(RuntimeException e)
		{
			showError(e, true);
		}
	}

	@Override
	public void onClick(final View v)
	{
		// The checkbox decides whether the answer becomes permanent; with it unchecked, either
		// button resets the state to 0.
		final CheckBox disableFuture = findViewById(R.id.disablefuture);
		final boolean checked = disableFuture.isChecked();

		switch(v.getId())
		{
			case R.id.dialog_apply_button:
				if(checked) TypedPrefs.htc_41_beats_state = 1; // disable Beats automatically from now on
				else TypedPrefs.htc_41_beats_state = 0; // ask again next time
				// The apply button turns the effect off now through applyBeatsState(false); the
				// discard button leaves the device unchanged.
				applyBeatsState(this, false);
				break;
			case R.id.dialog_discard_button:
				if(checked) TypedPrefs.htc_41_beats_state = 2; // leave Beats as it is
				else TypedPrefs.htc_41_beats_state = 0; // ask again next time
				break;
		}
		// The state is saved on both paths, including a reset to 0.
		TypedPrefs.save(Application.getInstance().getPreferences());
		finish();
	}

	public static void applyBeatsState(final Context app, final boolean enabled)
	{
		final AudioManager audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);

		try
		{
			// The method is looked up by name with the signature (boolean, String); where it does
			// not exist, getMethod throws and the catch below handles it.
			final Method setBeatsState = audioManager.getClass().getMethod("setBeatsState", new Class[]{boolean.class, String.class});

			// The value is passed boxed, together with this app's package name.
			setBeatsState.invoke(audioManager, enabled ? Boolean.TRUE : Boolean.FALSE, app.getApplicationInfo().packageName);
			if(!enabled)
			{
				MessageHelper.show(app.getString(R.string.htc_beats_info_disabled), null, MessageHelper.TYPE_INFO);
				Log.e("HTCBeats41WarningActivity", "Beats disabled for Poweramp");
			}
		}
		catch(Exception e)
		{
			// Only the in-memory state is changed here; this method does not call TypedPrefs.save.
			TypedPrefs.htc_41_beats_state = 2;
			Log.e("HTCBeats41WarningActivity", "", e);
		}
	}

	public static void showWarningIfNeeded(final Context app, final Handler handler)
	{
		// HTC devices only
		if(DeviceQuirks.isHtc && DeviceQuirks.htcSenseVersion >= 400)
		{
			final int htc_41_beats_state = TypedPrefs.htc_41_beats_state;
			// State 0 proceeds only if the prompt has not yet been shown in this process, state 1
			// always proceeds, and state 2 or any other value skips the check.
			if((htc_41_beats_state == 0 && !warningShown) || htc_41_beats_state == 1)
			{
				final AudioManager audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);

				try
				{
					final Method getBeatsState = audioManager.getClass().getMethod("getBeatsState");

					// If the call returns null, unboxing it in the test below throws, and the
					// catch sets the state to 2.
					final Boolean beatsActive = (Boolean)getBeatsState.invoke(audioManager);

					if(beatsActive)
					{
						if(htc_41_beats_state == 0)
						{
							// The flag is set before posting, so a repeat call within the 100 ms
							// delay does not queue a second prompt.
							warningShown = true;
							// NEW_TASK is required because app may be a non-Activity context.
							final Intent intent = new Intent(app, HTCBeats41WarningActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							handler.postDelayed(new Runnable()
							{
								@Override public final void run()
								{
									app.startActivity(intent);
								}
							}, 100);
						}
						else
						{
							applyBeatsState(app, false);
						}
					}
				}
				catch(Exception e)
				{
					TypedPrefs.htc_41_beats_state = 2;
					Log.e("HTCBeats41WarningActivity", "", e);
				}
			}
		}
	}
}

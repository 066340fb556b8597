/*
 * Shows a dialog with two choices that returns result code 1 or 2 to the activity that launched
 * it, or RESULT_CANCELED if neither button is pressed. When the checkbox is ticked, the chosen
 * code is also stored under "pl_filter_mode" before the dialog finishes, so one number serves as
 * both the activity result and the saved mode. launch starts the dialog for a result with request
 * code 1100, which the caller's result handler has to match.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;

public class FilteredPlayingDialogActivity extends BaseDialogActivity
{
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			applyFeatureLayout(R.layout.dialog_frame);

			final ViewGroup contentView = findViewById(R.id.dialog_content);

			getLayoutInflater().inflate(R.layout.dialog_tracked_playing_filter, contentView);

			setTitle(R.string.title_search);

			final Button trackedButton = findViewById(R.id.dialog_apply_button);
			final Button filteredButton = findViewById(R.id.dialog_save_button);
			final Button thirdButton = findViewById(R.id.dialog_discard_button);

			final CheckBox checkBox = findViewById(R.id.checkbox);

			trackedButton.setText(R.string.filter_file_tracked);
			trackedButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public final void onClick(final View v)
				{
					// The result is set whether or not the checkbox is ticked, so the caller
					// receives 1 even when the preference is left unchanged.
					setResult(1);

					if(checkBox.isChecked())
					{
						// Remember the choice as the filter mode
						final SharedPreferences.Editor ed = Application.getInstance().getPreferences().edit();
						ed.putInt("pl_filter_mode", 1);
						// commit writes synchronously, so the saved mode is on disk before finish
						// runs.
						ed.commit();
					}
					finish();
				}
			});

			filteredButton.setText(R.string.filter_file_filtered);
			filteredButton.setVisibility(View.VISIBLE);
			filteredButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public final void onClick(final View v)
				{
					setResult(2);

					if(checkBox.isChecked())
					{
						// Remember the choice as the filter mode
						final SharedPreferences.Editor ed = Application.getInstance().getPreferences().edit();
						ed.putInt("pl_filter_mode", 2);
						ed.commit();
					}
					finish();
				}
			});

			// Only two choices exist, so the frame's third button is hidden.
			thirdButton.setVisibility(View.GONE);

			// This default applies when the dialog closes without a button press; each button
			// replaces it by calling setResult before finish.
			setResult(RESULT_CANCELED);
		}
		catch(RuntimeException e)
		{
			showError(e, true);
		}
	}

	public static void launch(final MainActivity activity)
	{
		final Intent intent = new Intent(activity, FilteredPlayingDialogActivity.class);
		activity.startActivityForResult(intent, 1100);
	}
}

/*
 * Opens lyrics for a track path, either directly or through a chooser, based on
 * TypedPrefs.lyrics_type. openLyrics launches LyricsActivity with the stored type when it is 1 to
 * 3, or launches this dialog when it is 0, passing the path as "path". The dialog reads a type
 * from the checked radio button's tag, optionally saves it as the new default, and forwards the
 * path to LyricsActivity under "obj". Any other stored value opens nothing.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.dialogs.LyricsActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

public class LyricsChooserDialogActivity extends BaseDialogActivity
{
	public static void openLyrics(final Context ctx, final String path)
	{
		final int type = TypedPrefs.lyrics_type;
		// Example: with lyrics_type 2, LyricsActivity starts with obj=path and type=2, and no
		// chooser is shown.
		switch(type)
		{
			case 0: // ask the user
				final Intent chooser = new Intent(ctx, LyricsChooserDialogActivity.class);
				chooser.putExtra("path", path);
				ctx.startActivity(chooser);
				break;
			case 1:
			case 2:
			case 3:
				final Intent intent = new Intent(ctx, LyricsActivity.class);
				intent.putExtra("obj", path);
				intent.putExtra("type", type);
				ctx.startActivity(intent);
				break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			applyFeatureLayout(R.layout.dialog_frame);

			final ViewGroup contentView = findViewById(R.id.dialog_content);

			getLayoutInflater().inflate(R.layout.dialog_lyrics_select, contentView);

			final TextView viewById = findViewById(R.id.summary);
			// The summary view may be missing from this layout, hence the null check.
			if(viewById != null)
			{
				viewById.setText(R.string.title_lyrics);
			}

			final Button okButton = findViewById(R.id.dialog_apply_button);
			final Button discardButton = findViewById(R.id.dialog_discard_button);

			final CheckBox checkBox = findViewById(R.id.checkbox);

			okButton.setText(R.string.ok);
			okButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public final void onClick(View v)
				{
					final RadioGroup radioGroup = findViewById(R.id.group);
					// The id is NO_ID when no radio button is selected; the dialog then closes
					// with the RESULT_CANCELED set at creation.
					final int id = radioGroup.getCheckedRadioButtonId();
					if(id != View.NO_ID)
					{
						try
						{
							final View radioButton = findViewById(id);
							// Each radio button's tag holds its type as decimal text; a missing or
							// non-numeric tag throws, the exception is logged, and nothing opens.
							final int type = Integer.parseInt(radioButton.getTag().toString(), 10); // type = Tag
							if(checkBox.isChecked())
							{
								// Apply settings
								TypedPrefs.lyrics_type = type;
								TypedPrefs.save(Application.getInstance().getPreferences());
							}
							// This point is reached only after a valid tag has been parsed.
							LyricsChooserDialogActivity.this.setResult(RESULT_OK);

							// Apply for current track
							final Intent intent = new Intent(LyricsChooserDialogActivity.this, LyricsActivity.class);
							intent.putExtra("obj", getIntent().getStringExtra("path"));
							intent.putExtra("type", type);
							startActivity(intent);
						}
						catch(Exception e)
						{
							Log.e("LyricsChooserDialogActivity", "", e);
						}
					}

					// The dialog finishes on every path, so it never stays open after OK.
					finish();
				}
			});

			discardButton.setVisibility(View.GONE);

			setResult(RESULT_CANCELED);
		}
		catch(RuntimeException e)
		{
			showError(e, true);
		}
	}
}

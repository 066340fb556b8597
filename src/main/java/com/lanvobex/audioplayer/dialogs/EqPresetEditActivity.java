/*
 * Dialog that collects a preset name and its bindings, then returns them to the caller as result
 * extras without writing to the provider itself. Without an edit_id extra it runs in create mode
 * and suggests a numbered default name. With one it loads the row and any song binding to prefill
 * the checkboxes, and just_assign hides the name field. The current track decides whether the song
 * and list options appear, and a PlayerClient stays connected between onCreate and onDestroy.
 */
package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import unnamed.Track;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.audioplayer.rest.provider.EqContract;

public class EqPresetEditActivity extends BaseDialogActivity implements View.OnClickListener {

	/**
	 * Connected in onCreate, then disconnected and cleared in onDestroy.
	 */
	private PlayerClient eqHelper;

	private String presetName;
	/**
	 * 0 means create mode; otherwise the row id from the edit_id extra.
	 */
	private long editId;
	private EditText nameEdit;
	private boolean justAssign;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eqHelper = new PlayerClient(this, null);
		eqHelper.connect();
		try {
			applyFeatureLayout(R.layout.dialog_main);
			ViewGroup content = (ViewGroup)findViewById(R.id.content);
			LayoutInflater li = getLayoutInflater();
			li.inflate(R.layout.eq_preset_save_overwrite, content);

			TextView titleView = (TextView)findViewById(R.id.title);

			Button button = (Button)findViewById(R.id.btn1);
			button.setText(R.string.ok);
			
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String name = nameEdit.getText().toString();
					// An empty or whitespace-only name leaves the dialog open; a valid name is
					// returned untrimmed.
					if (name.trim().length() > 0) {
						Intent intent = new Intent();
						intent.putExtra("name", name);
						// edit_id is added only in edit mode; the caller reads it only for request
						// code 2.
						if (editId != 0) {
							intent.putExtra("edit_id", editId);
						}
						boolean bindToSong = ((CheckBox)findViewById(R.id.bind_to_song)).isChecked();
						boolean bindToList = ((CheckBox)findViewById(R.id.bind_to_list)).isChecked();
						boolean bindToAS = ((CheckBox)findViewById(R.id.bind_to_speaker)).isChecked();
						boolean bindToWired = ((CheckBox)findViewById(R.id.bind_to_wired)).isChecked();
						boolean bindToBt = ((CheckBox)findViewById(R.id.bind_to_bt)).isChecked();
						intent.putExtra("bind_to_song", bindToSong);
						intent.putExtra("bind_to_list", bindToList);
						intent.putExtra("bind_to_speaker", bindToAS);
						intent.putExtra("bind_to_wired", bindToWired);
						intent.putExtra("bind_to_bt", bindToBt);

						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			});

			button = (Button)findViewById(R.id.btn3);
			button.setText(R.string.cancel);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});

			nameEdit = (EditText)findViewById(R.id.name);

			justAssign = getIntent().getBooleanExtra("just_assign", false);

			Track track;
			if (eqHelper != null) { 
				track = PlayerClient.getCurrentTrack();
			} else {
				track = null;
			}

			TextView nameEditView = (TextView)findViewById(R.id.name_edit);
			editId = getIntent().getLongExtra("edit_id", 0);
			if (editId != 0) { // edit mode
				presetName = "";
				// If the row is gone, presetName stays "" and the three output checkboxes keep
				// their layout defaults.
				Cursor cursor = getContentResolver().query(
						EqContract.PRESETS_URI, new String[] {
								"name", "bind_to_speaker", "bind_to_wired", "bind_to_bt", "preset"},
						BaseColumns._ID + "=?", new String[] {Long.toString(editId)}, null);
				if (cursor != null) {
					if (cursor.moveToNext()) {
						presetName = EqContract.getPresetName(this, cursor.getString(0), cursor.getInt(4));

						((CheckBox)findViewById(R.id.bind_to_speaker)).setChecked(cursor.getInt(1) == 1);
						((CheckBox)findViewById(R.id.bind_to_wired)).setChecked(cursor.getInt(2) == 1);
						((CheckBox)findViewById(R.id.bind_to_bt)).setChecked(cursor.getInt(3) == 1);
					}
					cursor.close();
				}

				// The song box is checked only when a reference row links this preset to the
				// current track's file id.
				boolean songPresetExists = false;
				if (track != null && track.fileId != 0) {
					cursor = getContentResolver().query(EqContract.PRESET_SONGS_URI,
							new String[] {"eq_preset_songs._id"},
							"preset_id=? AND file_id=?",
							new String[] {Long.toString(editId), Long.toString(track.fileId)}, null);
					if (cursor != null) {
						if (cursor.moveToNext()) {
							songPresetExists = true;
						}
						cursor.close();
					}
				}
				((CheckBox)findViewById(R.id.bind_to_song)).setChecked(songPresetExists);

				nameEditView.setText(getString(R.string.eq_preset_name, presetName));
				nameEditView.setVisibility(View.VISIBLE);
				nameEdit.setText(presetName);

				if (justAssign) {
					nameEdit.setVisibility(View.GONE);
					findViewById(R.id.name_edit).setVisibility(View.GONE);
					titleView.setText(R.string.eq_preset_bindings); 
				} else {
					titleView.setText(R.string.eq_preset_edit_preset);
				}
			} else { // create mode
				// Create mode suggests the next free numbered default name.
				nameEdit.setText(generateNewPresetName());
				titleView.setText(R.string.create_new_preset);
			}

			CheckBox bindToList = (CheckBox)findViewById(R.id.bind_to_list);
			// The list option appears only when the track has a nonzero file id and its
			// catUriMatch is one of the listed cases; any other value leaves textId 0 and hides
			// the option.
			if (track != null && track.fileId != 0) {
				int textId = 0;
				if (track != null) {
					// label for the kind of list the current track was opened from
					switch (track.catUriMatch) {
					case 12: textId = 2131230755; break;
					case 30: textId = 2131230745; break;
					case 40: textId = 2131230893; break;
					case 45: textId = 2131230894; break;
					case 50: textId = 2131230896; break;
					case 55: textId = 2131230895; break;
					case 102: textId = 2131230756; break;
					case 202: textId = 2131230747; break;
					case 212: textId = 2131230881; break;
					case 322: textId = 2131231362; break;
					case 502: textId = 2131230749; break;
					}
				}
				if (textId != 0) {
					bindToList.setText(textId);
				}
				if (textId == 0) {
					bindToList.setVisibility(View.GONE);
					findViewById(R.id.list).setVisibility(View.GONE);
				} else {
					// onClick couples the song checkbox to this one.
					bindToList.setOnClickListener(this);
				}
			} else {
				findViewById(R.id.bind_to_song).setVisibility(View.GONE);
				findViewById(R.id.bind_to_song_divider).setVisibility(View.GONE);
				bindToList.setVisibility(View.GONE);
				findViewById(R.id.list).setVisibility(View.GONE);
			}

		} catch (RuntimeException e) {
			showError(e, true);
		}
	}

	@Override
	public void onDestroy() {
		if (eqHelper != null) {
			eqHelper.disconnect();
			eqHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * Finds the largest number after the default-name prefix and adds one. With a 7-character
	 * prefix, SUBSTR(name, 8) gives the suffix; rows with suffixes "2" and "10" sort as integers
	 * with 10 first, so the result is prefix + "11". With no matching rows the result is prefix +
	 * "1".
	 */
	private String generateNewPresetName() {
		String prefix = getString(R.string.eq_preset_default_name) + " ";

		// SQL SUBSTR counts from 1, so the suffix starts at the prefix length plus one.
		int prefixLenPlus1 = prefix.length() + 1;
		// LIMIT 1 is appended to the sort order so the query returns only the top suffix.
		final String sortExpression = "CAST(SUBSTR(name, " + prefixLenPlus1 +
				") AS INTEGER) DESC LIMIT 1";

		String numStr = "1";

		final String WHERE = "name LIKE ? COLLATE NOCASE";
		String query = "SUBSTR(name, " + prefixLenPlus1 +  ")";
		
		Cursor cursor = getContentResolver().query(EqContract.PRESETS_URI,
				new String[] {query},
				WHERE, new String[] {prefix + "%"}, sortExpression);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					int max = cursor.getInt(0);
					numStr = Integer.toString(max + 1);
				}
			} finally {
				cursor.close();
			}
		}

		return prefix + numStr;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_to_list:
			CheckBox bindToList = (CheckBox)v;
			CheckBox bindToSong = (CheckBox)findViewById(R.id.bind_to_song);
			if (bindToList.isChecked()) {
				bindToSong.setChecked(true);
				bindToSong.setEnabled(false);
			} else {
				bindToSong.setEnabled(true);
			}
			break;
		}
	}
}

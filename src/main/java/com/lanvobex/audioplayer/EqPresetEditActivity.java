/*
 * Shows a dialog for adding, renaming or assigning an equalizer preset, and hands the user's
 * choices back as result extras rather than saving them itself. onCreate binds a Player helper.
 * With an edit id, it reads the preset's name and output bindings from the presets provider and
 * checks whether the current track is already linked to that preset. Without an id, it proposes
 * the next numbered default name. The list-binding toggle takes its label from the current browse
 * mode, and checking it forces and locks the song toggle. saveResult packs the name, the optional
 * edit id and all five toggle states into the result Intent, and onDestroy unbinds the helper.
 */
package com.lanvobex.audioplayer;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.data.EqUris;
import unnamed.Track;
import com.lanvobex.audioplayer.player.Player;
import com.lanvobex.audioplayer.widget.ToggleButton;

public class EqPresetEditActivity extends BaseDialogActivity implements android.view.View.OnClickListener
	{
	private static final String TAG = "EqPresetEditActivity";
	
	/**
	 * Extra keys shared by the result Intent; the speaker, wired and BT keys also serve as column
	 * names in the presets query in onCreate.
	 */
	public static final String		KEY_BIND_TO_SONG = "bind_to_song";
	public static final String		KEY_BIND_TO_LIST = "bind_to_list";
	public static final String		KEY_BIND_TO_SPEAKER = "bind_to_speaker";
	public static final String		KEY_BIND_TO_WIRED = "bind_to_wired";
	public static final String		KEY_BIND_TO_BT = "bind_to_bt";

	public static final String		KEY_NAME = "name"; // Name of the preset to save
	public static final String		KEY_JUST_ASSIGN = "just_assign"; // If this is edit activity but use for assignment only
	/**
	 * Row id of the preset being edited; 0, the default when the extra is absent, selects add
	 * mode.
	 */
	public static final String		KEY_EDIT_ID = "edit_id";
	
	private String	presetName;
	private EditText nameEdit;
	private boolean	justAssign;
	private long	editId;
	/**
	 * Bound in onCreate and unbound and cleared in onDestroy.
	 */
	private Player	playerHelper;
	
	@Override
	protected void onCreate(Bundle b)
		{
		super.onCreate(b);
		
		// The helper is bound before the UI is built, and onDestroy pairs this bind with its
		// unbind.
		playerHelper = new Player(this, null);
		playerHelper.bind();
		
		setContentView(R.layout.dialog);
		
		ViewGroup contentHolder = (ViewGroup)findViewById(R.id.content);
		getLayoutInflater().inflate(R.layout.dialog_content_eq_preset_edit, contentHolder);
		
		TextView title = (TextView)findViewById(R.id.title);

		Button button = (Button)findViewById(R.id.button1);
		button.setText(R.string.OK);
		button.setOnClickListener(new android.view.View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				saveResult();
				}
			});
		button = (Button)findViewById(R.id.button3);
		button.setText(R.string.cancel);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new android.view.View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				setResult(RESULT_CANCELED);
				finish();
				}
			});

		nameEdit = (EditText)findViewById(R.id.edit_text);
		
		justAssign = getIntent().getBooleanExtra(KEY_JUST_ASSIGN, false);
		editId = getIntent().getLongExtra(KEY_EDIT_ID, 0);
		
		if( editId != 0 ) // edit mode
			{
			// Stays empty if the query returns null or finds no row, so the rename label and edit
			// text then show an empty name.
			presetName = "";
			Cursor cursor = getContentResolver().query(EqUris.PRESETS_URI, new String[] {"name", KEY_BIND_TO_SPEAKER, KEY_BIND_TO_WIRED, KEY_BIND_TO_BT, "preset"},
					"_id=?", new String[] {Long.toString(editId)}, null);
			if( cursor != null )
				{
				if( cursor.moveToNext() ) 
					{
					// The stored name and column 4 ("preset") both go to EqUris to produce the
					// shown name; a toggle is checked only when its stored flag is exactly 1.
					presetName = EqUris.getPresetName(this, cursor.getString(0), cursor.getInt(4));
					((ToggleButton)findViewById(R.id.bind_to_speaker)).setChecked(cursor.getInt(1) == 1);
					((ToggleButton)findViewById(R.id.bind_to_wired)).setChecked(cursor.getInt(2) == 1);
					((ToggleButton)findViewById(R.id.bind_to_bt)).setChecked(cursor.getInt(3) == 1);
					}
				cursor.close();
				}

			boolean bindToSong = false;
			Track tf;
			// Tracks with type 0 are never matched. For other tracks, the song toggle reflects
			// whether a preset-songs row ties this preset to the track's type and realId.
			if( playerHelper != null && (tf = Player.getCurrentTrack()) != null && tf.type != 0 )
				{
				final String[] projection = {"eq_preset_songs._id"};
				cursor = getContentResolver().query(EqUris.PresetSongs.URI, projection,
						"preset_id=? AND type=? AND file_id=?", new String[] {Long.toString(editId), 
						Integer.toString(tf.type), Long.toString(tf.realId)}, null);
				if( cursor != null )
					{
					// Any matching row counts; its value is never read.
					bindToSong = cursor.moveToNext();
					cursor.close();
					}
				}
			
			((ToggleButton)findViewById(R.id.bind_to_song)).setChecked(bindToSong);

			TextView label = (TextView)findViewById(R.id.label);
			label.setText(getString(R.string.rename_s_to, presetName));
			label.setVisibility(View.VISIBLE);

			nameEdit.setText(presetName);

			// Assign-only mode hides the name field and label, but the loaded name still fills the
			// edit text, so saveResult returns it unchanged; if it came back blank, OK does
			// nothing.
			if( justAssign )
				{
				nameEdit.setVisibility(View.GONE);
				findViewById(R.id.label).setVisibility(View.GONE);
				title.setText(R.string.assign_preset);
				}
			else
				{
				title.setText(R.string.edit_preset);
				}
			}
		else // add mode
			{
			nameEdit.setText(generateDefaultName());
			title.setText(R.string.add_new_preset);
			}
		// When the browse mode has no label (getTypeLabelRes returns 0), the toggle is hidden, yet
		// saveResult still reads its checked state.
		final ToggleButton bindToList = (ToggleButton)findViewById(R.id.bind_to_list);
		final Player.BrowseMode curMode = Player.getBrowseMode();
		int stringId = getTypeLabelRes(curMode);
		if( stringId == 0 )
			{
			bindToList.setVisibility(View.GONE);
			}
		else
			{
			bindToList.setText(stringId);
			}
		
		bindToList.setOnClickListener(this);
		}
	
	/**
	 * PLAYLIST and FOLDER_PLAYLIST share one label, and any mode not listed maps to 0, which the
	 * caller treats as "hide the toggle".
	 */
	private static int getTypeLabelRes(Player.BrowseMode mode)
		{
		final int stringId;
		switch(mode)
			{
			case FOLDER:
				stringId = R.string.folder;
				break;
			case PLAYLIST:
			case FOLDER_PLAYLIST:
				stringId = R.string.playlist;
				break;
			case ALL:
				stringId = R.string.all_library_songs;
				break;
			case QUEUE:
				stringId = R.string.queue;
				break;
			case ARTIST:
				stringId = R.string.artist;
				break;
			case GENRE:
				stringId = R.string.genre;
				break;
			case ALBUM:
				stringId = R.string.album;
				break;
			case GENRE_ALBUM:
				stringId = R.string.genre_album;
				break;
			case ARTIST_ALBUM:
				stringId = R.string.artist_album;
				break;
			default:
				stringId = 0;
			}
		return stringId;
		}
	
	private void reinitPlayer()
		{
		playerHelper = new Player(this, null);
		playerHelper.bind();
		}
	
	@Override
	protected void onDestroy()
		{
		// Clearing the field after unbinding means this helper is unbound at most once here.
		if( playerHelper != null )
			{
			playerHelper.unbind();
			playerHelper = null;
			}
		super.onDestroy();
		}
	
	private void saveResult()
		{
		String name = nameEdit.getText().toString();
	
		// A blank or whitespace-only name is ignored: no result is set and the dialog stays open.
		// A valid name is returned untrimmed.
		if( name.trim().length() > 0 )
			{
			Intent result = new Intent();
			result.putExtra(KEY_NAME, name);
			// The id is added only in edit or assign mode, so the caller can recognise an add
			// result by its absence.
			if( editId != 0 )
				{
				result.putExtra(KEY_EDIT_ID, editId);
				}
			result.putExtra(KEY_BIND_TO_SONG, ((ToggleButton)findViewById(R.id.bind_to_song)).isChecked());
			result.putExtra(KEY_BIND_TO_LIST, ((ToggleButton)findViewById(R.id.bind_to_list)).isChecked());
			result.putExtra(KEY_BIND_TO_SPEAKER, ((ToggleButton)findViewById(R.id.bind_to_speaker)).isChecked());
			result.putExtra(KEY_BIND_TO_WIRED, ((ToggleButton)findViewById(R.id.bind_to_wired)).isChecked());
			result.putExtra(KEY_BIND_TO_BT, ((ToggleButton)findViewById(R.id.bind_to_bt)).isChecked());
			setResult(RESULT_OK, result);
			finish();
			}
		}

	/**
	 * Returns the mask plus one more than the highest numeric suffix among matching names. If the
	 * string resource gives "Preset ", the mask is 7 chars, pos is 8, and SUBSTR(name, 8) is the
	 * text after it; with "Preset 2" and "Preset 10" present, the integer sort puts 10 first and
	 * the result is "Preset 11".
	 */
	private String generateDefaultName()
		{
		Uri uri = EqUris.PRESETS_URI;
		final String mask = getString(R.string.preset) + " ";
		final int pos = mask.length() + 1;
		final String[] projection = {"SUBSTR(name, " + pos + ")"};
		final String selection = "name LIKE ?";
		final String[] selectionArgs = {mask + "%"};
		// The integer cast makes 10 rank above 9, which a text sort would not; LIMIT 1 is appended
		// to the sort order to keep only the top row.
		final String sortOrder = "CAST(SUBSTR(name, " + pos +") AS INTEGER) DESC LIMIT 1";
		Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if( cursor != null )
			{
			try
				{
				if( cursor.moveToNext() )
					{
					int lastIndex = cursor.getInt(0);
					return mask + (lastIndex + 1);
					}
				// Both the no-match case here and a null cursor below start numbering at 1.
				return mask + "1";
				}
			finally
				{
				cursor.close();
				}
			}
		else
			{
			return mask + "1";
			}
		}

	@Override
	public void onClick(View v)
		{
		switch( v.getId() )
			{
			case R.id.bind_to_list:
				{
				final ToggleButton but = (ToggleButton)v;
				final ToggleButton bindToSong = (ToggleButton)findViewById(R.id.bind_to_song);
				// Checking list binding turns song binding on and locks it; unchecking unlocks it
				// but leaves it checked.
				if( but.isChecked() )
					{
					bindToSong.setChecked(true);
					bindToSong.setEnabled(false);
					}
				else
					{
					bindToSong.setEnabled(true);
					}
				break;
				}
			}
		}
	}

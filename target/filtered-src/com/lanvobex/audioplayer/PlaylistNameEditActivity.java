package com.lanvobex.audioplayer;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.Playlists;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.data.MediaUris;
import com.lanvobex.audioplayer.player.Player.BrowseMode;

/**
 * Dialog to create a new system or folder playlist, or to rename an existing one.
 */
public class PlaylistNameEditActivity extends BaseDialogActivity implements TextWatcher {
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_RENAME_ID = "rename_id";
	
	private long renameId;
	private String originalName;
	private EditText nameEdit;
	private Button okButton;
	private BrowseMode playlistType;
	/**
	 * Reused by findPlaylistId, which runs on every text change.
	 */
	private String[] nameArgs = new String[1];
	private static final String[] PROJECTION_ID = { BaseColumns._ID };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog);
		ViewGroup content = (ViewGroup)findViewById(R.id.content);
		LayoutInflater layoutInflater = getLayoutInflater();
		layoutInflater.inflate(R.layout.dialog_content_text_input, content);
		TextView title = (TextView)findViewById(R.id.title);
		
		final Button okButton = (Button)findViewById(R.id.button1);
		okButton.setText(R.string.OK);
		okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });
		this.okButton = okButton;
		final Button cancelButton = (Button)findViewById(R.id.button3);
		cancelButton.setText(R.string.cancel);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
		
		this.nameEdit = ((EditText)findViewById(R.id.edit_text));
		nameEdit.addTextChangedListener(this);
		
		try {
			// A missing or unknown type returns early, so playlistType stays null and no initial
			// name is set.
			this.playlistType = BrowseMode.valueOf(getIntent().getStringExtra(EXTRA_TYPE)); 
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// 0 means a new playlist is created rather than an existing one renamed.
		this.renameId = getIntent().getLongExtra(EXTRA_RENAME_ID, 0);

		String text;
		if( renameId != 0 ) {
			// originalName keeps OK disabled until the name actually differs.
			this.originalName = getPlaylistName(renameId);
			text = originalName;
			TextView label = (TextView)findViewById(R.id.label);
			label.setText(getString(R.string.rename_s_to, text));
			label.setVisibility(View.VISIBLE);
			title.setText(R.string.rename_playlist);
		} else {
			text = generateDefaultName();
			title.setText(R.string.add_new_playlist);
		}
		nameEdit.setText(text);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		updateOkButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateOkButton();
	}

	@Override
	public void afterTextChanged(Editable s) {}
	
	private void saveName() {
		String name = this.nameEdit.getText().toString();
		if( name.trim().length() > 0 ) {
			long storedId;
			
			// A different playlist that already has this name is deleted first, so saving
			// overwrites it, as the "overwrite" label warns.
			storedId = findPlaylistId(name);
			if(storedId != 0 && storedId != renameId) {
				getContentResolver().delete(getPlaylistUri(), "_id = ?", new String[] {String.valueOf(storedId)} );				
			}
			
			ContentValues cv = new ContentValues(1);
			cv.put("name", name);
			
			Intent result = new Intent();
			if( renameId != 0 ) {
				getContentResolver().update(getPlaylistUri(), cv, "_id = ?", new String[] {String.valueOf(renameId)});
			} else {
				Uri playlistUri = getContentResolver().insert(getPlaylistUri(), cv);
				// The new row's id is the last segment of the returned URI and is passed back as a
				// string.
				result.putExtra(EXTRA_ID, playlistUri.getLastPathSegment());
			}
			
			setResult(RESULT_OK, result);
			finish();
		}
	}
	
	private void updateOkButton() {
		boolean enable = true;
		String text = this.nameEdit.getText().toString();
		// Disabled for blank names and for a rename to the same name.
		if( text.trim().length() == 0 || text.equals(originalName) ) {
			enable = false;
		}
		if(enable) {
			// An existing playlist with this name will be replaced on save.
			if( findPlaylistId(text) > 0 ) {
				okButton.setText(R.string.overwrite);
			} else {
				okButton.setText(R.string.OK);
			}
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}

	/**
	 * Returns the id of the first playlist with exactly this name, or 0 when there is none.
	 */
	private long findPlaylistId(String name) {
		long ret = 0;
		Uri playlistUri = getPlaylistUri();
		nameArgs[0] = name;
		Cursor c = getContentResolver().query(playlistUri, PROJECTION_ID, "name = ?", nameArgs, null);
		if( c != null ) {
			try {
				if (c.moveToNext()) {
					ret = c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		return ret;
	}

	private Uri getPlaylistUri() {
		return playlistType == BrowseMode.PLAYLIST ? Playlists.EXTERNAL_CONTENT_URI : MediaUris.FolderPlaylists.CONTENT_URI; 
	}

	private String generateDefaultName() {
		int defNameRes = playlistType == BrowseMode.PLAYLIST ? R.string.new_system_playlist : R.string.new_folder_playlist;
		
		Uri u = getPlaylistUri();
		String prefix = getString(defNameRes) + " ";
		// SQL SUBSTR is 1-based, so subPos points just past the prefix. A 13-character prefix
		// gives subPos 14, and "...prefix 7" yields "7".
		final int subPos = prefix.length() + 1; //1 based
		// Sorting on the numeric value puts 10 above 9. A suffix that is not a number casts to 0
		// in SQLite.
		Cursor cursor = getContentResolver().query(u, new String[] { "SUBSTR(name, " + subPos + ")" }, "name LIKE ?", new String[] { prefix + "%" } , "CAST(SUBSTR(name, " + subPos + ") AS INTEGER) DESC LIMIT 1");
		if( cursor != null ) {
			try {
				if( cursor.moveToNext() ) {
					int max = cursor.getInt(0);
					// The next number is one past the highest. With no matching names, numbering
					// starts at 1.
					return prefix + (max + 1);
				}
			} finally {
				cursor.close();
			}
		}

		return prefix + 1;
	}


	/**
	 * Returns "" when no row has this id.
	 */
	private String getPlaylistName(long id) {
		Uri playlistNameUri = getPlaylistUri();
		String where = "_id = ?";
		String[] whereArgs = new String[] {String.valueOf(id)};
		Cursor cursor = getContentResolver().query(playlistNameUri, new String[] {Playlists.NAME}, where, whereArgs, null);
		String ret = "";
		
		if( cursor != null ) {
			try {
				if( cursor.moveToFirst() ) {
					ret = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return ret;
	}
}

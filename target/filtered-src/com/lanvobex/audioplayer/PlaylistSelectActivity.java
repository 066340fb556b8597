package com.lanvobex.audioplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.data.ItemRef;
import com.lanvobex.audioplayer.player.Player.BrowseMode;
import com.lanvobex.audioplayer.widget.adapters.PlaylistCursorAdapter;

/**
 * Activity which appears as a dialog and lets user select a system/DB playlist.
 * Playlist can also be created on the fly via PlaylistNameEditActivity.
 */
public class PlaylistSelectActivity extends BaseDialogActivity implements OnItemClickListener {
	
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ID_KEY = "id";
	
	private static final int REQUEST_NEW_PLAYLIST = 1;
	/**
	 * Row id given to the header. onItemClick tells the header apart by position 0, not by this
	 * id.
	 */
	public static final long NEW_PLAYLIST_ID = -1000;
	private BrowseMode playlistType;
	private PlaylistCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog);
		ViewGroup content = (ViewGroup)findViewById(R.id.content);
		LayoutInflater layoutInflater = getLayoutInflater();
		layoutInflater.inflate(R.layout.dialog_content_playlist_select, content);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.select_playlist);
		Button okButton = (Button)findViewById(R.id.button1);
		okButton.setVisibility(View.GONE);
		Button cancelButton = (Button)findViewById(R.id.button3);
		cancelButton.setVisibility(View.GONE);
		ListView list = (ListView)findViewById(R.id.list);
		list.setOnItemClickListener(this);
		
		View newPlaylist = layoutInflater.inflate(R.layout.list_select_header, list, false);
		TextView line1 = (TextView)newPlaylist.findViewById(R.id.line1);
		line1.setVisibility(View.VISIBLE);
		line1.setText(R.string.add_new_playlist);
		
		// The header row at position 0 opens the name dialog instead of returning a playlist.
		list.addHeaderView(newPlaylist, NEW_PLAYLIST_ID, true);
		
        try {
            // An unknown type returns before an adapter is set, so the list shows only the header.
            playlistType = BrowseMode.valueOf(getIntent().getStringExtra(EXTRA_TYPE));
        } catch (Exception e) {
        	e.printStackTrace();
            return;
        }
        
		PlaylistCursorAdapter adapter = new PlaylistCursorAdapter(this, R.layout.list_item_playlist_dialog);
		adapter.init(playlistType, ItemRef.DEFAULT, null);
		list.setAdapter(adapter);
		this.adapter = adapter;
		adapter.refresh();
	}

	@Override
	protected void onDestroy() {
		// Releases the adapter's cursor together with the dialog.
		if( adapter != null ) adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if( position == 0 ) {
        	Intent intent = new Intent(this, PlaylistNameEditActivity.class);
            intent.putExtra(PlaylistNameEditActivity.EXTRA_TYPE, playlistType.name());
            startActivityForResult(intent, REQUEST_NEW_PLAYLIST);
        } else {
        	// id is the adapter's row id for the playlist, returned as a string.
        	finishWithResult(String.valueOf(id));
        }
	}

	/**
	 * The caller gets both the id and the type name, so it can tell system playlists from folder
	 * playlists.
	 */
	private void finishWithResult(String id) {
		Intent intent = new Intent();
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TYPE, playlistType.name());
        setResult(RESULT_OK, intent);
        finish();
	}
	private void startNewPlaylist() {
		Intent intent = new Intent(this, PlaylistNameEditActivity.class);
        intent.putExtra(PlaylistNameEditActivity.EXTRA_TYPE, playlistType.name());
        startActivityForResult(intent, REQUEST_NEW_PLAYLIST);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled creation keeps this dialog open so another playlist can still be picked.
		if( requestCode != REQUEST_NEW_PLAYLIST || resultCode != RESULT_OK )  return;
		// Both activities use the key "id", so the new playlist id is passed straight through.
		finishWithResult(data.getStringExtra(EXTRA_ID));
	}
}

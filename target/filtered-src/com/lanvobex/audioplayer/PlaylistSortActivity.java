package com.lanvobex.audioplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanvobex.audioplayer.player.Player.BrowseMode;
import com.lanvobex.audioplayer.widget.CustomListView;
import com.lanvobex.audioplayer.widget.listwrappers.sort.PlaylistSorter.SortRequest;
import com.lanvobex.audioplayer.widget.listwrappers.sort.PlaylistSorter.SortTask;

public class PlaylistSortActivity extends DialogApiHolderActivity implements OnClickListener, OnItemClickListener {
	private static final String TAG = "PlaylistSortActivity";

	public static final String EXTRA_ID = "id";
	public static final String EXTRA_TYPE = "type";
	
	private CustomListView listView;
	private BrowseMode playlistType;
	private long playlistId;
	
	/**
	 * The type is sent as the enum name and parsed back with valueOf in onCreate.
	 */
	public static void start(Context ctx, BrowseMode by, long id) {
		Intent intent = new Intent(ctx, PlaylistSortActivity.class);
		intent.putExtra(EXTRA_TYPE, by.name());
		intent.putExtra(EXTRA_ID, id);
		ctx.startActivity(intent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog);
		ViewGroup content = (ViewGroup)findViewById(R.id.content);
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.dialog_list, content);
		this.listView = (CustomListView)findViewById(R.id.list);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_item_simple_line, R.id.line1, getResources().getStringArray(R.array.playlist_sort_labels)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                com.lanvobex.audioplayer.widget.listwrappers.format.ListItemFormatter.formatView(v, false);
                return v;
            }
        };
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

		getIntent().getStringExtra(EXTRA_TYPE);
		try {
			// An invalid type returns early, leaving the title and buttons unset.
			playlistType = BrowseMode.valueOf(getIntent().getStringExtra(EXTRA_TYPE));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// 0 when no id was passed.
		playlistId = getIntent().getLongExtra(EXTRA_ID, 0);

		String label;
		// Only system playlists, folder playlists and the queue can be sorted. Any other mode is
		// logged and the dialog is left unset.
		switch(playlistType) {
		case PLAYLIST:
		case FOLDER_PLAYLIST:
			label = getString(R.string.playlist);
			break;
		case QUEUE:
			label = getString(R.string.queue);
			break;
			default:
				Log.e(TAG, "wrong by=" + playlistType);
				return;
		}
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getString(R.string.sort_s, label));
		
		final Button okButton = (Button)findViewById(R.id.button1);
		okButton.setVisibility(View.VISIBLE);
		okButton.setText(R.string.close);
		okButton.setOnClickListener(this);
		Button cancelButton = (Button)findViewById(R.id.button3);
		cancelButton.setVisibility(View.GONE);
		// Set up front, so the dialog reports RESULT_OK however it is closed.
		setResult(RESULT_OK);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BrowseMode type = playlistType;
        long playlistId = this.playlistId;
        SortRequest r = new SortRequest();
        r.type = type;
        r.id = playlistId;
        // The clicked row index is sent as the sort choice, so the order of playlist_sort_labels
        // must match the order SortRequest.position expects.
        r.position = position;
        // The dialog stays open after each sort, so several sorts can be applied in a row.
        new SortTask(this, getString(R.string.sorting_in_progress))
                .withDelay(200)
                .execute(r);
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
		case R.id.button1: finish(); break;
		}
	}
}

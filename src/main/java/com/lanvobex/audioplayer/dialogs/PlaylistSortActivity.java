/*
 * Shows a dialog for choosing how a playlist or the play queue is sorted, and sends each choice as
 * a sort command on the data command bus. launch passes the target URI as the "uri" extra.
 * onCreate resolves it through RestLibrary and closes the dialog unless its handler is a
 * LibraryEntity.ExtendedOps. Every compound button under R.id.dlg_sort reports to
 * onCheckedChanged, which keeps one radio button checked, remembers its mode in sortMode and posts
 * that mode, with a descending flag bit, for playlistUri.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastButton;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.LibraryEntity;
import unnamed.MessageBus;
import unnamed.QueueEntity;
import unnamed.RestLibrary;
import unnamed.UiUtils;
import unnamed.UriHandler;

public class PlaylistSortActivity extends BaseDialogActivity implements CompoundButton.OnCheckedChangeListener {
	@Nullable private RestLibrary library;
	@Nullable private Uri playlistUri;
	@Nullable private LibraryEntity.ExtendedOps playlist;
	@Nullable private ViewGroup optionsGroup;
	/**
	 * -1 means no radio button has been picked yet; until one is, toggling the descending checkbox
	 * posts nothing.
	 */
	private int sortMode = -1;

	public static void launch(Context context, @NonNull Uri uri){
		final Intent dialogIntent = new Intent(context, PlaylistSortActivity.class);

		dialogIntent.putExtra("uri", uri);

		context.startActivity(dialogIntent);
	}

	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		library = RestLibrary.get(this);
		final Intent intent = getIntent();
		Uri uri = intent.getParcelableExtra("uri");

		// A missing extra closes the dialog before any field or view is set up, so the fields stay
		// null.
		if(uri == null){
			collapseDialog();
			return;
		}

		final UriHandler handler = library.findHandler(uri);

		// Only handlers that are LibraryEntity.ExtendedOps can be sorted; any other URI closes the
		// dialog.
		if(!(handler instanceof LibraryEntity.ExtendedOps)){
			collapseDialog();
			return;
		}
		playlistUri = uri;
		playlist = (LibraryEntity.ExtendedOps)handler;

		// The title names either the queue or a playlist, depending on whether the handler is a
		// QueueEntity.
		setTitle(getString(R.string.dlg_title_sort_tracks, (handler instanceof QueueEntity) ? getString(R.string.qr_action_queue) : getString(R.string.qr_action_playlist)));

		optionsGroup = (ViewGroup)findViewById(R.id.dlg_sort);

		for(int i = 0, len = optionsGroup.getChildCount(); i < len; i++){
			View v = optionsGroup.getChildAt(i);
			if(v instanceof CompoundButton){
				((CompoundButton)v).setOnCheckedChangeListener(this);
			}
		}

		// Close button.
		final FastButton close = (FastButton)findViewById(R.id.dlg_close);
		close.setText(R.string.button_close);
		close.setEnabled(true);
		close.setOnClickListener(this);
	}

	@Override public void onClick(View v){
		switch(v.getId()){
			case R.id.dlg_close:
				collapseDialog();
				break;
			default:
				break;
		}
	}

	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView instanceof RadioButton){
			if(isChecked){
				ViewGroup rg = UiUtils.assertNonNull(optionsGroup);

				// Unchecks every other radio button in the group so at most one stays on. Each
				// setChecked(false) calls back into this method with isChecked false, which does
				// nothing for radio buttons.
				for(int i = 0, len = rg.getChildCount(); i < len; i++){
					View v = rg.getChildAt(i);
					if(v instanceof RadioButton && v != buttonView){
						((RadioButton)v).setChecked(false);
					}
				}

				try{
					final CheckBox desc = (CheckBox)findViewById(R.id.opt_desc);

					// The button's tag holds the mode as decimal text. A missing or non-numeric
					// tag throws before the assignment, so sortMode keeps its old value, the error
					// is logged and nothing is posted. Bit 0x4000_0000 marks descending order: tag
					// "3" with the box checked gives 0x4000_0003.
					final int pos = sortMode = Integer.parseInt((String)buttonView.getTag(), 10);
					final int params = desc.isChecked() ? pos | 0x4000_0000 : pos;
					MessageBus.MessageBusHelper.getBus(getApplication(), R.id.bus_data_cmd).postNow(this, R.id.msg_storage_library_sort_playlist, params, 0, playlistUri);
				}catch(Exception e){
					Log.e("PlaylistSortActivity", "", e);
				}
			}
		}else if(buttonView instanceof CheckBox && sortMode != -1){
			// Toggling the box re-sends the remembered mode with the flag set or cleared, so the
			// order flips without choosing the mode again.
			final int params = isChecked ? sortMode | 0x4000_0000 : sortMode;
			MessageBus.MessageBusHelper.getBus(getApplication(), R.id.bus_data_cmd).postNow(this, R.id.msg_storage_library_sort_playlist, params, 0, playlistUri);
		}
	}
}

/*
 * Drives the long-files minimum duration seek bar: while dragging it only rewrites the shared
 * label text, and on release it stores the duration and asks the activity to refresh the entity.
 */
package com.lanvobex.audioplayer.dialogs;

import android.widget.SeekBar;
import android.widget.TextView;

import unnamed.DataUtils;
import unnamed.LibraryEntity;
import unnamed.RestLibrary;

final class LongFilesSeekListener implements SeekBar.OnSeekBarChangeListener {
	final ListOptsActivity activity;
	final LibraryEntity entity;
	final StringBuilder sb;
	final TextView text;

	LongFilesSeekListener(ListOptsActivity activity, LibraryEntity entity, StringBuilder sb, TextView text) {
		this.activity = activity;
		this.entity = entity;
		this.sb = sb;
		this.text = text;
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		// Progress 0..119 maps to 1..120 minutes; progress 4 gives (4 + 1) * 60000 = 300000 ms.
		RestLibrary.LibraryConstants.long_files_min_duration = (seekBar.getProgress() + 1) * 60000;
		activity.refreshOptions(entity);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser) {
			sb.setLength(0);
			progress++;
			DataUtils.appendTimeMillis(sb, progress * 60000, false);
			text.setText(sb);
		}
	}
}

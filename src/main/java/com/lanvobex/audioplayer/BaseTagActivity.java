/*
 * Base for dialogs that show one file's tags and stream properties. onCreate takes the path from
 * the EXTRA_PATH extra and finishes when it is empty or FileTypes cannot type it; otherwise it
 * makes a Player with no callback. The first onStart calls loadMeta, which reads the tags, reuses
 * the playing track's TrackInfo when the path matches, and hands everything to showMeta, which
 * subclasses can override. onDestroy releases the player.
 */
package com.lanvobex.audioplayer;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.lanvobex.audioplayer.data.FileTypes;
import unnamed.Track;
import com.lanvobex.audioplayer.decoder.TrackInfo;
import com.lanvobex.audioplayer.player.Player;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;

import java.io.File;

public abstract class BaseTagActivity extends BaseDialogActivity {
	public static final String EXTRA_PATH = "path";
	private static final String TAG = "TagActivity";
	protected Player player;
	/**
	 * Set at the start of loadMeta so later onStart calls do not read the file again.
	 */
	protected boolean tagsLoaded;
	protected String filePath;
	/**
	 * Index into FileTypes.CODEC_NAMES; -1 marks an unknown type and ends the activity.
	 */
	protected int fileType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String path = getIntent().getStringExtra(EXTRA_PATH);
		if( TextUtils.isEmpty(path) ) {
			Log.e(TAG, "path is empty");
			finish();
		} else {
			filePath = path;
			fileType = FileTypes.getFileType(path);
			if( fileType == -1 ) {
				Log.e(TAG, "unknown type=" + path);
				finish();
			} else {
				player = new Player(this, null);
			}
		}
	}
	
	private void loadMeta() {
		tagsLoaded = true;
		final TagReader tagReader = new TagReader();
		TextView file = (TextView)findViewById(R.id.file_name);
		if( file != null ) file.setText(filePath);
		
		final Track currentTrack = player != null ? Player.getCurrentTrack() : null;
		// The playing track's info is used only for the same path; for any other file it stays
		// null and is built from the tags below.
		TrackInfo trackInfo = currentTrack != null && filePath.equals(currentTrack.path) ? currentTrack.trackInfo : null;

		int res = tagReader.read(filePath, fileType, false, trackInfo == null, true, true);
		TagAndMeta meta = null;
		// Bit 1 of the reader's result signals that meta is available; without it meta stays null
		// and only the size line can be shown.
		if( (res & 1) != 0 ) { // meta was read
			meta = tagReader.getMeta();
			if( trackInfo == null ) {
				// build track info from the file's own meta
				trackInfo = new TrackInfo();
				trackInfo.codec = FileTypes.CODEC_NAMES[fileType];
				// Scaled by 1000 because showMeta divides duration and bit rate by 1000 before
				// labelling them sec and kbps: a meta.duration of 245 shows as 245 sec.
				trackInfo.duration = meta.duration * 1000;
				trackInfo.sampleRate = meta.sampleRate;
				trackInfo.bitRate = meta.bitrate * 1000;
				trackInfo.channels = meta.channels;
			}
		}
		File f = new File(filePath);
		// A missing file is reported as size 0.
		final long size = f.exists() ? f.length() : 0;
		showMeta(meta, trackInfo, size);
	}
	
	protected void showMeta(TagAndMeta meta, TrackInfo trackInfo, long size) {
		if( meta != null ) {
			((TextView)findViewById(R.id.title)).setText(meta.title);
			// A track or year of 0 leaves that field untouched rather than showing 0.
			if( meta.track > 0 )((TextView)findViewById(R.id.track)).setText(String.valueOf(meta.track));
			((TextView)findViewById(R.id.artist)).setText(meta.artist);
			((TextView)findViewById(R.id.album)).setText(meta.album);
			if( meta.year > 0 )((TextView)findViewById(R.id.year)).setText(String.valueOf(meta.year));
			TextView genre = ((TextView)findViewById(R.id.genre));
			// Only the genre view is checked for null; the other tag views must exist in the
			// subclass layout.
			if( genre != null ) genre.setText(meta.genre);
			((TextView)findViewById(R.id.comment)).setText(meta.comment);
		}
		
		TextView meta2 = ((TextView)findViewById(R.id.meta));
		
		// Builds a comma-separated summary of codec, seconds, Hz, channels, kbps and size; each
		// part but size is skipped when null or zero.
		if( meta2 != null && trackInfo != null ) {
			final Resources r = getResources();
			final StringBuilder sb = new StringBuilder();
			
			if( trackInfo.codec != null ) sb.append(trackInfo.codec.toUpperCase());
			
			int i = trackInfo.duration / 1000;
			if( i > 0 ) {
				if( sb.length() > 0 ) sb.append(", ");
				sb.append(i).append(" ").append(r.getString(R.string.sec));
			}
			
			if( trackInfo.sampleRate > 0 ) {
				if( sb.length() > 0 ) sb.append(", ");
				sb.append(trackInfo.sampleRate).append(r.getString(R.string.hz));
			}
			
			if( trackInfo.channels > 0 ) {
				if( sb.length() > 0 ) sb.append(", ");
				// Any count above 2, such as 6, goes through the d_channels format string.
				if( trackInfo.channels == 1 ) sb.append(r.getString(R.string.mono));
				else if( trackInfo.channels == 2 ) sb.append(r.getString(R.string.stereo));
				else sb.append(r.getString(R.string.d_channels, trackInfo.channels));
			}
			
			i = trackInfo.bitRate / 1000;
			if( i > 0 ) {
				if( sb.length() > 0 ) sb.append(", ");
				sb.append(i).append(" ").append(r.getString(R.string.kbps));
			}
			
			// Whole kilobytes rounded down: 5,000,000 bytes gives 4882.
			final long s = size / 1024;
			sb.append(", ").append(s).append(r.getString(R.string.kb));
			
			meta2.setText(sb);
		}
	}
	
	@Override
	protected void onDestroy() {
		if( player != null ) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if( !tagsLoaded ) loadMeta();
	}
}

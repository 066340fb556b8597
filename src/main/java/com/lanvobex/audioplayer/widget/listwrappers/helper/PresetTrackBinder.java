package com.lanvobex.audioplayer.widget.listwrappers.helper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lanvobex.audioplayer.rest.provider.EqContract;

import unnamed.Track;

/** Binds an eq preset to the list a track plays from (the provider's __bind_to_cat_uri). */
public final class PresetTrackBinder {
	private PresetTrackBinder() {
	}

	public static void bind(Context context, long presetId, Track track) {
		final Uri file = track.fileUri;
		final String path = file.getPath();
		final ContentValues values = new ContentValues();
		values.put("__bind_to_cat_uri", file.buildUpon().path(path.substring(0, path.lastIndexOf('/'))).clearQuery().build().toString());
		context.getContentResolver().update(ContentUris.withAppendedId(EqContract.PRESETS_URI, presetId), values,
				"eq_presets._id=?", new String[] {Long.toString(presetId)});
	}
}

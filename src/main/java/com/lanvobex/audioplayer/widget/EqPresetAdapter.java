package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.provider.EqContract;

import unnamed.CursorListAdapter;

/** The eq presets of the library provider, each under its shown name; the current one activated. */
public final class EqPresetAdapter extends CursorListAdapter {
	private static final String[] PROJECTION = {"eq_presets._id", "eq_presets.name", "preset"};

	public EqPresetAdapter(Context context) {
		super(context, R.layout.preset_item, EqContract.PRESETS_URI);
		refresh();
	}

	@Override protected String[] getProjection() {
		return PROJECTION;
	}

	public void setCurrentId(long id) {
		setSelectedItemId(id);
	}

	@Override public void bindView(View view, Context context, Cursor cursor) {
		((TextView)view.findViewById(R.id.text1)).setText(EqContract.getPresetName(context, cursor.getString(1), cursor.getInt(2)));
	}
}

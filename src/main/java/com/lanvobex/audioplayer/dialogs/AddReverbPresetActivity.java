/*
 * Saves the unsaved reverb settings as a named preset. The settings and name are read from the
 * state bus, and the row is inserted, or updated when an unsaved id is present. A result listener
 * receives the name and data, and the dialog closes right after posting.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.RestLibrary;
import unnamed.StateBus;

public class AddReverbPresetActivity extends BaseAddPresetActivity  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected final void onPresetStoreReady(@NonNull StateBus stateBus) {
		// A zero id marks a new preset, and the name is loaded only for an existing one.
		presetId = stateBus.getStateLong(R.id.reverb_preset_unsaved_id);
		if(presetId != 0L) {
			presetName = stateBus.getStateName(R.id.reverb_preset_unsaved_name);
		}
	}

	@Override
	protected final String[] getProjection() {
		return new String[] {"reverb_presets._id"}; //0
	}

	@Override
	protected final Uri getContentUri() {
		return RestLibrary.get(this).reverbPresetProvider.contentUri;
	}

	@Override
	protected final String getTableName() {
		return "reverb_presets";
	}

	@Override
	protected final void onConfirm() {
		EditText nameEdit = nameInput;
		StateBus store = stateBus;
		if(isDismissed() || nameEdit == null || store == null) {
			return;
		}

		String presetData = store.getStateName(R.id.reverb_preset_unsaved_data);
		String name = nameEdit.getText().toString().trim();
		// An empty trimmed name or empty preset data returns without saving.
		if(name == null || presetData == null || name.length() <= 0 || presetData.length() <= 0) {
			return;
		}

		Uri uri = RestLibrary.get(this).reverbPresetProvider.getContentUri();
		final boolean newPreset = presetId == 0L;
		MessageBus messageBus = MessageBus.MessageBusHelper.getBus(this, R.id.bus_data_cmd);

		ContentValues values = new ContentValues();
		values.put(RestLibrary.afterFirstDot("reverb_presets.name"), name);
		values.put(RestLibrary.afterFirstDot("reverb_presets._data"), presetData);

		// The id array is null for an insert and holds the single preset id for an update, on the
		// provider URI with no id appended.
		UriAndIds object = new UriAndIds(uri, newPreset ? null : new long[] {
				presetId
		}, values, null);

		// Unlike the equalizer dialog, no song-binding key is passed, because reverb presets carry
		// no bindings here.
		object.listener = new PresetResultListener(R.id.result_reverb, name, presetData, null);
		messageBus.postNow(this, newPreset ? R.id.db_insert : R.id.db_update, 0, 0, object);

		setResult(RESULT_OK);
		collapseDialog();
	}

}

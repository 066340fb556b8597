/*
 * Saves the current unsaved equalizer settings as a named preset through the data command bus. The
 * player bus supplies the current track, which decides whether the query covers the per-file
 * binding. The unsaved preset's id and name come from the preset state bus, and an id of 0 means a
 * new preset. On confirm, the checked output bindings are first reset to 0 in one update. The
 * preset row is then inserted or updated, with a listener that reports the result.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.MessageBus;
import unnamed.RestLibrary;
import unnamed.StateBus;
import unnamed.Track;
import unnamed.TrackEntry;
import unnamed.UiUtils;

public class AddEqPresetActivity extends BaseAddPresetActivity {
	/**
	 * Holds the NULL placeholder until onCreate swaps in the player bus, which happens before
	 * super.onCreate runs.
	 */
	@NonNull private StateBus store  = StateBus.NULL;
	@Nullable private Track presetInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		store = StateBus.StateBusLookup.requireBus(this, R.id.bus_player);
		super.onCreate(savedInstanceState);

		// Passed on to applyBindings when the preset is saved.
		presetInfo = EqPresetAssignActivity.createAssignInfo(this);

		// Set the dialog title
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.add_preset);
		title.setVisibility(View.VISIBLE);
	}

	@Override
	protected final void onPresetStoreReady(@NonNull StateBus stateBus) {
		// A zero id leaves the preset new and nameless; the name is read only for a preset that
		// already exists.
		presetId = stateBus.getStateLong(R.id.eq_preset_unsaved_id);
		if(presetId != 0L) {
			presetName = stateBus.getStateName(R.id.eq_preset_unsaved_name);
		}
	}

	@Override
	protected final String[] getProjection() {
		TrackEntry trackEntry = (TrackEntry) store.getStateValue(R.id.state_player_track);
		// Column 6 stays the constant "0" unless the current track is in the library, which leaves
		// the file-only box unchecked.
		String[] projection = new String[] {
				"eq_presets._id", //0
				"bind_to_wired", //1
				"bind_to_bt", //2
				"bind_to_speaker", //3
				"bind_to_usb",//4
				"bind_to_other",//5
				"0" // 6 eq_preset_songs.file_id, if available
		};

		if(trackEntry != null && trackEntry.isInLibrary()) {
			projection[6] = "eq_preset_songs.file_id";
		}
		return projection;
	}

	@Override
	protected final Uri getContentUri() {
		TrackEntry trackEntry = (TrackEntry) store.getStateValue(R.id.state_player_track);
		Uri.Builder b = RestLibrary.get(this).eqPresets.getContentUri().buildUpon();

		// The file id is sent only for a track in the library, so track 42 adds check_file_id=42
		// to the query.
		if(trackEntry != null && trackEntry.isInLibrary()) {
			b.appendQueryParameter("check_file_id", Long.toString(trackEntry.fileId));
		}
		return UiUtils.nonNull(b.build());
	}

	@Override
	protected final String getTableName() {
		return "eq_presets";
	}

	@Override
	protected final void onPresetLoaded(@NonNull Cursor cursor) {
		// The indices follow the order of getProjection, so both must change together.
		final ViewGroup bindings = (ViewGroup) findViewById(R.id.bindings);

		// [0] _id, [1] bind_to_wired, [2] bind_to_bt, [3] bind_to_speaker, [4] bind_to_usb, [5] bind_to_other,
		// [6] eq_preset_songs.file_id
		((CheckBox) bindings.findViewById(R.id.bind_to_wired)).setChecked(cursor.getInt(1) != 0);
		((CheckBox) bindings.findViewById(R.id.bind_to_bt)).setChecked(cursor.getInt(2) != 0);
		((CheckBox) bindings.findViewById(R.id.bind_to_speaker)).setChecked(cursor.getInt(3) != 0);
		((CheckBox) bindings.findViewById(R.id.bind_to_usb)).setChecked(cursor.getInt(4) != 0);
		((CheckBox) bindings.findViewById(R.id.bind_to_other)).setChecked(cursor.getInt(5) != 0);
		((CheckBox) bindings.findViewById(R.id.for_file_only)).setChecked(cursor.getInt(6) != 0);
	}

	@Override
	protected final void onConfirm() {
		EditText nameEdit = nameInput;
		StateBus store = stateBus;
		// Does nothing after dismissal or before the name field and state bus are set.
		if(isDismissed() || nameEdit == null || store == null) {
			return;
		}

		String presetData = store.getStateName(R.id.eq_preset_unsaved_data);
		String name = nameEdit.getText().toString().trim();
		// An empty name or empty unsaved data returns without saving and leaves the dialog open.
		if(name == null || presetData == null || name.length() <= 0 || presetData.length() <= 0) {
			return;
		}

		boolean bindToSpeaker = ((CheckBox) findViewById(R.id.bind_to_speaker)).isChecked();
		boolean bindToWired = ((CheckBox) findViewById(R.id.bind_to_wired)).isChecked();
		boolean bindToBt = ((CheckBox) findViewById(R.id.bind_to_bt)).isChecked();
		boolean bindToUsb = ((CheckBox) findViewById(R.id.bind_to_usb)).isChecked();
		boolean bindToOther = ((CheckBox) findViewById(R.id.bind_to_other)).isChecked();
		boolean forFileOnly = ((CheckBox) findViewById(R.id.for_file_only)).isChecked();
		boolean forFolderOnly = ((CheckBox) findViewById(R.id.for_folder_only)).isChecked();

		// The selected bindings are reset first, then the preset is inserted or updated
		Uri uri = getContentUri();
		// An existing preset targets its own row, so id 7 appends "/7" to the URI.
		final boolean newPreset = presetId == 0L;
		if(!newPreset) {
			uri = UiUtils.nonNull(uri.buildUpon().appendEncodedPath(Long.toString(presetId)).build());
		}

		// Reset the selected bindings
		MessageBus messageBus = MessageBus.MessageBusHelper.getBus(this, R.id.bus_data_cmd);
		// Only checked outputs go into the reset, each set to 0; with only Bluetooth checked, the
		// values are {bind_to_bt=0}. This update is posted before the save.
		if(bindToWired || bindToBt || bindToSpeaker || bindToUsb || bindToOther) {
			ContentValues values = new ContentValues();
			if(bindToSpeaker) {
				values.put("bind_to_speaker", 0);
			}
			if(bindToWired) {
				values.put("bind_to_wired", 0);
			}
			if(bindToBt) {
				values.put("bind_to_bt", 0);
			}
			if(bindToUsb) {
				values.put("bind_to_usb", 0);
			}
			if(bindToOther) {
				values.put("bind_to_other", 0);
			}
			// Uses the base content URI with no id appended and an empty id array, unlike the save
			// below.
			messageBus.postNow(this, R.id.db_update, 1, 0, new UriAndIds(getContentUri(), new long[0], values, null));
		}

		ContentValues values = new ContentValues();
		// Column keys drop the table prefix, so "eq_presets.name" becomes "name".
		EqPresetAssignActivity.applyBindings(values, bindToSpeaker, bindToWired, bindToBt, bindToUsb, bindToOther, forFileOnly, forFolderOnly,
				presetInfo, false);
		values.put(RestLibrary.afterFirstDot("eq_presets.name"), name);
		values.put(RestLibrary.afterFirstDot("eq_presets._data"), presetData);

		// The id array is null for an insert and holds the single preset id for an update.
		UriAndIds object = new UriAndIds(uri, newPreset ? null : new long[] {
				presetId
		}, values, null);

		// The song-binding key is passed when updating, or when file-only or folder-only is
		// checked. A new preset with neither checked gets null.
		String bindingKey = !newPreset || forFileOnly || forFolderOnly
			? "eq_preset_song_bind_data" : null;
		object.listener = new PresetResultListener(R.id.result_eq, name, presetData, bindingKey);
		messageBus.postNow(this, newPreset ? R.id.db_insert : R.id.db_update, 0, 0, object);

		// The result is set and the dialog closes right after posting, without waiting for the
		// database. The listener receives the outcome.
		setResult(RESULT_OK);
		collapseDialog();
	}
}

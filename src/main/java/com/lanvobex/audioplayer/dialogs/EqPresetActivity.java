/*
 * Shows the stored equalizer presets in a dialog, either to apply one or, when started with the
 * "save_mode" extra, to save the current equalizer settings into a new or existing preset. Taps
 * and context-menu choices from EqPresetListView arrive in selectPreset and handleMenuItem, which
 * query or change the presets provider row by its id. Creating, editing and renaming go through
 * EqPresetEditActivity with request codes 1 and 2. onActivityResult then writes the row, clears
 * the same output bindings on the other presets, adds song or list bindings and notifies the
 * player.
 */
package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.audioplayer.Dialogs;
import com.lanvobex.audioplayer.R;
import unnamed.Track;
import com.lanvobex.audioplayer.equalizer.Equalizer;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.audioplayer.rest.provider.EqContract;
import com.lanvobex.audioplayer.widget.EqPresetListView;
import com.lanvobex.audioplayer.widget.MessageHelper;
import com.lanvobex.audioplayer.widget.EqPresetAdapter;
import com.lanvobex.audioplayer.widget.listwrappers.helper.PresetTrackBinder;

public class EqPresetActivity extends BaseDialogApiHolderActivity {

	/**
	 * Owns the preset cursor; onDestroy releases it by passing null to changeCursor.
	 */
	private EqPresetAdapter presetAdapter;

	/**
	 * Icon read from the theme in onCreate and passed to the saved and deleted messages; it stays
	 * 0 if onCreate failed before reaching that read.
	 */
	int toastIconId;

	/**
	 * Set only from the "save_mode" extra. In this mode list position 0 is the "create new preset"
	 * header, and picking any other row asks to overwrite that preset instead of applying it.
	 */
	private boolean saveMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			applyFeatureLayout(R.layout.dialog_main);
			ViewGroup content = (ViewGroup)findViewById(R.id.content);
			hideFooter();

			// Title and footer are hidden here; the null checks let the code work with layouts
			// that lack either view.
			View titleView = findViewById(R.id.title);
			if (titleView != null) {
				titleView.setVisibility(View.GONE);
			}

			View footerView = findViewById(R.id.footer);
			if (footerView != null) {
				footerView.setVisibility(View.GONE);
			}

			resetContentMargins();

			LayoutInflater li = getLayoutInflater();
			li.inflate(R.layout.eq_preset_list, content);

			EqPresetListView presetListView = (EqPresetListView)findViewById(R.id.list);
			Intent intent = getIntent();
			if (intent.getBooleanExtra("save_mode", false)) {
				saveMode = true;
				TextView title = (TextView)findViewById(R.id.title);
				title.setText(R.string.eq_presets_save_header);

				// The header becomes list position 0, which selectPreset treats as the create
				// request; the -1000 object is only its data tag, and the final true keeps it
				// selectable.
				View header = li.inflate(R.layout.padded_line, presetListView, false);
				TextView createNewPresetButton = (TextView)header.findViewById(R.id.text);
				createNewPresetButton.setVisibility(View.VISIBLE);
				createNewPresetButton.setText(R.string.create_new_preset);
				presetListView.addHeaderView(header, Integer.valueOf(-1000), true);
			}

			presetAdapter = new EqPresetAdapter(this);
			presetListView.setAdapter(presetAdapter);
			presetListView.setActivity(this);
			// Marks the active preset in the adapter; -1 when the caller passed no id.
			presetAdapter.setCurrentId(intent.getLongExtra("current_id", -1));

            // A TypedArray must be recycled once the value is read.
            TypedArray a = this.obtainStyledAttributes(R.styleable.PlayerTheme);
            toastIconId = a.getResourceId(62, 0);
            a.recycle();
		} catch (RuntimeException e) {
			// Any runtime failure during setup is handed to showError instead of crashing the
			// activity.
			showError(e, true);
		}
	}

	@Override
	public void onDestroy() {
		if (presetAdapter != null) {
			// Closes the adapter's cursor before the activity goes away; the null check covers an
			// onCreate that failed before the adapter existed.
			presetAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	/**
	 * position counts the save-mode header, so position 0 is the header only in save mode; id is
	 * the preset row id.
	 */
	public final void selectPreset(int position, final long id) {
		if (saveMode && position == 0) {
			// No edit_id is passed, so the editor opens in create mode; request code 1 marks the
			// result as a create in onActivityResult.
			Intent intent = new Intent(this, EqPresetEditActivity.class);

			startActivityForResult(intent, 1);
		} else {
			// Reads the stored name and preset columns to build the display name; if the id
			// matches no row, nothing happens and the dialog stays open.
			Cursor cursor = getContentResolver().query(
					EqContract.PRESETS_URI, new String[] {"preset", "name"},
					BaseColumns._ID + "=?", new String[] {Long.toString(id)}, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					final String displayPath = EqContract.getPresetName(this, cursor.getString(1), cursor.getInt(0));

					if (saveMode) { // querying about saving equalizer preset
						Resources r = getResources();
						Dialogs.confirm(this, r.getString(R.string.eq_preset_edit_overwrite_preset),
							r.getString(R.string.overwrite_message, displayPath),
							r.getString(R.string.yes), r.getString(R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The player is bound on demand; if it is still unbound
									// afterwards, the confirmation does nothing and the dialog
									// stays open.
									if (playerClient == null) {
										bindPlayer();
									}
									if (playerClient != null) {
										Equalizer eq = PlayerClient.getEqualizer();
                                        if (eq != null) {
                                            String path = eq.getPath();
                                            ContentValues values = new ContentValues();
                                            values.put("_data", path);

                                            Context context = EqPresetActivity.this;
                                            // The equalizer's current path goes into the chosen
                                            // row's _data. Only when that update changes at least
                                            // one row is the preset applied, the message shown and
                                            // the dialog closed.
                                            if (context.getContentResolver().update(EqContract.PRESETS_URI, values,
                                                    BaseColumns._ID + "=?", new String[]{Long.toString(id)}) > 0) {

                                                eq.applyPresetPath(displayPath, id, path, true);
                                                MessageHelper.show(toastIconId, context.getString(R.string.eq_preset_saved), null, MessageHelper.TYPE_DEFAULT);
                                                finish();
                                            }
                                        }
									}
								}
							}).show();
					} else {
						if (playerClient == null) {
							bindPlayer();
						}
						if (playerClient != null) {
							Equalizer eq = PlayerClient.getEqualizer();
							if (eq != null) {
								eq.applyPreset(this, id, true);
							}
						}
						// In apply mode the dialog closes even when no player or equalizer was
						// available.
						finish();
					}
				}
				// Closing here is safe for the confirm callback because it uses the captured
				// displayPath and id, not the cursor.
				cursor.close();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with result data is handled. Request code 1 is a create from the header;
		// 2 is an edit or rename from startEditActivity.
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				long editId;
				boolean create;
				if (requestCode == 1) { // create
					create = true;
					// The 0 is replaced by the new row id after the insert below.
					editId = 0;
				} else if (requestCode == 2) { // edit
					create = false;
					editId = data.getLongExtra("edit_id", 0);
				} else {
					return;
				}

				String name = data.getStringExtra("name");
				boolean bindToSong = data.getBooleanExtra("bind_to_song", false);
				boolean bindToList = data.getBooleanExtra("bind_to_list", false);
				boolean bindToAS = data.getBooleanExtra("bind_to_speaker", false);
				boolean bindToWired = data.getBooleanExtra("bind_to_wired", false);
				boolean bindToBt = data.getBooleanExtra("bind_to_bt", false);

				if (playerClient == null) {
					bindPlayer();
				}
				if (playerClient != null) {
					Equalizer eq = PlayerClient.getEqualizer();
					if (eq != null) {
						ContentValues values = new ContentValues();
						// Only a new preset takes the equalizer's current path; an edit changes
						// just the name and the three output flags.
						if (create) {
							values.put("_data", eq.getPath());
						}
						values.put("name", name);
						values.put("bind_to_speaker", bindToAS ? 1 : 0);
						values.put("bind_to_wired", bindToWired ? 1 : 0);
						values.put("bind_to_bt", bindToBt ? 1 : 0);

						// Each output flag checked for this preset is cleared on every other row.
						// Example: saving preset 7 with speaker and bt checked runs an update on
						// all rows with id != 7 setting bind_to_speaker and bind_to_bt to 0, while
						// bind_to_wired is left alone.
						ContentValues binds = new ContentValues();
						if (bindToAS) {
							binds.put("bind_to_speaker", 0);
						}
						if (bindToWired) {
							binds.put("bind_to_wired", 0);
						}
						if (bindToBt) {
							binds.put("bind_to_bt", 0);
						}

						ContentResolver cr = getContentResolver();
						String presetId;
						Uri uri = null;
						if (create) {
							uri = cr.insert(EqContract.PRESETS_URI, values);
							// The new id is the second path segment of the returned uri; for
							// segments p and "15", presetId is "15" and editId 15, and a
							// non-numeric segment gives editId 0.
							presetId = uri.getPathSegments().get(1);
							try {
								editId = Long.parseLong(presetId);
							} catch (NumberFormatException e) {
								editId = 0;
							}
						} else {
							presetId = Long.toString(editId);
							cr.update(EqContract.PRESETS_URI, values, BaseColumns._ID  + "=?", new String[] {presetId});
						}
						if (binds.size() > 0) {
							cr.update(EqContract.PRESETS_URI, binds, BaseColumns._ID  + "!=?", new String[] {presetId});
						}
						Track track = PlayerClient.getCurrentTrack();
						// A song reference is added only for a track with a nonzero file id, with
						// bind_to_song set and bind_to_list not set. A failed insert is logged and
						// the save goes on.
						if (track != null && track.fileId != 0 && bindToSong && !bindToList) {
							ContentValues refValues = new ContentValues(); // create song-preset reference
							refValues.put("file_id", track.fileId);
							refValues.put("preset_id", presetId);
							try {
								cr.insert(EqContract.PRESET_SONGS_URI, refValues);
							} catch (Exception e) {
								Log.e("EqPresetActivity", "", e);
							}
						}
						// A list binding is delegated to PresetTrackBinder with the preset id;
						// without one, the player is told to apply the changes.
						if (bindToList) {
							Track currentTrack = PlayerClient.getCurrentTrack();
							if (currentTrack != null) {
								PresetTrackBinder.bind(this, editId, currentTrack);
							}
						} else {
							playerClient.applyChanges();
						}
						// uri is set only on the create path, so edits show no saved message.
						if (uri != null) {
                            MessageHelper.show(toastIconId, getString(R.string.eq_preset_saved), null, MessageHelper.TYPE_DEFAULT);
						}
					}
				}
				// Only a create closes the list; after an edit or rename the list stays open.
				if (requestCode == 1) {
					finish();
				}
			}
		}
	}

	/**
	 * Edit opens the editor with just_assign true, which shows only the bindings; rename passes
	 * false, so the name field is shown too.
	 */
	public final void handleMenuItem(MenuItem item, final long id) {
		switch(item.getItemId()) {
		case R.id.edit:
				startEditActivity(id, true);
			break;
		case R.id.rename:
				startEditActivity(id, false);
			break;
		case R.id.delete:
			Resources r = getResources();
			// The id array is shared by the query and the delete inside the confirm callback.
			final String[] ss = new String[] {Long.toString(id)};
			Cursor cursor = getContentResolver().query(
					EqContract.PRESETS_URI, new String[] {"name", "preset"},
					BaseColumns._ID + "=?", ss, null);
			// With no matching row or a null cursor, the name is "" and the message is formatted
			// with an empty name.
			String name;
			if (cursor != null) {
				if (cursor.moveToNext()) {
					name = EqContract.getPresetName(this, cursor.getString(0), cursor.getInt(1));
				} else {
					name = "";
				}
				cursor.close();
			} else {
				name = "";
			}
			Dialogs.confirm(this, r.getString(R.string.eq_preset_delete_preset),
					r.getString(R.string.eq_preset_delete_preset_message, name),
					r.getString(R.string.delete), r.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Context context = EqPresetActivity.this;
							// The deleted message appears only when a row was actually removed.
							if (context.getContentResolver().delete(EqContract.PRESETS_URI,
									BaseColumns._ID + "=?", ss) > 0) {

								MessageHelper.show(toastIconId, getString(R.string.eq_preset_deleted), null, MessageHelper.TYPE_DEFAULT);
							}
						}
					}).show();
			break;
		case R.id.reset_bindings:
			r = getResources();
			final String[] ss2 = new String[] {Long.toString(id)};
			cursor = getContentResolver().query(
					EqContract.PRESETS_URI, new String[] {"name", "preset"}, BaseColumns._ID + "=?", ss2, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					name = EqContract.getPresetName(this, cursor.getString(0), cursor.getInt(1));
				} else {
					name = "";
				}
				cursor.close();
			} else {
				name = "";
			}

			// Confirming removes every song reference of this preset and clears its three output
			// flags; the preset row itself stays.
			Dialogs.confirm(this, r.getString(R.string.eq_preset_reset_bindings),
					r.getString(R.string.eq_preset_reset_bindings_message, name),
					r.getString(R.string.reset), r.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContentResolver cr = getContentResolver();
							cr.delete(EqContract.PRESET_SONGS_URI, "preset_id=?", ss2);
						
							ContentValues values = new ContentValues();
							values.put("bind_to_speaker", 0);
							values.put("bind_to_wired", 0);
							values.put("bind_to_bt", 0);
							cr.update(EqContract.PRESETS_URI, values, BaseColumns._ID + "=?", ss2);
                            // Reads the icon into a local that hides the field of the same name;
                            // the array is recycled after the message is shown.
                            final TypedArray a = obtainStyledAttributes(R.styleable.PlayerTheme);
                            int toastIconId = a.getResourceId(62, 0);

                            MessageHelper.show(toastIconId, getString(R.string.eq_preset_unbound), null, MessageHelper.TYPE_DEFAULT);
                            a.recycle();
						}
					}).show();
			break;
		}
	}

	private void startEditActivity(long id, boolean justAssign) {
		Intent intent = new Intent(this, EqPresetEditActivity.class)
			.putExtra("edit_id", id)
			.putExtra("just_assign", justAssign);
		// Request code 2 makes onActivityResult treat the result as an edit of the returned
		// edit_id.
		startActivityForResult(intent, 2);
	}
}

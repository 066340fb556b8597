/*
 * Shows the equalizer presets stored behind EqUris in a dialog-styled list and lets the user
 * apply, save, edit, assign, unassign or delete them. In normal mode a tap looks up the preset's
 * file path and display name, applies it to the player's Equalizer and closes. With
 * EXTRA_SAVE_MODE set, a header row starts a new preset, and tapping an existing row asks whether
 * to overwrite it with the current equalizer state. New and edited presets go through
 * EqPresetEditActivity, whose result extras feed savePreset; savePreset writes the preset row, its
 * output flags and any track or list bindings, then refreshes the player.
 */
package com.lanvobex.audioplayer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.data.EqUris;
import com.lanvobex.audioplayer.data.ItemRef;
import unnamed.Track;
import com.lanvobex.audioplayer.equalizer.Equalizer;
import com.lanvobex.audioplayer.player.Player;
import com.lanvobex.audioplayer.widget.EqPresetListView;
import com.lanvobex.audioplayer.widget.ListAdapters.EqPresetAdapter;
import com.lanvobex.audioplayer.widget.Toasts;
import com.lanvobex.audioplayer.widget.listwrappers.MassAssign;

public class EqPresetActivity extends DialogApiHolderActivity {
	private static final String TAG = "EqPresetActivity";
	
	/**
	 * Boolean intent extra; when true the list opens in save mode with an extra header row for
	 * adding a new preset.
	 */
	public static final String EXTRA_SAVE_MODE = "save_mode";
	
	/**
	 * Id given to the save-mode header row; while it is present, position 0 belongs to the header,
	 * which onPresetClick relies on.
	 */
	private static final int HEADER_ID = -1000;
	
	private EqPresetAdapter adapter;
	/**
	 * Resource id of the toast style read from the theme in onCreate; getResourceId yields 0 when
	 * the attribute is not set.
	 */
	int toastStyle;
	/**
	 * Set once in onCreate from EXTRA_SAVE_MODE; it changes what a row tap and position 0 mean.
	 */
	private boolean saveMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_eq_preset);
		
		EqPresetListView list = (EqPresetListView) findViewById(R.id.list);
		
		// The title, the separator and the "add new preset" header are only shown in save mode,
		// and the header is added before the adapter is set.
		if(getIntent().getBooleanExtra(EXTRA_SAVE_MODE, false)) {
			saveMode = true;
			
			TextView titleView = (TextView) findViewById(R.id.title);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.save_preset);
			
			View sep = findViewById(R.id.separator);
			sep.setVisibility(View.VISIBLE);
			
			View headerView = getLayoutInflater().inflate(R.layout.list_select_header, list, false);
			TextView title = (TextView) headerView.findViewById(R.id.line1);
			title.setVisibility(View.VISIBLE);
			title.setText(R.string.add_new_preset);
			
			list.addHeaderView(headerView, HEADER_ID, true);
		}
		
		adapter = new EqPresetAdapter(this);
		
		list.setAdapter(adapter);
		list.setListener(this);
		
		// The TypedArray is recycled as soon as the single value it is needed for has been read.
		final TypedArray a = obtainStyledAttributes(Attrs.Styleables.Theme);
		toastStyle = a.getResourceId(32, 0);
		a.recycle();
	}
	
	@Override
	protected void onDestroy() {
		// Guarded because adapter is only assigned partway through onCreate; the cursor is
		// detached before the activity goes away.
		if(adapter != null) adapter.changeCursor(null);
		super.onDestroy();
	}
	
	/**
	 * In save mode position 0 is the header, so it starts the editor; any other row is looked up
	 * by id. Columns come back as preset, _data, name, so index 1 is the file path, and the
	 * display name is built from index 2 and index 0. An empty cursor does nothing. In save mode
	 * the row is offered for overwrite instead of being applied; otherwise it is applied and the
	 * dialog closes.
	 */
	public final void onPresetClick(int position, long id) {
		if(saveMode && position == 0) {
			startNewPreset();
		} else {
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(EqUris.CONTENT_URI, new String[]{"preset", "_data", "name"}, "_id=?", new String[]{Long.toString(id)}, null);
			if(cursor != null) {
				if(cursor.moveToNext()) {
					final String path = cursor.getString(1);
					final String name = EqUris.getDisplayName(this, cursor.getString(2), cursor.getInt(0));
					if(saveMode) showOverwriteDialog(id, name);
					else {
						applyPreset(name, id, path);
						finish();
					}
				}
				cursor.close();
			}
		}
	}
	
	/**
	 * Opens the editor with no edit_id; its result comes back to onActivityResult under
	 * REQUEST_NEW.
	 */
	private void startNewPreset() {
		Intent i = new Intent(this, EqPresetEditActivity.class);
		startActivityForResult(i, REQUEST_NEW);
	}
	
	/**
	 * Request codes telling onActivityResult whether the editor created a preset (id 0 until
	 * inserted) or edited the one named in edit_id.
	 */
	private static final int REQUEST_NEW = 1, REQUEST_EDIT = 2;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor has nothing to save; data is only read after this check, and unknown
		// request codes are ignored.
		if(resultCode != RESULT_OK) return;
		
		long editId;
		boolean newPreset;
		switch(requestCode) {
			case REQUEST_NEW:
				editId = 0;
				newPreset = true;
				break;
			case REQUEST_EDIT:
				// Edit results carry back the preset id; it falls back to 0 if the extra is
				// missing.
				editId = data.getLongExtra("edit_id", 0);
				newPreset = false;
				break;
			default: return;
		}
		
		final String name = data.getStringExtra("name");
		// Each bind flag defaults to false when the editor leaves it out.
		final boolean bindToCurrTrack = data.getBooleanExtra("bind_to_song", false);
		final boolean bindToListTrack = data.getBooleanExtra("bind_to_list", false);
		final boolean bindToSpeaker = data.getBooleanExtra("bind_to_speaker", false);
		final boolean bindToWired = data.getBooleanExtra("bind_to_wired", false);
		final boolean bindToBt = data.getBooleanExtra("bind_to_bt", false);
		
		savePreset(newPreset, editId, name, bindToCurrTrack, bindToListTrack, bindToSpeaker, bindToWired, bindToBt);
		
		// Only a newly created preset closes this dialog; after an edit the list stays open.
		if(requestCode == REQUEST_NEW) finish();
	}
	
	/**
	 * Creates the player on demand; with no player or no Equalizer nothing is saved. A new preset
	 * gets a fresh file path from the Equalizer, stored in _data, while an edit keeps the stored
	 * path and only updates the name and output flags. Each output flag is written as 1 or 0.
	 */
	private void savePreset(boolean newPreset, long editId, String name, boolean bindToCurrTrack, boolean bindToListTrack,
			boolean bindToSpeaker, boolean bindToWired, boolean bindToBt) {
		if(player == null) createPlayer();
		if(player == null) {
			Log.e(TAG, "onPresetSelected mPlayer==null");
			return;
		}
		
		Equalizer eq = Player.getEqualizer();
		if(eq == null) return;
		String filePath = null;
		ContentValues cv = new ContentValues();
		if(newPreset) {
			filePath = eq.newFilePath();
			cv.put("_data", filePath);
		}
		
		cv.put("name", name);
		cv.put("bind_to_speaker", bindToSpeaker?1:0);
		cv.put("bind_to_wired", bindToWired?1:0);
		cv.put("bind_to_bt", bindToBt?1:0);
		
		// Holds a 0 for each output this preset now claims, so that output can be cleared on every
		// other row. For example, binding only to bt yields {bind_to_bt=0} and leaves the speaker
		// and wired flags of other presets alone.
		ContentValues updateTypeValues = new ContentValues();
		if(bindToSpeaker) updateTypeValues.put("bind_to_speaker", 0);
		if(bindToWired) updateTypeValues.put("bind_to_wired", 0);
		if(bindToBt) updateTypeValues.put("bind_to_bt", 0);
		
		Uri createdPresetUri = null;
		String idStr;
		ContentResolver cr = getContentResolver();
		if(newPreset) {
			// add new preset
			createdPresetUri = cr.insert(EqUris.CONTENT_URI, cv);
			// The new id is taken as the second path segment of the inserted row's URI. If it does
			// not parse, editId falls back to 0 while idStr keeps the raw segment.
			idStr = createdPresetUri.getPathSegments().get(1);
			
			try {
				editId = Long.parseLong(idStr);
			} catch(NumberFormatException e) {
				Log.e(TAG, "failed to parse "+idStr, e);
				editId = 0;
			}
		} else {
			idStr = Long.toString(editId);
			cr.update(EqUris.CONTENT_URI, cv, "_id=?", new String[]{idStr});
		}
		
		// an output bound to this preset is unbound from all the others
		if(updateTypeValues.size() > 0) {
			// Matching on _id!=? keeps the flags just written for this preset.
			cr.update(EqUris.CONTENT_URI, updateTypeValues, "_id!=?", new String[]{idStr});
		}
		
		Track track = Player.getTrack();
		// A track binding is only written for a current track with a nonzero type; it stores the
		// track's type and realId against this preset's id.
		if(track != null && track.type != 0 && bindToCurrTrack) {
			cv = new ContentValues();
			cv.put("type", track.type);
			cv.put("file_id", track.realId);
			cv.put("preset_id", idStr);
			Uri uri = cr.insert(EqUris.Bindings.CONTENT_URI, cv);
			if(uri == null) Log.e(TAG, "failed to save preset");
		}
		// Uses editId, which holds the parsed new id for inserts, so a failed parse passes 0 here.
		if(bindToListTrack) {
			bindToList(editId);
		}
		
		// The equalizer is switched when the preset is new, or when the edited preset is already
		// the active one, so its name stays in step; for an edit, filePath is still null at this
		// point.
		if(newPreset || eq.getPresetId() == editId) {
			eq.setPreset(name, editId, filePath, true);
		}
		
		player.refresh();
		
		// The saved toast only appears when a new row was inserted.
		if(createdPresetUri != null) {
			Toasts.showToast(this, toastStyle, getString(R.string.preset_saved), null, Toasts.DEFAULT_DURATION);
		}
	}
	
	/**
	 * Bulk-assigns the preset to the list currently browsed in the player, using the browse mode,
	 * item reference and list name. A null mode, UNKNOWN or NONE_RAW_FILE only logs an error. It
	 * relies on savePreset having already ensured that player is set.
	 */
	private void bindToList(long id) {
		Player.BrowseMode by = Player.getBrowseMode();
		ItemRef itemRef = Player.getItemRef();
		CharSequence listIdentifier = player.getListName();
		if(by == null) {
			Log.e(TAG, "bindToList() by is null");
		} else if(by != Player.BrowseMode.UNKNOWN && by != Player.BrowseMode.NONE_RAW_FILE) {
			MassAssign.Assigner.assign(this, id, by, itemRef, listIdentifier);
		} else {
			Log.e(TAG, "wrong by for mass assignment="+by);
		}
	}
	
	/**
	 * Confirming overwrites the chosen preset with the current equalizer state; the name is shown
	 * in the message and reused for setPreset.
	 */
	private void showOverwriteDialog(final long id, final String name) {
		Resources r = getResources();
		AlertDialogs.create(this, r.getString(R.string.overwrite_preset),
				r.getString(R.string.preset_s_will_be_overwritten, name),
				r.getString(R.string.overwrite),
				r.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						overwritePreset(id, name);
					}
				})
				.show();
	}
	
	/**
	 * Gives the row a new file path from the Equalizer instead of reusing the old one. The
	 * equalizer is switched, the toast shown and the dialog closed only when the update hits a
	 * row; otherwise nothing visible happens.
	 */
	private void overwritePreset(long id, String name) {
		if(player == null) createPlayer();
		if(player == null) {
			Log.e(TAG, "onPresetSelected mPlayer==null");
			return;
		}
		
		Equalizer eq = Player.getEqualizer();
		if(eq == null) return;
		
		String filePath = eq.newFilePath();
		ContentValues cv = new ContentValues();
		cv.put("_data", filePath);
		
		ContentResolver cr = getContentResolver();
		if(cr.update(EqUris.CONTENT_URI, cv, "_id=?", new String[]{Long.toString(id)}) > 0) {
			eq.setPreset(name, id, filePath, true);
			Toasts.showToast(this, toastStyle, getString(R.string.preset_saved), null, Toasts.DEFAULT_DURATION);
			finish();
		}
	}
	
	/**
	 * Uses the same player and Equalizer guards as savePreset, then passes the stored path to
	 * setPreset unchanged.
	 */
	private void applyPreset(final String name, final long id, String path) {
		if(player == null) createPlayer();
		if(player == null) {
			Log.e(TAG, "onPresetSelected mPlayer==null");
			return;
		}
		
		Equalizer eq = Player.getEqualizer();
		if(eq == null) return;
		
		eq.setPreset(name, id, path, true);
	}

	/**
	 * Dispatches the per-row buttons by view id. Reset and delete look up the display name first
	 * so the confirmation can show it, and a missing row leaves the name empty. Edit and assign
	 * both open the editor for the row; assign also sets just_assign.
	 */
	public final void onItemButtonClick(View view, final long id) {
		switch(view.getId()) {
			case R.id.reset_button:
				Resources r = getResources();
				// Final array so the dialog callback can reuse the same selection argument.
				final String[] ids = new String[]{Long.toString(id)};
				String name = "";
				Cursor c = getContentResolver().query(EqUris.CONTENT_URI, new String[]{"name", "preset"}, "_id=?", ids, null);
				if(c != null) {
					if(c.moveToNext()) {
						name = EqUris.getDisplayName(this, c.getString(0), c.getInt(1));
					}
					c.close();
				}
				AlertDialogs.create(
						this,
						r.getString(R.string.unassign_preset),
						r.getString(R.string.preset_s_will_be_unassigned, name),
						r.getString(R.string.unassign),
						r.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Unassigning removes every binding row for this preset and clears
								// all three output flags, but keeps the preset itself.
								ContentResolver cr = getContentResolver();
								cr.delete(EqUris.Bindings.CONTENT_URI, "preset_id=?", ids);
								
								ContentValues cv = new ContentValues();
								cv.put("bind_to_speaker", 0);
								cv.put("bind_to_wired", 0);
								cv.put("bind_to_bt", 0);
								cr.update(EqUris.CONTENT_URI, cv, "_id=?", ids);
								
								// The toast style is read again from the theme here into a local
								// that shadows the field.
								final TypedArray a = obtainStyledAttributes(Attrs.Styleables.Theme);
								int toastStyle = a.getResourceId(32, 0);
								Toasts.showToast(EqPresetActivity.this, toastStyle, getString(R.string.preset_unassigned), null, Toasts.DEFAULT_DURATION);
								a.recycle();
							}
						})
						.show();
				break;
			case R.id.edit_button:
				openEditor(id, false);
				break;
			case R.id.delete_button:
				r = getResources();
				final String[] argId = new String[]{Long.toString(id)};
				name = "";
				c = getContentResolver().query(EqUris.CONTENT_URI, new String[]{"name", "preset"}, "_id=?", argId, null);
				if(c != null) {
					if(c.moveToNext()) {
						name = EqUris.getDisplayName(this, c.getString(0), c.getInt(1));
					}
					c.close();
				}
				AlertDialogs.create(
						this,
						r.getString(R.string.delete_preset),
						r.getString(R.string.preset_s_will_be_deleted, name),
						r.getString(R.string.delete),
						r.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ContentResolver cr = getContentResolver();
								// The toast is shown only when a row was actually deleted.
								int deletedCount = cr.delete(EqUris.CONTENT_URI, "_id=?", argId);
								if(deletedCount > 0) {
									Toasts.showToast(EqPresetActivity.this, toastStyle, getString(R.string.preset_deleted), null, Toasts.DEFAULT_DURATION);
								}
							}
						})
						.show();
				break;
			case R.id.assign_button:
				openEditor(id, true);
				break;
		}
	}
	
	/**
	 * Same delete confirmation as the delete_button branch of onItemButtonClick, taking a preset
	 * id.
	 */
	private void confirmDelete(final long id) {
		Resources r = getResources();
		final String[] ids = new String[]{Long.toString(id)};
		String name = "";
		Cursor c = getContentResolver().query(EqUris.CONTENT_URI, new String[]{"name", "preset"}, "_id=?", ids, null);
		if(c != null) {
			if(c.moveToNext()) {
				name = EqUris.getDisplayName(this, c.getString(0), c.getInt(1));
			}
			c.close();
		}
		AlertDialogs.create(
				this,
				r.getString(R.string.delete_preset),
				r.getString(R.string.preset_s_will_be_deleted, name),
				r.getString(R.string.delete),
				r.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContentResolver cr = getContentResolver();
						int deletedCount = cr.delete(EqUris.CONTENT_URI, "_id=?", ids);
						if(deletedCount > 0) {
							Toasts.showToast(EqPresetActivity.this, toastStyle, getString(R.string.preset_deleted), null, Toasts.DEFAULT_DURATION);
						}
					}
				})
				.show();
	}
	
	/**
	 * Same unassign confirmation as the reset_button branch: after confirmation it drops the
	 * preset's bindings and output flags.
	 */
	private void confirmUnassign(long id) {
		Resources r = getResources();
		final String[] ids = new String[]{Long.toString(id)};
		String name = "";
		Cursor c = getContentResolver().query(EqUris.CONTENT_URI, new String[]{"name", "preset"}, "_id=?", ids, null);
		if(c != null) {
			if(c.moveToNext()) {
				name = EqUris.getDisplayName(this, c.getString(0), c.getInt(1));
			}
			c.close();
		}
		AlertDialogs.create(
				this,
				r.getString(R.string.unassign_preset),
				r.getString(R.string.preset_s_will_be_unassigned, name),
				r.getString(R.string.unassign),
				r.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContentResolver cr = getContentResolver();
						cr.delete(EqUris.Bindings.CONTENT_URI, "preset_id=?", ids);
						
						ContentValues cv = new ContentValues();
						cv.put("bind_to_speaker", 0);
						cv.put("bind_to_wired", 0);
						cv.put("bind_to_bt", 0);
						cr.update(EqUris.CONTENT_URI, cv, "_id=?", ids);
						
						final TypedArray a = obtainStyledAttributes(Attrs.Styleables.Theme);
						int toastStyle = a.getResourceId(32, 0);
						Toasts.showToast(EqPresetActivity.this, toastStyle, getString(R.string.preset_unassigned), null, Toasts.DEFAULT_DURATION);
						a.recycle();
					}
				})
				.show();
	}
	
	/**
	 * Passes the preset id and the assign-only flag; onActivityResult reads the id back from the
	 * result's edit_id extra under REQUEST_EDIT.
	 */
	private void openEditor(long id, boolean justAssign) {
		Intent i = new Intent(this, EqPresetEditActivity.class);
		i.putExtra("edit_id", id);
		i.putExtra("just_assign", justAssign);
		startActivityForResult(i, REQUEST_EDIT);
	}
}

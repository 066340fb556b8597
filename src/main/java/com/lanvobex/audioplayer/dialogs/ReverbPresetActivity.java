/*
 * Lists stored reverb presets from a content provider and lets the user pick, save or delete one.
 * Picking a row hands its id to the reverb plugin service, which is fetched from the native plugin
 * manager. Whenever the plugin becomes ready or its service changes, the service's current preset
 * id selects the matching row. The save_preset action opens ReverbPresetEditActivity with a
 * suggested name. Its result returns through onActivityResult, which looks up an existing row by
 * name and then writes the serialized plugin parameters through deletePreset.
 */
package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginManager;
import com.lanvobex.audioplayer.plugin.reverb.ReverbPluginService;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.widget.EmbedListView;

import unnamed.AlertDialogs;
import unnamed.PresetNameResolver;
import unnamed.MessageToaster;
import unnamed.CursorListAdapter;
import unnamed.PresetsProviderHolder;
import unnamed.ScanState;
import unnamed.WidgetListener;

public class ReverbPresetActivity extends BasePresetSelectionDialog implements TextWatcher, EmbedListView.QuickMenuHandler {
	public static final class PresetCursorAdapter extends CursorListAdapter {
		/**
		 * Column order matters: bindView reads the name at index 1 and onMenuItemClick reads the
		 * id at index 0.
		 */
		private static final String[] projection = {"reverb_presets._id", "reverb_presets.name"};

		public PresetCursorAdapter(final Activity context, final PresetsProviderHolder presetsProvider) {
			super(context, R.layout.preset_item, presetsProvider.presets.contentUri);
		}

		@Override public void jasi2169teamuret() {}

		static final class PresetViewHolder extends CursorListAdapter.ViewHolder {
		}
		@Override protected final String[] getProjection() {
			return projection;
		}

		@Override public final void bindView(final View view, final Context context, final Cursor cursor) {
			PresetViewHolder holder = (PresetViewHolder)getViewHolder(view, cursor);

			final String name = cursor.getString(1);
			holder.text.setText(name);
		}

		@Override public final View newView(final Context context, final Cursor cursor, final android.view.ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			PresetViewHolder holder = new PresetViewHolder();
			// Both holder fields point at the one text view, so setting either one shows the
			// preset name.
			holder.headerText = holder.text = (TextView)view.findViewById(R.id.text1);
			holder.menuButton = (ImageView)view.findViewById(R.id.menu_btn);
			view.setTag(holder);
			return view;
		}
	}

	@Override public void jasi2169teamuret() {}

	@Override protected final void playPreset(final long id, final int pos) {
		// The plugin manager is looked up as a named system service on the application; when the
		// reverb service is absent, picking a row does nothing.
		NativePluginManager pm = (NativePluginManager)getApplication().getSystemService("__NativePluginManager");

		ReverbPluginService service = (ReverbPluginService)pm.getService("com.lanvobex.audioplayer/plugin.reverb");
		if (service != null) service.loadPreset(playerApi, id, true);
	}

	// Saves the current reverb settings under the given name; id 0 inserts a new preset.
	@Override protected final void deletePreset(final long id, String newName) {
		// Blank or all-whitespace names are dropped, and the trim happens in the same test, so "
		// Hall " is stored as "Hall".
		if (TextUtils.isEmpty(newName) || TextUtils.isEmpty(newName = newName.trim())) return;

		NativePluginManager pm = (NativePluginManager)getApplication().getSystemService("__NativePluginManager");

		ReverbPluginService service = (ReverbPluginService)pm.getService("com.lanvobex.audioplayer/plugin.reverb");
		// Without the reverb service there are no parameters to store, so nothing is written.
		if (service == null) return;

		String data = service.serializeParams();
		ContentValues values = new ContentValues();
		values.put("_data", data);
		values.put("name", newName);
		boolean ok = false;
		long effectiveId = id;
		// Any throwable from the provider calls is caught below and only logged, which leaves ok
		// false and keeps the dialog open.
		try {
			PresetsProviderHolder presetsProvider = (PresetsProviderHolder)ScanState.checkNotNull(this.presetsProvider);
			if (effectiveId != 0) {
				// The update counts as success only if at least one row matched the id.
				ok = getContentResolver().update(presetsProvider.presets.contentUri, values, "_id=?", new String[] {Long.toString(id)}) > 0;
			} else {
				Uri uri = getContentResolver().insert(presetsProvider.presets.contentUri, values);
				if (uri != null) {
					// The new id comes from the last path segment of the returned URI, so ".../42"
					// gives 42; a non-numeric segment throws and is caught below.
					effectiveId = Long.parseLong(uri.getLastPathSegment(), 10);
					ok = effectiveId != 0;
				}
			}
		} catch (Throwable t) {
			Log.e("ReverbPresetActivity", "", t);
		}
		// Only a successful write loads the stored id into the service, sets RESULT_OK and
		// collapses the dialog.
		if (ok) {
			service.loadPreset(playerApi, effectiveId, false);
			setResult(RESULT_OK);
			collapseDialog();
		}
	}

	@Override public final void onMenuItemClick(final MenuItem item, final int listPosition, final long contentPosition) {
		switch (item.getItemId()) {
			case R.id.delete_preset: {
				Cursor cursor = adapter.getCursor();
				if (cursor != null && cursor.moveToPosition(listPosition)) {
					final long presetId = cursor.getLong(0);
					// The row at listPosition must still carry the id the menu was opened for; if
					// the cursor has changed since then, the click is ignored instead of deleting
					// another preset.
					if (presetId != contentPosition) return;

					final String presetName = cursor.getString(1);

					AlertDialogs.Builder db = new AlertDialogs.Builder(this);
					db.setTitle(R.string.delete_preset);
					String titleFormat = getString(R.string.delete_preset_message);
					final String message = ScanState.formatMessage(titleFormat, (Object)presetName);
					db.params.message = message;
					db.setPositiveButton(R.string.delete_preset, new DialogInterface.OnClickListener() {
						public void jasi2169teamuret() {}

						@Override public void onClick(final DialogInterface dialog, final int which) {
							// The row is deleted through its item URI, which is the presets URI
							// with the id appended, e.g. id 7 gives ".../7".
							getContentResolver().delete(((PresetsProviderHolder)ScanState.checkNotNull(presetsProvider)).presets.contentUri.buildUpon().appendEncodedPath(Long
								.toString(presetId)).build(), null, null);
							MessageToaster.show(toolbar, getString(R.string.preset_was_deleted));
							// Requerying refreshes the list so the deleted row disappears.
							adapter.requery();
						}
					});
					db.params.negativeButtonText = db.params.context.getText(R.string.cancel);
					// With a null listener, cancel only closes the dialog.
					db.params.negativeButtonListener = null;
					db.show();
				}
				break;
			}
		}
	}

	@Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 1: {
				if (resultCode == RESULT_OK) {
					// Request code 1 comes from the save_preset action. A preset with the same
					// name is overwritten; otherwise id 0 makes deletePreset insert a new row.
					final String name = data.getStringExtra("name");
					long id = 0;
					// With no returned name or no provider, id stays 0 and a new row is inserted.
					if (name != null && presetsProvider != null) {
						Cursor cursor = getContentResolver().query(presetsProvider.presets.contentUri, new String[] {"reverb_presets._id"},
							"reverb_presets.name=? COLLATE NOCASE", new String[] {name.trim()}, null);
						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) id = cursor.getLong(0);
							} finally {
								cursor.close();
							}
						}
					}
					deletePreset(id, name);
				}
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		initList(savedInstanceState, new PresetCursorAdapter(this, presetsProvider), R.menu.reverb_preset_select);
	}

	@Override public final void onPluginServiceChanged(final InternalPluginService pi, final int state) {
		if (pi instanceof ReverbPluginService) {
			ReverbPluginService service = (ReverbPluginService)pi;
			// Any change of the reverb service re-selects the row of its current preset.
			syncPresetFromService(service);
		}
	}

	@Override public final void onPluginReady(final WidgetListener ps) {
		NativePluginManager pm = (NativePluginManager)getApplication().getSystemService("__NativePluginManager");

		ReverbPluginService service = (ReverbPluginService)pm.getService("com.lanvobex.audioplayer/plugin.reverb");
		syncPresetFromService(service);
	}

	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		// Outside save mode no options menu is shown.
		if (!saveMode) return false;
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.reverb_presets, menu);
		} catch (RuntimeException re) {
			// Inflation errors are only logged, and the menu is still reported as shown.
			Log.e("ReverbPresetActivity", "", re);
		}
		return true;
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save_preset: {
				Intent intent = new Intent(this, ReverbPresetEditActivity.class);
				String name = getString(R.string.my_preset);
				// The client is acquired only to reach the in-process RestProvider and is released
				// right away; getLocalContentProvider gives null for a provider in another
				// process.
				ContentProviderClient cpc = getContentResolver().acquireContentProviderClient(
						((PresetsProviderHolder)ScanState.checkNotNull(presetsProvider)).authority);
				RestProvider rp = (RestProvider)cpc.getLocalContentProvider();
				cpc.release();
				// The default name is checked against reverb_presets before it is suggested.
				name = PresetNameResolver.resolve(rp, name, "reverb_presets");
				intent.putExtra("name", name);
				intent.putExtra("nameCol", "reverb_presets.name");
				intent.setData(((PresetsProviderHolder)ScanState.checkNotNull(presetsProvider)).presets.contentUri);
				// Request code 1 is the case onActivityResult handles to store the edited name.
				startActivityForResult(intent, 1);
				break;
			}
		}
		// The base class also receives every item, including save_preset.
		return super.onOptionsItemSelected(item);
	}

	private void syncPresetFromService(final ReverbPluginService service) {
		// A missing service or current preset falls back to id 0 for selectItem.
		long id = 0;
		if (service != null) {
			ReverbPluginService.Preset rpi = service.getCurrentPreset();
			if (rpi != null) id = rpi.presetId;
		}
		selectItem(id);
	}
}

package com.lanvobex.audioplayer.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.NativePluginManager;

import java.util.ArrayList;

import unnamed.PluginInfo;
import unnamed.PluginUtils;
import unnamed.UiUtils;

/**
 * Lets the user pick one installed plugin of the configured types and persists that plugin's
 * uniqueName as a string.
 */
public class SelectPluginPreference extends DialogPreference {

	/**
	 * Loaded on first use and cached for the life of this preference, so plugins installed later
	 * are not listed.
	 */
	ArrayList plugins;
	private int[] pluginTypes = UiUtils.EMPTY_INTS;

	public SelectPluginPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs);
	}

	public SelectPluginPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.at, 0, 0);

		// A comma-separated list of type names, each trimmed. An unrecognised name is logged and
		// kept as -1, and an empty or absent attribute leaves the empty array.
		String types = a.getString(0);
		if (!TextUtils.isEmpty(types)) {
			String[] ts = types.split(",");
			pluginTypes = new int[ts.length];
			for (int i = 0; i < ts.length; i++){
				pluginTypes[i] = NativePluginManager.parsePluginType(ts[i].trim(), true);
				if (pluginTypes[i] == -1) {
					Log.e("SelectPluginPreference", "bad type=" + ts[i].trim());
				}
			}
		}

		a.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		if (plugins == null) {
			plugins = PluginUtils.loadInstalledPlugins(getContext(), pluginTypes);
		}

		if (plugins.size() == 0) {
			builder.setMessage(R.string.cm_no_plugins_of_this_type);
		} else {
			final String currentName = getPersistedString(null);
			
			// Check marks come from matching each uniqueName against the persisted string, not
			// from the checkedItem argument 0. ArrayAdapter fills the name text from the item's
			// toString().
			builder.setSingleChoiceItems(new ArrayAdapter(getContext().getApplicationContext(), R.layout.plugin_list_item, android.R.id.text1, plugins) {
				@Override
				public final View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					
					CheckedTextView checkView = (CheckedTextView) v.findViewById(R.id.checked);
					TextView nameView = (TextView) v.findViewById(android.R.id.text1);
					TextView authorView = (TextView) v.findViewById(android.R.id.text2);
					PluginInfo pi = (PluginInfo) getItem(position);
					TextView versionView = (TextView) v.findViewById(R.id.version);

					if (TextUtils.equals(pi.uniqueName, currentName)) {
						checkView.setChecked(true);
					} else {
						checkView.setChecked(false);
					}
					
					Context context = getContext();
					authorView.setText(UiUtils.emptyIfNull(pi.authorResId != 0 ? context.getString(pi.authorResId) : pi.author));
					versionView.setText(pi.uniqueName);
					
					// Rows with unusedFlag set are drawn disabled.
					v.setEnabled(!pi.unusedFlag);
					nameView.setEnabled(!pi.unusedFlag);
					
					return v;
				}		
			}, 0, new DialogInterface.OnClickListener() {
				
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (which >=0 && which < plugins.size()) {
						PluginInfo pi = (PluginInfo) plugins.get(which);
						String uniqueName = pi.uniqueName;
						// A vetoed change is not persisted, but the dialog still closes with a
						// positive result.
						if (callChangeListener(uniqueName)) {
							notifyChanged();
							persistString(uniqueName);
						}
						SelectPluginPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.generic_cancel, null);
			// Null text removes the positive button, so the selection commits when a row is
			// tapped.
			builder.setPositiveButton(null, null);
			builder.setNeutralButton(R.string.cm_get_plugins_from_google_play_btn_hint, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://search?q=poweramp%20plugin"));
					// Opening the store can fail when no app handles the market scheme. The error
					// is logged and shown as a toast.
					try {
						getContext().startActivity(i);
					} catch (Exception ex) {
						Log.e("SelectPluginPreference", "", ex);
						Toast.makeText(getContext(), "Failed to open Google Play app", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		
	}

	@Override
	public CharSequence getSummary() {
		if (plugins == null) {
			plugins = PluginUtils.loadInstalledPlugins(getContext(), pluginTypes);
		}

		// Falls back to the raw uniqueName when no installed plugin matches, and to empty when
		// nothing is persisted.
		String pluginName = getPersistedString("");
		if (!TextUtils.isEmpty(pluginName) && plugins != null) {
			for (Object p : plugins) {
				PluginInfo pi = (PluginInfo) p;
				if (TextUtils.equals(pi.uniqueName, pluginName)) {
					pluginName = pi.getLocalizedName(getContext());
					break;
				}
			}
		}
		CharSequence summary = super.getSummary();
		// The summary is a format string that takes the plugin name as its single argument, and an
		// empty summary is returned unchanged.
		return !TextUtils.isEmpty(summary) ? String.format(summary.toString(), pluginName) : summary;
	}

}

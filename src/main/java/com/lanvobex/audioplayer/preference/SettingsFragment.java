/*
 * Builds one settings pane, chosen by the "target" argument that SettingsActivity supplies, by
 * resolving that name to an XML resource and handing it to a SettingsHelperBase. If the name
 * resolves to no resource, no helper is made and the pane has no content; if the helper cannot be
 * created, the activity is finished. Fragment lifecycle calls are forwarded to the helper, and
 * onDestroy releases it and clears the preference screen.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import unnamed.NullChecks;

public class SettingsFragment extends PreferenceFragment implements SettingsHelperBase.PreferenceHost {
	SettingsHelperBase helper;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String res = this.getArguments().getString("target");

		int id;
		if(! TextUtils.isEmpty(res)) {
			// Looks up an XML resource with the target's name, such as "singlepane" or "vis", in
			// the app package; an unknown name gives 0.
			id = this.getResources().getIdentifier(res, "xml", "com.lanvobex.audioplayer");
		} else {
			id = 0;
		}
		// A screen known by another name (res/values/settings26.xml) is its file's screen.
		if(id != 0) {
			final TypedValue value = new TypedValue();
			this.getResources().getValue(id, value, true);
			// Resolving references through getValue with resolveRefs true replaces an alias id
			// with the resource it points to; a zero resourceId keeps the id as it is.
			if(value.resourceId != 0) id = value.resourceId;
		}
		if(id != 0) {
			final SettingsActivity activity = (SettingsActivity)NullChecks.assertNonNull(getActivity());
			helper = SettingsHelperBase.create(activity, this, id, savedInstanceState);
			if(helper == null) {
				// The hex id is logged with a new Exception so the stack trace is recorded.
				Log.e("SettingsFragment", "!SettingsHelper id=0x" + Integer.toHexString(id), new Exception());
				activity.finish();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(helper != null) {
			helper.onPreferencesRefreshed();
		}
	}

	@Override
	public void onDestroy() {
		if(helper != null) {
			helper.onDestroy();
			// The field is cleared so the later callbacks skip the released helper.
			helper = null;
		}
		final PreferenceScreen ps = this.getPreferenceScreen();
		if(ps != null) {
			ps.removeAll();
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(helper != null) {
			// Start and stop map to the helper's onResume and onPause, matching how
			// SettingsActivity drives its own helper.
			helper.onResume();
		}
	}

	@Override
	public void onPause() {
		if(helper != null) {
			helper.showAbout();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		if(helper != null) {
			helper.onPause();
		}
		super.onStop();
	}


	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
	}
}

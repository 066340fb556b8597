/*
 * Skin radio row that, for a skin with at least one option, adds an extra button to its layout.
 * Clicking that button asks the hosting activity to open the preference's fragment, while other
 * clicks go to SkinRadioPreference.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastLayout;

import java.util.List;

import unnamed.NullChecks;
import unnamed.SkinInfo;

public class Skin3rdPartyRadioPreference extends SkinRadioPreference {
	public Skin3rdPartyRadioPreference(Context context) {
		super(context, null);
	}
	
	public Skin3rdPartyRadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected final void bindSkinLayout(final FastLayout skinLayout) {
		final SkinInfo skin = skinInfo;
		final List<?> skinOptions = skin != null ? skin.options : null;
		
		// A null skin, null options or an empty list leaves the layout as the superclass built it.
		if (skinOptions != null && skinOptions.size() > 0) {
			NullChecks.requireActivity(getContext()).getLayoutInflater().inflate(2130968757, skinLayout);
			final FastButton button = (FastButton) skinLayout.findViewById(2131559145);
			button.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == 2131559145) {
			final Context view = getContext();
			// The fragment name is set only for the callback and cleared right after; nothing
			// happens when there is no name or the context does not implement the callback.
			if (fragmentName != null && view instanceof PreferenceFragment.OnPreferenceStartFragmentCallback) {
				setFragment(fragmentName);
				((PreferenceFragment.OnPreferenceStartFragmentCallback)view).onPreferenceStartFragment(null, this);
				setFragment(null);
			}
		} else {
			super.onClick(v);
		}
	}
}

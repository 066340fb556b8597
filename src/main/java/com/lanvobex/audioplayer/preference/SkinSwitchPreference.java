/*
 * Turns the skin radio preference into an on/off switch with its own layout, in which the radio
 * behaviour and the activity lifecycle hooks are turned off. Toggling the switch goes through
 * onCheckedChanged, which asks the change listener and either keeps or reverts the switch.
 * Switching off first sets a theme override to the black activity theme.
 */
package com.lanvobex.audioplayer.preference;

import common.ThemeIds;
import common.StringUtils;
import common.PrefViewUtils;
import common.ThemeManager;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

public class SkinSwitchPreference extends SkinRadioPreference implements CompoundButton.OnCheckedChangeListener {
	public SkinSwitchPreference(Context context) {
		super(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setSingleLineTitle(false);
		setLayoutResource(R.layout.preference_skin_switch);

		// The radio part is turned off and the switch decides the state.
		radioEnabled = false;
		PrefViewUtils.initPref(this, true);

		setShowOptions(true);

		setShowOwnDividers(false);
	}

	@Override public final boolean callChangeListener(Object newValue) {
		if (!((Boolean)newValue)) {
			// The override is set before the listener is asked, so it happens even if the listener
			// then rejects the change.
			ThemeManager skinManager = (ThemeManager)getContext().getApplicationContext().getSystemService("__ThemeManager");
			skinManager.setThemeOverride(ThemeIds.ActivityTheme_Black, null);
		}
        return super.callChangeListener(newValue);
	}

	@Override public void onActivityStart() {
	}

	@Override public void onActivityStop() {
	}

	@Override public void onActivityResume() {
	}

	/** Custom SwitchView part */
	@Override public final void onBindView(View view) {
		final Switch switchView = view.findViewById(R.id.switch_toggle);
		if (switchView != null) {
            final boolean checked = this.checked;
			// Both listeners are removed before setChecked, so restoring the bound state does not
			// run onCheckedChanged or the change listener.
			switchView.setOnClickListener(null);
			switchView.setOnCheckedChangeListener(null);
			switchView.setChecked(checked);
			switchView.setOnClickListener(this);
			switchView.setOnCheckedChangeListener(this);
		}

		super.onBindView(view);
	}

	@Override public void onClick(View view) {
		// Clicks on the switch are ignored because the state change also comes through
		// onCheckedChanged; passing the click on would handle it twice.
		if (view.getId() == R.id.switch_toggle) {
			// The toggle itself is handled once in onCheckedChanged.
		} else {
			super.onClick(view);
		}
	}

	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final boolean changed = callChangeListener(isChecked);
		if (changed) {
			setChecked(isChecked);
		} else {
			// A rejected change puts the switch back to its previous state.
			buttonView.setChecked(!isChecked);
		}
	}

	/**
	 * A no-op, so the switch never unchecks sibling preferences the way a radio would.
	 */
	@Override public void setGroupForUnsettingOtherRadios(PreferenceGroup group) {
	}

	@Override public int getDp(int dim) {
		return StringUtils.toPixels(this, dim);
	}

	@Override public final View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);

		// Before Android O, setSingleLineTitle is not available, so the title view is made
		// multi-line by hand.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			final TextView title = view.findViewById(android.R.id.title);
			if (title != null) title.setSingleLine(false);
		}

		return view;
	}
}

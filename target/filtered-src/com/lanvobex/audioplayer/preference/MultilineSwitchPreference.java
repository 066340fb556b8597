package com.lanvobex.audioplayer.preference;

import common.MultilineSwitchCompat;
import common.ListSlots;
import common.SummaryHost;
import common.SummaryHelper;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvobex.utils.AUtils;

public class MultilineSwitchPreference extends SwitchPreference implements SummaryHost {
	public PreferenceGroup parentGroup;
	
	public final SummaryHelper summaryHelper;
	
	public long lastClickTime;
	
	public MultilineSwitchPreference(Context context) {
		this(context, null);
	}
	
	public MultilineSwitchPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		// From O on the compat helper handles multiline; below O, onCreateView clears single-line
		// on the title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			MultilineSwitchCompat.enableMultiline(this);
		}
		
		ListSlots.applySlot(this, true);
		
		boolean hideEmptySummary = true;
		// super.getSummary() is used because the override reads summaryHelper, which is still null
		// here.
		summaryHelper = new SummaryHelper(context, attrs, this, super.getSummary(), hideEmptySummary);
	}
	
	@Override
	public final boolean callChangeListener(final Object newValue) {
		return super.callChangeListener(newValue);
	}
	
	public PreferenceGroup getParentGroup() { return this.parentGroup; }
	
	@Override
	public CharSequence getSummary() {
		return summaryHelper.buildSummary(null);
	}
	
	@Override public CharSequence getTitle() { return summaryHelper.buildTitle(super.getTitle()); }
	
	@Override public void notifyChanged2() { super.notifyChanged(); }
	
	@Override
	public void onBindView(final View view) {
		super.onBindView(view);
		
		summaryHelper.bind(view, null, null);
		Switch s;
		if (view != null && (s = (Switch)AUtils.findSwitch((ViewGroup)view)) != null) {
			// Skip the toggle animation unless the switch was just clicked
			long now = System.currentTimeMillis();
			// "Just clicked" means within 100 ms of the last click or toggle.
			if (now - lastClickTime > 100) { s.jumpDrawablesToCurrentState(); }
			
			// A rejected change flips the switch back; an accepted one is stored with setChecked.
			// Both update lastClickTime, so the rebind keeps the animation.
			s.setOnCheckedChangeListener((buttonView, isChecked) -> {
				lastClickTime = System.currentTimeMillis();
				if (!super.callChangeListener(isChecked)) {
					buttonView.setChecked(!isChecked);
					return;
				}
				setChecked(isChecked);
			});
		}
	}
	
	@Override
	public void onClick() {
		lastClickTime = System.currentTimeMillis();
		super.onClick();
	}
	
	@Override
	public void onClick(final View view) {
		onClick();
	}
	
	@Override
	public View onCreateView(ViewGroup parent) {
		ViewGroup view = (ViewGroup)super.onCreateView(parent);
		// Descendants, including the Switch, cannot take focus; focus stays on the row.
		view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			TextView title;
			if ((title = (TextView)view.findViewById(android.R.id.title)) != null) {
				title.setSingleLine(false);
			}
		}
		
		return view;
	}
	
	@Override
	public void onParentChanged(Preference parent, boolean disableChild) {
		super.onParentChanged(parent, disableChild);
		
		// Becomes null when the parent is not a group or the pref is detached.
		this.parentGroup = parent instanceof PreferenceGroup ? (PreferenceGroup)parent : null;
	}
	
	@Override
	public void setSummary(final CharSequence summary) {
		summaryHelper.setSummary(summary);
		super.setSummary(summary);
	}
	
	public void setSummary2(final int summaryResId) {
		summaryHelper.setSummaryText(summaryHelper.pref.getContext().getString(summaryResId));
	}
	
	public void setSummary2(final String summary) {
		summaryHelper.setSummaryText(summary);
	}
	
	public void setSup(final String text) {
		summaryHelper.summaryOverride = text;
		summaryHelper.cachedSummary = null;
	}
}

package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastLayout;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.PreferenceRecycler;

public class RadioPreference extends FixedTwoStatePreference implements View.OnClickListener{
	@Nullable
	String label;
	protected String fragmentName;

	/**
	 * When true, clicking an already checked item does nothing; when false, the click reaches the
	 * base toggle.
	 */
	protected boolean uncheckable = true;
	private PreferenceGroup parentGroup;

	public RadioPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		
		// The target is read from the RedirectPreference attribute set.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RedirectPreference, 0, 0);
		setTargetFragment(a.getString(1));
		a.recycle();
		
		setLayoutResource(R.layout.powerampier_settings_radiobutton);
		// Rows are never reused, so each radio keeps its own view.
		PreferenceRecycler.setRecycleEnabled(this, false);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent){
		ViewGroup v = (ViewGroup)super.onCreateView(parent);
		v.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);	// keep child views from taking focus
		return v;
	}

	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		updateSummary(view);

		FastLayout root = (FastLayout)view;
		CompoundButton radioButton = (CompoundButton)root.findChildViewById(R.id.radio);
		if(radioButton != null){
			radioButton.setOnClickListener(null);
			radioButton.setChecked(checked);
			radioButton.setOnClickListener(this);
		}

		TextView labelText = (TextView)view.findViewById(R.id.label);
		labelText.setText(label);
	}
	
	// Click on the button
	@Override
	public void onClick(View v){
		int id = v.getId();
		switch(id){
			case R.id.radio:
				onClick();
				break;
		}
	}
	
	// Click on the whole item
	@Override
	protected void onClick(){
		// Nothing happens when a fragment is set on the preference.
		if(!isChecked() || !uncheckable){	// prevent reclick
			if(getFragment() == null){
				super.onClick();
				// After the toggle, a checked item clears every other RadioPreference under the
				// parent group.
				if(isChecked()){
					uncheckOthers(parentGroup);
				}
			}
		}
	}

	/**
	 * Without a group, checking this item unchecks nothing else.
	 */
	public void addGroup(PreferenceGroup group){
		this.parentGroup = group;
	}
	
	/**
	 * Recurses into nested groups, so radios in subgroups are cleared too; this item is skipped.
	 */
	private void uncheckOthers(PreferenceGroup group){
		if(group != null){
			int count = group.getPreferenceCount();
			for(int i = 0; i < count; i++){
				Preference pref = group.getPreference(i);
				if(pref != this){
					if(pref instanceof RadioPreference){
						((RadioPreference)pref).setChecked(false);
					}else if(pref instanceof PreferenceGroup){
						uncheckOthers((PreferenceGroup)pref);
					}
				}
			}
		}
	}

	public final void setTargetFragment(String fragment){
		// Null clears the target; an empty string still routes to SettingsFragment but adds no
		// target extra.
		if(fragment != null){
			this.fragmentName = SettingsFragment.class.getCanonicalName(); // the given fragment is replaced with ours
			if(!TextUtils.isEmpty(fragment)){
				getExtras().putString("target", fragment);	// we translate to extra instead
			}
		}else{
			this.fragmentName = null;
		}
	}
}

package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

/**
 * A {@link Preference} that handles redirection to another settings fragment. The target is passed
 * as an extra to {@link SettingsFragment}.
 */
public class RedirectPreference extends Preference{
	public RedirectPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RedirectPreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr){
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RedirectPreference, defStyleAttr, 0);
		// The target is stored as the "target" extra and always opens SettingsFragment; null
		// leaves the preference with no fragment.
		setTargetFragment(a.getString(1));
		int resId = a.getResourceId(0, 0);
		// An icon is set only when the attribute is given.
		if(resId != 0){
			setIcon(resId);
		}
		a.recycle();
		// Navigation only; nothing is stored.
		setPersistent(false);
	}

	public final void setTargetFragment(String fragment){
		if(fragment != null){
			setFragment(SettingsFragment.class.getCanonicalName()); // the given fragment is replaced with ours
			if(!TextUtils.isEmpty(fragment)){
				getExtras().putString("target", fragment);	// we translate to extra instead
			}
		}else{
			setFragment(null);
		}
	}
}

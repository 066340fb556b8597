/*
 * Non-persisted preference whose summary is built once, at construction, from up to four string
 * attributes read in index order, with a blank line between each pair of non-empty ones. Its bound
 * row is made non-clickable and non-focusable.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

import unnamed.UiUtils;

/**
 * A {@link Preference} that displays static text joined from up to four string attributes
 */
public class RawTextPreference extends Preference{
	public RawTextPreference(Context context){
		super(context);
		init(context, null, 0, 0);
	}

	public RawTextPreference(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public RawTextPreference(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}

	public RawTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		setPersistent(false);
		// appendNl turns true after the first non-empty part, so separators go only between parts,
		// never before the first one.
		boolean appendNl = false;
		StringBuilder sb = new StringBuilder();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RawTextPreference, defStyleAttr,
				defStyleRes);
		String f = a.getString(0);
		if(UiUtils.isNotEmpty(f)){
			sb.append(f);
			appendNl = true;
		}
		f = a.getString(1);
		if(UiUtils.isNotEmpty(f)){
			if(appendNl){
				sb.append("\n\n");
			}
			sb.append(f);
			appendNl = true;
		}
		// Example: parts "A", empty, "B", empty give "A\n\nB".
		f = a.getString(2);
		if(UiUtils.isNotEmpty(f)){
			if(appendNl){
				sb.append("\n\n");
			}
			appendNl = true;
			sb.append(f);
		}
		f = a.getString(3);
		if(UiUtils.isNotEmpty(f)){
			if(appendNl){
				sb.append("\n\n");
			}
			appendNl = true;
			sb.append(f);
		}
		a.recycle();
		// The summary is left as it is when every part is empty.
		if(sb.length() > 0){
			setSummary(sb);
		}
	}

	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		// Make the row non-interactive
		// setOnClickListener makes the view clickable again, so it goes first and the list keeps the tap.
		view.setOnClickListener(null);
		view.setClickable(false);
		view.setFocusable(false);
	}
}

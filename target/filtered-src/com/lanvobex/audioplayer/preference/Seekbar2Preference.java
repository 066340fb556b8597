package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

public class Seekbar2Preference extends Preference {

	/**
	 * Both constructors pass their defStyle on, so the two-argument form reads attributes with 0,
	 * meaning no default style attribute.
	 */
	public Seekbar2Preference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyledAttributes(context, attrs, 0);
	}	
	
	public Seekbar2Preference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readStyledAttributes(context, attrs, defStyle);
	}

	private static void readStyledAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.R, defStyle, 0);
		
		// The TypedArray returns to a shared pool here and must not be read after this call.
		typedArray.recycle();

	}

}

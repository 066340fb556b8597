package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.widget.base.EditText;

/**
 * Adds nothing to EditText but its own type; the two-argument constructor allows XML inflation.
 */
public class SearchEditText extends EditText {

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}

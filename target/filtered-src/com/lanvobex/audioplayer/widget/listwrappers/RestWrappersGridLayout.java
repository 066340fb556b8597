package com.lanvobex.audioplayer.widget.listwrappers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Plain RelativeLayout; each constructor forwards unchanged, so it can be built in code or
 * inflated from XML.
 */
public class RestWrappersGridLayout extends RelativeLayout {
	public RestWrappersGridLayout(Context context) {
		super(context);
	}
	
	public RestWrappersGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RestWrappersGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

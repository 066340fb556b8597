package com.lanvobex.audioplayer.widget;

import shared.FastTextView;
import shared.FeatureFlags;

import android.content.Context;
import android.util.AttributeSet;

public final class MarqueeFastTextView extends FastTextView{
	public MarqueeFastTextView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ){
		super( context, attrs, defStyleAttr, defStyleRes );
		// Every constructor chains here, so each instance starts with marquee off and the default
		// marquee colors.
		marqueeColors = FeatureFlags.MARQUEE.DEFAULT;
		marqueeEnabled = false;
	}
	
	public MarqueeFastTextView( Context context, AttributeSet attrs ){
		this( context, attrs, 0, 0 );
	}
	
	public MarqueeFastTextView( Context context ){
		this( context, null, 0, 0 );
	}
}

package com.lanvobex.widget.player.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.NonOverlappingView;

public class PlayingMark extends NonOverlappingView {
	private final float threshold;

	public PlayingMark( Context context, AttributeSet attrs ){
		super( context, attrs );

		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.PlayingMark, 0, 0 );
		// Reads attribute index 0 of the PlayingMark styleable, with a default of 0.5.
		threshold = a.getFloat( 0, 0.5f );
		a.recycle();
	}

	// alpha below the threshold hides the mark, the rest is rescaled to 0..1
	@Override
	public void setAlpha( float alpha ){
		if( alpha < threshold ){
			super.setAlpha( 0 );
		}else{
			// With threshold 0.5, alpha 0.75 becomes 0.5 and alpha 1 stays 1.
			super.setAlpha( (alpha - threshold) / (1 - threshold) );
		}
	}
}

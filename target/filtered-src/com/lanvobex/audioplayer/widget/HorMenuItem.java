package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView subclass with no added behaviour. Each constructor only forwards to the matching
 * super constructor.
 */
public class HorMenuItem extends TextureView {
	
	public HorMenuItem(Context context) {
		super(context);
	}
	
	public HorMenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HorMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HorMenuItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
}

package com.lanvobex.audioplayer.widgetpackcommon;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class WidgetKeyguardConfigure extends Widget4x4Configure {
	
	public WidgetKeyguardConfigure() {
		provider = new WidgetKeyguardProvider();
		defaultColor = 0xFFFFFF;
		layoutId = R.layout._0x55_2;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected final void tintView( int tintColor, ImageView bgColor ) {
		int id;
		// variant picks which preview ImageView is tinted.
		switch ( variant ) {
			case 1:
				id = R.id.k;
				break;
			case 2:
				id = R.id.n;
				break;
			default:
				id = R.id._0xF1_2;
		}
		
		final ImageView iv = (ImageView)preview.findViewById( id );
		// The filter takes only RGB; alpha is applied separately, so 0x80FF0000 gives a red filter
		// at alpha 128.
		iv.setColorFilter( Color.rgb( Color.red( tintColor ), Color.green( tintColor ), Color.blue( tintColor ) ) );
		iv.setAlpha( Color.alpha( tintColor ) );
		iv.setVisibility( View.VISIBLE );
	}
}

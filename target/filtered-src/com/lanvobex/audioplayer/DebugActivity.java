package com.lanvobex.audioplayer;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Show display metrics and other UI-related debug info */
public class DebugActivity extends BaseThemeableActivity implements View.OnClickListener
{
	private LinearLayout container;
	private Handler handler= new Handler();

	@Override
	protected final void inflateOverlayLayout() {
		// Not used
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.debug );

		container= (LinearLayout)findViewById( R.id.container );

		StringBuilder sb= new StringBuilder();
		// Shows the density bucket and its scale factor, which Android derives as densityDpi /
		// 160; for example 320 and 2.0.
		sb.append( "DPI: " ).append( getResources().getDisplayMetrics().densityDpi )
				.append( " " ).append( getResources().getDisplayMetrics().density );

		TextView text= (TextView)findViewById( R.id.text );
		text.setText( sb.toString() );
	}

}

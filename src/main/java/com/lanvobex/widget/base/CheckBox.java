/*
 * Platform checkbox that applies text style attributes, using a legacy helper below API 26. It
 * does this only in the two-argument constructor, and the four-argument one skips styling.
 */
package com.lanvobex.widget.base;

import internal.TextStyleUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
@SuppressLint( "AppCompatCustomView" )
public class CheckBox extends android.widget.CheckBox
{
	public CheckBox(final Context context, final AttributeSet attrs)
	{
		super( context, attrs );

		if( Build.VERSION.SDK_INT < 26 )
		{
			// Zero default style attribute and resource mean only the inflated attributes are
			// used.
			TextStyleUtils.applyStyleLegacy( this, context, attrs, 0, 0 );
		}
		else
		{
			TextStyleUtils.applyStyle( this, context, attrs, 0, 0 );
		}
	}

	public CheckBox(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super( context, attrs, defStyleAttr, defStyleRes );
	}
}

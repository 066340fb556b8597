package com.lanvobex.widget.base;

import common.ClickHelper;

import android.content.Context;
import android.util.AttributeSet;

public class ClickableFastLayout extends FastLayout
{
	public ClickableFastLayout(final Context context)
	{
		this( context, null, 0, 0 );
	}

	public ClickableFastLayout(final Context context, final AttributeSet attrs)
	{
		this( context, attrs, 0, 0 );

	}

	public ClickableFastLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super( context, attrs, defStyleAttr, defStyleRes );

		setClickable( true );
		setFocusable( true );
	}

	@Override
	public final boolean performClick()
	{
		// The usual click listener runs first. ClickHelper can then report the click handled even
		// when that listener did not.
		final boolean res = super.performClick();
		if( ClickHelper.handleClick( this ) ) return true;
		return res;
	}
}

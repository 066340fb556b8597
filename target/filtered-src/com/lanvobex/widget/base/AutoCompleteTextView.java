package com.lanvobex.widget.base;

import common.InputHelper;
import common.TextStyleUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListPopupWindow;

@SuppressLint( "AppCompatCustomView" )
public class AutoCompleteTextView extends android.widget.AutoCompleteTextView
{
	public InputHelper	inputHelper;

	/**
	 * Every constructor ends in initStyle(), so the text style and key listener wrapping hold
	 * however the view is inflated.
	 */
	public AutoCompleteTextView(final Context context)
	{
		super( context );

		initStyle( context, null, android.R.attr.autoCompleteTextViewStyle, 0 );
	}

	public AutoCompleteTextView(final Context context, final AttributeSet attrs)
	{
		super( context, attrs );

		initStyle( context, attrs, android.R.attr.autoCompleteTextViewStyle, 0 );
	}

	public AutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super( context, attrs, defStyleAttr );

		initStyle( context, attrs, defStyleAttr, 0 );
	}

	public AutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super( context, attrs, defStyleAttr, defStyleRes );

		initStyle( context, attrs, defStyleAttr, defStyleRes );
	}

	public AutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes, final Resources.Theme theme)
	{
		super( context, attrs, defStyleAttr, defStyleRes, theme );

		initStyle( context, attrs, defStyleAttr, defStyleRes );
	}

	@Override
	public final InputConnection onCreateInputConnection(final EditorInfo outAttrs)
	{
		final InputConnection input = super.onCreateInputConnection( outAttrs );

		InputConnection res = input;
		// If wrapping fails, the failure is only logged and the plain connection is returned, so
		// input keeps working.
		try
		{
			// The helper is made lazily, because the super constructor can call overridden methods
			// before initStyle() runs. inputHelper has no initializer, so a helper made then
			// survives.
			if( inputHelper == null )
			{
				inputHelper = new InputHelper( this, true );
			}

			res = inputHelper.wrapConnection( input, outAttrs );

		}
		catch( final Throwable ex )
		{
			Log.e( AutoCompleteTextView.class.getSimpleName(), ex.getMessage(), null );
		}
		return res;
	}

	@Override
	public final void setKeyListener(KeyListener input)
	{
		try
		{
			if( inputHelper == null )
			{
				inputHelper = new InputHelper( this, true );
			}

			input = inputHelper.wrapKeyListener( input );
		}
		catch( final Throwable ex )
		{
			Log.e( AutoCompleteTextView.class.getSimpleName(), ex.getMessage(), null );
		}
		// The listener is always installed: wrapped if the helper worked, the original one
		// otherwise.
		super.setKeyListener( input );
	}

	public final void initStyle(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		// Text style is applied through the legacy path before API 26
		if( Build.VERSION.SDK_INT < 26 )
		{
			TextStyleUtils.applyTextStyleLegacy( this, context, attrs, defStyleAttr, defStyleRes );
		}
		else
		{
			TextStyleUtils.applyTextStyle( this, context, attrs, defStyleAttr, defStyleRes );
		}

		try
		{
			if( inputHelper == null )
			{
				inputHelper = new InputHelper( this, true );
			}

			// Wraps whichever listener is set at this point, going straight to super so this
			// class's override does not run.
			super.setKeyListener( inputHelper.wrapKeyListener( getKeyListener() ) );
		}
		catch( final Throwable ex )
		{
			Log.e( AutoCompleteTextView.class.getSimpleName(), ex.getMessage(), null );
		}

		// Only on API 29, the suggestion popup is told it does not need the input method.
		if( Build.VERSION.SDK_INT == 29 )
		{
			setInputMethodMode( ListPopupWindow.INPUT_METHOD_NOT_NEEDED );
		}
	}
}

/*
 * Sets a dialog theme read from the app theme's attributes. On API 11 and up it resizes the window
 * title view to the dialog_title_height dimension, and on API 11 to 20 it also changes the plain
 * view after it. Only then does it apply the standard_dialog_activity layout. Subclasses add
 * content to R.id.content with inflateContent, which works only after this onCreate. Below API 11,
 * setTitle also writes to the layout's own title_text view.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;

/**
 * Dialog activity with a themed title and content area.
 */
public class StandardDialogActivity extends BaseDialogActivity
{
	private View titleView;

	@Override
	protected final void applyTheme(final Application application)
	{
		final TypedArray ai = application.getTheme().obtainStyledAttributes(R.styleable.AppTheme);

		setTheme(ai.getResourceId(182, 0));

		// The TypedArray is recycled after its single read and must not be used afterwards.
		ai.recycle();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= 11)
		{
			try
			{
				final View v = findViewById(android.R.id.title);
				if(v != null)
				{
					final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
					layoutParams.height = getResources().getDimensionPixelSize(R.dimen.dialog_title_height);
					v.setLayoutParams(layoutParams);
					// Stored only when the title view exists; the pre-Lollipop block below does
					// nothing while titleView is null.
					titleView = v;
				}
			}
			catch(final Throwable th)
			{
				// Failures are logged and ignored so the dialog still opens with the default title
				// size.
				Log.e(StandardDialogActivity.class.getSimpleName(), "", th);
			}
		}

		if(Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 21)
		{
			// Before Lollipop, dim the plain view following the title and shrink it to a 1px line.

			try
			{
				if(titleView != null)
				{
					final ViewGroup titleViewParent = (ViewGroup)titleView.getParent();
					if(titleViewParent != null)
					{
						final int titleIndex = titleViewParent.indexOfChild(titleView);
						if(titleIndex >= 0)
						{
							if(titleIndex + 1 < titleViewParent.getChildCount())
							{
								final View v = titleViewParent.getChildAt(titleIndex + 1);
								// The exact-class check skips subclasses such as TextView or
								// layouts, so only a bare View is dimmed and shrunk.
								if(v != null && v.getClass() == View.class)
								{
									v.setAlpha(0.75f);

									final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
									layoutParams.height = 1;
									v.setLayoutParams(layoutParams);
								}
							}
						}
					}
				}
			}
			catch(final Throwable th)
			{
				Log.e(StandardDialogActivity.class.getSimpleName(), "", th);
			}
		}

		// Applied after the title changes; inflateContent needs the R.id.content group from this
		// layout.
		applyFeatureLayout(R.layout.standard_dialog_activity);
	}

	/** A subclass's hook for its content; the standard dialog has none of its own. */
	protected void onPrepareContent()
	{
	}

	protected final void inflateContent(final int id)
	{
		final ViewGroup content = (ViewGroup)findViewById(R.id.content);
		getLayoutInflater().inflate(id, content);
	}

	@Override
	public void setTitle(final int titleId)
	{
		super.setTitle(titleId);
		// From API 11 the window title shows the text set by super; below that the layout's
		// title_text view is updated as well.
		if(Build.VERSION.SDK_INT < 11)
		{
			final TextView titleView = (TextView)findViewById(R.id.title_text);
			if(titleView != null)
			{
				titleView.setText(titleId);
			}
		}
	}

	@Override
	public void setTitle(final CharSequence title)
	{
		super.setTitle(title);
		if(Build.VERSION.SDK_INT < 11)
		{
			final TextView titleView = (TextView)findViewById(R.id.title_text);
			if(titleView != null)
			{
				titleView.setText(title);
			}
		}
	}
}

package com.lanvobex.widget.base;

import common.BehaviorCallbacks;
import common.HeaderLayout;
import common.LifecycleHook;
import common.StorageVolumes;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * Implementation of {@link View.OnApplyWindowInsetsListener} that handles
 * bottom-inset logic for keyboard-aware layouts.
 *
 * When {@code consumeInsets} is true, this listener detects significant bottom insets
 * (the soft keyboard), passes the adjusted insets to the header layout, then consumes
 * the system window insets so they are not forwarded further in the view tree.
 *
 * When {@code consumeInsets} is false, it simply forwards insets to the header layout
 * if the view is a HeaderLayout instance.
 */

public class AdjustToSoftKeyboardBehavior implements BehaviorCallbacks,
		View.OnApplyWindowInsetsListener
{
	public final boolean		consumeInsets;

	public final ViewGroup	viewGroup;

	public int				keyboardInset;

	public int				bottomInset;

	public final LifecycleHook	applyInsetsRunnable	= new LifecycleHook( 1, this );

	public AdjustToSoftKeyboardBehavior(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes, final View view)
	{
		final TypedArray a = context.obtainStyledAttributes( attrs, StyleableAttrs.ADJUST_TO_SOFT_KEYBOARD, defStyleAttr, defStyleRes );
		consumeInsets = a.getBoolean( 0, true );
		a.recycle();

		viewGroup = (ViewGroup)view;
		viewGroup.setOnApplyWindowInsetsListener( this ); // NOTE: always forward insets here, to HeaderLayout

		// Tell the system not to fit system windows so we can process insets ourselves
		if( consumeInsets )
		{
			viewGroup.setFitsSystemWindows( false );
		}
	}

	@Override
	public final WindowInsets onApplyWindowInsets(final View v, final WindowInsets applyInsets)
	{
		// True if the layout extends below the navigation bar, or on API 30+
		final boolean statusBarAndNavBarsHidden = (v.getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0 || Build.VERSION.SDK_INT >= 30;
		if( consumeInsets )
		{
			final int inset;
			if( Build.VERSION.SDK_INT >= 30 )
			{
				inset = StorageVolumes.getBottomInset( applyInsets.getInsets( 8 ) ); // WindowInsets.Type.ime()
			}
			else
			{
				inset = applyInsets.getSystemWindowInsetBottom();
			}

			boolean keyboardShown = false;
			final int newBottomInset;
			final int softKeyboardThresholdDp = 150;
			final float density = v.getResources().getDisplayMetrics().density;
			// The keyboard threshold is 150dp rounded to pixels, e.g. density 2.0 gives 300px.
			// Smaller bottom insets count as navigation bars, not the keyboard.
			if( inset >= (int)( softKeyboardThresholdDp * density + 0.5f ) ) // keyboard detection
			{
				// Keyboard is shown
				keyboardShown = true;

				// Compute offset that will be propagated to content layout
				// NOTE: Always >= 0
				newBottomInset = statusBarAndNavBarsHidden ? inset - keyboardInset : inset;
			}
			else
			{
				// Keyboard is hidden
				keyboardInset = inset;

				// While the keyboard is hidden, the bottom inset is remembered in keyboardInset as
				// a baseline. With bars hidden, content gets 0 here and later gets only the
				// keyboard height above that baseline.
				newBottomInset = statusBarAndNavBarsHidden ? 0 : inset;
			}

			if( viewGroup instanceof HeaderLayout )
			{
				// With the keyboard shown, the header gets insets whose bottom is cut back to the
				// remembered baseline. API 29+ shrinks by the difference; older APIs replace the
				// bottom value directly.
				final WindowInsets applyInsets2 = keyboardShown
						? Build.VERSION.SDK_INT >= 29
								? applyInsets.inset( 0, 0, 0, applyInsets.getSystemWindowInsetBottom() - keyboardInset )
								: applyInsets.replaceSystemWindowInsets( applyInsets.getSystemWindowInsetLeft(),
										applyInsets.getSystemWindowInsetTop(), applyInsets.getSystemWindowInsetRight(), keyboardInset )
						: applyInsets;

				((HeaderLayout)viewGroup).applyInsets( applyInsets2 );
			}

			// Propagate bottom inset change
			if( newBottomInset != bottomInset )
			{
				bottomInset = newBottomInset;
				// Dropping the pending run before reposting makes quick inset changes end in one
				// run, 50ms after the last one.
				viewGroup.removeCallbacks( applyInsetsRunnable );
				viewGroup.postDelayed( applyInsetsRunnable, 50 );
			}

			// Consuming stops the system window insets from reaching other views in the tree.
			return applyInsets.consumeSystemWindowInsets();
		}

		if( viewGroup instanceof HeaderLayout )
		{
			((HeaderLayout)viewGroup).applyInsets( applyInsets );
		}

		// Without consumeInsets, the insets pass on unchanged.
		return applyInsets;
	}
}

/*
 * Dims the view while it is disabled by multiplying its alpha by a target factor: 1 when enabled,
 * disabledAlpha when disabled. Callers see the unscaled alpha, and the platform gets alpha times
 * targetAlpha. setAlpha can run inside the superclass constructor. These fields have no
 * initializers, so values written then survive into this constructor.
 */
package com.lanvobex.widget.base;

import common.AlphaAnimator;
import common.ExtendedEnabledView;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanvobex.utils.Utils;

public class AlphaDisabledView extends NonOverlappingView implements ExtendedEnabledView
{
	/**
	 * Disabled alpha
	 *
	 * @see #setEnabledAnimated(boolean, boolean)
	 */
	public float			disabledAlpha	= 0.7f;

	/**
	 * Unscaled alpha as set by callers, clamped to 0..1. For example, with alpha 0.5 and
	 * targetAlpha 0.7 the view draws at 0.35.
	 */
	public float			alpha;
	public float			targetAlpha		= 1f; // This is what we multiply alpha to

	public boolean			initialized;
	public AlphaAnimator	alphaAnimator;

	public AlphaDisabledView( final Context context, final AttributeSet attrs )
	{
		super( context, attrs );

		final TypedArray a = context.obtainStyledAttributes( attrs, StyleableAttrs.ALPHA_DISABLED_VIEW );
		disabledAlpha = a.getFloat( 0, 0.7f );
		a.recycle();

		// If setAlpha already ran during super construction, it only recorded the value, so the
		// scaled alpha is applied here.
		if( initialized )
		{
			// setAlpha() was already called during super construction
			super.setAlpha( alpha * targetAlpha );
		}
		else
		{
			alpha = 1;
			initialized = true;
		}
	}

	@Override
	public final void setEnabledAnimated( final boolean enabled, final boolean animated )
	{
		final float targetAlpha = enabled ? 1 : disabledAlpha;

		if( animated )
		{
			if( !enabled )
			{
				setPressed( false );
			}

			final float toAlpha = enabled ? 1 : disabledAlpha;
			AlphaAnimator alphaAnimator = this.alphaAnimator;
			// A new animation is set up only when the target changes. Otherwise any running
			// animation is cancelled.
			if( this.targetAlpha != toAlpha )
			{
				if( isShown() )
				{
					if( alphaAnimator == null )
					{
						alphaAnimator = new AlphaAnimator( 1, this );
						this.alphaAnimator = alphaAnimator;
					}
					else
					{
						alphaAnimator.cancel();
					}

					// The animation runs from the current factor to the new one. For example,
					// disabling runs from 1 to 0.7, with a delta of -0.3.
					final float fromAlpha = this.targetAlpha;
					alphaAnimator.toAlpha = toAlpha;
					alphaAnimator.fromAlpha = fromAlpha;
					alphaAnimator.delta = toAlpha - fromAlpha;
					alphaAnimator.start( 250, true );
				}
				else
				{
					// A view that is not shown skips the animation, jumps to the new factor and
					// reapplies the scaled alpha.
					this.targetAlpha = toAlpha;
					setAlpha( alpha );
				}
			}
			else
			{
				if( alphaAnimator != null ) alphaAnimator.cancel();
			}
		}
		else
		{
			this.targetAlpha = targetAlpha;
			setAlpha( alpha );
		}

		// The enabled flag is changed after the alpha handling, whichever path was taken.
		super.setEnabled( enabled );
	}

	/**
	 * @return unmodified view's alpha value
	 */
	@Override
	public final float getAlpha()
	{
		return alpha;
	}

	@Override
	public final void setAlpha( float alpha )
	{
		this.alpha = Utils.clamp( alpha, 0, 1 );

		if( initialized )
		{
			super.setAlpha( this.alpha * targetAlpha );
		}
		else
		{ // first setAlpha call in the ctor (from View ctor), skip
			// The first call only records the value and marks the view initialized.
			initialized = true;
		}
	}
}

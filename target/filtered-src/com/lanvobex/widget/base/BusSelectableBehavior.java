package com.lanvobex.widget.base;

import common.BehaviorCallbacks;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

public class BusSelectableBehavior implements BehaviorCallbacks, MsgBusSubscriber, View.OnAttachStateChangeListener
{
	public StateBus			stateBus		= StateBus.EMPTY;
	public final ViewGroup	group;

	public final int		stateResId;
	public final int		busMsgResId;
	public final int		intStateResId;
	public MsgBus			msgBus			= MsgBus.NONE;

	public int				selectedIndex	= -1;

	public BusSelectableBehavior(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes, final View view)
	{
		// Fails at construction for a view that is not a ViewGroup, rather than later on the cast.
		if( !(view instanceof ViewGroup) )
		{
			throw new RuntimeException( "view group expected, parent=" + view );
		}

		group = (ViewGroup)view;

		final TypedArray a = context.obtainStyledAttributes( attrs, StyleableAttrs.BUS_SELECTABLE_BEHAVIOR, defStyleAttr, defStyleRes );
		// A missing attribute yields -1, which turns off the matching state lookup or message
		// filter.
		stateResId = a.getResourceId( 2, -1 );
		busMsgResId = a.getResourceId( 0, -1 );
		intStateResId = a.getResourceId( 1, -1 );
		a.recycle();

		view.addOnAttachStateChangeListener( this );
	}

	@Override
	public final void onBusMsg(final MsgBus bus, final int busMsgResId, final int tabIndex, final int extra, final Object arg)
	{
		// Messages with tab index -1 are ignored.
		if( busMsgResId == this.busMsgResId && tabIndex != -1 )
		{
			selectIndex( tabIndex );
		}
	}

	@Override
	public final void onViewAttachedToWindow(final View view)
	{
		// Without stateResId, stateBus stays EMPTY, no subscription is made, and the index is
		// still read from EMPTY.
		if( stateResId != -1 )
		{
			final StateBus bus = StateBusHelper.fromContextMainTh( group.getContext(), stateResId );
			// A failed lookup keeps the current bus.
			if( bus != null ) stateBus = bus;

			msgBus = stateBus.getStateMsgBus();
			if( msgBus != MsgBus.NONE ) msgBus.subscribe( this );
		}

		// The selection is read again on every attach, so a reattached group shows the current
		// state.
		final int stateIndex = stateBus.getIntState( intStateResId );
		selectIndex( stateIndex );
	}

	@Override
	public final void onViewDetachedFromWindow(final View v)
	{
		// Unsubscribes to match the subscribe made on attach.
		if( msgBus != MsgBus.NONE ) msgBus.unsubscribe( this );
	}

	public final void selectIndex(final int index)
	{
		// Negative indices and the already selected index do nothing. Only direct BusActionButton
		// children are updated, each activated when its own index matches.
		if( index >= 0 && index != this.selectedIndex )
		{
			final ViewGroup group = this.group;
			final int childCount = group.getChildCount();
			for( int i = 0; i < childCount; i++ )
			{
				final View child = group.getChildAt( i );
				if( child instanceof BusActionButton )
				{
					final BusActionButton button = (BusActionButton)child;
					button.setActivated( index == button.actionBehavior.selectedIndex );
				}
			}

			this.selectedIndex = index;
		}
	}
}

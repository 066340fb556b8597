package com.lanvobex.audioplayer.widget;

import shared.AppComponent;
import shared.AppComponents;
import shared.BufferUtils;
import shared.BusMessageTarget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.base.BusActionButton;

/**
 * Shows the targeted list search text. Clicking it clears the target and hides the button.
 */
public class ListSearchTargetButton extends BusActionButton implements MsgBusSubscriber{
	/**
	 * Placeholder buses so calls made before attach or after detach have a non-null target.
	 */
	public StateBus stateBus = StateBus.EMPTY;
	public MsgBus msgBus = MsgBus.EMPTY;
	
	public boolean searchActive;
	

	public ListSearchTargetButton( Context context, AttributeSet attrs ){
		super( context, attrs );
		// Starts hidden; only applySearchTarget shows it, and only once the list state holds a
		// targeted search string.
		setVisibility( View.GONE );
	}
	
    /** Return true if currently showing search target */
	public final boolean applySearchTarget(){
		final String searchTarget = stateBus.getStringState( R.id.state_list_targeted_search );
		if( searchTarget != null ){
			// Alpha and scene state are set only on the hidden-to-visible change, so repeated
			// calls while shown leave them alone.
			if( getVisibility() != View.VISIBLE ){
				setAlpha( 1f );
				((BusMessageTarget)getTag( R.id.scene_search )).setSceneState( 0 );
				setVisibility( View.VISIBLE );
			}
			
			// Text is replaced only when it differs from what is shown.
			if( !TUtils.equal( BufferUtils.getText( actionView ), searchTarget ) ){
				setTargetText( searchTarget );				
			}
			return true;
		} 
		
		setTargetText( null );
		hideSearchTarget();
		return false;
	}

	public final void hideSearchTarget(){
		setTargetText( null );
		
		setVisibility( View.GONE );
		((BusMessageTarget)getTag( R.id.scene_search )).setSceneState( 8 );
	}
	
	@Override public final void onAttachedToWindow(){
		super.onAttachedToWindow();

		final AppComponent component = AppComponents.from( getContext() );
		stateBus = component.getStateHolder().getState( R.id.list );
		
		final StateBus guiBus = component.getStateHolder().getState( R.id.bus_gui );
		msgBus = guiBus.getStateMsgBus();
		msgBus.subscribe( this );
		
		// Covers a search navigation requested before this view attached, when its nav_search
		// message could not have been received.
		if( !searchActive && guiBus.getIntState( R.id.state_reqested_next_nav ) == R.id.nav_search ){
			searchActive = applySearchTarget();
		}
	}
	
	@Override public final void onDetachedFromWindow(){
		// Unsubscribe from the real bus before swapping in EMPTY, or the subscription would never
		// be removed.
		msgBus.unsubscribe( this );
		msgBus = MsgBus.EMPTY;
		stateBus = StateBus.EMPTY;
		super.onDetachedFromWindow();
	}

	@Override public final void onBusMsg( MsgBus bus, int msg, int arg1, int arg2, Object obj ){
		if( msg == R.id.nav_search ){
			// searchActive stops repeated nav_search messages from re-applying; navigating to
			// another section resets it so the next search applies again.
			if( !searchActive ){
				searchActive = applySearchTarget();
			}
		} else if( msg == R.id.nav_main
				|| msg == R.id.nav_lib
				|| msg == R.id.nav_eq
				|| msg == R.id.nav_lyrics ){
			if( searchActive ){
				searchActive = false;
			}
		}
	}
	
	@Override( ) public final boolean performClick(){
		// Cleared and hidden before super.performClick, so click listeners see the target already
		// gone.
		hideSearchTarget();
		
		return super.performClick();
	}
	
	@Override public final boolean isUnset(){
		return actionView == null;
	}
}

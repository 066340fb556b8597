/*
 * Inflates a playback control layout into a deck and forwards player callbacks to a
 * ControlsBinder, which is given the same PlayerClient on connect and loses it on disconnect.
 */
package com.lanvobex.audioplayer.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.lanvobex.audioplayer.R;
import unnamed.Track;
import com.lanvobex.audioplayer.player.PlayerClient;

public class DeckControls extends Deck
{
	private ControlsBinder controls;
	
	public DeckControls( Context context, AttributeSet attrs )
	{
		this( context, attrs, 2130772143 );
	}
	
	public DeckControls( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.DeckControls, defStyle, 0 );
		// The layout comes from the first styled attribute, with a default layout when none is
		// set.
		int layout = a.getResourceId( 0, 2130903058 );
		a.recycle();
		
		LayoutInflater inflater = LayoutInflater.from( context );
		inflater.inflate( layout, this, true );
		
		// The context must be an Activity, because the binder is built with it.
		controls = new ControlsBinder( (Activity)context, this );
	}	
	
	@Override
	public final void onPlayerConnected( PlayerClient client )
	{
		super.onPlayerConnected( client );
		// The client is assigned before updateState, so the state is read from the new player.
		controls.player = client;
		controls.updateState();
	}
	
	@Override
	public final void onPlayerDisconnected()
	{
		super.onPlayerDisconnected();
		controls.player = null;
	}
	
	@Override
	public final void onTrackChanged( Track t )
	{
		controls.updateState();
	}
	
	@Override
	public final void onPlayStateChanged( boolean initial, boolean initiatingTrack )
	{
		// Skipped while a track is being initiated; onTrackChanged also calls updateState.
		if( !initiatingTrack ) controls.updateState();
	}
	
	@Override
	public final void onQueueChanged()
	{
		controls.updateQueueState();
	}
	
	@Override
	public final void onTrackInfoChanged( Track t )
	{
		controls.updateTrackInfo();
	}
	
	@Override
	public final void onTrackUpdated()
	{
		controls.updateState();
	}
	
	@Override
	public final void resetState()
	{
		// The binder is reset before the base deck's state.
		controls.reset();
		super.resetState();
	}

	
}

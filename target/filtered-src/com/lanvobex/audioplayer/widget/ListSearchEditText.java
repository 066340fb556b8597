package com.lanvobex.audioplayer.widget;

import common.SearchEditText;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

public final class ListSearchEditText extends SearchEditText {

	public ListSearchEditText( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override public final void onAttachedToWindow() {
		super.onAttachedToWindow();

		StateBus bus = this.stateBus;
		// Opens search on attach when the requested next navigation is search.
		if( !activated ) { // If not activated yet
			if( bus.getIntState( R.id.state_reqested_next_nav ) == R.id.nav_search ) {
				activateSearch( true );
			}
		}
	}

	@Override public final void onBusMsg( MsgBus bus, int what, int arg1, int arg2, Object obj ) {
		switch( what ) {
			case R.id.msg_list_data_loaded:
			case R.id.cmd_list_search_text:
				if( activated ) {
					applyFilter();
				}
				break;
			case R.id.cmd_nav_to_search:
				if( !activated ) {
					activateSearch( true );
				} else if( !focused ) { // Already activated, focus only if not focused yet
					focusInput();
				}
				break;
			case R.id.nav_search:
				if( !activated ) {
					activateSearch( arg1 == 1 );
				}
				break;
			// Navigating elsewhere drops focus, stops listening and clears activated, so a later
			// nav_search activates search again.
			case R.id.nav_lib:
			case R.id.nav_eq:
			case R.id.nav_lyrics:
			case R.id.nav_main:
				if( activated ) {
					releaseFocus();
					msgBus.unsubscribe( this );
					activated = false;
				}
				break;
			case R.id.state_list_selection_mode:
				if( activated && arg1 == 1 ) {
					releaseFocus();
				}
				break;
		}
	}

	/**
	 * Subscribes and filters immediately, so the current list data is filtered without waiting for
	 * a message.
	 */
	public final void activateSearch( boolean requestFocus ) {
		activated = true;
		msgBus.subscribe( this );

		applyFilter();
		if( requestFocus ) {
			focusInput();
		}
	}
}

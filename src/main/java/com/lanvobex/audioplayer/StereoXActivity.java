/*
 * Eight round knobs control the StereoX parameters of the player's equalizer. Changes the user
 * makes are scaled into the equalizer's units and sent to it. When the player connects, reports a
 * status change or is reset, the equalizer's values are divided back into knob positions. The
 * player client is connected in onCreate and whenever onResume finds it null, and disconnected in
 * onPause after the equalizer state is saved, and in onDestroy. A reset button asks for
 * confirmation, resets the effect and reloads the knobs.
 */
package com.lanvobex.audioplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanvobex.audioplayer.equalizer.Equalizer;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.widget.MessageHelper;
import com.lanvobex.audioplayer.widget.RoundKnob;

/** StereoX effect controls. */
public class StereoXActivity extends BaseThemeableActivity implements View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Theme attribute that can supply the layout; onCreate falls back to R.layout.equalizer when
	 * the theme does not set it.
	 */
	private static final int[] styleAttrs= {
			R.attr.toastStereoX,
	};

	private AudioManager audioManager;
	/**
	 * One knob per StereoX parameter. Each knob sends user changes through knobListener and is
	 * refreshed from the equalizer on connect, status change and reset.
	 */
	private RoundKnob rangeKnob;
	private RoundKnob widthKnob;
	private RoundKnob spreadKnob;
	private RoundKnob angleKnob;
	private RoundKnob lowKnob;
	private RoundKnob delayKnob;
	private RoundKnob reverbKnob;
	private RoundKnob gainKnob;

	/**
	 * True between onPause and onResume; onStatusChanged ignores updates while it is set.
	 */
	private boolean paused;

	@Override
	protected final void inflateOverlayLayout() {
		// Not used
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		final TypedArray ta= obtainStyledAttributes( styleAttrs );
		// Index 0 matches the single entry of styleAttrs.
		final int layout= ta.getResourceId( 0, R.layout.equalizer );
		ta.recycle();

		// If the content view cannot be set up, no knobs are wired and no player is connected.
		if( !setupContentView( layout ) ) { return; }

		rangeKnob= (RoundKnob)findViewById( R.id.rangeKnob );
		rangeKnob.setOnRoundKnobChangeListener( knobListener );
		widthKnob= (RoundKnob)findViewById( R.id.widthKnob );
		widthKnob.setOnRoundKnobChangeListener( knobListener );
		spreadKnob= (RoundKnob)findViewById( R.id.spreadKnob );
		spreadKnob.setOnRoundKnobChangeListener( knobListener );
		delayKnob= (RoundKnob)findViewById( R.id.delayKnob );
		delayKnob.setOnRoundKnobChangeListener( knobListener );
		reverbKnob= (RoundKnob)findViewById( R.id.reverbKnob );
		reverbKnob.setOnRoundKnobChangeListener( knobListener );
		angleKnob= (RoundKnob)findViewById( R.id.angleKnob );
		angleKnob.setOnRoundKnobChangeListener( knobListener );
		lowKnob= (RoundKnob)findViewById( R.id.lowKnob );
		lowKnob.setOnRoundKnobChangeListener( knobListener );
		gainKnob= (RoundKnob)findViewById( R.id.gainKnob );
		gainKnob.setOnRoundKnobChangeListener( knobListener );

		findViewById( R.id.reset ).setOnClickListener( this );

		audioManager= (AudioManager)getSystemService( Context.AUDIO_SERVICE );
		connectPlayer();
	}

	@Override
	protected void onPause() {
		// Set before disconnecting, so status callbacks arriving during teardown leave the knobs
		// alone.
		paused= true;

		if( player != null ) {
			final Equalizer equ= player.getEqualizer();
			if( equ != null ) {
				// The equalizer state is saved while the connection is still open, before the
				// disconnect below.
				equ.saveState();
			}
		}
		if( player != null ) {
			player.disconnect();
			player= null;
		}
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		paused= false;
		if( isFinishing() ) return;

		// The player is null after onPause, so each resume reconnects. On the first resume after
		// onCreate, the player already exists and no second connection is made.
		if( player == null ) {
			connectPlayer();
		}
	}

	private RoundKnob.OnRoundKnobChangeListener knobListener= new RoundKnob.OnRoundKnobChangeListener() {

		@Override
		public final void onValueChanged( final RoundKnob knob, final float kvalue, final boolean fromUser ) {
			// Only changes flagged as coming from the user are sent, so refreshing the knobs from
			// the equalizer does not write values back.
			if( !fromUser ) return;
			if( player == null ) return;

			final Equalizer equ= player.getEqualizer();
			if( equ == null ) return;

			switch( knob.getId() ) {
				case R.id.rangeKnob:
					// Knob values are scaled per parameter. For example, 0.5 on range gives 6.0,
					// 0.5 on delay gives 2500, 0.25 on reverb gives 2500, and 0.3 on gain gives
					// 3.0.
					equ.setStereoFx( rangeKnob.getValue() * 12.0f );
					break;
				case R.id.widthKnob:
					equ.setWidth( widthKnob.getValue() );
					break;
				case R.id.spreadKnob:
					equ.setSpread( spreadKnob.getValue() );
					break;
				case R.id.angleKnob:
					equ.setAngle( angleKnob.getValue() );
					break;
				case R.id.lowKnob:
					equ.setLow( lowKnob.getValue() );
					break;
				case R.id.delayKnob:
					// The cast truncates, so 0.3337 * 5000 = 1668.5 is sent as 1668.
					equ.setDelay( (int)( delayKnob.getValue() * 5000 ) );
					break;
				case R.id.reverbKnob:
					equ.setReverb( (int)( reverbKnob.getValue() * 10000 ) );
					break;
				case R.id.gainKnob:
					equ.setGain( gainKnob.getValue() * 10 );
					break;
			}
		}
	};

	private void connectPlayer() {
		final PlayerClient old= player;
		player= new PlayerClient( this, playerListener );
		// Knob positions are filled in by onConnected once the connection completes.
		player.connect();
	}

	private PlayerClient.PlaybackCallbacks playerListener= new PlayerClient.PlayerListenerAdapter() {
		@Override
		public final void onStatusChanged() {
			if( paused ) return;
			if( player == null ) return;

			final Equalizer equ= player.getEqualizer();
			if( equ != null ) {
				Log.e( "StereoXActivity", "equ.getStereoFx()=" + equ.getStereoFx() );
				// These are the inverses of the knobListener scaling. For example, stereo fx 6.0
				// gives a range knob position of 0.5, and delay 2500 gives a delay knob position
				// of 0.5.
				rangeKnob.setValue( equ.getStereoFx() / 12.0f );
				widthKnob.setValue( equ.getWidth() );
				spreadKnob.setValue( equ.getSpread() );
				angleKnob.setValue( equ.getAngle() );
				lowKnob.setValue( equ.getLow() );
				delayKnob.setValue( equ.getDelay() / 5000.0f );
				reverbKnob.setValue( equ.getReverb() / 10000.0f );
				gainKnob.setValue( equ.getGain() / 10.0f );
			}
		}

		@Override
		public final void onConnected() {
			// Reads the equalizer's current values into the knobs when the connection completes,
			// using the same scaling as onStatusChanged.
			if( player == null ) return;

			final Equalizer equ= player.getEqualizer();
			if( equ != null ) {
				Log.e( "StereoXActivity", "equ.getStereoFx()=" + equ.getStereoFx() );
				rangeKnob.setValue( equ.getStereoFx() / 12.0f );
				widthKnob.setValue( equ.getWidth() );
				spreadKnob.setValue( equ.getSpread() );
				angleKnob.setValue( equ.getAngle() );
				lowKnob.setValue( equ.getLow() );
				delayKnob.setValue( equ.getDelay() / 5000.0f );
				reverbKnob.setValue( equ.getReverb() / 10000.0f );
				gainKnob.setValue( equ.getGain() / 10.0f );
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Disconnects if onPause has not already done so.
		if( player != null ) {
			player.disconnect();
			player= null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick( final View v ) {
		// Without a connected player, the reset button and every other click do nothing.
		if( player == null ) return;

		switch( v.getId() ) {
			case R.id.reset:
				Resources res= getResources();
				buildConfirmDialog( res.getString( R.string.stereo_x ), "Reset StereoX to default values?", res.getString( R.string.reset ), res.getString( R.string.cancel ), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( final DialogInterface dialog, final int which ) {
						// The equalizer is looked up again when the user confirms, not when the
						// dialog opens.
						final Equalizer equ= player.getEqualizer();
						if( equ == null ) return;

						equ.resetStereoX();

						// Toast icon comes from the theme
						final TypedArray ta= obtainStyledAttributes( R.styleable.ThemeAttrs );
						final int toastIcon= ta.getResourceId( 62, 0 );
						// getResourceId returns 0 when the theme does not set the attribute.
						MessageHelper.showToast( toastIcon, "StereoX reset", null, 1 );
						ta.recycle();

						// Reloads the knobs from the equalizer after the reset, so they show the
						// new values.
						if( player != null ) {
							final Equalizer current= player.getEqualizer();
							if( current != null ) {
								Log.e( "StereoXActivity", "equ.getStereoFx()=" + current.getStereoFx() );
								rangeKnob.setValue( current.getStereoFx() / 12.0f );
								widthKnob.setValue( current.getWidth() );
								spreadKnob.setValue( current.getSpread() );
								angleKnob.setValue( current.getAngle() );
								lowKnob.setValue( current.getLow() );
								delayKnob.setValue( current.getDelay() / 5000.0f );
								reverbKnob.setValue( current.getReverb() / 10000.0f );
								gainKnob.setValue( current.getGain() / 10.0f );
							}
						}
					}
				} ).show();
				break;
			default:
				// Clicks on other views go to the base class handler.
				super.onClick( v );
		}
	}

	@Override
	public boolean onLongClick( final View v ) {
		// Every long click is consumed by returning true, with no action taken.
		switch( v.getId() ) {

			default:
				break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		getMenuInflater().inflate( R.menu.window_menu, menu );
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu( final Menu menu ) {
		// Returning false keeps the options menu from showing while no player is connected, for
		// example between onPause and a reconnect.
		if( player == null ) {
			Log.e( "StereoXActivity", "prepareOptionsMenu: player is not connected" );
			return false;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		switch( item.getItemId() ) {
			case R.id.menu_settings:
				openActivity( SettingsActivity.class );
				break;

			case R.id.menu_pl:
				openActivity( PlayListActivity.class );
				break;
		}
		// Items handled here are still passed to the base class, which supplies the return value.
		return super.onOptionsItemSelected( item );
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false blocks the search request.
		return false;
	}
}

/*
 * Shows track lyrics taken from the tags or requests them from a lyrics service, depending on a
 * mode read from the intent. onCreate creates, initializes and binds the service and builds the
 * window, with a Search action button. The tag loader then calls onTagLoaded, which either
 * displays embedded lyrics or starts a search. startSearch requests lyrics at once when the
 * service is ready; otherwise pollRunnable checks it every 100 ms and shows a timeout message
 * after 20 retries. Once a fetch is issued the activity closes itself two seconds later, and
 * onDestroy drops pending callbacks and unbinds the service.
 */
package com.lanvobex.audioplayer;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lyrics.api.LyricsService;
import com.lanvobex.audioplayer.data.IconSource;
import com.lanvobex.audioplayer.decoder.TrackInfo;
import com.lanvobex.audioplayer.dialogs.BaseTagActivity;
import com.lanvobex.audioplayer.scanner.TagAndMeta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shows lyrics from the track tags or searches for them. */
public class LyricsActivity extends BaseTagActivity implements View.OnClickListener
{
	private static final String TAG= "LyricsActivity";

	/**
	 * Stays null if constructing it throws. startSearch checks for null, and other uses sit inside
	 * try blocks that log the exception.
	 */
	private LyricsService lyricsService= null;
	private int type; ///< lookup mode from the intent: 1 - tags then search, 2 - search, 3 - tags only

	private Handler handler= new Handler();

	/**
	 * Counts poll attempts. startSearch resets it to 0, so each search gets its own two-second
	 * window.
	 */
	private int retryCount;

	/**
	 * Tags from the last onTagLoaded call, read by requestLyrics. It is null until tags load, or
	 * when loading failed.
	 */
	private TagAndMeta tagAndMeta;

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		try {
			lyricsService= new LyricsService( this );
			lyricsService.init();
			lyricsService.bind();
		} catch( Exception e ) {
			Log.e( TAG, "", e );
		}
		// A failing service setup is only logged. Setup stops here only if the activity is already
		// finishing.
		if( isFinishing() ) return;

		// Mode 1 is the default when the intent has no "type" extra.
		type= getIntent().getIntExtra( "type", 1 );

		try {
			setupContentView( R.layout.base_tag_window );
			initViews();
			final TextView lyricsTitle= (TextView)findViewById( R.id.lyrics_artist_and_title );
			lyricsTitle.setText( R.string.looking_for_lyrics );

			final ViewGroup container= (ViewGroup)findViewById( R.id.container );
			getLayoutInflater().inflate( R.layout.base_tag_activity_more_buttons, container );

			// Close and Cancel are hidden, and the action button becomes Search.
			Button button= (Button)findViewById( R.id.button_close );
			button.setVisibility( View.GONE );
			findViewById( R.id.button_cancel ).setVisibility( View.GONE );

			button= (Button)findViewById( R.id.button_action );
			button.setText( R.string.search );
			button.setOnClickListener( this );
		} catch( RuntimeException e ) {
			handleError( e, true );
			return;
		}
	}

	@Override
	protected final void onTagLoaded( final TagAndMeta tagAndMeta, final TrackInfo trackInfo, final long positonMS ) {
		this.tagAndMeta= tagAndMeta;
		// With no tags, the Search button is hidden and the error is shown. tagAndMeta stays null,
		// so a later requestLyrics would show the same error.
		if( tagAndMeta == null ) {
			findViewById( R.id.button_action ).setVisibility( View.GONE );
			showMessage( R.string.tag_error_message );
			return;
		}

		if( TextUtils.isEmpty( tagAndMeta.title ) ) {
			// Falls back to a title built from the track path, so both the header and the search
			// have a title.
			tagAndMeta.title= IconSource.toTitle( IconSource.toName( trackPath ) );
		}

		final TextView lyricsTitle= (TextView)findViewById( R.id.lyrics_artist_and_title );
		lyricsTitle.setText( tagAndMeta.title );

		if( type == 2 ) {
			startSearch();
		} else {
			final String lyrics= tagAndMeta.lyrics;

			// Anything shorter than 25 characters counts as no lyrics. For example, a 10-character
			// value goes to the else branch, and in mode 1 it starts a search. The Search button
			// stays visible so the user can still search online.
			if( lyrics != null && lyrics.length() >= 25 ) { // 25 chars for actual lyrics
				findViewById( R.id.button_action ).setVisibility( View.VISIBLE );

				// Converts lone carriage returns to line feeds and leaves CRLF pairs intact. For
				// example, "a\rb\r\nc" becomes "a\nb\r\nc".
				final Pattern p= Pattern.compile( "\r(?!\n)",
				// Match a carriage return character that is not followed by a line feed character.
						Pattern.UNIX_LINES );
				final Matcher m= p.matcher( lyrics );

				final TextView text= (TextView)findViewById( R.id.lyrics_text );
				text.setText( m.replaceAll( "\n" ) ); // Replace lone carriage returns with line feeds.
				text.setVisibility( View.VISIBLE );
			} else { // No lyrics in tags
				// Mode 2 was handled above; any mode other than 1 or 3 leaves the window unchanged
				// here.
				if( type == 1 ) {
					// Start search directly
					startSearch();
				} else if( type == 3 ) {
					// Only the lyrics embedded in tags are wanted
					findViewById( R.id.button_action ).setVisibility( View.GONE );
					showMessage( R.string.no_lyrics_in_tags );
				}
			}
		}
	}

	private void startSearch() {
		// Hides any lyrics shown from the tags while a search runs.
		findViewById( R.id.lyrics_text ).setVisibility( View.GONE );
		if( lyricsService != null && lyricsService.isReady() ) {
			requestLyrics();
			return;
		}
		findViewById( R.id.progress ).setVisibility( View.VISIBLE );
		retryCount= 0;
		// Removing a pending poll before starting a new one keeps a single polling chain when
		// Search is pressed repeatedly.
		handler.removeCallbacks( pollRunnable );
		pollRunnable.run();
	}

	private Runnable pollRunnable= new Runnable() {
		@Override
		public final void run() {
			try {
				if( lyricsService.isReady() ) {
					requestLyrics();
				} else if( retryCount++ < 20 ) { // ~2sec delay
					handler.postDelayed( pollRunnable, 100 );
				} else {
					findViewById( R.id.progress ).setVisibility( View.GONE );
					findViewById( R.id.button_action ).setVisibility( View.GONE );

					showMessage( R.string.lyrics_search_timeout );
				}
			} catch( Exception e ) {
				// Any exception from the service, including one from a null service, logs and
				// closes the activity.
				Log.e( TAG, "", e );
				finish();
			}

		}
	};

	private void requestLyrics() {
		// Skips work when the activity is closing, for example a poll that fires after finish.
		if( isFinishing() ) return;

		try {
			lyricsService.isReady();
			if( tagAndMeta != null ) {
				final String artist;
				final String album;
				final String title= tagAndMeta.title;
				// A fetch is issued only when both artist and title are non-empty; otherwise
				// control falls through to the tag error message.
				if( !TextUtils.isEmpty( tagAndMeta.artist ) && !TextUtils.isEmpty( title ) ) {
					artist= TextUtils.isEmpty( tagAndMeta.artist ) ? "" : tagAndMeta.artist;
					album= TextUtils.isEmpty( tagAndMeta.album ) ? "" : tagAndMeta.album;

					try {
						lyricsService.fetchLyrics( artist, title, album );
					} catch( Exception e ) {
						// Fetch failures are only logged; the delayed finish below still runs.
						Log.e( TAG, "", e );
					}
					// Closes the window two seconds after the request is issued, whatever the
					// fetch outcome.
					handler.postDelayed( new Runnable() {
						@Override
						public final void run() {
							finish();
						}
					}, 2000 );

					return;
				}
			}
		} catch( Exception e ) {
			Log.e( TAG, "", e );
			finish();
		}
		// Reached when tags are missing or lack an artist or title.
		findViewById( R.id.progress ).setVisibility( View.GONE );
		showMessage( R.string.tag_error_message );
	}

	private void showMessage( final int msgId ) {
		final TextView message= (TextView)findViewById( R.id.message );
		message.setText( msgId );
		message.setVisibility( View.VISIBLE );
	}

	@Override
	protected void onDestroy() {
		// Drops the pending poll and the delayed finish, so neither runs on a destroyed activity.
		handler.removeCallbacksAndMessages( null );
		try {
			lyricsService.unbind();
		} catch( Exception e ) {
			Log.e( TAG, "", e );
		}
		super.onDestroy();
	}

	@Override
	public void onClick( final View v ) {
		switch( v.getId() ) {
			case R.id.button_cancel:
				try {
					// Cancels the service request before the window closes.
					lyricsService.cancel();
				} catch( Exception e ) {
					Log.e( TAG, "", e );
				}
				finish();
				break;
			case R.id.button_action:
				startSearch();
				break;
			case R.id.button_close:
				finish();
				break;
		}
	}

}

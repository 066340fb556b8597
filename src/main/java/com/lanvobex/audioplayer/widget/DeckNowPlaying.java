/*
 * Shows the current track's title, artist and album text, a type icon and an optional queue
 * counter, and rebinds on every player callback. The layout provides either one combined
 * artist_album view or separate artist and album views, and bindTrack branches on which one
 * exists. While the media scanner runs, a progress bar replaces the icon. A tap opens the playlist
 * at the current file; a long press opens a popup menu that links to the track's album, artist or
 * folder listing.
 */
package com.lanvobex.audioplayer.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.PlayListActivity;
import com.lanvobex.audioplayer.R;
import unnamed.Track;
import com.lanvobex.audioplayer.gui.menu.MenuHost;
import com.lanvobex.audioplayer.gui.menu.PopupMenu2;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.uri.AlbumUris;
import com.lanvobex.audioplayer.rest.uri.ArtistUris;
import com.lanvobex.audioplayer.rest.uri.FolderUris;
import com.lanvobex.audioplayer.scanner.MediaScanner;

public class DeckNowPlaying extends Deck
{
	private TextView titleView;
	private TextView artistAlbumView;
	private TextView artistView;
	private TextView albumView;
	private ImageView albumArtView;
	private ProgressBar progressBar;
	private PopupMenu2 menu;
	private TextView counterView;
	/**
	 * Read from prefs only on connect; when it is false, updateCounter hides the counter.
	 */
	private boolean showCounter;

	/**
	 * Both builders are reused across binds and cleared with setLength(0) before each use.
	 */
	private StringBuilder counterText;
	private StringBuilder artistAlbumText;
	private TrackIconResolver iconResolver;

	public DeckNowPlaying( Context context, AttributeSet attrs )
	{
		this( context, attrs, 2130772144 );
	}

	public DeckNowPlaying( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );

		LayoutInflater inflater = LayoutInflater.from( getContext() );

		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.DeckNowPlaying, defStyle, 0 );
		int layout = a.getResourceId( 0, 2130903059 );
		a.recycle();

		inflater.inflate( layout, this, true );

		Resources res = getResources();
		unknownTitle = res.getString( 2131230721 );
		unknownArtist = res.getString( 2131230722 );
		unknownAlbum = res.getString( 2131230723 );

		titleView = (TextView)findViewById( R.id.title );
		artistAlbumView = (TextView)findViewById( R.id.artist_album );
		// Separate artist and album views are looked up only when the combined view is absent, and
		// bindTrack uses them without null checks in that case.
		if( artistAlbumView == null )
		{
			artistView = (TextView)findViewById( R.id.artist );
			albumView = (TextView)findViewById( R.id.album );
		}

		albumArtView = (ImageView)findViewById( R.id.album_art );
		progressBar = (ProgressBar)findViewById( R.id.scan_progress );
		counterView = (TextView)findViewById( R.id.position_counter );
		counterText = new StringBuilder();
		artistAlbumText = new StringBuilder();

		iconResolver = new TrackIconResolver( context );

		// The menu button is shown on SDK 11 or later without an action bar, when the menu icon
		// pref is on or the device has no menu key.
		if( Build.VERSION.SDK_INT >= 11 && !TypedPrefs.action_bar )
		{
			if( TypedPrefs.menu_icon || !Application.hasMenuKey )
			{
				findViewById( R.id.show_menu ).setVisibility( View.VISIBLE );
			}
		}
	}

	@Override
	public final void onPlayerDisconnected()
	{
		// Do not allow long marquee scrolling:
		if( titleView != null ) titleView.setSelected( false );
		if( artistAlbumView != null ) artistAlbumView.setSelected( false );
		if( albumView != null ) albumView.setSelected( false );
		if( artistView != null ) artistView.setSelected( false );
		super.onPlayerDisconnected();
	}

	@Override
	public final void onTrackChanged( Track t )
	{
		// t may be null; bindTrack then hides the text.
		if( player != null ) bindTrack( t );
	}

	@Override
	public final void onPlayerConnected( PlayerClient client )
	{
		super.onPlayerConnected( client );
		if( player != null )
		{
			// Read before bindTrack, because bindTrack ends by calling updateCounter.
			showCounter = TypedPrefs.show_counter;

			bindTrack( PlayerClient.getCurrentTrack() );
		}
	}

	@Override
	public final void onPlayStateChanged( boolean initial, boolean initiatingTrack )
	{
	}

	@Override
	public final void onQueueChanged()
	{
		if( player != null )
		{
			bindTrack( PlayerClient.getCurrentTrack() );
			// Called explicitly because bindTrack skips the counter when there is no current
			// track.
			updateCounter();
		}
	}

	@Override
	public final void onTrackInfoChanged( Track t )
	{
		if( player != null ) bindTrack( t );
	}

	@Override
	public final void onTrackUpdated()
	{
		if( player != null ) bindTrack( PlayerClient.getCurrentTrack() );
	}

	/**
	 * Children do not take the pressed state.
	 */
	@Override
	protected void dispatchSetPressed( boolean pressed )
	{
	}

	@Override
	public boolean performClick()
	{
		// The base click runs first; the playlist then opens at the current track's file URI, or
		// with null when there is no player or track.
		boolean nl = super.performClick();

		Context context = getContext();
		Uri u = null;
		if( player != null )
		{
			Track t = PlayerClient.getCurrentTrack();
			if( t != null ) u = t.getFileUri( context );
		}
		PlayListActivity.launchWithUri( context, u );

		return nl;
	}

	private String unknownTitle;
	private String unknownArtist;
	private String unknownAlbum;

	@Override
	public boolean performLongClick()
	{
		if( Application.hapticFeedback ) performHapticFeedback( HapticFeedbackConstants.LONG_PRESS );

		// Created lazily once and reused; the callback keeps the ids captured in
		// onPrepareOptionsMenu for use in onOptionsItemSelected.
		if( menu == null )
		{
			menu = new PopupMenu2( getContext(), new MenuHost.MenuCallback()
			{
				private long albumId;
				private long artistId;
				private long folderId;
				private long fileId;

				@Override
				public final boolean expandMenus()
				{
					return TypedPrefs.expand_menus;
				}

				@Override
				public final boolean onCreateOptionsMenu( Menu menu )
				{
					MenuInflater inflater = new MenuInflater( DeckNowPlaying.this.getContext() );
					inflater.inflate( 2131689479, menu );
					return true;
				}

				@Override
				public final boolean onPrepareOptionsMenu( Menu menu )
				{
					if( DeckNowPlaying.this.player != null )
					{
						Track track = PlayerClient.getCurrentTrack();
						// Only tracks with a non-zero fileId get a menu, and each item is shown
						// only when its id is non-zero.
						if( track != null && track.fileId != 0 )
						{
							MenuItem albumItem = menu.findItem( R.id.album );
							MenuItem pathItem = menu.findItem( R.id.show_path );
							MenuItem artistItem = menu.findItem( R.id.artist );

							albumItem.setTitle( 2131230747 );
							pathItem.setTitle( 2131230755 );
							artistItem.setTitle( 2131230749 );

							if( track.albumId != 0 ) albumItem.setVisible( true );
							else albumItem.setVisible( false );

							if( track.artistId != 0 ) artistItem.setVisible( true );
							else artistItem.setVisible( false );

							if( track.folderId != 0 ) pathItem.setVisible( true );
							else pathItem.setVisible( false );

							albumId = track.albumId;
							artistId = track.artistId;
							folderId = track.folderId;
							fileId = track.fileId;
							// Returns true unless all three ids are -1.
							return albumId != -1 || artistId != -1 || folderId != -1;
						}
					}
					return false;
				}

				@Override
				public final void onOptionsMenuClosed( Menu menu )
				{}

				@Override
				public final boolean onOptionsItemSelected( MenuItem item )
				{
					Uri.Builder builder;
					// Each item builds a listing URI from its base: for album id 12 and file id
					// 340, it appends 12/files with fragment 340.
					switch( item.getItemId() )
					{
					case R.id.album:
						builder = AlbumUris.baseUri.buildUpon().appendEncodedPath( Long.toString( albumId ) )
						.appendEncodedPath( "files" ).fragment( Long.toString( fileId ) );

						break;
					case R.id.artist:
						builder = ArtistUris.baseUri.buildUpon().appendEncodedPath( Long.toString( artistId ) )
						.appendEncodedPath( "files" ).fragment( Long.toString( fileId ) );
						break;

					case R.id.show_path:
						builder = FolderUris.baseUri.buildUpon().appendEncodedPath( Long.toString( folderId ) )
						.appendEncodedPath( "files" ).fragment( Long.toString( fileId ) );
						break;
					default:
						// Other items are consumed without navigating.
						return true;
					}

					Context context = DeckNowPlaying.this.getContext();
					Uri u = builder.build();
					PlayListActivity.launchWithUri( context, u );
					return true;
				}
			}
			);
		}
		// The context must be an Activity to host the popup.
		menu.show( true, this, true, (Activity)getContext() );
		return true;
	}

	private void bindTrack( Track t )
	{
		final ImageView aa = albumArtView;

		// While scanning, the progress bar replaces the icon whatever the track; otherwise the
		// icon is visible only when there is a track.
		boolean scanning = MediaScanner.isScanning();
		if( scanning )
		{
			aa.setVisibility( View.INVISIBLE );
			progressBar.setVisibility( View.VISIBLE );
		}
		else
		{
			progressBar.setVisibility( View.GONE );
			if( t == null )
			{
				aa.setVisibility( View.INVISIBLE );
			}
			else
			{
				aa.setVisibility( View.VISIBLE );
			}
		}

		if( t == null )
		{
			titleView.setVisibility( View.INVISIBLE );
			if( artistAlbumView != null ) artistAlbumView.setVisibility( View.INVISIBLE );
			else
			{
				artistView.setVisibility( View.INVISIBLE );
				albumView.setVisibility( View.INVISIBLE );
			}
		}
		else
		{
			titleView.setVisibility( View.VISIBLE );
			if( artistAlbumView != null ) artistAlbumView.setVisibility( View.VISIBLE );
			else
			{
				artistView.setVisibility( View.VISIBLE );
				albumView.setVisibility( View.VISIBLE );
			}

			titleView.setText( t.getReadableTitle( unknownTitle, TypedPrefs.title_filename ) );
			titleView.setSelected( true );

			artistAlbumText.setLength( 0 );

			if( artistAlbumView != null )
			{
				// Combined view: the artist, followed by " - " and the album only when the album
				// text is non-null.
				final String album = t.getReadableAlbum( unknownAlbum, TypedPrefs.hide_unknown_album );
				artistAlbumText.append( t.getReadableArtist( unknownArtist ) );
				if( album != null ) artistAlbumText.append( " - " ).append( album );

				artistAlbumView.setText( artistAlbumText );
				artistAlbumView.setSelected( true );
			}
			else
			{
				// Separate views: a missing album shows the placeholder, dimmed to 0.1 alpha when
				// hide_unknown_album is on; a known album restores alpha 1 only under the same
				// pref.
				String album = t.getReadableAlbum( null, true );
				if( album == null )
				{
					album = unknownAlbum;
					if( TypedPrefs.hide_unknown_album )
					{
						albumView.setAlpha( 0.1f );
					}
				}
				else if( TypedPrefs.hide_unknown_album )
				{
					albumView.setAlpha( 1f );
				}
				artistView.setText( t.getReadableArtist( unknownArtist ) );
				albumView.setText( album );
				artistView.setSelected( true );
				albumView.setSelected( true );
			}

			// The icon depends only on the track's category match and cue flag, not on its
			// artwork.
			final int resId = iconResolver.getIconResId( t.catUriMatch, t.isCue );
			aa.setImageResource( resId );

			updateCounter();
		}
	}

	private void updateCounter()
	{
		final PlayerClient pc = player;
		if( showCounter && pc != null )
		{
			counterView.setVisibility( View.VISIBLE );
			final StringBuilder sb = counterText;
			sb.setLength( 0 );

			final PlayerService ps = PlayerService.getInstance();
			// The counter is 1-based: position 0 of 12 shows "1/12". A negative position or an
			// empty queue leaves the text empty but the view visible.
			final int counterNum = ps == null ? 0 : ps.getQueuePosition();
			final PlayerService ps2 = PlayerService.getInstance();
			final int size = ps2 == null ? 0 : ps2.getQueueSize();
			if( counterNum >= 0 && size > 0 )
			{
				sb.append( counterNum + 1 ).append( '/' ).append( size );
			}
			counterView.setText( sb );
		}
		else
		{
			counterView.setVisibility( View.GONE );
		}
	}

	@Override
	public final void onServiceStateChanged()
	{
		if( player != null )
		{
			bindTrack( PlayerClient.getCurrentTrack() );
		}
		else
		{
			// Without a player, the text is hidden here and updateCounter then hides the counter.
			bindTrack( null );
		}

		updateCounter();
	}
}

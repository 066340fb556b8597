/*
 * Shows a seek bar, a paused indicator and one line of track information, and refreshes them when
 * the bound PlayerClient reports a changed or updated track, when a player is bound, on refresh
 * calls, or when the track_meta preference changes. Each of those paths funnels into
 * updateTrackInfo, and only while the inherited player field is non-null. TypedPrefs.track_meta
 * picks what the info line shows: nothing (0), audio format details (1), the folder name (2), or
 * title, artist and album from the player's track lookup, with a message when the lookup reports
 * an error (3).
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import unnamed.Track;
import com.lanvobex.audioplayer.data.queue.QueueLookup.TrackData;
import com.lanvobex.audioplayer.decoder.TrackInfo;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;

public class DeckTrackProgress extends Deck implements PlayerClient.PlaybackListener {
	private PlayerSeekbar seekbar;
	private ImageView playIcon;
	private TextView infoText;
	
	public DeckTrackProgress(Context context, AttributeSet attrs) {
		// Passes a fixed defStyleAttr resource id, which obtainStyledAttributes in the
		// three-argument constructor uses to look up theme defaults.
		this(context, attrs, 2130772145);
	}

	public DeckTrackProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DeckTrackProgress, defStyleAttr, 0);
		// The layout comes from the first styleable attribute, falling back to a fixed layout
		// resource.
		int layoutId = array.getResourceId(0, 2130903060);
		array.recycle();
		
		// Inflation attaches the children to this view so the lookups below resolve; infoText may
		// be absent because updateTrackInfo checks it, but seekbar and playIcon are dereferenced
		// without checks.
		inflater.inflate(layoutId, this, true);
		
		seekbar = (PlayerSeekbar) findViewById(R.id.seekbar);
		playIcon = (ImageView) findViewById(R.id.play_icon);
		infoText = (TextView) findViewById(R.id.info);
		seekbar.setDisallowPressed(true);
	}
	

	@Override
	public final void onStart() {
		seekbar.cancelUpdates();
		
		super.onStart();
	}


	@Override
	public final void onDestroy() {
		seekbar.cancelUpdates();
		
		// With seekbar cleared, updateSeekbar becomes a no-op through its null check;
		// updateTrackInfo does not check seekbar, so it must not run after destroy.
		seekbar = null;
		
		super.onDestroy();
	}
	
	@Override
	public final void onTrackChanged(Track track) {
		if ( player != null ) {
			updateTrackInfo(track);
		}
	}
	
	
	@Override
	public final void bindPlayer(PlayerClient client) {
		super.bindPlayer(client);
		// Checks the field after the base bind, and takes the track from the static
		// PlayerClient.getCurrentTrack rather than from the client argument.
		if ( this.player != null ) {
			updateTrackInfo(PlayerClient.getCurrentTrack());
		}
	}
	
	
	@Override
	public final void onPlaybackChanged(boolean paused, boolean pausedByTransientLossOfFocus) {
	}
	
	@Override
	public final void refreshTrack() {
		if ( player != null ) {
			updateTrackInfo(PlayerClient.getCurrentTrack());
		}
	}
	
	@Override
	public final void refreshPlaybackState() {
		if ( player != null ) {
			updateTrackInfo(PlayerClient.getCurrentTrack());
		}
	}
	
	@Override
	public final void onTrackUpdated(Track track) {
		if ( player != null ) {
			updateTrackInfo(track);
		}
	}

	
	/**
	 * Created on first use in mode 3 and refilled by player.fillTrackData on every update, so no
	 * new object is made per track.
	 */
	private TrackData trackData;
	
	/**
	 * Also created once and cleared with setLength(0) before each build, so text never accumulates
	 * across updates.
	 */
	private StringBuilder infoBuilder;
	/**
	 * A null track only puts a fixed string in the info line and leaves the seekbar and play icon
	 * as they are. Otherwise the seekbar gets this view as its holder (getPlayerAPI returns the
	 * player) and recomputes the duration, the info line is filled for the current mode, and the
	 * play icon is updated.
	 */
	private void updateTrackInfo(final Track track) {
		TextView infoText = this.infoText;
		if ( track == null ) {
			if ( infoText != null ) {
				infoText.setVisibility(View.VISIBLE);
				infoText.setText(2131230915);
			}
		} else {
			seekbar.setPlayerAPIHolder(this);
			
			seekbar.updateDuration();
			
			if ( infoText != null ) {
				// There is no default branch, so a value outside 0 to 3 leaves the info line's
				// text and visibility unchanged.
				switch (TypedPrefs.track_meta ) {
					case 0:
						infoText.setVisibility(View.INVISIBLE);
						break;
					case 1:
						TrackInfo info = track.trackInfo;
						if ( info != null ) {
							// For example, 44100 Hz becomes 44.1f and 320000 bps becomes 320;
							// integer division truncates, so 128999 gives 128.
							float sampleRate = info.sampleRate / 1000.0f;
							int bitRate = info.bitRate / 1000;
							String codec = info.codec != null ? info.codec : "";
							String readableText;
							// A depth of 0 is treated like 16 and uses the shorter string without
							// bit depth; any other depth, such as 24, adds it as a fourth
							// argument.
							if ( info.bitsPerSample == 0 || info.bitsPerSample == 16 ) {
								readableText = getResources().getString(2131230956, sampleRate, bitRate, codec);
							} else {
								readableText =  getResources().getString(2131231782, sampleRate, bitRate, codec, info.bitsPerSample);
							}
							
							infoText.setGravity(Gravity.CENTER);
							infoText.setText(readableText);
							infoText.setVisibility(View.VISIBLE);
						} else {
							// INVISIBLE rather than GONE keeps the line's space in the layout.
							infoText.setVisibility(View.INVISIBLE);
						}
						break;
					case 2:
						infoText.setGravity(Gravity.CENTER);
						// START ellipsis trims the front of a long folder name so its end stays
						// visible.
						infoText.setEllipsize(TruncateAt.START);
						infoText.setText(track.getReadableFolderName(getContext()));
						infoText.setVisibility(View.VISIBLE);
						break;
					case 3:
						infoText.setGravity(Gravity.LEFT);
						infoText.setEllipsize(TruncateAt.END);
						
						// This local shadows the inherited field. When it is null the text is left
						// as it was, but the line is still made visible below.
						PlayerClient player = this.player;
						if ( player != null ) {
							if ( trackData == null ) {
								trackData = new TrackData();
							}
							int error = player.fillTrackData(trackData);
							
							// A positive result means the lookup succeeded; zero or a negative
							// code goes to the switch below, where 0 or any unlisted code clears
							// the text.
							if ( error > 0 ) {
								if ( infoBuilder == null ) {
									infoBuilder = new StringBuilder();
								}
								infoBuilder.setLength(0);
								// Produces, for example, "Song - Band - Record", or "Song -
								// Record" when the artist is empty; a null track in trackData
								// leaves the text empty.
								if ( trackData.track != null ) {
									infoBuilder.append(trackData.track.title);
									if ( !TextUtils.isEmpty(trackData.track.artist) ) {
										infoBuilder.append(" - ").append(trackData.track.artist);
									}
									if ( !TextUtils.isEmpty(trackData.track.album) ) {
										infoBuilder.append(" - ").append(trackData.track.album);
									}
								}
								if ( this.infoText != null ) {
									this.infoText.setText(infoBuilder);
								}
								infoText.setVisibility(View.VISIBLE);
							} else {
								if ( this.infoText != null ) {
									Resources r = getResources();
									
									switch( error ) {
										// The track was not found in the category identified by
										// catUriMatch. That category's name is put into the
										// message, and trackData.extra is used as a second
										// argument when present.
										case -11:
											// Name of the category the track could not be found in
											int resId = 2131230747;
											int catUriMatch = trackData.catUriMatch;
											// 200, 210, 220 and 230 keep the initial fallback
											// resource; unknown values are logged and use a
											// different fallback.
											switch ( catUriMatch ) {
												case 0: resId = 2131230745; break;
												case 10: resId = 2131230755; break;
												case 43: resId = 2131230893; break;
												case 48: resId = 2131230894; break;
												case 53: resId = 2131230896; break;
												case 58: resId = 2131230895; break;
												case 100: resId = 2131230756; break;
												case 200:
												case 210:
												case 220:
												case 230:
													break;
												case 250: resId = 2131230879; break;
												case 320: resId = 2131231362; break;
												case 500: resId = 2131230749; break;
												case 600: resId = 2131230751; break;
												case 800: resId = 2131230754; break;
												default:
													Log.e("DeckTrackProgress", "can't get name for catUriMatch=" + catUriMatch);
													resId = 2131230721;
											}
											String text;
											if ( trackData.extra != null ) {
												text = r.getString(2131231497, r.getString(resId), trackData.extra);
											} else {
												text = r.getString(2131231498, r.getString(resId));
											}
											this.infoText.setText(text);
											break;
										case -10:
											this.infoText.setText(2131230754);
											break;
										case -9:
											this.infoText.setText(2131231499);
											break;
										case -8:
											this.infoText.setText(2131231496);
											break;
										case -3:
											this.infoText.setText(2131230953);
											break;
										default:
											this.infoText.setText("");
									}
								}
							}
						}
						infoText.setVisibility(View.VISIBLE);
						break;
				}
			}
			
			updatePlayIcon();
		}
	}

	private void updatePlayIcon() {
		ImageView playIcon = this.playIcon;
		// Hidden by default and shown only when a player is bound and the PlayerService instance
		// exists and reports paused, so the icon marks the paused state.
		int visibility = View.INVISIBLE;

		if ( player != null ) {
			PlayerService service = PlayerService.getInstance();
			if ( service != null && service.isPaused() ) {
				visibility = View.VISIBLE;
			}
		}

		playIcon.setVisibility(visibility);
	}
	
	/**
	 * Does nothing while unbound or once onDestroy has cleared seekbar.
	 */
	public final void updateSeekbar() {
		if ( player != null && seekbar != null ) {
			seekbar.updateProgress(true);
		}
	}
	
	public final void refreshPlayIcon() {
		updatePlayIcon();
	}

	@Override
	public final PlayerClient getPlayerAPI() {
		return player;
	}


	@Override
	public final void onPreferenceChanged(String key) {
		// Only track_meta triggers a rebuild, since that preference selects the info mode.
		if ( "track_meta".equals(key) ) {
			if ( player != null ) {
				updateTrackInfo(PlayerClient.getCurrentTrack());
			}
		}
	}

}

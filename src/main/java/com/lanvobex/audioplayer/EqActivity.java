/*
 * Drives an audio effects screen with two pages, an equalizer page of band sliders and round knobs
 * and a volume page, switched by a view animator. Knob and toggle listeners write straight into
 * the shared Equalizer and BalanceFilter returned by static PlayerClient getters, and
 * refreshControls reads those objects back to reposition every control. A PlayerClient is created
 * in onCreate, and in onNewIntent or onResume when absent. It is released in onPause after the
 * equalizer and balance state are saved, and the knob listeners and onClick do nothing while it is
 * null. Stream volume is kept in sync from key events, a volume broadcast and, on newer platforms,
 * media route callbacks. The paused2 flag stops preference and effect callbacks from refreshing
 * views between onPause and onResume.
 */
package com.lanvobex.audioplayer;

import java.util.List;

import android.app.MediaRouteActionProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvobex.audioplayer.data.EffectPrefs;
import unnamed.Track;
import com.lanvobex.audioplayer.dialogs.DhdEffectActivity;
import com.lanvobex.audioplayer.dialogs.EqPresetActivity;
import com.lanvobex.audioplayer.effects.PresetSelector;
import com.lanvobex.audioplayer.equalizer.Equalizer;
import com.lanvobex.audioplayer.equalizer.EqualizerBand;
import com.lanvobex.audioplayer.gui.widget.DivTableLayout;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.processing.balance.BalanceFilter;
import com.lanvobex.audioplayer.rest.queries.RestQueries;
import com.lanvobex.audioplayer.widget.CustomViewAnimator;
import com.lanvobex.audioplayer.widget.FrequencyResponseScroller;
import com.lanvobex.audioplayer.widget.KnobsScrollView;
import com.lanvobex.audioplayer.widget.LinearKnob;
import com.lanvobex.audioplayer.widget.MessageHelper;
import com.lanvobex.audioplayer.widget.RoundKnob;
import com.lanvobex.audioplayer.widget.ToggleButton;
import com.lanvobex.audioplayer.widget.listwrappers.actions.MoveToPlaylistAction;

/**
 * Registered as the click and long-click listener of the buttons it wires up, so button actions
 * are routed by view id through onClick and onLongClick.
 */
public class EqActivity extends BaseThemeableActivity implements View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Single theme attribute read in onCreate; its resource id decides whether the current theme
	 * is accepted.
	 */
	private static final int[] themeAttrs = new int[] {R.attr.colorListBackground};
	private CustomViewAnimator viewAnimator;


    FrequencyResponseScroller responseScroller;
	private LinearKnob gainKnob;
    private LinearLayout knobsLayout;
	/**
	 * True from onPause until onResume; the preference and effect callbacks check it and skip view
	 * refreshes while it is set.
	 */
	private boolean paused2;
	
	private ToggleButton eqToggle;
	private ToggleButton stereoLinkToggle;
	private ToggleButton linkedToggle;
	
	private ToggleButton dhdButton;

	private ToggleButton virtualizerToggle;
	private ToggleButton loudnessToggle;
	private ToggleButton eqAutoGainToggle;
	private ToggleButton dolbyToggle;
	private ToggleButton platformFxToggle;
	private ToggleButton balanceToggle;
	
	private ToggleButton eqPresetButton;
	private ToggleButton volumePresetButton;
	
	private RoundKnob bassKnob;
	private RoundKnob trebleKnob;
	private RoundKnob effectKnob;
	private RoundKnob balanceKnob;
	private RoundKnob volumeKnob;
	
	private AudioManager audioManager;

	private MediaRouter mediaRouter;
	private MediaRouter.SimpleCallback routeCallback;

	
	/**
	 * Copy of the "equ_6db" preference, reloaded by loadPrefs; it selects the scale used to
	 * convert between slider position and band gain in both directions.
	 */
	private boolean db6Enabled;

	private static int initialMode;
	/**
	 * Equals the request code used when the preset save screen is launched, so onActivityResult
	 * recognises that result by comparing against it.
	 */
	private static int presetRequestCode = 1;
	

	/**
	 * Index of the page shown by viewAnimator, 0 for the equalizer page and 1 for the volume page;
	 * setPage compares against it to pick the slide direction.
	 */
	private int currentPage;
	/**
	 * Set only when refreshAll finds an activity that handles the sound-enhancer settings action;
	 * while it is null, clicks on that panel do nothing.
	 */
	private Intent htcSettingsIntent;
	/**
	 * Uri and cursor id of the track captured on an email_at click; onActivityResult passes both
	 * to MoveToPlaylistAction, and a null trackUri skips that step.
	 */
	private Uri trackUri;
	private long trackId;

	
	/**
	 * Refreshes the volume knob on the platform volume-changed broadcast, but not while the knob
	 * is pressed, so an outside update does not overwrite a value the user is dragging.
	 */
	private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (volumeKnob != null && !volumeKnob.isPressed()) {
				updateVolumeKnob();
			}
		}
	};
	/**
	 * Slide animations loaded lazily by setPage in forward and back pairs, then reused on later
	 * page switches.
	 */
	private Animation forwardInAnim;
	private Animation forwardOutAnim;
	private Animation backInAnim;
	private Animation backOutAnim;
	private SharedPreferences prefs2;

	/**
	 * Reacts only to the "equ_6db" key: the scale flag is reloaded at once, but views are redrawn
	 * only while the activity is not paused.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// When finishing, or when isThemeChanged reports true, the change is ignored entirely.
			if (isFinishing() || isThemeChanged()) {
				return;
			}
			
			if ("equ_6db".equals(key)) {
				loadPrefs();
				
				if (!paused2) {
					refreshAll();
				}
			}
        }
	};
	
	/**
	 * Handles drags of the band sliders built in refreshControls: it writes the new gain to the
	 * band whose index the slider carries, calls savePreset, then clears the preset name and moves
	 * the matching point on the response graphs.
	 */
	private LinearKnob.OnValueChangeListener bandKnobListener = new LinearKnob.OnValueChangeListener() {
		
		@Override
		public void onValueChanged(LinearKnob knob, float value, boolean fromUser) {
			if (!fromUser || player == null) {
				return;
			}
			Equalizer eq = PlayerClient.getEqualizer();
			if (eq == null) {
				return;
			}
			int bandIndex = knob.getIndex();
			EqualizerBand bands[] = eq.getBands();
			if (bands != null && bandIndex < bands.length) {
				// Slider position to gain: with the 6 dB scale the position is shifted down by one
				// half, otherwise doubled and shifted down by one; a position of 0.75 gives 0.25
				// and 0.5 respectively. An index past the band array is ignored.
				bands[bandIndex].setGain(db6Enabled ? value - .5f : value * 2 - 1);
			}
			eq.savePreset("", 0, true);
			
			// The graph update is posted to the view's queue rather than run inline; bandIndex and
			// value are captured by the Runnable.
			responseScroller.post(new Runnable() {
				
				@Override
				public void run() {
					responseScroller.setPresetName(null);
					// Graph points leave out the first getBandOffset bands, so the point index is
					// the band index less that offset. With the 6 dB scale the point value is
					// (value + 0.5) / 2, so 0.75 maps to 0.625; otherwise the slider value is used
					// as is.
					int pointIndex = bandIndex - Equalizer.getBandOffset();
					float pointValue = db6Enabled ? (value + .5f) / 2 : value;
					responseScroller.setPointValue(pointIndex, pointValue);
					
					// frequencyScroller may be absent; when present it receives the same name and
					// point update.
					if (frequencyScroller != null) {
						frequencyScroller.setPresetName(null);
						frequencyScroller.setPointValue(pointIndex, pointValue);
					}
					
				}
			});
		}
	};
	
	/**
	 * Shared by the bass, treble, effect, volume and balance knobs and told apart by view id. Bass
	 * has no case of its own: it falls to the default with index 0 and drives band 0, while treble
	 * drives band 1, both with the raw knob value.
	 */
	private RoundKnob.OnRoundKnobChangeListener roundKnobListener = new RoundKnob.OnRoundKnobChangeListener() {
		
		@Override
		public void onValueChanged(RoundKnob knob, float value, boolean fromUser) {
			if (!fromUser || player == null) {
				return;
			}
			Equalizer eq = PlayerClient.getEqualizer();
			if (eq == null) {
				return;
			}
			
			int index = 0;
			
			switch (knob.getId()) {
			case R.id.treble_knob:
				index = 1;
				break;
			case R.id.effect_knob:
				// Effect level is the knob value times 12, so 0.5 gives 6; refreshControls divides
				// by 12 to place the knob.
				eq.setEffectLevel(value * 12.0f);
				return;
			case R.id.volume_knob:
				// This knob sets the system music stream volume, not an equalizer value.
				setVolumeFraction(value);
				return;
			case R.id.balance_knob:
				// Knob centre 0.5 maps to balance 0 and 0.25 to -0.5; refreshControls applies the
				// inverse, (balance + 1) / 2.
				BalanceFilter balanceFilter = PlayerClient.getBalanceFilter();
				if (balanceFilter != null) {
					balanceFilter.setBalance(balanceKnob.getValue() * 2 - 1); // -1..1
				}
				return;
			default:
				break;
			}
			
			EqualizerBand bands[] = eq.getBands();
			if (bands != null && index < bands.length) {
				bands[index].setGain(value);
			}
		}
	};
	
	/**
	 * Only two callbacks act: readiness triggers a full refresh, and an effects change refreshes
	 * the controls unless paused; the rest are empty.
	 */
	private PlayerClient.PlaybackCallbacks playerListener = new PlayerClient.PlaybackCallbacks() {
		
		@Override
		public void onPlayerReady() {
			refreshAll();
		}

		@Override
		public void onTrackLoaded(Track currentTrack) {
		}

		@Override
		public void onTrackStateChanged(Track currentTrack, boolean isPlaying, boolean isReconnect) {
		}

		@Override
		public void onTrackChanged(Track currentTrack, boolean userEvent) {
		}

		@Override
		public void onPlaybackStateChanged() {
		}

		@Override
		public void onEffectsChanged() {
			if (!paused2) {
				refreshControls();
			}
		}

		@Override
		public void onPositionChanged() {
		}

		@Override
		public void onQueueChanged() {
		}

        @Override
        public void onShuffleChanged() {
        }

		@Override
		public void onRepeatChanged() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class runs its
		// creation steps.
		windowFlagEnabled = true;
		super.onCreate(savedInstanceState);
		
		// When initCocktail reports true, creation ends here and none of the views below are
		// looked up, wired or registered.
		if (initCocktail(R.layout.widget_cocktail_main)) {
			return;
		}
		
		Window window = getWindow();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		TypedArray a;
		a= obtainStyledAttributes(themeAttrs);
		
		// The theme's list background resource must pass isValidTheme and applyBackground must
		// succeed; otherwise onCreate returns before wiring any view.
		if (isValidTheme(a.getResourceId(0, 2130903041))) {
			a.recycle();
			if (!applyBackground()) {
				return;
			}
		} else {
			return;
		}
		
		responseScroller = (FrequencyResponseScroller)findViewById(R.id.frequency_response);

        knobsLayout = (LinearLayout)findViewById(R.id.knobs);
		KnobsScrollView scroller = (KnobsScrollView)findViewById(R.id.knobs_scroller);
        responseScroller.setKnobsScrollView(scroller);
		
		((Button)findViewById(R.id.equalizers_button)).setOnClickListener(this);
		
		Button presetButton = (Button)findViewById(R.id.tools_button);
		if (presetButton != null) {
			presetButton.setOnClickListener(this);
		}

		eqToggle = (ToggleButton)findViewById(R.id.eq_imageview);
		eqToggle.setOnClickListener(this);
		
		gainKnob = (LinearKnob)findViewById(R.id.gain_knob);
		
		// Preamp is twice the knob value, so 0.4 gives 0.8; refreshControls sets the knob back to
		// getPreamp() / 2.
		gainKnob.setOnLinearKnobChangeListener(new LinearKnob.OnValueChangeListener() {
			
			@Override
			public void onValueChanged(LinearKnob knob, float value, boolean fromUser) {
				if (!fromUser || player == null) {
					return;
				}
				
				Equalizer eq = PlayerClient.getEqualizer();
				if (eq == null) {
					return;
				}
				eq.setPreamp(value * 2);
			}
		});
		
		Button resetButton = (Button)findViewById(R.id.reset_button);
		// Reset buttons carry two actions: a click asks for confirmation and resets the bands, a
		// long click runs the full reset in onLongClick.
		resetButton.setOnClickListener(this);
		resetButton.setOnLongClickListener(this);
		
		Button resetAllButton = (Button)findViewById(R.id.reset_all_button);
		if (resetAllButton != null) {
			resetAllButton.setOnClickListener(this);
			resetAllButton.setOnLongClickListener(this);
		}
		
		findViewById(R.id.save_button).setOnClickListener(this);
		View stButton;
		stButton = findViewById(R.id.save_st_button);
		if (stButton != null) {
			stButton.setOnClickListener(this);
		}

		stereoLinkToggle = (ToggleButton)findViewById(R.id.st_button);
		stereoLinkToggle.setOnClickListener(this);
		
		linkedToggle = (ToggleButton)findViewById(R.id.linked_button);
		if (linkedToggle != null) {
			linkedToggle.setOnClickListener(this);
		}
		
		dhdButton = (ToggleButton)findViewById(R.id.dhd_button);
		dhdButton.setOnClickListener(this);
		virtualizerToggle = (ToggleButton)findViewById(R.id.virtualizer_button);
		virtualizerToggle.setOnClickListener(this);
		
		loudnessToggle = (ToggleButton)findViewById(R.id.loudness_button);
		loudnessToggle.setOnClickListener(this);

		eqAutoGainToggle = (ToggleButton)findViewById(R.id.eq_autogain_button);
		eqAutoGainToggle.setOnClickListener(this);

		// dolbyToggle and platformFxToggle may be missing from a layout; the miss is logged, and
		// the refresh and drawable-sync code checks them for null.
		dolbyToggle = (ToggleButton)findViewById(R.id.dolby_button);
		if (dolbyToggle != null) {
			dolbyToggle.setOnClickListener(this);
			dolbyToggle.setOnLongClickListener(this);
		} else {
			Log.e("EqActivity", "Skin is missing @id/dolby_button");
		}

		platformFxToggle = (ToggleButton)findViewById(R.id.platform_fx_button);
		if (platformFxToggle != null) {
			platformFxToggle.setOnClickListener(this);
			platformFxToggle.setOnLongClickListener(this);
		} else {
			Log.e("EqActivity", "Skin is missing @id/platform_fx_button");
		}
		
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// True only for a 540 by 960 pixel display in either orientation; in that case the round
		// knobs below are shrunk to the tiny size and the volume knob set to the big size.
		boolean cocktailSize
		= (dm.widthPixels == 540 &&
				dm.heightPixels == 960) ||
				(dm.widthPixels == 960 &&
				dm.heightPixels == 540);
		
		bassKnob = (RoundKnob)findViewById(R.id.bass_knob);
		bassKnob.setOnRoundKnobChangeListener(roundKnobListener);
		effectKnob = (RoundKnob)findViewById(R.id.effect_knob);
		effectKnob.setOnRoundKnobChangeListener(roundKnobListener);
		trebleKnob = (RoundKnob)findViewById(R.id.treble_knob);
		trebleKnob.setOnRoundKnobChangeListener(roundKnobListener);
		
		viewAnimator = (CustomViewAnimator)findViewById(R.id.view_animator);
		
		viewAnimator.setAnimateFirstView(false);
		
		volumeKnob = (RoundKnob)findViewById(R.id.volume_knob);
		if (volumeKnob != null) {
			volumeKnob.setOnRoundKnobChangeListener(roundKnobListener);
		}
		
		balanceKnob = (RoundKnob)findViewById(R.id.balance_knob);
		if (balanceKnob != null) {
			balanceKnob.setOnRoundKnobChangeListener(roundKnobListener);
		}
		
		balanceToggle = (ToggleButton)findViewById(R.id.balance_button);
		if (balanceToggle != null) {
			balanceToggle.setOnClickListener(this);
		}

        View stereoXButton = findViewById(R.id.stereox_button);
        stereoXButton.setOnLongClickListener(this);
		
		if (cocktailSize) {
			int tinySize = getResources().getDimensionPixelSize(R.dimen.tiny_knob_size);
			ViewGroup.LayoutParams lp = bassKnob.getLayoutParams();
			lp.width = tinySize;
			lp.height = tinySize;
			lp = trebleKnob.getLayoutParams();
			lp.width = tinySize;
			lp.height = tinySize;
			lp = effectKnob.getLayoutParams();
			lp.width = tinySize;
			lp.height = tinySize;
			if (balanceKnob != null) {
				lp = balanceKnob.getLayoutParams();
				lp.width = tinySize;
				lp.height = tinySize;
			}
			if (volumeKnob != null) {
				lp = volumeKnob.getLayoutParams();
				int bigSize = getResources().getDimensionPixelSize(R.dimen.big_knob_size);
				lp.width = lp.height = bigSize;
			}
		}
		
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		prefs2 = Application.getInstance().getPrefs();
		TypedPrefs.register(prefsListener);
		// loadPrefs runs before createPlayer so db6Enabled is known before any refresh positions
		// the band sliders.
		loadPrefs();
		createPlayer();
		
		// Effect toggles are set from stored state before the player connects, then
		// syncButtonDrawables snaps their drawables to the checked state without transition
		// animation.
		refreshDhdButton();
		refreshVirtualizerButton();
		refreshLoudnessButton();
		refreshDolbyButton();
		refreshPlatformFxButton();
		updateVolumeKnob();
		
		syncButtonDrawables();
		
		// The presets bar starts with the equalizer page button checked; handleIntent just below
		// may switch both buttons to the volume page.
		DivTableLayout presetsBar = inflateDivLayout(R.layout.presets_bar);
		
		eqPresetButton = (ToggleButton)presetsBar.findViewById(R.id.button_eq_page);
		eqPresetButton.setChecked(true);
		eqPresetButton.setOnClickListener(this);
		volumePresetButton = (ToggleButton)presetsBar.findViewById(R.id.button_vol_page);
		volumePresetButton.setOnClickListener(this);
		
		handleIntent(getIntent());
		
		IntentFilter intentFilter = new IntentFilter();
		// Platform volume-changed broadcast, so volume changes made outside this screen move the
		// knob.
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		
		registerReceiver(volumeReceiver, intentFilter);
		// Route listening is skipped below API 16 or when disable_media_router is set; onDestroy
		// removes the callback only if it was added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !TypedPrefs.disable_media_router) {
			mediaRouter = (MediaRouter) getSystemService(MEDIA_ROUTER_SERVICE);
			routeCallback = new MediaRouter.SimpleCallback() {
				@Override public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
					if (volumeKnob != null && !volumeKnob.isPressed()) {
						updateVolumeKnob();
					}
				}

				@Override
				public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info) {
					if (volumeKnob != null && !volumeKnob.isPressed()) {
						updateVolumeKnob();
					}
				}
			};
			mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, routeCallback);
		}
		
		// A pending overlay is shown one second after creation; once hideOverlay clears
		// pendingOverlay, later creations no longer schedule it.
		if (Application.pendingOverlay) {
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showOverlay();
				}
			}, 1000);
		}
	}

    /**
     * Snaps each toggle's drawable to its current checked state, skipping transition animations;
     * the call exists from API 11, so older platforms skip the whole block.
     */
    private void syncButtonDrawables() {
        if (Build.VERSION.SDK_INT >= 11) {
            eqToggle.jumpDrawablesToCurrentState();
            dhdButton.jumpDrawablesToCurrentState();
            virtualizerToggle.jumpDrawablesToCurrentState();
            loudnessToggle.jumpDrawablesToCurrentState();
            eqAutoGainToggle.jumpDrawablesToCurrentState();
            if (dolbyToggle != null) {
                dolbyToggle.jumpDrawablesToCurrentState();
            }
            stereoLinkToggle.jumpDrawablesToCurrentState();
            if (balanceToggle != null) {
                balanceToggle.jumpDrawablesToCurrentState();
            }
            if (linkedToggle != null) {
                linkedToggle.jumpDrawablesToCurrentState();
            }
            if (platformFxToggle != null) {
                platformFxToggle.jumpDrawablesToCurrentState();
            }
        }
    }

	@Override
	protected final void hideOverlay() {
		super.hideOverlay();
		Application.pendingOverlay = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (player == null) {
			createPlayer();
		}
		
		// setIntent makes later getIntent calls return this newer intent.
		setIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * A null intent leaves the page unchanged. Both branches request an animated switch, though
	 * setPage drops the animation when the page is already shown.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Any action other than the volume page shows the equalizer page
			if ("com.lanvobex.audioplayer.ACTION_SHOW_VOL".equals(action)) {
				if (eqPresetButton != null) {
					eqPresetButton.setChecked(false);
					volumePresetButton.setChecked(true);
				}

				setPage(1, true);
			} else {
				if (volumePresetButton != null) {
					volumePresetButton.setChecked(false);
					eqPresetButton.setChecked(true);
				}
				setPage(0, true);
			}
		}
	}
	
	private void loadPrefs() {
		// A missing preference means the non-6 dB scale.
		db6Enabled = prefs2.getBoolean("equ_6db", false);
	}
	
	@Override
	protected void onPause() {
		// Set first so callbacks arriving during teardown skip view refreshes.
		paused2 = true;
		
		// Equalizer and balance state are saved while the player still exists; the player is
		// released afterwards and recreated on resume.
		if (player != null) {
			final Equalizer eq = PlayerClient.getEqualizer();
			if (eq != null) {
				eq.save();
			}
		}
		if (player != null) {
			final BalanceFilter balanceFilter = PlayerClient.getBalanceFilter();
			if (balanceFilter != null) {
				balanceFilter.save();
			}
		}
		
		if (player != null) {
			player.release();
			player = null;
		}
		
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		paused2 = false;
		// A finishing activity does not reconnect a player.
		if (isFinishing()) {
			return;
		}

		if (player == null) {
			createPlayer();
		}
        // Volume may have changed while paused, so the knob is re-read.
        updateVolumeKnob();
	}

	
	@Override
	public boolean onSearchRequested() {
		return false; // just ignore
	}
	
	private void createPlayer() {
		// Each call creates and starts a new client; onNewIntent and onResume call it only when
		// player is null.
		player = new PlayerClient(this, playerListener);
		player.start();
	}

	@Override
	protected void onDestroy() {
		// Teardown undoes the registrations made in onCreate and releases the player if onPause
		// has not already done so.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && routeCallback != null) {
			if (mediaRouter != null) {
				mediaRouter.removeCallback(routeCallback);
			}
		}
		
		if (volumeReceiver != null) {
			try {
				unregisterReceiver(volumeReceiver);
				// Nulling the receiver prevents a second unregister attempt; an exception, such as
				// for a receiver that was never registered, is swallowed.
				volumeReceiver = null;
			} catch (Exception e) {
			}
		}
		
		// prefs2 is set only once onCreate gets past its early returns, so it also tells whether
		// the preference listener was registered.
		if (prefsListener != null && prefs2 != null) {
			try {
				TypedPrefs.unregister(prefsListener);
			} catch (Exception e) {
				Log.e("EqActivity", "", e);
			}
			prefsListener = null;
		}
		
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Both key down and key up re-read the stream volume; the event is still passed to the
		// superclass, so the key is not consumed here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			updateVolumeKnob();
			break;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			updateVolumeKnob();
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private void refreshAll() {
		refreshControls();
		refreshDhdButton();
		refreshVirtualizerButton();
		refreshLoudnessButton();
		refreshDolbyButton();
		refreshPlatformFxButton();

		// An activity for the sound-enhancer settings action is looked up on each full refresh; if
		// one exists the intent is kept and its panel shown. This method never hides the panel
		// again.
		Intent intent = new Intent("com.htc.HtcSoundEnhancerSetting.ShowSettingPage");
		List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
		if (!resolveInfo.isEmpty()) {
			htcSettingsIntent = intent;
			final View panel = findViewById(R.id.htc_panel);
			if (panel != null) {
				panel.setVisibility(View.VISIBLE);
				final View panelChild = findViewById(R.id.htc_panel_child);
				if (panelChild != null) {
					panelChild.setVisibility(View.VISIBLE);
				}
			}
		}

        syncButtonDrawables();
	}
	
	/**
	 * Rebuilds the band sliders from the current bands and reads every other control back from the
	 * equalizer and balance filter. Without a player, equalizer or balance filter nothing changes.
	 */
	private void refreshControls() {
        if (player == null) {
            return;
        }
		
		Equalizer eq = PlayerClient.getEqualizer();
		BalanceFilter balanceFilter = PlayerClient.getBalanceFilter();
		if (eq == null || balanceFilter == null) {
			return;
		}
		
		EqualizerBand bands[] = eq.getBands();
		int bandsSize = bands.length;

		boolean recreateKnobs;
        // Sliders are recreated from scratch when the band count less getBandOffset differs from
        // the number of sliders present; otherwise the existing sliders are reused in order.
        if (bands.length - Equalizer.getBandOffset() != knobsLayout.getChildCount()) {
            knobsLayout.removeAllViews();
            recreateKnobs = true;
        } else {
            recreateKnobs = false;
        }

        int usedIndex = 0;
        float levels[] = new float[bandsSize];
        // Unused bands get no slider. usedIndex counts sliders, so the k-th used band maps to the
        // k-th child, while each slider stores the band's own index for bandKnobListener; with
        // band 2 unused, band 3 gets slider 2 and index 3.
        for (int i = 0; i < bandsSize; i++) {
            EqualizerBand band = bands[i];
            if (!band.isUsed()) {
                continue;
            }
            LinearKnob child;
            if (recreateKnobs) {
                child = new LinearKnob(this, null);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight = 1;
                knobsLayout.addView(child, lp);
                child.setOnLinearKnobChangeListener(bandKnobListener);
            } else {
                child = (LinearKnob) knobsLayout.getChildAt(usedIndex);
            }
            child.setIndex(i);
            child.setText(band.getName());
            // Slider position uses the 6 dB scale when enabled, while levels always takes the
            // plain value, so the curve is built from values that ignore that preference.
            child.setValue(band.getValue(db6Enabled));

            levels[usedIndex] = band.getValue(false);

            usedIndex++;
        }
        // levels is sized for all bands but only its first usedIndex entries are filled, and that
        // count is passed with it to syncWithBands and applyCurve.
        bandGains = levels;
        syncWithBands(eq, usedIndex, balanceFilter);
        String presetName = eq.getPresetName();
        responseScroller.setPresetName(presetName);
        Equalizer.applyCurve(responseScroller, levels, usedIndex, eq, balanceFilter);
		
		gainKnob.setValue(eq.getPreamp() / 2);
		
		// The stereo link toggle shows the virtualizer state, and linkedToggle copies it.
		stereoLinkToggle.setChecked(eq.isVirtualizerEnabled());
		if (linkedToggle != null) {
			linkedToggle.setChecked(stereoLinkToggle.isChecked());
		}
		eqToggle.setChecked(eq.isEqualizerEnabled());
		eqAutoGainToggle.setChecked(eq.isLoudnessEnabled());
		
		// Bass and treble knobs show bands 0 and 1 as raw values, guarded for shorter band arrays.
		if (bands.length > 0) {
			bassKnob.setValue(bands[0].getRawValue());
		}
		
		if (bands.length > 1) {
			trebleKnob.setValue(bands[1].getRawValue());
		}

		effectKnob.setValue(eq.getEffectLevel() / 12.0f);
		
		if (balanceKnob != null) {
			balanceKnob.setValue((balanceFilter.getBalance() + 1) / 2);
		}
		
		if (balanceToggle != null) {
			balanceToggle.setChecked(balanceFilter.isBalanceEnabled());
		}
	}
	
	@Override
	public void onClick(View v) {
		// Every click is ignored while no player exists, including clicks that only launch other
		// screens.
		if (player == null) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.virtualizer_button:
			PresetSelector.setVirtualizer(virtualizerToggle.isChecked());
			refreshVirtualizerButton();
			refreshControls();
			break;
		// Captures the current track's uri and cursor id for onActivityResult, only when the
		// client is connected and the track yields a uri, then starts Sync in "at" mode while
		// holding the Sync class lock.
		case R.id.email_at: {
			if (player != null && player.isConnected()) {
				Track track = PlayerClient.getCurrentTrack();
				if (track != null) {
					trackUri = track.getFilesUri(this);
					if (trackUri != null) {
						trackId = track.getIdForCursor();
						synchronized (Sync.class) {
							Sync.setMode("at");
							Sync.start(this, 0);
						}
					}
				}
			}
			break;
		}
		case R.id.dhd_button:
			refreshDhdButton();
			// Request code 2 matches no check in onActivityResult, so its result only triggers
			// refreshAll there.
			startActivityForResult(new Intent(this, DhdEffectActivity.class), 2);
			refreshControls();
			break;
		case R.id.st_button:
		case R.id.linked_button:
		case R.id.eq_page_button:

			// The two link toggles mirror each other: the clicked one copies its state to the
			// other, then the virtualizer state is flipped rather than set from either toggle.
			if (linkedToggle != null) {
				if (v == stereoLinkToggle) {
					linkedToggle.setChecked(stereoLinkToggle.isChecked());
				} else {
					stereoLinkToggle.setChecked(linkedToggle.isChecked());
				}
			}
			applyVirtualizerSwitch();
			break;
		case R.id.button_eq_page:
			// The page buttons do not switch pages here; they start this screen through
			// createCocktailIntent with a page action, which handleIntent maps to a page when the
			// intent arrives.
			startActivity(createCocktailIntent().setAction("com.lanvobex.audioplayer.ACTION_SHOW_EQU"));
			break;
		case R.id.playlist_button:
			launchActivity(PlayListActivity.class);
			break;
		case R.id.equalizers_button2:
		case R.id.equalizers_button:
		case R.id.tools_button:
			showEqPresets();
			break;
		case R.id.email_i: {
			if (player != null && player.isConnected()) {
				Track track = PlayerClient.getCurrentTrack();
				if (track != null) {
					synchronized (Sync.class) {
						Sync.setMode("i");
						Sync.start(this, track.path, 0);
					}
				}
			}
			break;
		}
		case R.id.eq_autogain_button: {
			Equalizer eq = PlayerClient.getEqualizer();
			if (eq != null) {
				eq.setLoudnessEnabled(eqAutoGainToggle.isChecked());
			}
			refreshControls();
			break;
		}
		case R.id.balance_button: {
			BalanceFilter balanceFilter = PlayerClient.getBalanceFilter();
			if (balanceFilter != null) {
				balanceFilter.setBalanceEnabled(balanceToggle.isChecked());
			}
			refreshControls();
			break;
		}
		case R.id.reset_button:
		case R.id.reset_all_button: {
			Resources res = getResources();
			// Short click: the bands are reset with resetBands(false, false) only if the dialog is
			// confirmed, followed by a skinned message.
			createConfirmDialog(res.getString(R.string.message_reset_eq), 
					res.getString(R.string.tooltip_reset_all),
					res.getString(R.string.title_reset_eq),
					res.getString(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Equalizer eq = PlayerClient.getEqualizer();
							if (eq != null) {
								eq.resetBands(false, false);
								
								TypedArray a = obtainStyledAttributes(R.styleable.Skin);
								MessageHelper.show(a.getResourceId(62, 0), getString(R.string.equ_reset1), getString(R.string.equ_reset2), 1);
								a.recycle();
							}
						}
					}).show();
			
			refreshControls();
			break;
		}
		case R.id.save_button:
		case R.id.save_st_button: {
			// Opens the preset screen in save mode with request code 1, the value of
			// presetRequestCode, so its result reaches the track handling in onActivityResult.
			Intent intent = new Intent(this, EqPresetActivity.class);
			intent.putExtra("save_mode", true);
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.related_button:
			PlayListActivity.launchWithUri(this, RestQueries.rootUri);
			break;
		case R.id.loudness_button:
			PresetSelector.setLoudness(loudnessToggle.isChecked());
			refreshLoudnessButton();
			refreshControls();
			break;
		case R.id.eq_imageview:
		case R.id.on_off_button:
			applyEqualizerSwitch();
			break;
		case R.id.button_vol_page:
			startActivity(createCocktailIntent().setAction("com.lanvobex.audioplayer.ACTION_SHOW_VOL"));
			break;
		case R.id.htc_panel:
			if (htcSettingsIntent != null) {
				try {
					startActivity(htcSettingsIntent);
				} catch (Exception e) {
					Log.e("EqActivity", "", e);
				}
			}
			break;
		case R.id.dolby_button:
			// Indices 2 and 3 are the same ones refreshDolbyButton and refreshPlatformFxButton
			// read. The restart notice shows on every click here, while the platform notice below
			// shows only when enabling.
			PresetSelector.setEffectState(2, dolbyToggle.isChecked());
			refreshDolbyButton();
			refreshControls();
			
			MessageHelper.show(0,
					getString(R.string.equ_audio_effect_restart), getString(R.string.yes),
					MessageHelper.DEFAULT_TYPE);
			
			break;
		case R.id.platform_fx_button:
			PresetSelector.setEffectState(3, platformFxToggle.isChecked());
			refreshPlatformFxButton();
			refreshControls();
			if (platformFxToggle.isChecked()) {
				MessageHelper.show(0, getString(R.string.equ_audio_effect_manufacturer), getString(R.string.yes),
						MessageHelper.DEFAULT_TYPE);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	/**
	 * Direction is forward when moving to a higher page index, and asking for the shown page
	 * disables animation; page 0 to 1 slides forward, 1 to 0 slides back.
	 */
	private void setPage(int index, boolean animate) {
		boolean foward = index > currentPage;
		if (index == currentPage) {
			animate = false;
		}
		
		if (animate) {
			if (foward) {
				if (forwardInAnim == null) {
					forwardInAnim = AnimationUtils.loadAnimation(this, R.anim.half_slide_in_forward_left);
					forwardOutAnim = AnimationUtils.loadAnimation(this, R.anim.half_slide_out_forward_right);
				}
				
				viewAnimator.setInAnimation(forwardInAnim);
				viewAnimator.setOutAnimation(forwardOutAnim);
			} else {
				if (backInAnim == null) {
					backInAnim = AnimationUtils.loadAnimation(this, R.anim.half_slide_in_back_right);
					backOutAnim = AnimationUtils.loadAnimation(this, R.anim.half_slide_out_back_left);
				}
				
				viewAnimator.setInAnimation(backInAnim);
				viewAnimator.setOutAnimation(backOutAnim);
			}
		} else {
			viewAnimator.setInAnimation(null);
			viewAnimator.setOutAnimation(null);
		}
		
		currentPage = index;
		viewAnimator.setDisplayedChild(index);
		
		// A visible overlay is hidden and shown again 100 ms later, after the displayed child has
		// changed.
		if (overlayShown) {
			hideOverlay();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showOverlay();
				}
			}, 100);
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.reset_button:
		case R.id.reset_all_button: {
			// Full reset: balance centred and off, bands reset with both flags true, virtualizer,
			// equalizer and loudness turned on, and the effect selection set to "Original" when
			// EffectPrefs is available. Without an equalizer nothing is reset.
			Equalizer eq = PlayerClient.getEqualizer();
			if (eq != null) {
				BalanceFilter balanceFilter = PlayerClient.getBalanceFilter();
				if (balanceFilter != null) {
					balanceFilter.setBalance(0);
					balanceFilter.setBalanceEnabled(false);
				}
				eq.resetBands(true, true);
				eq.setVirtualizerEnabled(true);
				eq.setEqualizerEnabled(true);
				eq.setLoudnessEnabled(true);
				
				if (EffectPrefs.available) {
					EffectPrefs.setSelected(this, "Original", false);
					refreshDhdButton();
				}
				
				TypedArray a = obtainStyledAttributes(R.styleable.Skin);
				MessageHelper.show(a.getResourceId(62, 0), getString(R.string.equ_reset3), null, 1);
				a.recycle();
			}
			break;
		}
		case R.id.stereox_button:
			launchActivity(StereoXActivity.class);
			break;
		case R.id.dolby_button:
			PresetSelector.showEffectDialog(this, 2, 3);
			break;
		case R.id.platform_fx_button:
			PresetSelector.showEffectDialog(this, 3, 4);
			break;
		}
		
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		refreshAll();
		if (resultCode == RESULT_OK) {
			if (requestCode == presetRequestCode && trackUri != null) {
				String id = data.getStringExtra("id");
				
				long presetId;
				try {
					// A missing or non-numeric "id" extra makes parseLong throw; the error is
					// logged and nothing is moved.
					presetId = Long.parseLong(id);
				} catch (Exception e) {
					Log.e("EqActivity", "", e);
					return;
				}
				new MoveToPlaylistAction().execute(this, trackUri, presetId, new long[]{trackId}, null);
			}
		}
	}

	/**
	 * When EffectPrefs is unavailable the button keeps its layout visibility and state; otherwise
	 * it is shown and checked whenever some effect is selected.
	 */
	private void refreshDhdButton() {
		if (EffectPrefs.available) {
			dhdButton.setVisibility(View.VISIBLE);
			View container = findViewById(R.id.dhd_button_container);
			if (container != null) {
				container.setVisibility(View.VISIBLE);
			}
			dhdButton.setChecked(EffectPrefs.getSelected() != null);
		}
	}
	
	/**
	 * State 0 leaves the toggle as the layout declared it; any other state shows toggle and
	 * container, checked only for state 1, so state 2 shows it unchecked.
	 */
	private void refreshToggle(int index, ToggleButton toggle, int containerId) {
		int state = PresetSelector.getEffectState(index);
		
		if (state != 0) {
			toggle.setVisibility(View.VISIBLE);
			View container = findViewById(containerId);
			if (container != null) {
				container.setVisibility(View.VISIBLE);
			}
			
			toggle.setChecked(state == 1);
		}
	}
	
	private void refreshVirtualizerButton() {
		refreshToggle(0, virtualizerToggle, R.id.virtualizer_button_container);
	}

	private void refreshDolbyButton() {
		if (dolbyToggle != null) {
			refreshToggle(2, dolbyToggle, R.id.dolby_button_container);
		}
	}
	
	private void refreshPlatformFxButton() {
		if (platformFxToggle != null) {
			// When platform effects are not allowed the toggle and its container are removed from
			// layout, whatever the stored state.
			if (TypedPrefs.allow_platform_fx) {
				refreshToggle(3, platformFxToggle, R.id.platform_fx_button_container);
			} else {
				platformFxToggle.setVisibility(View.GONE);
				View container = findViewById(R.id.platform_fx_button_container);
				if (container != null) {
					container.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Refreshed only when EffectPrefs is unavailable, the opposite condition to refreshDhdButton.
	 */
	private void refreshLoudnessButton() {
		if (!EffectPrefs.available) {
			refreshToggle(1, loudnessToggle, R.id.loudness_button_container);
		}
	}

	@Override
	protected final void applyVirtualizerSwitch() {
		Equalizer eq = PlayerClient.getEqualizer();
		if (eq != null) {
			eq.setVirtualizerEnabled(!eq.isVirtualizerEnabled());
		}
	}
	
	@Override
	protected final void applyEqualizerSwitch() {
		Equalizer eq = PlayerClient.getEqualizer();
		if (eq != null) {
			eq.setEqualizerEnabled(!eq.isEqualizerEnabled());
		}
	}
	
	/**
	 * Knob position is current over maximum music stream volume, so 6 of 15 gives 0.4.
	 */
	private void updateVolumeKnob() {
		if (volumeKnob != null) {
			float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			float fraction = current / max;
			
			volumeKnob.setValue(fraction);
		}
	}
	
	private void setVolumeFraction(float fractionVolume) {
		float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// Inverse of updateVolumeKnob, rounded to a whole step: 0.43 of 15 gives 6.45, set as 6.
		// Flags 0 requests no system volume panel.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max  * fractionVolume), 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		
		// The route picker is attached on API 16 and up in action bar mode unless the router is
		// disabled; otherwise the item is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && actionBarMode && !TypedPrefs.disable_media_router) {
			MenuItem item = menu.findItem(R.id.media_route_menu_item);
			MediaRouteActionProvider mediaRouteActionProvider = new MediaRouteActionProvider(this);
			item.setActionProvider(mediaRouteActionProvider);
			mediaRouteActionProvider.setRouteTypes(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
		} else {
			menu.findItem(R.id.media_route_menu_item).setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false without a player keeps the options menu from being shown.
		if (player == null) {
			return false;
		}
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items still pass to super.onOptionsItemSelected, whose result is returned.
		switch (item.getItemId()) {
		case R.id.options: {
			launchActivity(SettingsActivity.class);
			break;
		}
		case R.id.ab_show_overlay: {
			if (!overlayShown) {
				showOverlay();
			} else {
				hideOverlay();
			}
			break;
		}
		case R.id.playlist_button:
			launchActivity(PlayListActivity.class);
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected final void inflateOverlayLayout() {
		Resources res = getResources();
		
		// Attaches tooltips to seven views before createOverlayPanel builds the panel.
		setupTooltip(findViewById(R.id.effect_knob), res.getString(R.string.tooltip_reset), null, 190, 50, true, false);
		setupTooltip(findViewById(R.id.knobs_scroller), res.getString(R.string.tooltip_frequency_response_scroller1), res.getString(R.string.tooltip_frequency_response_scroller2), 260, 75, true, false);
		setupTooltip(findViewById(R.id.frequency_response), res.getString(R.string.tooltip_frequency_response), null, 190, 60, false, false);
		setupTooltip(findViewById(R.id.equalizers_button), res.getString(R.string.tooltip_select_bands), null, 95, 70, false, false);
		setupTooltip(findViewById(R.id.save_button), res.getString(R.string.tooltip_presets), null, 120, 35, false, true);
		setupTooltip(findViewById(R.id.reset_button), res.getString(R.string.tooltip_reset_all), null, 90, 70, false, false);
		setupTooltip(findViewById(R.id.eq_autogain_button), res.getString(R.string.tooltip_autogain_button), null, 95, 90, false, false);
		createOverlayPanel();
	}
	
	@Override
	public void onBackPressed() {
		// Back closes a visible overlay first; otherwise it is handled by the superclass.
		if (overlayShown) {
			hideOverlay();
		} else {
			super.onBackPressed();
		}
	}
}

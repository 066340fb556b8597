/*
 * Runs a music-control screen shown over the keyguard, with a clock and date, album art, a rating
 * bar, playback decks and a slide-to-unlock thumb. onCreate can finish at once (a recent player
 * action, lock screen disabled while unlocked, or a call in progress); otherwise it builds the
 * window and views and connects a PlayerClient. Player callbacks are turned into handler messages
 * unless the activity is paused, and the handler passes them to the decks, the art views and the
 * rating bar. Album art is double-buffered between two image views, with a delayed default-art
 * message as the fallback. Broadcast receivers, a call-state listener and the unlock slide all end
 * in finish().
 */
package com.lanvobex.audioplayer;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import unnamed.Track;
import com.lanvobex.audioplayer.gui.widget.FadeAnimator;
import com.lanvobex.audioplayer.player.PlayerClient;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.provider.TrackContract;
import com.lanvobex.audioplayer.widget.ActivityThemer;
import com.lanvobex.audioplayer.widget.AlbumArtFlipper;
import com.lanvobex.audioplayer.widget.Deck;
import com.lanvobex.audioplayer.widget.DeckListener;
import com.lanvobex.audioplayer.widget.DeckNowPlaying;
import com.lanvobex.audioplayer.widget.DeckTrackProgress;
import com.lanvobex.audioplayer.widget.gl.PageAdapter;

import java.util.Date;

public class LockScreenActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener, RatingBar.OnRatingBarChangeListener, PageAdapter.ArtLoadListener {
	/**
	 * onCreate reads index 0 as the layout resource and index 1 as the theme style, so the order
	 * of these entries matters.
	 */
	private static final int[] THEME_ATTRS = new int[]{
			R.attr.lockTheme,
			R.attr.lockThemeKeepDefault
	};

	@Override
	public Resources getResources(){
		return getApplicationContext().getResources();
	}

	/**
	 * Connection to the playback service, created by initPlayer and cleared in onDestroy;
	 * gestures, ratings and art callbacks check it for null before use.
	 */
	private PlayerClient player;

	private GestureDetector gestureDetector;

	/**
	 * Decks that receive each playback event the handler dispatches; it stays null when onCreate
	 * exits early, which is why every fan-out checks it.
	 */
	private DeckListener[] decks;

	/**
	 * Rewrites the date line on each minute tick, clock change or time zone change; registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			updateClock();
		}
	};

	/**
	 * Created on the first direct unlock only, so repeated unlock attempts register it at most
	 * once; it finishes the activity once the user is through the keyguard.
	 */
	private BroadcastReceiver userPresentReceiver;

	private TextView dateView;

	private String dateFormat;

	/**
	 * True between onPause and onResume; most player callbacks drop their UI messages while it is
	 * set.
	 */
	private boolean paused;

	private ImageView coverOne;
	private ImageView coverTwo;
	private AlbumArtFlipper artSwitcher;
	// true when primaryArt holds the currently shown art, false when secondaryArt does
	private boolean flipState;

	private KeyguardManager keyguardManager;
	private PowerManager powerManager;

	/**
	 * Taken from the direct_unlock preference: when true, unlocking also asks the system to
	 * dismiss the keyguard, and the action label reads unlock instead of enter passcode.
	 */
	private boolean directUnlock;

	private RatingBar ratingBar;
	private Uri ratingUri;
	/**
	 * Time of the last close-system-dialogs broadcast without extras; onStart finishes the screen
	 * if this is under 10 seconds old.
	 */
	private long lastDialogTime;

	/**
	 * Order matters here: the theme is set before super.onCreate, window features before the
	 * content layout, and the player is connected only after the views it updates exist; any
	 * RuntimeException goes to handleError instead of crashing.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		try {
			final TypedArray a = Application.getInstance().getTheme().obtainStyledAttributes(THEME_ATTRS);
			int theme = a.getResourceId(1, 0);
			// A zero resource id means the theme attribute did not resolve, so the white lock
			// style is used, the same as when the preference forces the default.
			if(TypedPrefs.lock_keep_default_theme || theme==0){
				Log.e("LockScreenActivity", "failed to get lock screen theme");
				theme = R.style.LockScreen_White;
			}
			setTheme(theme);
			int layout = a.getResourceId(0, R.layout.lock_screen);
			// Both attributes are read before recycling, since the TypedArray can't be used
			// afterwards.
			a.recycle();

			super.onCreate(savedInstanceState);

			if (Build.VERSION.SDK_INT >= 11) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}

			final PlayerService svc = PlayerService.getInstance();
			// A user action on the service within the last 10 seconds closes this screen at once,
			// e.g. 4000 ms ago finishes, 12000 ms ago continues.
			if(svc != null && System.currentTimeMillis() - svc.getLastActionTime() < 10 * 1000 /* 10seconds */) {
				finish();
				return;
			}

			// Of these actions, the two alarm ones finish the activity and close-system-dialogs
			// stamps lastDialogTime (see systemReceiver); onDestroy swallows the unregister error
			// when the exit above skipped this registration.
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.htc.intent.action.next_alarm");
			myIntentFilter.addAction("com.htc.intent.action.alarm_time");
			myIntentFilter.addAction("android.intent.action.NOTIFICATION_REMOVE");
			myIntentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			registerReceiver(systemReceiver, myIntentFilter);

			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

			try{
				// Errors from the keyguard or power services are only logged, and setup carries on
				// as if the check had passed.
				if(!TypedPrefs.enable_lock_screen && !keyguardManager.inKeyguardRestrictedInputMode() && powerManager.isScreenOn()){ // sanity #1: screen is unlocked
					finish();
					return;
				}
			}catch(Exception e){
				Log.e("LockScreenActivity", "", e);
			}

			switch(telephonyManager.getCallState()){ // sanity #2: we're in a phone call
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				finish();
				return;
			}

			// Kept in a field so onDestroy can stop it with LISTEN_NONE; after this point a call
			// that starts later still finishes the screen.
			callStateListener = new CallStateListener();
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

			ActivityThemer.apply(this);
			SharedPreferences p = ((Application)getApplication()).getPrefs();
			Window w = getWindow();
			// Window features must be requested before setContentLayout adds content, otherwise
			// Android throws.
			w.requestFeature(Window.FEATURE_NO_TITLE);

			// SHOW_WHEN_LOCKED places the window above the keyguard; together with the transparent
			// background set below, SHOW_WALLPAPER and DIM_BEHIND show a dimmed wallpaper behind
			// the controls.
			w.addFlags(
					WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DIM_BEHIND
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
			);

			if(!TypedPrefs.ls_enable_land){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			w.setBackgroundDrawableResource(android.R.color.transparent);

			directUnlock = p.getBoolean("direct_unlock", false);

			if(TypedPrefs.fullscreen_unlock){
				w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			WindowManager.LayoutParams wlp = w.getAttributes();
			// The preference is a percentage, so 40 becomes a dim amount of 0.4.
			wlp.dimAmount = TypedPrefs.lock_screen_dim / 100f;

			setContentLayout(layout);
			dateView = (TextView)findViewById(R.id.clock_date);
			dateFormat = getString(R.string.ui_lock_date_format);

			mainDeck = (Deck)findViewById(R.id.main_deck);
			final DeckNowPlaying nowplaying = (DeckNowPlaying)findViewById(R.id.deck_now_playing);
			final DeckTrackProgress progress = (DeckTrackProgress)findViewById(R.id.deck_track_progress);

			artContainer = (FrameLayout)findViewById(R.id.art_container);
			primaryArt = (ImageView)findViewById(R.id.primary_art);
			secondaryArt = (ImageView)findViewById(R.id.secondary_art);
			defaultArt = (ImageView)findViewById(R.id.default_art);

			// Hiding the container here is not enough on its own; loadTrackArt and
			// onAlbumArtLoaded check the same preference and skip all art work when it is off.
			if(TypedPrefs.lock_show_aa){
				artContainer.setVisibility(View.VISIBLE);
			}else{
				artContainer.setVisibility(View.GONE);
			}

			// The handler and the lifecycle methods call these three decks in this order for every
			// event.
			this.decks = new DeckListener[]{mainDeck, nowplaying, progress};

			IntentFilter timeTickFilter = new IntentFilter();
			timeTickFilter.addAction("android.intent.action.TIME_TICK");
			timeTickFilter.addAction("android.intent.action.TIME_SET");
			timeTickFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
			registerReceiver(timeTickReceiver, timeTickFilter);

			ratingBar = (RatingBar)findViewById(R.id.rating_bar);
			ratingBar.setOnRatingBarChangeListener(this);

			findViewById(R.id.buttons).setVisibility(
					TypedPrefs.lock_show_shuffle_repeat ? View.VISIBLE : View.GONE);

			progress.setVisibility(
					TypedPrefs.lock_show_seekbar ? View.VISIBLE : View.GONE);

			// Connects the client; its connected callback arrives as M_PLAYER_CONNECTED and
			// attaches the player to the decks and the art switcher.
			initPlayer();

			final TextView action_mode = (TextView)findViewById(R.id.action_mode);
			action_mode.setText(directUnlock ? R.string.unlock : R.string.enter_passcode);

			coverOne = (ImageView)findViewById(R.id.cover_one);
			coverTwo = (ImageView)findViewById(R.id.cover_two);
			artSwitcher = new AlbumArtFlipper(this, coverOne, coverTwo);

			gestureDetector = new GestureDetector(this, gestureListener);
			// Only onDown and onScroll of gestureListener are overridden; long-press detection is
			// switched off.
			gestureDetector.setIsLongpressEnabled(false);

			final View clock = findViewById(R.id.clock);
			// Touches on the art and the clock take the gesture branch of onTouch, while the slide
			// thumb takes the slide branch.
			artContainer.setOnTouchListener(this);
			clock.setOnTouchListener(this);

			final View unlockSlide = findViewById(R.id.unlock_slide);
			unlockSlide.setOnClickListener(this);
			unlockSlide.setOnTouchListener(this);
			unlockSlide.requestFocus();
			slideThumb = unlockSlide;

			if(TypedPrefs.lock_show_clock){
				clock.setVisibility(View.VISIBLE);
				// With art shown the clock wraps its content beside it; without art it spans the
				// full width and the time text is set to the larger lock_time_full size in pixels.
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)clock.getLayoutParams();
				if(TypedPrefs.lock_show_aa){
					lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}else{
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					// --------------------------------------------------fix text size-------------------------------------------------
					final TextView textView = (TextView)clock.findViewById(R.id.clock_time);
					if(textView != null){
						textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.lock_time_full));
					}
					// ------------------------------------------------End fix text size-----------------------------------------------
				}

				// Fills in the date at once rather than waiting up to a minute for the first time
				// tick.
				updateClock();
			}
		}catch(RuntimeException e){
			handleError(e, true); // don't crash
		}
	}

	/**
	 * Called after a completed slide or, with sliding off, a tap on the thumb; without direct
	 * unlock it only finishes, leaving the system keyguard in place.
	 */
	final void unlockAndFinish(){
		if(directUnlock){
			sendBroadcast(new Intent("com.htc.intent.lockscreen.StopAlarmRinging").putExtra("alarm_action", "dismiss"));
			// ACTION_USER_PRESENT arrives once the user is past the keyguard, and this receiver
			// then finishes the screen.
			if(userPresentReceiver == null){
				IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
				userPresentReceiver = new BroadcastReceiver() {
					@Override public void onReceive(Context context, Intent intent){
						finish();
					}
				};
				registerReceiver(userPresentReceiver, filter);
			}

			// Asks the system to dismiss the keyguard; the delayed runnable finishes the screen
			// anyway after 500 ms on fast devices or 1000 ms otherwise, in case user-present never
			// arrives.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!isFinishing()) finish();
				}
			}, Application.fastDevice ? 500 : 1000);
		}else if(!isFinishing()){
			finish();
		}
	}

	private CallStateListener callStateListener;

	private void initPlayer(){
		// A previous client is disconnected first so that only one connection delivers callbacks
		// to playerListener.
		if(player != null){
			Log.e("LockScreenActivity", "initPlayerAPI mPlayer != null");
			player.disconnect();
		}
		player = new PlayerClient(this, playerListener);
		player.connect();
	}

	/**
	 * Runs on the thread that created the activity, so every deck, art and rating update from
	 * player callbacks ends up on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override public void handleMessage(Message msg) {
			switch(msg.what) {
			case M_PLAYER_CONNECTED:
				if(player != null){
					if(decks != null) for(DeckListener d : decks){
						d.setPlayer(player);
					}
					artSwitcher.player = player;
					updateProgress();
					updateRating(PlayerClient.getCurrentTrack());
					removeMessages(M_NEW_TRACK);
					// The art load is delayed 250 ms and any pending M_NEW_TRACK is removed first,
					// so quick reconnects cause a single load.
					sendMessageDelayed(obtainMessage(M_NEW_TRACK, PlayerClient.getCurrentTrack()), 250);
				}
				break;
			case M_TRACK_CHANGED:
				if(decks != null){
					final Track t = (Track) msg.obj;
					for(DeckListener d : decks) d.onTrackChanged(t);
					// After the decks, loads art and rating for the new track.
					onTrackChanged(t);
				}
				break;
			case M_PAUSE_CHANGED:
				if(decks != null){
					// arg1 and arg2 carry the playing and force flags encoded as 1 or 0 by
					// onPauseChanged.
					for(DeckListener d : decks) d.onPauseChanged(msg.arg1 == 1, msg.arg2 == 1);
				}
				break;
			case M_TRACK_UPDATED:
				if(decks != null){
					final Track t = (Track) msg.obj;
					for(DeckListener d : decks) d.onTrackUpdated(t);
				}
				break;
			case M_STOP:
				if(decks != null) for(DeckListener d : decks) d.onPlaybackStopped();
				break;
			case M_REFRESH:
				if(decks != null) for(DeckListener d : decks) d.refresh();
				break;
			case M_NEW_TRACK:
				loadTrackArt((Track)msg.obj);
				break;
			case M_ALBUM_ART_LOADED:
				AlbumArtMessage albumArt = (AlbumArtMessage)msg.obj;
				showAlbumArt(albumArt.bitmap, albumArt.albumArtSource, albumArt.width, albumArt.height);
				break;
			case M_SHOW_DEFAULT_ART: {
				// flipState true means primaryArt holds the shown art; fades run only with the
				// screen on, but the visibility changes happen either way.
				final ImageView currentImg = flipState ? primaryArt : secondaryArt;
				if(currentImg.getVisibility() == View.VISIBLE){
					currentImg.setVisibility(View.INVISIBLE);
					if(powerManager.isScreenOn()){
						currentImg.startAnimation(getFadeOutAnimation());
					}
				}
				if(defaultArt.getVisibility() != View.VISIBLE){
					defaultArt.setVisibility(View.VISIBLE);
					if(powerManager.isScreenOn()){
						defaultArt.startAnimation(getFadeInAnimation());
					}
				}
				break;
			}
			}
		}
	};

	/**
	 * Message codes for handler; only their distinctness matters.
	 */
	private static final int M_NEW_TRACK = 3;
	private static final int M_ALBUM_ART_LOADED = 1;
	private static final int M_SHOW_DEFAULT_ART = 2; // show default art after a delay, this gives a chance to receive updated AlbumArt
	private static final int M_PLAYER_CONNECTED = 10;
	private static final int M_TRACK_CHANGED = 11;
	private static final int M_PAUSE_CHANGED = 12;
	private static final int M_TRACK_UPDATED = 13;
	private static final int M_STOP = 14;
	private static final int M_REFRESH = 15;

	@Override protected void onPause() {
		this.paused = true;

		// Makes the close transition a fade in and fade out.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		if(decks != null) for(DeckListener d : decks) d.onActivityPause();
		super.onPause();
	}

	private boolean gesturesState;

	@Override protected void onResume() {
		super.onResume();
		this.paused = false;

		// A live client is re-attached to each deck, and art and rating are refreshed for the
		// current track, since callbacks were dropped while paused.
		if(!isFinishing()){
			if(player == null){
				initPlayer();
			}else if(decks != null){
				for(DeckListener d : decks){
					d.setPlayer(player);
					d.onActivityResume();
				}
				onTrackChanged(PlayerClient.getCurrentTrack());
			}
		}
	}

	private void onTrackChanged(Track t){
		loadTrackArt(t);
		updateRating(t);
	}

	@Override protected void onStart() {
		super.onStart();

		// A close-system-dialogs broadcast in the last 10 seconds makes the screen close as soon
		// as it starts, e.g. 3 s old finishes, 11 s old stays.
		if(System.currentTimeMillis() - lastDialogTime < 10000 /* 10 seconds */) {
			if(!isFinishing()){
				finish();
			}
		}
	}

	@Override protected void onStop() {
		// Removes pending art and default-art messages, the 300 ms button-press resets and the
		// delayed finish posted by unlockAndFinish.
		handler.removeCallbacksAndMessages(null);
		// With the lock screen disabled and the screen on, going into the background ends the
		// activity instead of leaving it stopped.
		if(!TypedPrefs.enable_lock_screen && powerManager != null && powerManager.isScreenOn() && !isFinishing()){
			finish();
		}
		super.onStop();
	}

	@Override protected void onDestroy() {
		// Every step tolerates an early exit from onCreate: decks may be null, the listener may be
		// null and the receivers may be unregistered, so the calls are null-checked or their
		// exceptions are swallowed.
		this.handler.removeCallbacksAndMessages(null);
		if(decks != null) {
			for(DeckListener d : decks){
				d.onActivityDestroy();
			}
		}

		if(artSwitcher != null){
			artSwitcher.release();
			artSwitcher = null;
		}

		if(player != null){
			player.disconnect();
			player = null;
		}

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		try{
			tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		}catch(Exception e){
			Log.e("LockScreenActivity", "", e);
		}

		if(null!=userPresentReceiver){
			try{
				unregisterReceiver(userPresentReceiver);
			}catch(Exception e){
				// We don't care about exceptions on exit, so just clear it
			}
			userPresentReceiver=null;
		}

		try{
			unregisterReceiver(timeTickReceiver);
		}catch(Exception e){
			// We don't care about exceptions on exit
		}

		try{
			unregisterReceiver(systemReceiver);
		}catch(Exception e){
			// We don't care about exceptions on exit
		}

		super.onDestroy();
	}

	protected final void updateRating(Track t){
		if(t != null){
			// A null track hides the bar with INVISIBLE, keeping its layout space; otherwise it
			// shows the track's stored rating.
			ratingBar.setVisibility(View.VISIBLE);
			ratingBar.setRating(t.rating);
		}else{
			ratingBar.setVisibility(View.INVISIBLE);
		}
	}

	protected final void updateProgress() {
		// Needs a non-null player; the position and duration go straight to the art switcher,
		// which shows the progress.
		int pos = player.getPosition();
		int dur = player.getDuration();
		artSwitcher.setProgress(pos, dur);
	}

	private final class CallStateListener extends
			PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// No further finish() is needed once the activity is already finishing.
			if(isFinishing()){
				return;
			}

			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
			case TelephonyManager.CALL_STATE_OFFHOOK:
				finish();
				break;
			default:
				break;
			}
		}
	}

	private void updateClock() {
		// Formats the current time with the resource pattern; it relies on dateView, which is set
		// before the time receiver is registered.
		dateView.setText(DateFormat.format(dateFormat, new Date()));
	}

	private Deck mainDeck;

	/**
	 * Slide state: slideStartX is the raw X at touch-down, the widths are measured at each
	 * touch-down, and slideDone blocks new slides while the spring-back animation runs.
	 */
	private View slideThumb;
	private boolean sliding;
	private float slideStartX;
	private int slideWidth;
	private int thumbWidth;
	private boolean slideDone;
	private UnlockSlideAnimator unlockAnimator;

	private GestureDetector.SimpleOnGestureListener gestureListener
			= new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(final MotionEvent e) {
			// With either gesture preference on, the gesture is armed and the slop is set, e.g.
			// density 2.0 gives 110 pixels; returning true makes the detector report the following
			// scrolls.
			if(TypedPrefs.lock_gestures || TypedPrefs.lock_list_gestures){
				gesturesState = false;
				touchSlop = 55 * Application.density; // min movement
				return true;
			}else{
				gesturesState = true;
			}
			return false;
		}

		private float touchSlop;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			boolean ret = false;
			// gesturesState true means the gesture is spent or disabled, so each swipe fires at
			// most one action.
			if(!gesturesState && player != null) {
				// Distances are measured from the down event, not from the last scroll step, so
				// the slop is the total finger travel.
				float dX = e2.getX() - e1.getX();
				float dY = e2.getY() - e1.getY();
				// Horizontal checks come first, so a diagonal swipe past the slop on both axes
				// counts as prev or next; right swipes go back, left swipes go forward.
				if (dX > touchSlop && TypedPrefs.lock_gestures) {
					// prev
					final View pn = mainDeck.findViewById(R.id.playback_prev);
					if(pn != null) {
						// The matching deck button is highlighted for 300 ms as feedback for the
						// swipe.
						pn.setPressed(true);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pn.setPressed(false);
							}
						}, 300);
					}

					player.prev(false, true, false);
					ret = true;
					gesturesState = ret;
				} else if (dX < -touchSlop && TypedPrefs.lock_gestures) {
					// next
					final View pv = mainDeck.findViewById(R.id.playback_next);
					if(pv != null) {
						pv.setPressed(true);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pv.setPressed(false);
							}
						}, 300);
					}

					player.next(false);
					ret = true;
					gesturesState = ret;
				} else if (dY > touchSlop && TypedPrefs.lock_list_gestures) {
					// next album
					final View pn = mainDeck.findViewById(R.id.next_album);
					if(pn != null) {
						pn.setPressed(true);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pn.setPressed(false);
							}
						}, 300);
					}

					player.nextAlbum();
					ret = true;
					gesturesState = ret;
				} else if (dY < -touchSlop && TypedPrefs.lock_list_gestures) {
					// prev album
					final View pn = mainDeck.findViewById(R.id.prev_album);
					if(pn != null) {
						pn.setPressed(true);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pn.setPressed(false);
							}
						}, 300);
					}

					player.prevAlbum();
					ret = true;
					gesturesState = ret;
				}
			}
			return ret;
		}
	};

	@Override public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.unlock_slide:
			// With sliding turned off this returns false, so the tap reaches onClick, which
			// unlocks directly.
			if(TypedPrefs.unlock_slide && !slideDone){
				final FrameLayout parent = (FrameLayout)v.getParent();

				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					if(!sliding){
						parent.setBackgroundResource(R.drawable.unlock_slide_bg);

						final View textView = parent.findViewById(R.id.slide_text);
						{
							final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
							textView.setAnimation(anim);
							textView.setVisibility(View.VISIBLE);
						}

						final View dotView = parent.findViewById(R.id.progress_dot);
						{
							final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
							dotView.setAnimation(anim);
							dotView.setVisibility(View.VISIBLE);
						}

						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
							// Alphas are reset to full because an earlier move may have faded them
							// out.
							textView.setAlpha(1f);
							dotView.setAlpha(1f);
						}

						slideWidth = ((FrameLayout)v.getParent()).getWidth();
						thumbWidth = slideThumb.getWidth();
						// Keeps the parent from taking the gesture mid-slide so MOVE and UP keep
						// reaching the thumb.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						v.setPressed(true);
						sliding = true;
						slideStartX = event.getRawX();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if(sliding){
						final float dx = event.getRawX() - slideStartX;
						int newLeftMargin = (int)(dx + 0.5f);
						// The thumb starts centred and may travel half the spare width either way,
						// e.g. a 600 px track and 120 px thumb give 240 px.
						final int travelLen = (slideWidth - thumbWidth) / 2;
						View textView = null;
						View dotView = null;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
							textView = parent.findViewById(R.id.slide_text);
							dotView = parent.findViewById(R.id.progress_dot);
						}
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// Text and dot fade linearly with distance in either direction, e.g. a
							// 120 px move on a 240 px travel gives alpha 0.5.
							final float alpha = 1 - Math.abs(newLeftMargin / (float)travelLen);
							textView.setAlpha(alpha);
							dotView.setAlpha(alpha);
						}
						// Reaching either end clamps the thumb and unlocks; unlockAndFinish is
						// posted so it runs after this touch event has been handled.
						if(newLeftMargin <= -travelLen){
							newLeftMargin = -travelLen;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
								textView.setAlpha(0);
								dotView.setAlpha(0);
							}
							sliding = false;
							slideThumb.postDelayed(new Runnable() {
								@Override public void run() {
									unlockAndFinish();
								}
							}, 5);
						}else if(newLeftMargin >= travelLen){
							newLeftMargin = travelLen;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
								textView.setAlpha(0);
								dotView.setAlpha(0);
							}
							sliding = false;
							slideThumb.postDelayed(new Runnable() {
								@Override public void run() {
									unlockAndFinish();
								}
							}, 5);
						}
						final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) slideThumb.getLayoutParams();
						flp.leftMargin = newLeftMargin;
						slideThumb.requestLayout();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Only a release before either end springs back; after an unlock sliding is
					// already false and the thumb stays at the end.
					if(sliding){
						parent.setBackgroundDrawable(null);
						v.setPressed(false);
						sliding = false;
						if(unlockAnimator == null){
							unlockAnimator = new UnlockSlideAnimator(slideThumb);
						}
						{
							final View textView = parent.findViewById(R.id.slide_text);
							final Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
							textView.setAnimation(anim);
							textView.setVisibility(View.INVISIBLE);
						}
						{
							final View dotView = parent.findViewById(R.id.progress_dot);
							final Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.fade_out);
							dotView.setAnimation(anim2);
							dotView.setVisibility(View.INVISIBLE);
						}
						final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) slideThumb.getLayoutParams();
						unlockAnimator.startMargin = flp.leftMargin;
						unlockAnimator.start(100, false, android.R.anim.decelerate_interpolator);
						// Blocks new slides until UnlockSlideAnimator.onAnimationEnd clears the
						// flag.
						slideDone = true;
					}
					break;
				}
				return true;
			}
			return false;
		default:
			if (TypedPrefs.lock_gestures || TypedPrefs.lock_list_gestures) {
				return gestureDetector.onTouchEvent(event);
			} else {
				return false;
			}
		}
	}

	/**
	 * Moves the slide thumb's left margin back towards centre; startMargin is set to the release
	 * position before each start.
	 */
	private class UnlockSlideAnimator extends FadeAnimator {
		public UnlockSlideAnimator(View v) {
			super(v, false);
		}

		public float startMargin;
		@Override protected void onAnimationStep(boolean horizontal, float frac) {
			final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) slideThumb.getLayoutParams();
			// The margin is startMargin scaled by frac, e.g. a 180 px release at frac 0.5 gives 90
			// px and frac 0 returns the thumb to centre.
			flp.leftMargin = (int)(startMargin * frac + 0.5f);
			slideThumb.requestLayout();
		}

		@Override
		protected void onAnimationEnd(boolean cancelled) {
			super.onAnimationEnd(cancelled);
			slideDone = false;
		}
	}

	protected final void loadTrackArt(Track t){
		// The identity check against the current track drops loads for stale tracks.
		if(TypedPrefs.lock_show_aa && t == PlayerClient.getCurrentTrack()){
			handler.removeMessages(M_SHOW_DEFAULT_ART);
			handler.removeMessages(M_ALBUM_ART_LOADED);
			// Default art is shown after 300 ms on fast devices or 1000 ms otherwise, unless art
			// arrives first and cancels this message.
			handler.sendEmptyMessageDelayed(M_SHOW_DEFAULT_ART, Application.fastDevice ? 300 : 1000);

			if(t != null){
				// A resolved track with a null bitmap shows nothing new, so the default art
				// appears when the timer fires.
				if(t.albumArtResolved){
					if(t.bitmapAlbumArt != null){
						showAlbumArt(t.bitmapAlbumArt, t.albumArtSource, t.aaCachedW, t.aaCachedH);
					}
				}else{
					// Loads asynchronously; the result comes back through onAlbumArtLoaded with
					// this activity as listener.
					PlayerClient.getArtLoader().loadArt(t.position, t.npSerial, this, null, true);
				}
			}
		}
	}

	/**
	 * Results are checked, then posted to the handler rather than shown here; any earlier pending
	 * art message is dropped so only the latest result is shown.
	 */
	@Override public final void onAlbumArtLoaded(final Bitmap bmp, float w, float h, int pos, int npSerial, String albumArtSource, long fileId) {
		if(isFinishing() || !TypedPrefs.lock_show_aa){
			return;
		}

		handler.removeMessages(M_ALBUM_ART_LOADED);

		// sanity: track has changed while we were loading, don't show artwork
		if(player == null){
			return;
		}
		Track t = PlayerClient.getCurrentTrack();
		// The position reported by the loader must match the current track's, otherwise the art
		// belongs to a different track.
		if(t == null || t.position != pos || bmp == null){
			return;
		}

		handler.removeMessages(M_SHOW_DEFAULT_ART);
		AlbumArtMessage msg = new AlbumArtMessage();
		msg.bitmap = bmp;
		msg.width = w;
		msg.height = h;
		msg.albumArtSource = albumArtSource;

		handler.obtainMessage(M_ALBUM_ART_LOADED, msg).sendToTarget();
	}

	/**
	 * Bundles the bitmap, source and size into one Message obj for M_ALBUM_ART_LOADED.
	 */
	static final class AlbumArtMessage {
		Bitmap bitmap;
		String albumArtSource;
		float width;
		float height;
	}

	private void showAlbumArt(Bitmap bmp, String albumArtSource, float w, float h) {
		// A recycled bitmap is swapped for null, so the new view shows nothing rather than drawing
		// a recycled bitmap.
		if(bmp.isRecycled()){
			bmp = null;
		}

		handler.removeMessages(M_SHOW_DEFAULT_ART);
		handler.removeMessages(M_ALBUM_ART_LOADED);

		// The view not on screen receives the new art, while secondaryView is the one currently
		// shown.
		final ImageView mainView = flipState ? secondaryArt : primaryArt;
		final ImageView secondaryView = !flipState ? secondaryArt : primaryArt;

		// Same art is already shown
		if(secondaryView.isShown() && secondaryView.getWidth() > 0
		   && defaultArt.getVisibility() != View.VISIBLE
		   && TextUtils.equals((String)secondaryView.getTag(), albumArtSource)) {
			return;
		}

		// After the flip, flipState points at mainView as the shown image, matching the rule
		// M_SHOW_DEFAULT_ART uses.
		flipState = !flipState;

		int artHeight = artContainer.getHeight()
				- artContainer.getPaddingBottom() - artContainer.getPaddingTop();
		int artWidth = artContainer.getWidth()
				- artContainer.getPaddingLeft() - artContainer.getPaddingRight();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mainView.getLayoutParams();
		// Fits inside the padded container and keeps the aspect ratio, e.g. a 400x300 area with a
		// 500x500 bitmap: ratio 1.0, width 400 gives height 400, above 300, so the view becomes
		// 300x300.
		float bitmapRatio = h / w;
		lp.width = artWidth;
		lp.height = (int)(lp.width * bitmapRatio);
		if (lp.height > artHeight) {
			lp.height = artHeight;
			lp.width = (int)(lp.height / bitmapRatio);
		}
		mainView.setImageBitmap(bmp);
		// The tag records the source so a repeat of the same art is detected on the next call.
		mainView.setTag(albumArtSource);
		mainView.setLayoutParams(lp);

		mainView.setVisibility(View.VISIBLE);
		if(powerManager.isScreenOn()) {
			mainView.startAnimation(getFadeInAnimation());
		}

		if(secondaryView.getVisibility() == View.VISIBLE){
			secondaryView.setVisibility(View.INVISIBLE);
			secondaryView.startAnimation(getFadeOutAnimation());
		}

		if(defaultArt.getVisibility() == View.VISIBLE){
			defaultArt.setVisibility(View.INVISIBLE);
			if(powerManager.isScreenOn()) {
				defaultArt.startAnimation(getFadeOutAnimation());
			}
		}
	}

	private ImageView primaryArt;
	private ImageView secondaryArt;
	private ImageView defaultArt;
	private FrameLayout artContainer;

	private Animation fadeIn;
	private Animation fadeOut;

	private Animation getFadeInAnimation() {
		// Loaded once and reused for every fade-in, so the views share one Animation instance.
		if(fadeIn == null) {
			fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		}
		return fadeIn;
	}

	private Animation getFadeOutAnimation() {
		if(fadeOut == null) {
			fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		}
		return fadeOut;
	}

	@Override public void onClick(View v) {
		switch(v.getId()){
		case R.id.unlock_slide:
			// Only active with sliding off; with sliding on, onTouch consumes the events and
			// handles unlocking.
			if(!TypedPrefs.unlock_slide){
				unlockAndFinish();
			}
			break;
		}
	}

	@Override public void onRatingChanged(RatingBar ratingBar, float rating,
										  boolean fromUser) {
		// Only user changes are saved, so setRating from updateRating does not write back.
		if(fromUser == true){
			// The rating is truncated, e.g. 3.5 stars is stored as 3.
			int rat = (int)rating;
			if(player != null){
				Track t = PlayerClient.getCurrentTrack();
				if(t != null){
					t.rating = rat;
					// A fileId of 0 updates only the in-memory track and writes nothing to the
					// provider.
					if(t.fileId != 0){
						ContentValues values = new ContentValues();
						values.put("rating", rat);
						if(ratingUri == null) {
							// The URI is built once with the ncu query parameter and reused for
							// later updates.
							ratingUri = TrackContract.CONTENT_URI.buildUpon().
											appendQueryParameter("ncu", "1").build();
						}
						getContentResolver().update(ratingUri,
													values, "_id=?", new String[]{Long.toString(t.fileId)});
					}
				}
			}
		}
	}

	/**
	 * Handles the actions registered in onCreate: a removed notification from the named clock
	 * package finishes, and close-system-dialogs only records its time.
	 */
	private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if("android.intent.action.NOTIFICATION_REMOVE".equals(action)){
				if("com.htc.android.worldclock".equals(intent.getStringExtra("pkg"))
					&& !isFinishing()){
				    finish();
				}
			}else if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)){
				// A close-dialogs broadcast that carries extras is ignored and does not stamp
				// lastDialogTime.
				if(intent.getExtras() != null){
					return;
				}
				lastDialogTime = System.currentTimeMillis();
			}else if(!isFinishing()) {
				// Any other registered action, meaning the two alarm actions, closes the screen.
				finish();
			}
		}
	};

	/*
	 * Player callbacks; most are forwarded to the handler unless the activity is paused.
	 */
	private PlayerClient.PlaybackCallbacks playerListener = new PlayerClient.PlaybackCallbacks() {
		@Override public void onProgressChanged() {
			// Called directly rather than through the handler, and skipped while paused.
			if(!paused) updateProgress();
		}

		@Override
		public void onModeChanged(){
		}

		@Override
		public void onPlayerConnected(){
			// Removes a pending connect message so a burst of connects is handled once.
			handler.removeMessages(M_PLAYER_CONNECTED);
			handler.sendEmptyMessage(M_PLAYER_CONNECTED);
		}

		@Override
		public void onPlaylistChanged(){
		}

		@Override
		public void onPlaybackStopped(){
			// While paused with direct unlock and the screen off, playback stopping finishes the
			// screen instead of posting M_STOP.
			if(!paused){
				handler.sendEmptyMessage(M_STOP);
			}else if(directUnlock && powerManager != null && !powerManager.isScreenOn()) {
				if(!isFinishing()){
					finish(); // make sure we are finished while the screen is off
				}
			}
		}

		@Override
		public void onPauseChanged(Track t, boolean playing, boolean force){
			// Booleans are packed as 1 or 0 into arg1 and arg2, with the track as obj.
			if(!paused) handler.obtainMessage(M_PAUSE_CHANGED, playing ? 1 : 0, force ? 1 : 0, t).sendToTarget();
		}

		@Override
		public void onSettingsChanged() {
		}

		@Override
		public void onQueueChanged(){
		}

		@Override
		public void onTrackChanged(Track t){
			if(!paused) handler.obtainMessage(M_TRACK_CHANGED, t).sendToTarget();
		}

		@Override
		public void onTrackUpdated(Track t, boolean silent){
			// While paused, a silent update with the screen off finishes the screen; other updates
			// while paused are dropped.
			if(paused) {
				if(silent && powerManager != null && !powerManager.isScreenOn()) {
					if(!isFinishing()){
						finish(); // finish while the screen is off
					}
				}
				return;
			}
			handler.obtainMessage(M_TRACK_UPDATED, silent ? 1 : 0, 0, t).sendToTarget();
		}
	};
}

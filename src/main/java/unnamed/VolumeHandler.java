package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.os.Build;

import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Manages volume state of the player service.
 */
public final class VolumeHandler {
	@NonNull public final PlayerService playerService;
	@NonNull private final AudioManager audioManager;
	@NonNull private final AudioRouter routeSource;
	@NonNull private final VolumePanelPopup volumePopup;
	
	/** If true, Android's volume UI is shown when the stream volume is set, unless the player's own popup is shown. */
	private boolean showVolumeUi;
	
	/** If true, changing volume in player should also change the stream volume (using AudioManager). */
	public boolean streamSyncEnabled;
	/**
	 * Guards currentVolumeIndex, outputRoute, volumeFraction, lastVolumeChangeTime and the
	 * volumeListener snapshot taken in setVolume.
	 */
	@NonNull public final Object lock = new Object();
	/** Current volume index on the player's scale (0..getVolumeSteps()). */
	public int currentVolumeIndex = -1;
	@Nullable public EqualizerState volumeListener;

	/**
	 * Currently selected value of volume, 0.0-1.0.<br>
	 * Kept in sync with TypedPrefs.vol* value of the current route. 
	 */ 
	private float volumeFraction = 0.0F;
	public long lastVolumeChangeTime;

	private int outputRoute = 255; // route of the last applied volume
	/**
	 * 0 means not read yet; getMaxVolume fills it on first use.
	 */
	private int maxStreamVolume; // Cached value
	public boolean receiverRegistered;
	
	public VolumeHandler(@NonNull PlayerService service, @NonNull AudioRouter routeSource) {
		this.audioManager = (AudioManager) UiUtils.assertNonNull( (AudioManager)service.getSystemService(Context.AUDIO_SERVICE));
		this.playerService = service;
		this.routeSource = routeSource;
		volumePopup = new VolumePanelPopup(service);
	}
	
	/** Makes proportional conversion of input value to volScale number of steps used in player. */
	public final int setVolumeFraction(float fraction) {
		// Example: 15 steps and fraction 0.5 give round(7.5) = 8. 0x40 suppresses the popup.
		return setVolume(Math.round(getVolumeSteps() * fraction), 0x40);
	}

	/** 
	 * Flags: 0x01 - apply even if unchanged, 0x02 - from remote, 0x04 - do not update the media session,
	 * 0x08 - from volume panel, 0x10 - index is on the stream's scale, 0x20 - do not set the stream volume,
	 * 0x40 - no popup, 0x80 - passed on to the listener.
	 * @return volume index on the stream's scale.
	 */
	public final int setVolume(int index, int flags) {
		// The player index (ii) and the stream index (actIndex) are separate scales. Only the
		// stream index is returned.
		System.nanoTime();
		
        int outputRoute = routeSource.getRouteType();

		final boolean outFixed = (flags & 0x01) != 0;
		final boolean noSession = (flags & 0x04) != 0;
		final boolean fromRemote = (flags & 0x02) != 0;
		final boolean fromVolumePanel = (flags & 0x08) != 0;
		final boolean proportionalVolume = (flags & 0x10) != 0;
		final boolean noStreamUpdate = (flags & 0x20) != 0;
		final boolean noSharedPrefs = (flags & 0x80) != 0;
		
		final int volScale = getVolumeSteps();
				
		// Clamped to 0..volScale before conversion, even when 0x10 marks a stream-scale value.
		if (index < 0) index = 0; else if (index > volScale) index = volScale;
		
		// Calculate the player's index value and the stream index value (that's returned by the method)
		int actIndex, ii;
		if (proportionalVolume) {
			ii = toVolumeIndex(index); 
			actIndex = index;
		} else {
			// Player to stream: with maxVol 15 and 30 steps, index 10 gives round(15 * 10 / 30) =
			// 5.
			int maxVol = getMaxVolume();
			int steps = getVolumeSteps();
			actIndex = Math.round(maxVol * ((float) UiUtils.clampInt(index, steps) / steps));
			ii = index;
		}
		
		int oldIndex;
		EqualizerState callback;
		synchronized (lock) {
			callback = volumeListener;
			// Without 0x01, the same index on the same route returns at once: nothing is stored,
			// and the listener, session, stream and popup are not updated.
			if (!outFixed && ii == currentVolumeIndex && outputRoute == this.outputRoute) return actIndex;

			oldIndex = currentVolumeIndex;
			this.currentVolumeIndex = ii;
			this.outputRoute = outputRoute;
			float fraction = currentVolumeIndex/ (float) volScale;
			this.volumeFraction = fraction;
			// Only player-scale changes stamp the time. volumeReceiver drops broadcasts within 250
			// ms of it, so the stream update below doesn't come back as a second change.
			if (!proportionalVolume) {
				this.lastVolumeChangeTime = System.currentTimeMillis();
			}
		}
		// Saves the fraction under the route just applied. Any route outside 0..3 shares
		// vol_other.
		switch (outputRoute) {
			case 0: TypedPrefs.vol_headset = volumeFraction; break; 
			case 1: TypedPrefs.vol_speaker = volumeFraction; break;
			case 2: TypedPrefs.vol_bt = volumeFraction; break;
			case 3: TypedPrefs.vol_usb = volumeFraction; break;
			default: TypedPrefs.vol_other = volumeFraction; break;
		}
		// The listener is captured under the lock but called outside it.
		if (callback != null) {
			callback.setVolumeIndex(ii, volScale, fromVolumePanel, fromRemote, outputRoute, noSharedPrefs);
		}
		if (!noSession && playerService.getMediaSession() != null) {
			final MediaController m = playerService.getMediaSession().getController();
			if (m != null) m.setVolumeTo(ii, 0);
		}

		boolean nopopup = (flags & 0x40) != 0;
		boolean popup = !nopopup && (TypedPrefs.volume_popup || Build.VERSION.SDK_INT == 21 && playerService.getMediaSession() != null);
		// The system volume UI is requested only when showVolumeUi is set, 0x40 is clear and the
		// player's own popup isn't shown.
		if (!noStreamUpdate && streamSyncEnabled) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, actIndex, (showVolumeUi && !nopopup && !popup) ? AudioManager.FLAG_SHOW_UI : 0);
		if (popup) volumePopup.showVolume(ii, volScale, oldIndex);
		return actIndex;
	}
	
	/**
	 * Shows volume popup dialog, if enabled, with current volume.  
	 */
	public final void showVolumePopup() {
		if (TypedPrefs.volume_popup || Build.VERSION.SDK_INT == 21 && playerService.getMediaSession() != null) {
		    int volScale = getVolumeSteps();
		    int currIndex;
		    synchronized (lock) {
		        currIndex = currentVolumeIndex;
		    }
		    volumePopup.showVolume(currIndex, volScale, currIndex);
		}
	}
	
	private int getMaxVolume() {
		if (maxStreamVolume == 0) maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return maxStreamVolume;
	}
	
	public final int getVolumeSteps() {
        int volScale = TypedPrefs.volume_levels;
        // volume_levels of 1..100 gives volume_levels - 1 steps (31 gives 0..30). Any other value
        // falls back to the stream maximum.
        int max = volScale > 0 && volScale <= 100 ? volScale-1 : getMaxVolume();
        return max;
	}
	
	public final float getVolumeFraction() {
		synchronized (lock) {
			return volumeFraction;
		}
	}
	
	/** Converts a stream volume value (0..maxVolume) to the player's volume scale. */
	private int toVolumeIndex(int volIndex) { 
		// Example: maxVol 15 and 30 steps turn stream volume 7 into round(7 / 15 * 30) = 14.
		int maxVol = getMaxVolume();
		int volScale = getVolumeSteps();	
		int actVol = UiUtils.clampInt(volIndex, maxVol);
		return Math.round( actVol / (float)maxVol * volScale);
	}
	
	/** Forcefully reapplies the current volume. */
	public final void refreshVolume(boolean fromRemote) {
		// Reapplies even when unchanged (0x01), with no popup (0x40) and without writing the
		// stream volume (0x20).
		int flags = 0x40 | 0x20 | 0x01;
		if (fromRemote) flags |= 0x02;
		synchronized (lock) {
			// setVolume takes lock again on the same thread, which Java monitors allow.
			setVolume(currentVolumeIndex, flags);				
		}
    }
    
	/**
	 * Attaches listener that will receive callbacks for volume change.<br>
	 * Initializes this.volumeFraction and registers the volume receiver on first call.
	 */
	public final void attach(EqualizerState listener, boolean streamSync, boolean showVolumeUi) {
		synchronized (lock) {
		    this.volumeListener = listener;
		    this.streamSyncEnabled = streamSync;
		    this.showVolumeUi = showVolumeUi;
		    int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		    
		    // Check if Android's index is equal to previous UI value. If not, then most likely user has changed system
		    // volume. In this case ignore prefs value of volume and use system value. This can also happen if another application changes the volume.
	        float prefsValue;
	        int index;
	        // Without custom levels, or with the stream at 0, the stream volume is used.
	        if (TypedPrefs.volume_levels <=0 || streamVolume == 0) {
	        	index = toVolumeIndex(streamVolume);
	        } else {
	            switch (playerService.router.getRouteType()) {
		            case 0: prefsValue = TypedPrefs.vol_headset; break; 
		            case 1: prefsValue = TypedPrefs.vol_speaker; break;
		            case 2: prefsValue = TypedPrefs.vol_bt; break;
		            case 3: prefsValue = TypedPrefs.vol_usb; break;
		            default: prefsValue = TypedPrefs.vol_other; break;	            	
	            }
	            int maxVolume = getMaxVolume();
	            // Set initial index value
				if (prefsValue != 0.0F && Math.abs(streamVolume - Math.round(maxVolume * UiUtils.clampFloat(prefsValue, 0F, 1F))) <= 1) { // Round values are allowed
					float volScale = getVolumeSteps();
					// Adding 0.5 before the int cast rounds to nearest, because the value is never
					// negative.
					index = (int)(UiUtils.clampFloat(prefsValue, 0F, 1F) * volScale + 0.5F);
				} else {
					index = toVolumeIndex(streamVolume); 
				}
	        }
			// Applies even if unchanged, with no popup, no stream write, and 0x80 passed on to the
			// listener.
			setVolume(index, 0x80 | 0x40 | 0x20 | 0x01); // Trigger initial call to listener
			
			// Register first time, requires playerService.mainHandler
			if (!receiverRegistered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.media.VOLUME_CHANGED_ACTION");
				// Broadcasts are delivered on mainHandler's thread.
				playerService.getApplication().registerReceiver(volumeReceiver, filter, null, playerService.mainHandler);
				receiverRegistered = true;
			}
		}
	}

	/** Handler for Android's STREAM_MUSIC volume changes. */
	public final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
	    @Override public void onReceive(Context context, Intent intent) {
	      // Missing extras read as 0.
	      int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
	      int streamValue = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
	      synchronized (VolumeHandler.this.lock) {
	    	  if (System.currentTimeMillis() - lastVolumeChangeTime <= 250) { // ignore broadcasts caused by own recent volume changes
	    		  return;
	    	  }
	      }
	      // The broadcast value is on the stream's scale (0x10), and 0x20 keeps it from being
	      // written back to the stream.
	      int flags = 0x80 | 0x20 | 0x10;
	      // On flagged devices, a non-negative value in this extra forces reapplication even when
	      // the index is unchanged.
	      if (DeviceQuirks.isLge && intent.getIntExtra("com.lge.media.EXTRA_VOLUME_STREAM_HIFI_VALUE", -1) >= 0) flags |= 0x01;
	      if (AudioManager.STREAM_MUSIC == streamType) setVolume(streamValue, flags);
	    }
	  };
}

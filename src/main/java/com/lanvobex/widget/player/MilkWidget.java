/*
 * Shows a rendering surface whose "milk" output is enabled or disabled on the player bus according
 * to its own mode flag and the activity's lifecycle. The constructor subscribes to the prefs and
 * app-state buses, and onBusMsg routes their messages to blur settings, preset and audio-source
 * restore, and resume/pause handling. Enable and disable posts happen only on transitions:
 * milkActive records the last posted value, and startMilk and stopMilk both consult milkMode and
 * resumed. releaseRenderer swaps the subscribed buses for MessageBus.NOOP, so later bus calls go
 * nowhere.
 */
package com.lanvobex.widget.player;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.milk.MilkSurfaceView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.MessageBus;
import unnamed.PresetRecord;
import unnamed.StateBus;
import unnamed.UiUtils;

public class MilkWidget extends MilkSurfaceView implements MessageBus.BusMessageListener {
	@NonNull
	private Activity activity;
	@NonNull
	private MessageBus stateBus;
	@NonNull
	private MessageBus prefsBus;
	@NonNull
	private StateBus statePrefs;
	@NonNull
	private MessageBus milkBus;

	/**
	 * Set by the migrate message and consumed by the next resume message, so a resume after a
	 * migrate restarts rendering by hand.
	 */
	private boolean visibleBehind;
	private PresetRecord preset;
	private boolean milkMode;
	private boolean resumed;
	/**
	 * True once enable=1 has been posted on milkBus and no disable has followed; it keeps repeated
	 * start and stop calls from posting twice.
	 */
	private boolean milkActive;

	public MilkWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		// milkActive is still false here, so stopMilk posts nothing and the not-yet-assigned
		// milkBus is not used.
		setMilkMode(false, 0);

		activity = UiUtils.requireActivity(context);
		prefsBus = MessageBus.MessageBusHelper.getBus(context, R.id.bus_prefs);
		statePrefs = StateBus.StateBusLookup.requireBus(context, R.id.bus_app_state);
		stateBus = statePrefs.getStateMsgBus();

		milkBus = MessageBus.MessageBusHelper.getBus(context, R.id.bus_player);

		prefsBus.subscribe(this);
		stateBus.subscribe(this);

		checkGuiThread();
	}

	private void checkGuiThread() {
		setAaBlurLevel(UITypedPrefs.aa_blur);
		// The pref holds a power of two, e.g. 2 gives a scale size of 4.
		setAaBlurScaleSize(1 << UITypedPrefs.aa_blur_scale);
		// Percent prefs become fractions, e.g. 50 gives 0.5f.
		setAaBlurSaturation(UITypedPrefs.aa_blur_saturation / 100f);
		setAaBlurIntensity(UITypedPrefs.aa_blur_intensity / 100f);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		renderer.resume();

		restoreState();
	}

	private void restoreState() {
		// Nothing is applied when no preset is stored, and an audio source value of 0 is treated
		// as "none set".
		final PresetRecord presetRecord = (PresetRecord)statePrefs.getStateValue(R.id.milk_preset_record_obj);
		if(presetRecord != null) {
			applyPreset(presetRecord);
		}
		long audioSourceFD = statePrefs.getStateLong(R.id.milk_audio_source_fd);
		if(audioSourceFD != 0) {
			setAshmemAudioSourceFD(audioSourceFD);
		}
	}

	@Override
	public final void onResume() {
		// resumed must be true before startMilk, whose guard requires it.
		resumed = true;
		startMilk();
		super.onResume();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// resumed is cleared before stopMilk, because stopMilk only posts when not resumed or not
		// in milk mode.
		resumed = false;
		stopMilk();
	}

	@Override
	public void setMilkMode(boolean milkMode, int hz) {
		this.milkMode = milkMode;
		if(milkMode) {
			startMilk();
		} else {
			stopMilk();
		}
		super.setMilkMode(milkMode, hz);
	}

	private void startMilk() {
		if(milkMode && resumed && !milkActive) {
			milkBus.postNow(this, R.id.bus_state_enable, 1, 1, null);
			milkActive = true;
		}
	}

	private void stopMilk() {
		if(milkActive && (!resumed || !milkMode)) {
			milkBus.postNow(this, R.id.bus_state_enable, 1, 0, null);
			milkActive = false;
		}
	}

	@Override
	public final void releaseRenderer() {
		// The renderer's released flag guards this block, so the unsubscribe calls happen once
		// even if release is requested again.
		if(!renderer.released) {
			prefsBus.unsubscribe(this);
			prefsBus = MessageBus.NOOP;
			stateBus.unsubscribe(this);
			stateBus = MessageBus.NOOP;

		}

		super.releaseRenderer();
	}

	private void applyPreset(@Nullable PresetRecord presetRecord) {
		if(presetRecord != null) {
			if(preset == presetRecord) {
				return;
			}
			// A reload is forced when there was no previous preset or the npSerial changed.
			// Otherwise a different id loads with the third argument true, and a new record with
			// the same id and serial is ignored without replacing preset.
			final boolean force = (preset == null || presetRecord.npSerial != preset.npSerial);
			if(preset == null || preset.id != presetRecord.id || force) {
				renderer.loadPreset(presetRecord.uri, presetRecord.name, !force);
				preset = presetRecord;
			}
		}
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		switch(msg) {
			case R.id.bus_prefs_change: {
				checkGuiThread();
			}
			break;
			case R.id.bus_state_changed:
				restoreState();
				break;
			case R.id.bus_player_preset:
				applyPreset((PresetRecord)obj);
				break;
			case R.id.bus_player_audio_source:
				// arg2 supplies the upper 32 bits and arg1 the lower, e.g. arg1=5, arg2=1 gives
				// 0x100000005.
				setAshmemAudioSourceFD(arg1 | (long)arg2 << 32);
				break;
			case R.id.bus_activity_lifecycle_queue_resume:
				// Only lifecycle messages carrying this widget's own activity are acted on.
				if(obj == activity) {
					// Queue resume only if we are not finishing
					if(!activity.isFinishing()) {
						onResume();
					}
				}
				break;
			case R.id.bus_activity_lifecycle_resume:
				if(obj == activity) {
					if(visibleBehind) {
						// If here, it means that migrate occurred first, so we need to resume manually
						onResume();
						visibleBehind = false;
					}
				}

				break;
			case R.id.bus_activity_lifecycle_migrate:
				if(obj == activity) {
					try {
						// A failure to request visible-behind is only logged, and visibleBehind is
						// still set.
						activity.requestVisibleBehind(true);
					} catch(Throwable t) {
						Log.w("MilkWidget", t.getMessage());
					}
					visibleBehind = true;
				}
				break;
			case R.id.bus_activity_lifecycle_pause:
				if(obj == activity) {
					visibleBehind = false;

					onPause();
				}
				break;
			case R.id.bus_activity_lifecycle_destroy:
				if(obj == activity) {
					releaseRenderer();
				}
				break;
		}
	}
}

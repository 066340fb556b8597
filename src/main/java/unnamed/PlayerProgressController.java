/*
 * Moves a progress view smoothly by estimating the playback position on each display frame and
 * re-reading the real position from a state bus now and then. Eleven readiness bits in stateFlags
 * come from attach and detach, scene transitions, visibility, pausing, seeking and bus messages.
 * addFlags posts a Choreographer callback when the flags first equal readyFlags, and clearFlags
 * removes it when they stop matching. doFrame advances progressRatio by elapsed nanoseconds times
 * frameStep, and snaps to the bus value every 75 frames or after a reset when the drift reaches
 * smoothingThreshold. User seeks go to the player bus, throttled, and the final target is sent on
 * onSeekEnd. attach must run before frames can start, and detach stops them.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.Choreographer;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Note: needs to be able to stop calculation of position during transition */
public final class PlayerProgressController implements Choreographer.FrameCallback, MessageBus.BusMessageListener, Scene.SceneTransitionListener {
	/**
	 * When true, page-expand and page-collapse transitions keep frames running, as
	 * onBeginSceneTransition shows.
	 */
	private static final boolean animateEnabled = VersionInfo.flavor > 0;
	
	public interface ProgressView {
		void setTrack(@Nullable Track track);
		void setRatio(float positionRatio, boolean animate);
		void setStateFlag(int stateFlag);
		boolean isShown();
		void updateTrackInfo(@NonNull Track track);
	}
	
	@NonNull
	private final PlayerProgressController.ProgressView progressView;
	
	@NonNull
	public final StateBus progressBar;
	@NonNull
	private MessageBus progressBus;
	
	@NonNull
	private MessageBus sceneBus;

	@Nullable
	private StateBus toolbarButton;
	
	@NonNull
	private Activity activity;
	
	private boolean initialized;
	/**
	 * -1 means the user has not moved the seek bar since onSeekStart, so onSeekEnd sends nothing.
	 */
	private int seekTarget = -1;
	private final Choreographer choreographer = UiUtils.assertNonNull(Choreographer.getInstance());

	// State flags
	private static final int FLAG_ATTACHED = 0x0001;
	private static final int FLAG_VISIBILITY = 0x0002;
	private static final int FLAG_PAUSABLE = 0x0004;
	private static final int FLAG_ACTIVITY_ACTIVE = 0x0008;
	private static final int FLAG_TRACK = 0x0010;
	private static final int FLAG_PLAYING = 0x0020;
	private static final int FLAG_NOT_SEEKING = 0x0040;
	private static final int FLAG_SCENE_STATE_IDLE = 0x0080;
	private static final int FLAG_PLAYER_READY = 0x0100;
	private static final int FLAG_TRACK_LOADED = 0x0200;
	private static final int FLAG_POSITION_SYNCED = 0x0400;

	// All flags required for running frame updates
	private int readyFlags = FLAG_ATTACHED | FLAG_VISIBILITY | FLAG_PAUSABLE | FLAG_ACTIVITY_ACTIVE | FLAG_TRACK | FLAG_PLAYING | FLAG_NOT_SEEKING | FLAG_SCENE_STATE_IDLE | FLAG_PLAYER_READY | FLAG_TRACK_LOADED | FLAG_POSITION_SYNCED;
	private int stateFlags;
	
	private boolean inSceneTransition;
	
	private int duration;

	@Nullable
	private Scene sceneTransition;

	private double progressRatio;

	/** Frames between re-reading the actual position */
	private static final int FRAME_COUNT_REFRESH = 75; // ~1250 ms

	private int frameCounter;

	private boolean frameCallbackPosted;
	private long lastFrameTime;

	/** Progress ratio advance per nanosecond */
	private double frameStep;

	private long currentTrackId;
	
	/** Last seek time for seek progress constraining */
	private long lastSeekTime = -1;
	
	private boolean firstFrame;

	/**
	 * Largest ratio gap between the estimate and a fresh bus reading that still lets the estimate
	 * continue. A larger gap makes the view jump to the reading.
	 */
	private double smoothingThreshold = 0.02;
	
	public PlayerProgressController(Context context,  @NonNull PlayerProgressController.ProgressView progressView) {
		this.progressView = progressView;
		
		progressBar = StateBus.StateBusLookup.requireBus(context, R.id.ui_state_bus_progress);
		progressBus = MessageBus.MessageBusHelper.getBus(context, R.id.bus_player_cmd);
		sceneBus = MessageBus.MessageBusHelper.getBus(context, R.id.ui_state_toolbar_button);
		
		toolbarButton = StateBus.StateBusLookup.findBus(context, R.id.ui_state_toolbar_button);
		
		// Without a toolbar-button bus, nothing can report player readiness, so that bit is
		// dropped from the required mask.
		if(toolbarButton == null) {
			readyFlags &= ~FLAG_PLAYER_READY;
		}
		
		activity = UiUtils.requireActivity(context);
		
		// Set last in the constructor, and checked by seekTo before it sends player commands.
		initialized = true;
	}
	
	public final String toString() {
		return super.toString() + " mProgressBar=" + progressView;
	}
	
	public final void attach(View progressLayout) {
		final Scene sceneTransition = this.sceneTransition = Scene.SceneFinder.findScene(progressLayout);
		 
		if(sceneTransition != null) {
			sceneTransition.addSceneTransitionListener(this);
			if(sceneTransition.getState() == 0) {
				stateFlags |= FLAG_SCENE_STATE_IDLE;
			}
		} else {
			stateFlags |= FLAG_SCENE_STATE_IDLE;
		}
		
		// These bits are set as defaults at attach. Later messages, seeks and applyTrack clear
		// them as needed.
		stateFlags |= FLAG_ACTIVITY_ACTIVE | FLAG_NOT_SEEKING | FLAG_TRACK_LOADED | FLAG_POSITION_SYNCED;
		
		if(progressLayout.isShown()) {
			stateFlags |= FLAG_VISIBILITY;
		}
		
		if(progressLayout.getWindowVisibility() == View.VISIBLE) {
			stateFlags |= FLAG_PAUSABLE;
		}
		
		if(progressBar.hasState(R.id.ui_state_player_track)) {
			stateFlags |= FLAG_TRACK;
			// A null track here clears FLAG_TRACK_LOADED again, even though it was set just above.
			applyTrack((Track) progressBar.getStateValue(R.id.ui_state_progress_track));
		}
		
		if(toolbarButton != null && toolbarButton.getStateIndex(R.id.ui_state_bar_toolbar_button) == 2131558483) {
			stateFlags |= FLAG_PLAYER_READY;
		}
		
		int progressBarState = progressBar.getStateIndex(R.id.ui_state_progress_playing);
		
		if(progressBarState == 1) {
			stateFlags |= FLAG_PLAYING;
		}
		
		// The bits above are ORed in directly, and only this final addFlags can post the frame
		// callback. That way frames start at most once, after every bit is in place.
		addFlags(FLAG_ATTACHED);
		
		progressView.setStateFlag(progressBarState);
		
		// Subscribing after the flags are set means bus messages always act on a state that is
		// already set up.
		progressBar.getStateMsgBus().subscribe(this);
		sceneBus.subscribe(this);
	}
		
	public final void detach() {
		if(sceneTransition != null) {
			sceneTransition.removeSceneTransitionListener(this);
			sceneTransition = null;
		}
		
		progressBar.getStateMsgBus().unsubscribe(this);
		sceneBus.unsubscribe(this);
		
		// Clearing FLAG_ATTACHED alone stops frames. The other bits are left as they are, and the
		// next attach ORs its values over them.
		clearFlags(FLAG_ATTACHED);
	}
	
	private void applyTrack(@Nullable Track track) {
		// Zeroing the timing makes the next frame read the bus position instead of continuing from
		// the previous track.
		resetTiming();
		
		progressView.setTrack(track);
		
		if(track == null) {
			duration = 0;
			clearFlags(FLAG_TRACK_LOADED);
			currentTrackId = 0;
		} else {
			final int duration = track.getDurationMs();
			currentTrackId = track.fileId;
			this.duration = duration;
			
			// Smaller resync threshold for tracks of a minute or longer
			if(duration >= 60000) {
				smoothingThreshold = 0.02;
			} else {
				smoothingThreshold = 0.075;
			}
			
			setProgressValue(progressBar.getStateIndex(R.id.ui_state_progress_value), false);
			
			// The ratio gained per nanosecond of playback. For 200000 ms this is 1 / 2e11, so a
			// 16.7 ms frame adds about 8.3e-5.
			frameStep = duration > 0 ? 1d / (duration * 1000000d) : 0d;
			addFlags(FLAG_TRACK_LOADED);
		}
	}
	
	private void setProgressValue(int songPosition, boolean force) {
		// A zero duration gives ratio 0 instead of dividing by zero. Position 30000 of 120000
		// gives 0.25.
		double ratio = duration > 0 ? songPosition / (double)duration : 0;
		progressRatio = ratio;
		progressView.setRatio((float)ratio, force);
	}
	
	private void stopFrames() {
		if(frameCallbackPosted) {
			choreographer.removeFrameCallback(this);
			frameCallbackPosted = false;
		}
	}
	
	private void resetTiming() {
		lastFrameTime = 0;
		frameCounter = FRAME_COUNT_REFRESH;
	}
	
	@Override
	public final void doFrame(long frameTimeNanos) {
		// Ignores a callback that already ran after stopFrames cleared the posted flag.
		if(!frameCallbackPosted) {
			return;
		}
		
		// When any bit is missing, the frame is not re-posted and the posted flag is cleared, so a
		// later addFlags can restart frames.
		if(stateFlags != readyFlags) {
			frameCallbackPosted = false;
			return;
		}
		// Re-posted before the work below, so the early returns further down still keep the loop
		// running.
		choreographer.postFrameCallback(this);
		
		frameCounter++;
		
		// A re-read happens every 75 frames, after resetTiming zeroed lastFrameTime, or when the
		// frame time goes backwards.
		if(frameCounter >= FRAME_COUNT_REFRESH || lastFrameTime == 0 || lastFrameTime > frameTimeNanos) {
			frameCounter = 0;
			
			final int newSongPosition = progressBar.getStateIndex(R.id.ui_state_progress_value);

			// A negative position is skipped. If lastFrameTime is still 0, the read is retried on
			// the next frame; otherwise interpolation resumes on the next frame and the next read
			// comes 75 frames later.
			if(newSongPosition < 0) { 
				return;
			}

			final double newProgressRatio = newSongPosition / (double)duration;

			// With duration 200000, an estimate of 0.50 and a reading of 0.51 differ by 0.01,
			// below 0.02, so the estimate continues and the reading is ignored. A reading of 0.53
			// makes the view jump. The snap is not animated on the first frame after frames start.
			if(lastFrameTime == 0 || !(Math.abs(newProgressRatio - progressRatio) < smoothingThreshold)) {
				progressRatio = newProgressRatio;
				progressView.setRatio((float)newProgressRatio, !firstFrame);
				firstFrame = false;
				lastFrameTime = frameTimeNanos;
				return;
			}
		}
		progressRatio += (frameTimeNanos - lastFrameTime) * frameStep;
		progressView.setRatio((float)progressRatio, true);
		lastFrameTime = frameTimeNanos;
	}

	public final void seekTo(float percent, boolean fromUser) {
		if(fromUser && (stateFlags & FLAG_NOT_SEEKING) == 0) {
			// Rounds to the nearest millisecond: duration 3001 at 0.5 gives 1500.5 + 0.5 = 1501.
			final int songPosition = (int)(duration * percent + 0.5f);

			// Always stored, even when the send is throttled, so onSeekEnd can deliver the last
			// position.
			seekTarget = songPosition;
			
			if(initialized) {
				final long now = System.currentTimeMillis();
				// The first move after a seek starts is sent at once. Later moves are sent only
				// when Timings.seekInterval milliseconds have passed since the last send.
				if(lastSeekTime == -1 || now - lastSeekTime >= Timings.seekInterval) {
					lastSeekTime = now;
					sendProgressMessage(songPosition);
				}
			}
			
			sceneBus.post(this, 2131558638, songPosition, 0, null);
		}
	}
	
	private void sendProgressMessage(int songPosition) {
		// Frames stay stopped until the position message handled in onBusMsg sets this bit again.
		clearFlags(FLAG_POSITION_SYNCED);
		progressBus.post(this, 2131558611, songPosition, 1, null);
	}
	
	public final void addFlags(int flags) {
		final int oldFlags = stateFlags;
		stateFlags |= flags;
		// Posts only on the change into the ready state and only if no callback is pending, so
		// repeated calls never queue duplicate callbacks.
		if(stateFlags == readyFlags && oldFlags != readyFlags && !frameCallbackPosted) {
			frameCallbackPosted = true;
			firstFrame = true;
			choreographer.postFrameCallback(this);
		}
	}
	
	public final void clearFlags(int flags) {
		final int oldFlags = stateFlags;
		stateFlags &= ~flags;
		// Stops frames only when the state was fully ready before, the only case where a callback
		// can be running.
		if(oldFlags == readyFlags) {
			stopFrames();
		}
	}
	
	public final void onSeekStart() {
		// Clearing this bit stops frames while the user drags, and it lets seekTo act.
		clearFlags(FLAG_NOT_SEEKING);
		seekTarget = -1;
		sceneBus.post(this, 2131558637, 0, 0, null);
	}

	public final void onSeekEnd() {
		if(seekTarget != -1) {
			sendProgressMessage(seekTarget);
		}
		lastSeekTime = -1;
		// Frames do not resume here if a target was just sent, because sendProgressMessage cleared
		// FLAG_POSITION_SYNCED.
		addFlags(FLAG_NOT_SEEKING);
		sceneBus.post(this, 2131558639, 0, 0, null);
	}
	
	public final void onBeginSceneTransition(Scene scene, int id) {
		inSceneTransition = true;
		
		// Id 0 and the processor transitions keep frames running. Page transitions keep them only
		// when animateEnabled, otherwise they fall through to default. Any other transition stops
		// frames.
		switch(id) {
		case 0:
		case R.id.transition_player_processor_expanded_collapsed:
		case R.id.transition_player_processor_expanded_collapsing:
		case R.id.transition_player_processor_collapsed_expanded:
		case R.id.transition_player_processor_collapsing_expanded:
			break;
		case R.id.transition_player_pages_expanded_collapsed:
		case R.id.transition_player_pages_collapsed_expanded:
			if(animateEnabled) {
				break;
			}
		default:
			clearFlags(FLAG_SCENE_STATE_IDLE);
		}
	}
	
	
	public final void onEndSceneTransition(Scene scene, boolean success, int id, int sub) {
		inSceneTransition = false;
		
		if(success) {
			switch(id) {
			case R.id.transition_player_pages_expanded_collapsed:
			case R.id.transition_player_pages_collapsed_expanded:
				// After a successful page transition the next frame re-reads the position, since
				// frames may have been stopped during the transition.
				resetTiming();
				break;
			default:
				break;
			}
		}
		
		// Set again whatever the outcome, since a failed transition has still ended.
		addFlags(FLAG_SCENE_STATE_IDLE);
	}
	
	public final void setVisibilityFlag(int goneValue) {
		// Timing is kept during a scene transition, because onEndSceneTransition decides then
		// whether to reset it.
		if(!inSceneTransition) {
			resetTiming();
		}
		
		// The view counts as visible only when goneValue is 0 and the view itself reports that it
		// is shown.
		if(goneValue != 0 || !progressView.isShown()) {
			clearFlags(FLAG_VISIBILITY);
		} else {
			addFlags(FLAG_VISIBILITY);
		}
	}
	
	public final void setPaused(int pausedValue) {
		if(pausedValue != 0) {
			clearFlags(FLAG_PAUSABLE);
		} else {
			addFlags(FLAG_PAUSABLE);
		}
	}
		
	public final void onBusMsg(MessageBus bus, int msgId, int arg1, int arg2, Object obj) {
		switch(msgId) {
		case 2131558482:
		case 2131558484:
		case 2131558485:
			addFlags(FLAG_PLAYER_READY);
			break;
		case 2131558483:
			addFlags(FLAG_PLAYER_READY);
			break;
		case R.id.msg_player_service_connected:
			applyTrack((Track) progressBar.getStateValue(R.id.ui_state_progress_track));
			addFlags(FLAG_TRACK);
			break;
		case R.id.msg_player_track_changed:
			applyTrack((Track) obj);
			break;
		case R.id.msg_player_playing_state_changed: {
			progressView.setStateFlag(arg1);
			if(arg1 == 1) {
				// Frame times from Choreographer use the same nanoTime clock. Setting
				// lastFrameTime with the counter at the refresh value makes the first frame
				// re-read the position instead of reading a zero start time.
				lastFrameTime = System.nanoTime();
				frameCounter = FRAME_COUNT_REFRESH;
				addFlags(FLAG_PLAYING);
			} else {
				clearFlags(FLAG_PLAYING);
				resetTiming();
			}
			break;
		}
		case 2131558553: {
			// Position updates are applied only with a track loaded and no drag in progress, so a
			// bus update cannot move the bar under the user's finger.
			if((stateFlags & (FLAG_TRACK_LOADED | FLAG_NOT_SEEKING)) == (FLAG_TRACK_LOADED | FLAG_NOT_SEEKING)) {
				addFlags(FLAG_POSITION_SYNCED);
				setProgressValue(arg1, true);
			}
			break;
		}
		case 2131558558:
			// Info updates for any other file than the current track are ignored.
			if(obj instanceof Track && ((Track)obj).fileId == currentTrackId) {
				progressView.updateTrackInfo((Track)obj);
			}
			break;
		case 2131558789:
			// These messages are filtered to this controller's own activity, so events from other
			// activities do not change its flags.
			if(obj == activity) {
				addFlags(FLAG_ACTIVITY_ACTIVE);
			}
			break;
		case 2131558790:
			if(obj == activity) {
				addFlags(FLAG_TRACK_LOADED);
			}
			break;
		case 2131558791:
			if(obj == activity && obj instanceof LockScreenHelper.LockScreenHost) {
				final LockScreenHelper playerState = ((LockScreenHelper.LockScreenHost)obj).getLockScreen();
				// The bit is cleared only when the lock screen reports that it is locked.
				if(playerState != null && playerState.isLocked()){
					clearFlags(FLAG_TRACK_LOADED);
				}
			}
			break;
		case 2131558792:
		case 2131558793:
			if(obj == activity) {
				resetTiming();
				clearFlags(FLAG_ACTIVITY_ACTIVE);
			}
			break;
		default:
			break;
		}
	}
}

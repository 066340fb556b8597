/*
 * A seekable waveform view wired to a PlayerProgressController in both directions. Lifecycle,
 * visibility and touch-seek events go to the controller, and the controller pushes track and state
 * updates back through the ProgressView methods. The controller is created only if the view is
 * enabled at construction time, and every forwarding call is skipped when it is absent. Each
 * waveform load passes false as the second setData argument on the first load and true on every
 * later load, which the initialData field tracks.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.widget.BitmapWaveseek;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.PlayerProgressController;
import unnamed.Track;

public class Waveseek extends BitmapWaveseek implements PlayerProgressController.ProgressView {
	/**
	 * Initial wave data state
	 */
	private boolean initialData = true;
	private float lastPos = 0.0f;
	/**
	 * Final, and null for the whole life of the view when it was constructed disabled, so enabling
	 * the view later never creates a controller.
	 */
	@Nullable private final PlayerProgressController helper;
	public Waveseek(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(isEnabled()) {
			helper = new PlayerProgressController(context, this);
		} else {
			helper = null;
		}
	}

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(helper != null) {
			helper.attach(this);
		}
	}

	@Override public void onDetachedFromWindow() {
		// The controller is detached before super runs, while the view is still attached.
		if(helper != null) {
			helper.detach();
		}
		super.onDetachedFromWindow();
	}

	@Override public void onStartTemporaryDetach() {
		if(helper != null) {
			// Flag 1 is cleared for the span of a temporary detach and added back in
			// onFinishTemporaryDetach.
			helper.clearFlags(1);
		}
	}

	@Override public void onFinishTemporaryDetach() {
		if(helper != null) {
			helper.addFlags(1);
		}
	}

	@Override public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if(helper != null) {
			helper.setPaused(visibility);
		}
	}

	@Override public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if(helper != null) {
			helper.setVisibilityFlag(visibility);
		}
	}

	@Override public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override public final void onSeek(float posFraction, boolean fromUser) {
		super.onSeek(posFraction, fromUser);
		if (helper != null) {
			helper.seekTo(posFraction, fromUser);
		}
	}

	@Override public final void onPressDown() {
		super.onPressDown();

		if (helper != null) {
			helper.onSeekStart();
		}
	}

	@Override public final void onPressUp(boolean moveAfterTouch) {
		super.onPressUp(moveAfterTouch);

		if (helper != null) {
			helper.onSeekEnd();
		}
	}

	@Override public final void setTrack(@Nullable Track track) {
		if(track != null) {
			// initialData is still true only before the first load, so that first load passes
			// false.
			setData(track.waveform, !initialData, true);
		} else {
			setData(null, !initialData);
		}

		initialData = false;
	}

	@Override
	public final void updateTrackInfo(@NonNull Track track) {
		setData(track.waveform, !initialData, true);
		initialData = false;
	}


	@Override
	public final void setStateFlag(int flag) {
		if (helper != null) {
			// Flag 0 clears the waveform and disables seeking. Any other flag re-enables the view,
			// and if no data is loaded it reloads the track held in the controller's progress bar
			// state.
			if (flag == 0) {
				setData(null, !initialData);
				initialData = false;
				setEnabled(false);
			} else {
				setEnabled(true);
				if (getData() == null) {
					setTrack((Track) helper.progressBar.getStateValue(R.id.state_player_track));
				}
			}
		}
	}

	@Override public void setRatio(float ratio, boolean switchTempoMode) {
		super.setRatio(ratio, switchTempoMode);
	}
}

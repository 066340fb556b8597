/*
 * A seek bar on a fixed 0..10000 scale, tied to a PlayerProgressController in both directions. The
 * controller pushes positions in through setRatio and setStateFlag. Touches push user seeks out
 * through seekTo, bracketed by onSeekStart and onSeekEnd. Attach, detach, visibility and
 * temporary-detach callbacks are forwarded to the controller. Setting an OnSeekBarChangeListener
 * throws, so the controller is the only consumer of user input.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.Track;
import unnamed.PlayerProgressController;

public class Seek extends SeekBar implements PlayerProgressController.ProgressView {

	@NonNull private final PlayerProgressController ratioHelper;

	/**
	 * Pixel width of one progress unit, recomputed in onLayout. It stays 0 until the first layout,
	 * which makes setRatio skip its distance check.
	 */
	private float pixelsPerUnit;


	/**
	 * About 4dp in pixels, rounded. For example, density 2.75 gives (int)(11 + 0.5) = 11. A forced
	 * setRatio jump of at least this many pixels is animated.
	 */
	private final int touchSlop;
	private boolean dragging;

	public Seek(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public Seek(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 10000 is also the divisor in updateFromTouch, onLayout and setRatio, so all four must
		// change together.
		setMax(10000);

		ratioHelper = new PlayerProgressController(context, this);

		touchSlop = (int)((context.getResources().getDisplayMetrics().density * 4) + 0.5f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ratioHelper.attach(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		ratioHelper.detach();		
		super.onDetachedFromWindow();
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		ratioHelper.setVisibilityFlag(visibility);
	}

	@Override
	public void onStartTemporaryDetach() {
		// Flag bit 1 is cleared for the length of a temporary detach and restored in
		// onFinishTemporaryDetach.
		ratioHelper.clearFlags(1);
	}

	@Override
	public void onFinishTemporaryDetach() {
		ratioHelper.addFlags(1);
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		ratioHelper.setPaused(visibility);
	}

	@Override
	public void setProgress(int progress) {
		super.setProgress(progress);
	}

	private void setProgressCompat(int progress, boolean animate) {		
		// The setProgress overload that takes an animate flag exists only from API 24.
		if (Build.VERSION.SDK_INT < 24) {
			super.setProgress(progress);
		} else {
			super.setProgress(progress, animate);
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		// Ignoring press changes while disabled keeps a disabled bar from showing pressed
		// feedback.
		if (isEnabled()) {
			super.setPressed(pressed);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (getThumb() != null) invalidate();

			// The drag starts before the first updateFromTouch, so the controller gets onSeekStart
			// before any seekTo.
			startDrag();
			updateFromTouch(event);
			break;

		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				updateFromTouch(event);
			} 
			break;

		case MotionEvent.ACTION_UP:
			if (dragging) {
				updateFromTouch(event);
				stopDrag();
				setPressed(false);
			} else {
				// Up without a tracked drag: seek to the touched position

				startDrag();
				updateFromTouch(event);
				stopDrag();
			}			
			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				stopDrag();
				setPressed(false);
			}
			invalidate();
			break;
		}
		return true;
	}

	private void updateFromTouch (MotionEvent event) {
		int x = Math.round(event.getX());
		int y = Math.round(event.getY());
		int width = getWidth();
		int available = width - getPaddingLeft() - getPaddingRight();		
		float scale;
		// Touch x is clamped to the padded track. For example, width 1000, padding 20/20 and x 510
		// give scale 490/960 ≈ 0.5104, so progress = round(10000 × 0.5104) = 5104.
		if (x < getPaddingLeft()) {
			scale = 0.0f;
		} else if (x > width - getPaddingRight()) {
			scale = 1.0f;
		} else {
			scale = (float)(x - getPaddingLeft()) / (float)available;
		}		
		int progress = Math.round((getMax() * scale) + 0.0f);

		// Moving the background hotspot keeps the touch feedback under the finger.
		Drawable bg = getBackground();
		if (bg != null) {
			bg.setHotspot(x, y);
		}

		setProgressCompat(progress, false);


		// The controller receives a 0..1 fraction; 5104 becomes 0.5104.
		ratioHelper.seekTo(progress / 10000f, true);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		throw new AssertionError(); // internal error, does not allow OnSeekBarChangeListener on this component
	}


	private void startDrag() {
		dragging = true;		
		ratioHelper.onSeekStart();  		
	}

	private void stopDrag() {
		dragging = false;
		ratioHelper.onSeekEnd();
	}



	@Override
	public final void setTrack(Track track) {

	}

	@Override
	public final void updateTrackInfo(Track info) {
	}


	@Override
	public final void setStateFlag(int flag) {
		// Flag 0 disables the bar and resets it to 0. Any other value only re-enables it.
		if (flag == 0) {
			setEnabled(false);
			setProgress(0);
		} else {
			setEnabled(true);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		pixelsPerUnit = (float)(right - left - getPaddingLeft() - getPaddingRight()) / 10000f;

	}

	@Override
	public void setRatio(float ratio, boolean force) {
		// Rounds to the nearest unit; for example, ratio 0.42 gives 4200.
		int targetProgress = (int)((ratio * 10000) + 0.5f);

		// Unforced updates jump straight to the target without animation. So do forced ones before
		// the first layout, while pixelsPerUnit is 0.
		if (!force || pixelsPerUnit <= 0) {
			setProgressCompat(targetProgress, false);
			return;
		}

		// The distance is measured in pixels. On a 1000 px track a unit is 0.1 px, so 4000 vs 4200
		// is 20 px. With touchSlop 11 that jump animates, while a gap of 1 px or less leaves
		// progress untouched.
		int progressDiff = Math.round(Math.abs((getProgress() * pixelsPerUnit) - (targetProgress * pixelsPerUnit)));
		if (progressDiff >= touchSlop) {
			setProgressCompat(targetProgress, force);
		} else if (progressDiff > 1) {
			setProgressCompat(targetProgress, false);			
		}

	}
}

package shared;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;

import com.lanvobex.widget.base.DialogBehavior;

/**
 * Drags a dialog frame down with the finger. Released past a third of its height, or flung down,
 * the dialog is dismissed; otherwise it goes back. Back dismisses it.
 */
public final class DialogTouchHandler {
	public final DialogBehavior behavior;
	public final ViewGroup frame;
	public final DialogLayoutHelper helper;
	private VelocityTracker velocity;
	private float downY;

	public DialogTouchHandler(DialogBehavior behavior, ViewGroup frame, DialogLayoutHelper helper) {
		this.behavior = behavior;
		this.frame = frame;
		this.helper = helper;
	}

	public void handleTouch(MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getRawY() - frame.getTranslationY();
			if(velocity != null) velocity.clear();
			else velocity = VelocityTracker.obtain();
			velocity.addMovement(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if(velocity != null) velocity.addMovement(event);
			frame.setTranslationY(Math.max(0f, event.getRawY() - downY));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			float vx = 0f, vy = 0f;
			if(velocity != null) {
				velocity.addMovement(event);
				velocity.computeCurrentVelocity(1000);
				vx = velocity.getXVelocity();
				vy = velocity.getYVelocity();
				velocity.recycle();
				velocity = null;
			}
			final GestureCallbacks callbacks = helper.callbacks;
			if(callbacks.onFling(vx, vy, false)) break;
			final boolean out = event.getActionMasked() == MotionEvent.ACTION_UP
					&& (frame.getTranslationY() > frame.getHeight() / 3f || vy > 0 && frame.getTranslationY() > 0 && vy > Math.abs(vx) * 2)
					&& behavior.canCollapse(false);
			if(out) {
				behavior.dismissDialog(false, true);
			} else {
				frame.animate().translationY(0f).setDuration(200L).start();
			}
			callbacks.onSwipeEnd(vx, vy);
			break;
		}
		}
	}

	/** @return true: back always closes a draggable dialog */
	public boolean handleBack() {
		behavior.dismissDialog(true, true);
		return true;
	}
}

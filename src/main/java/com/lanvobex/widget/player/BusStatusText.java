/*
 * Text view whose content is driven by a StateViewBinder, which is attached with the view and
 * receives the scene's state and position callbacks after the superclass handles them. The
 * binder's attached field is set during a temporary detach, and onDetachedFromWindow tears down
 * the binder's bus and state store only when it is false, so a temporary detach keeps the
 * subscription.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.SceneParams;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.Scene;
import unnamed.StateBus;
import unnamed.StateViewBinder;

public class BusStatusText extends FastTextView implements Scene.CapturedParamsListener {
	@NonNull private final StateViewBinder statusHelper;

	public BusStatusText(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 0);

		statusHelper = new StateViewBinder(context, attrs, this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		statusHelper.attach(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		StateViewBinder statusHelper = this.statusHelper;
		// Teardown unsubscribes the binder once and resets it to MessageBus.NOOP and
		// StateBus.NULL, so a repeated detach finds nothing to unsubscribe.
		if(!statusHelper.attached) {
			if(statusHelper.msgBus != MessageBus.NOOP) {
				statusHelper.msgBus.unsubscribe(statusHelper);
				statusHelper.msgBus = MessageBus.NOOP;
			}
			statusHelper.stateStore = StateBus.NULL;
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		statusHelper.attached = true;
	}

	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		statusHelper.attached = false;
	}

	@Override
	public final void onStateChanged(SceneParams.CapturedSceneParams p, int oldState, boolean fromTransition) {
		super.onStateChanged(p, oldState, fromTransition);
		statusHelper.onStateChanged(p, oldState, fromTransition);
	}

	@Override
	public final void onPositionChanged(SceneParams.CapturedSceneParams sceneParams, boolean isStart, int fromState, int toState) {
		super.onPositionChanged(sceneParams, isStart, fromState, toState);
		statusHelper.onPositionChanged(sceneParams, isStart, fromState, toState);
	}
}

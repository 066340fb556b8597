package com.lanvobex.widget;

import unnamed.FrameAnimator;

final class PowerList$3 extends FrameAnimator {
	final PowerList this$0;
	final PowerList.MoveableAbHolder val$holder;

	PowerList$3(PowerList list, PowerList.MoveableAbHolder holder) {
		this$0 = list;
		val$holder = holder;
	}

	@Override
	protected final void onUpdate(double progress) {
		// Moves the holder's view from startTranslation to translation as progress advances.
		float a = PowerList.lerpFloat((float) progress, val$holder.startTranslation, val$holder.translation);
		val$holder.view.setTranslationY(a);
	}

	@Override
	public final void onFinished() {
		// Resets the holder's animation state to 0 once the move finishes.
		val$holder.animState = 0;
	}
}

package com.lanvobex.widget;

import unnamed.FrameAnimator;

final class PowerList$5 extends FrameAnimator {
	final PowerList.MoveableAbHolder val$holder;

	PowerList$5(PowerList.MoveableAbHolder holder) {
		val$holder = holder;
	}

	@Override
	protected final void onUpdate(double progress) {
		// Fades the holder's view in, with alpha equal to progress.
		val$holder.view.setAlpha((float) progress);
	}
}

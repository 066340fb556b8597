package com.lanvobex.audioplayer.widget;

import android.text.Editable;
import android.text.TextWatcher;

final class MarqueeTextWatcher implements TextWatcher {
	final MarqueeView marquee;
	
	MarqueeTextWatcher(MarqueeView marquee) {
		this.marquee = marquee;
	}
	
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int beforeLength, int afterLength) {}
	
	@Override
	public final void onTextChanged(CharSequence s, int start, int beforeLength, int afterLength) {
	}
	
	@Override
	public final void afterTextChanged(Editable editable) {
		// Read before stop(), which clears running.
		final boolean running = marquee.running;
		marquee.stop();
		marquee.prepareAnimations();
		marquee.fitTextToWidth();
		if(running) {
			if(marquee.scrollable) {
				// Restarts only if it was running and the new text still overflows.
				marquee.post(new MarqueeRestartTask(this));
			}
		}
	}
}

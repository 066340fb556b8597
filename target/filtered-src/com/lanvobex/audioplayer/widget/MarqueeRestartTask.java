package com.lanvobex.audioplayer.widget;

/**
 * Restarts the marquee from a post, after the text change handling has finished.
 */
final class MarqueeRestartTask implements Runnable {
	final MarqueeTextWatcher watcher;
	
	MarqueeRestartTask(MarqueeTextWatcher watcher) {
		this.watcher = watcher;
	}
	
	@Override
	public final void run() {
		watcher.marquee.start();
	}
}

package _u5c5;

import android.support.v4.media.MediaBrowserCompat;

import java.util.List;

/** Sends a loader's items on the service's handler */
public final class SendResultTask implements Runnable {
	private final ResultSink result;
	private final List<MediaBrowserCompat.MediaItem> items;

	public SendResultTask(ResultSink result, List<MediaBrowserCompat.MediaItem> items, int flags) {
		this.result = result;
		this.items = items;
	}

	@Override
	public void run() {
		result.sendResult(items);
	}
}

package _u5c5;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;

import java.util.List;

/** The answer to one onLoadChildren: sent at once, or, after beginLoad, later from a loader. */
public final class ResultSink {
	private final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result;

	public ResultSink(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
		this.result = result;
	}

	/** The items come later (sendResult from another call) */
	public void beginLoad() {
		result.detach();
	}

	public void sendResult(List<MediaBrowserCompat.MediaItem> items) {
		result.sendResult(items);
	}
}

package com.lanvobex.audioplayer.data;

import android.net.Uri;

/**
 * The queue's rows in the library provider, as the older classes name them.
 */
public final class QueueUris {
	private QueueUris() {
	}

	/** One queue entry: queue/&lt;id&gt; */
	public static Uri forId(long id) {
		return Uri.parse("content://com.lanvobex.audioplayer.data/queue/" + id);
	}
}

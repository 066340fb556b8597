package _u5c5;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.List;

/**
 * The base of the media browser service (the support library's MediaBrowserServiceCompat): hosts connect to it
 * (cars, the assistant, the system), get its root and load children. A subclass answers onGetRoot with a RootInfo and
 * onLoadChildren through a ResultSink, and hands its session token on through its SessionHost.
 */
public abstract class BaseBrowserService extends MediaBrowserServiceCompat {
	/** The player session's token, once handed on */
	public MediaSessionCompat.Token mediaSession;
	public final SessionHost sessionHost = new SessionHost(this);
	public final Handler serviceHandler = new Handler();

	public abstract RootInfo onGetRoot(String clientPackageName, Bundle rootHints);

	public abstract void onLoadChildren(String parentId, ResultSink result);

	@Override
	public final BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		RootInfo root = onGetRoot(clientPackageName, rootHints);
		return root != null ? new BrowserRoot(root.rootId, root.extras) : null;
	}

	@Override
	public final void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		onLoadChildren(parentId, new ResultSink(result));
	}

	/** Tells the connected hosts that the children of path changed */
	public final void notifyChanged(String path) {
		notifyChildrenChanged(path);
	}
}

package common;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lanvobex.audioplayer.output.cc.CcPluginService;

/** Follows the device's media status: once it reports one, the remote player is ready for commands. */
public final class CcRemoteCallback implements RemoteMediaClient.Listener {
	private final int kind;
	private final CcPluginService cc;

	public CcRemoteCallback(int kind, CcPluginService cc) {
		this.kind = kind;
		this.cc = cc;
	}

	@Override
	public void onStatusUpdated() {
		RemoteMediaClient client = cc.remoteMediaClient;
		if(client != null && client.getMediaStatus() != null) {
			cc.remoteReady = true;
		}
	}

	@Override
	public void onMetadataUpdated() {
	}

	@Override
	public void onQueueStatusUpdated() {
	}

	@Override
	public void onPreloadStatusUpdated() {
	}

	@Override
	public void onSendingRemoteMediaRequest() {
	}

	@Override
	public void onAdBreakStatusUpdated() {
	}
}

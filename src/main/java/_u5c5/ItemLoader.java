package _u5c5;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.lanvobex.audioplayer.data.external.BrowserService;

import java.util.ArrayList;

/**
 * Lists a node's rows off the main thread: a list's rows are browsable (each opens its tracks), a track list's rows
 * are playable.
 */
public final class ItemLoader extends Thread {
	private final BrowserService service;
	private final ContentNode node;
	private final Uri uri;
	private final ResultSink result;
	private final int clientType;

	public ItemLoader(BrowserService service, BaseNode node, NodePath path, Uri uri, int iconSize, ResultSink result, int clientType, Bundle rootHints) {
		super("ItemLoader");
		this.service = service;
		this.node = (ContentNode)node;
		this.uri = uri;
		this.result = result;
		this.clientType = clientType;
	}

	@Override
	public void run() {
		ArrayList<MediaItem> list = new ArrayList<>();
		Uri.Builder artUri = BufferUtils.buildUri(node, false);
		service.addUriItems(node.getUri(), node, service.restLibrary.root.buildUpon(), new MediaItemBuilder(3), uri.getEncodedPath(),
				artUri != null ? artUri.build() : null, node.hasTracks() ? MediaItem.FLAG_PLAYABLE : MediaItem.FLAG_BROWSABLE, list, clientType);
		service.handler.post(new SendResultTask(result, list, 0));
	}
}

package _u5c5;

import com.lanvobex.audioplayer.data.external.BrowserService;

/** Lists the root categories off the main thread (mode 0: the older car root, with its first categories; 1: the root) */
public final class RootLoader extends Thread {
	private final BrowserService service;
	private final int iconSize, clientType, mode;
	private final ResultSink result;

	public RootLoader(BrowserService service, int iconSize, ResultSink result, int clientType, int mode) {
		super("RootLoader");
		this.service = service;
		this.iconSize = iconSize;
		this.result = result;
		this.clientType = clientType;
		this.mode = mode;
	}

	@Override
	public void run() {
		service.addRootItems(iconSize, result, clientType, mode != 0);
	}
}

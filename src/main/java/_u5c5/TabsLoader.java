package _u5c5;

import android.os.Bundle;

import com.lanvobex.audioplayer.data.external.BrowserService;

/** Lists the car's tabs (the "_tabs_" root): the root categories, off the main thread */
public final class TabsLoader extends Thread {
	private final BrowserService service;
	private final int iconSize;
	private final ResultSink result;

	public TabsLoader(BrowserService service, int iconSize, ResultSink result, Bundle rootHints) {
		super("TabsLoader");
		this.service = service;
		this.iconSize = iconSize;
		this.result = result;
	}

	@Override
	public void run() {
		service.addRootItems(iconSize, result, 2, true);
	}
}

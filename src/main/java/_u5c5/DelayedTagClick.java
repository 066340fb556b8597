package _u5c5;

import com.lanvobex.audioplayer.data.external.BrowserService;

/** The recents request that no track change answered in time: it gets the "press to play" item. */
public final class DelayedTagClick implements Runnable {
	private final BrowserService service;
	private final ResultSink result;

	public DelayedTagClick(BrowserService service, int what, ResultSink result) {
		this.service = service;
		this.result = result;
	}

	@Override
	public void run() {
		if (service.pendingResult == result) {
			service.pendingResult = null;
			service.sendTrackResult(result, null);
		}
	}
}

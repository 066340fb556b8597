package _u5c5;

/** The host that calls the browser service (SessionHost.getPlaybackState) */
public final class PlaybackState {
	public final Caller caller;

	public PlaybackState(String packageName) {
		caller = new Caller(packageName);
	}

	public static final class Caller {
		public final String packageName;

		Caller(String packageName) {
			this.packageName = packageName;
		}
	}
}

package core;

/** How a track's text is put together for display. */
public final class TrackFormatter {
	private TrackFormatter() {
	}

	/** The tag a line shows. */
	public enum Field {
		TITLE
	}
}

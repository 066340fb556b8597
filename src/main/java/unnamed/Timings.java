package unnamed;

/**
 * Timing constants of the player screen's views.
 */
public final class Timings {
	/** Least time in ms between two seek messages sent while the user drags a seek bar. */
	public static final int seekInterval = 250;

	private Timings() {
	}
}

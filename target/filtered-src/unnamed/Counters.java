package unnamed;

public final class Counters {
	// a simple static counter
	public static final class Counter {
		/**
		 * One process-wide static value, guarded by no lock.
		 */
		public static int value = 0;
	}
}

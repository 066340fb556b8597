package unnamed;

/**
 * Marker interfaces only; they declare no methods.
 */
public final class Holders {
	public static abstract class Callbacks {
		public static interface Callback {
		}
	}

	public static abstract class Listeners {
		public static interface Listener {
		}
	}
}

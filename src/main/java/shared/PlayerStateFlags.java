package shared;

/** Player state kept for the whole process, set where no player service runs to keep it. */
public final class PlayerStateFlags {
	private PlayerStateFlags() {
	}

	/** The player's notification is shown; cleared when it is swiped away with no service running. */
	public static volatile boolean notificationShown;
}

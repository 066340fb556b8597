package unnamed;

/**
 * Source of a timestamp.
 */
public interface TimestampSource {

    /**
     * The interface fixes neither the unit nor the epoch.
     */
    long getTimestamp();
}

package unnamed;

/**
 * Adds a position and the last layout status to overshoot reporting.
 */
public interface ScrollPositionable extends Overshootable
{
	public int getLastLayoutStatus();
	public int getPos();
}

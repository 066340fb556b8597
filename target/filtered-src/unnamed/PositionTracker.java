package unnamed;

/**
 * PositionTracker$1 writes these fields whenever its broadcast arrives.
 */
public final class PositionTracker {
	public long lastUpdateMillis;
	public int lastPos;
	public boolean listening;
	public int pos;
}

package unnamed;

public interface Flingable
{
	/**
	 * Reports whether the implementer can start a fling right now.
	 */
	public boolean canFling();
}

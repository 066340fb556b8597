package unnamed;

/**
 * A scrollable list with a settable position over getCount() items.
 */
public interface PositionList extends Scrollable
{
	public void setPos(int newPos);
	public int getPos();
	public int getCount();

	public boolean doOnPosChanged(boolean force, int fromPos);
}

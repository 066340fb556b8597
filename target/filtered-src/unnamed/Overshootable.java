package unnamed;

/**
 * Current overshoot, plus a settable upper limit for it.
 */
public interface Overshootable
{
	public int getOvershoot();
	public int getMaxOvershoot();
	public void setMaxOvershoot(int position);
}

/*
 * Hooks a menu view implements to follow its open, close and reset.
 */
package unnamed;

public interface ContextMenuAnimatable
{
	public void setProgress(int progress);

	public void setOffset(int offset);

	public void reset();
}

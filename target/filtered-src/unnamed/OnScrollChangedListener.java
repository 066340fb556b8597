package unnamed;

import android.view.View;

public interface OnScrollChangedListener
{
	/**
	 * Receives the new and the previous scroll offsets of the providing view.
	 */
	public void onScrollChanged(View providerView, int x, int y, int oldX, int oldY);
}

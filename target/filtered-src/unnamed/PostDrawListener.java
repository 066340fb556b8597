package unnamed;

import android.graphics.Canvas;
import android.view.View;

public interface PostDrawListener
{
	/**
	 * Receives the canvas together with the view that drew on it.
	 */
	public void onPostDraw(Canvas canvas, View view);
}

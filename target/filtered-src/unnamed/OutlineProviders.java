package unnamed;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class OutlineProviders
{
	/** Outline taken from the view's background, with alpha just below 1. */
	public static final ViewOutlineProvider BACKGROUND_OUTLINE = new ViewOutlineProvider()
	{
		@Override
		public final void getOutline(View view, Outline outline)
		{
			// The view must have a background, and the outline copies its shape.
			view.getBackground().getOutline(outline);
			outline.setAlpha(0.9999f);
		}
	};

}

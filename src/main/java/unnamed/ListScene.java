/*
 * Layout item with a single child that is inflated lazily and laid out over the item's bounds. The
 * child ListItem starts with a reset type and position -1 and is returned as the only element of a
 * fixed array. measureItems does nothing, and setLayoutRects only defers to the superclass.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

public final class ListScene extends LayoutItem
{
	@NonNull
	private final ListItem state = new ListItem();
	@NonNull
	private final ListItem[] states = new ListItem[] { state };

	private boolean initialized;

	@NonNull
	private final Context context;

	public ListScene(@NonNull Context context)
	{
		this.context = context;

		state.resetType();
		state.position = -1;
	}

	@Override
	public final void setLayoutRects(int recalcThis, int position, int scrollX, int scrollY, int widthMeasureSpec, int heightMeasureSpec, int paddingLeft, int paddingTop)
	{
		super.setLayoutRects(recalcThis, position, scrollX, scrollY, widthMeasureSpec, heightMeasureSpec, paddingLeft, paddingTop);
	}

	@Override
	public final void measureItems(int [] whArr, boolean force)
	{
	}

	@Override
	public final void layoutRange(int start, int end, int viewportWidth, LayoutItem.LayoutCallbacks cb)
	{
		// Inflation happens once, on the first layout pass, through the activity's inflater with
		// no parent view. The result is bound to the single child.
		if(!initialized)
		{
			initialized = true;

			ExtendedLayoutInflater inflater = (ExtendedLayoutInflater) UiUtils.requireActivity(context).getLayoutInflater();
			View sceneView = (View) UiUtils.nonNull(inflater.inflate(2130968681, null, false));

			state.setView(sceneView);
		}
		// Each pass fills the child's metrics for the current position with the item's bounds.
		LayoutResult m = state.getOrCreateMetrics(position);

		m.setRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	@Override
	@NonNull
	public final ListItem[] getChildren()
	{
		return states;
	}
}

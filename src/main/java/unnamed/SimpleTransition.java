/*
 * List click handler that prepares the transition manager for the clicked target. On success it
 * finishes the current and next layout engines without applying offsets, and it returns prepare's
 * result.
 */
package unnamed;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class SimpleTransition extends BaseTransition implements ListClickHandler
{
	@Override
	public final boolean onItemClick(@NonNull PowerList list, @Nullable TransitionManager.TransitionTarget castTarget, int pos, int flags, boolean child, boolean fromTouch, @Nullable TransitionManager.TransitionListener listener)
	{
		// The listener is stored as delegate before prepare and cleared again if prepare fails.
		this.delegate = listener;

		TransitionManager tm = list.getTransitionManager();
		boolean res = tm.prepare(castTarget, true, child, fromTouch, this);
		if(res)
		{
			finishLayouts(list.layoutState.engine, list.getNextLayoutEngine());
		}
		else
		{
			this.delegate = null;
		}
		return res;
	}
}

/*
 * Transition whose item click prepares the list's transition manager and, on success, applies
 * offsets between the current and next layout engines. The direction is fixed at construction: the
 * backward subclass passes true and is marked as a slide kind, the forward one passes false and is
 * marked as a fade kind.
 */
package unnamed;

import com.lanvobex.widget.PowerList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class ReversibleTransition extends BaseTransition
{
	private final boolean reverse;

	public ReversibleTransition(boolean reverse)
	{
		this.reverse = reverse;
	}

	@Override
	public final boolean onItemClick(@NonNull PowerList list, @Nullable TransitionManager.TransitionTarget castTarget, int pos, int flags, boolean child, boolean fromTouch, @Nullable TransitionManager.TransitionListener listener)
	{
		// The listener is stored as delegate before prepare and cleared again if prepare fails.
		this.delegate = listener;

		TransitionManager tm = list.getTransitionManager();
		boolean res = tm.prepare(castTarget, true, child, fromTouch, this);
		if(res)
		{
			// reverse selects which of the two trailing flags is set; all offsets passed are zero.
			applyOffsets(list.layoutState.engine, list.getNextLayoutEngine(), 0, 0, 0, 0, !reverse, reverse);
		}
		else
		{
			this.delegate = null;
		}
		return res;
	}

	public static class BackwardTransition extends ReversibleTransition implements ListClickHandler.SlideKind
	{
		public BackwardTransition()
		{
			super(true);
		}
	}

	public static class ForwardTransition extends ReversibleTransition implements ListClickHandler.FadeKind
	{
		public ForwardTransition()
		{
			super(false);
		}
	}
}

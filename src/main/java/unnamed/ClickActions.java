package unnamed;

import android.view.View;
import android.view.ViewParent;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A container that handles the clicks of the views inside it.
 */
public interface ClickActions {
	/** @return true if the click was handled */
	boolean onChildViewClicked(View view);

	/** @return true if the long click was handled */
	boolean onChildViewLongClicked(View view);

	/**
	 * A view that hands its items' clicks to a ClickActions set on it.
	 */
	interface ItemClickListener {
		void setClickHandler(ClickActions clickHandler);
	}

	/**
	 * A control that can be enabled or disabled with an animation; its clicks go to the
	 * ClickActions containers around it.
	 */
	interface ClickListener {
		void setEnabled(boolean enabled, boolean animate);

		/**
		 * Offers the click of view to the ClickActions containers around it, nearest first, until one
		 * handles it.
		 *
		 * @return the container that handled the click, or null
		 */
		@Nullable
		static ClickActions onClick(View view) {
			for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
				if (p instanceof ClickActions && ((ClickActions) p).onChildViewClicked(view)) return (ClickActions) p;
			}
			return null;
		}

		/** As {@link #onClick(View)}, for a long click. */
		@Nullable
		static ClickActions onLongClick(View view) {
			for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
				if (p instanceof ClickActions && ((ClickActions) p).onChildViewLongClicked(view)) return (ClickActions) p;
			}
			return null;
		}

		@Nullable
		static ClickActions getClickHandler(View view) {
			return onClick(view);
		}

		@Nullable
		static ClickActions getClickListener(View view) {
			return onClick(view);
		}

		@Nullable
		static ClickActions getLongClickHandler(View view) {
			return onLongClick(view);
		}
	}

	interface Clickable extends ClickListener {
	}
}

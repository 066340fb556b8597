package unnamed;

import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Holds the recycler and factory that ViewBatcher$1 uses to create views and queue them.
 */
public class ViewBatcher {
	ViewRecycler adapter;
	ViewFactory viewFactory;
	
	public ViewBatcher(ViewRecycler adapter, ViewFactory viewFactory) {
		this.adapter = adapter;
		this.viewFactory = viewFactory;
	}
	
	/** Creates the view for a position */
	public interface ViewFactory {
		@NonNull View createView(int pos);
	}
}

package android.view;

import android.content.Context;

public class ViewWrapper extends View {

	private ViewWrapper( Context context) { super(null); }
	
	/**
	 * Lives in package android.view so it can call the protected onFinishInflate on any view.
	 */
	public static void callOnFinishInflate( View view) {
		view.onFinishInflate();
	}
}

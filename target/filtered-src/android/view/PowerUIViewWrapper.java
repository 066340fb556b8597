package android.view;

/**
 * Lives in the android.view package to reach protected {@link View} members.
 */
public class PowerUIViewWrapper extends View {

	/**
	 * Calls the protected {@link View#onFinishInflate()} of the given view.
	 */
	public static void callOnFinishInflate(View view) {
		// Compiles only because this class shares View's package; calling protected members from
		// elsewhere needs it.
		view.onFinishInflate();
	}
}

package support;

/**
 * Asked on a back press; returns true when it handled the press.
 */
public interface BackCallback {
	boolean handleBackPressed();
}

package _u5c5;

import android.view.View;

/** Finds the behavior a view holds under its tag id. */
public final class BehaviorUtils {
	/** A store restore runs (Restorer.restore); the purchase rows wait for it. */
	public static volatile boolean busy;

	/** The behavior under tagId if it is an instance of type, else null */
	public static Object findBehavior(Class type, View view, int tagId) {
		final Object behavior = view.getTag(tagId);
		return type.isInstance(behavior) ? behavior : null;
	}

	/** Whether a skin package is trusted by its signer without the verifier. The trust rules are not in the tree: none is. */
	public static boolean isTrusted(String pak, common.SignerInfo signer) {
		return false;
	}
}

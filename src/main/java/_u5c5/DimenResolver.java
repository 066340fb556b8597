package _u5c5;

import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.View;

/**
 * Resolves a symbolic dimension (a dimen resource id given where a size is expected) to pixels,
 * with the resources of the scene view it serves, and keeps the last few results.
 */
public final class DimenResolver {
	/** Resolves with the system resources, for layouts outside any scene */
	public static final DimenResolver DEFAULT = new DimenResolver(0, null);

	public final int capacity;
	public final View host;
	public final SparseIntArray cache = new SparseIntArray();

	public DimenResolver(int capacity, View host) {
		this.capacity = capacity;
		this.host = host;
	}

	public int resolve(int resId) {
		int i = cache.indexOfKey(resId);
		if(i >= 0) return cache.valueAt(i);
		final Resources res = host != null ? host.getResources() : Resources.getSystem();
		final int px = res.getDimensionPixelSize(resId);
		if(cache.size() >= capacity) cache.clear();
		if(capacity > 0) cache.put(resId, px);
		return px;
	}
}

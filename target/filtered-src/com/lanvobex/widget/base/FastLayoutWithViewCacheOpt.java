package com.lanvobex.widget.base;

import support.ViewCache;
import support.ViewCacheOwner;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Holds whatever ViewCache is set from outside. It is null until setViewCache is called.
 */
public class FastLayoutWithViewCacheOpt extends FastLayout implements ViewCacheOwner {

	public ViewCache viewCache;

	public FastLayoutWithViewCacheOpt(Context context) {
		super(context);
	}

	@Override public final ViewCache getViewCache() {
		return viewCache;
	}

	@Override public final void setViewCache(ViewCache viewCache) {
		this.viewCache = viewCache;
	}

	public FastLayoutWithViewCacheOpt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FastLayoutWithViewCacheOpt(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}

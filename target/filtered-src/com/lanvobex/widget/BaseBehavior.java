package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.KeepMarker;

public abstract class BaseBehavior implements KeepMarker {
	/**
	 * Accepts a context and attributes and ignores both.
	 */
	public BaseBehavior(final Context context, final AttributeSet attr) {
	}
}

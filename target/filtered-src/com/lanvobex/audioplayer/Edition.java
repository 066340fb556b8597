package com.lanvobex.audioplayer;

/**
 * Statically identifies the edition.
 */
public final class Edition {
	/**
	 * A compile-time constant, so referencing classes inline its value.
	 */
	public static final int EDITION = 37289;
}

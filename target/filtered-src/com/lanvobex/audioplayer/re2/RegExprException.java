package com.lanvobex.audioplayer.re2;

/**
 * General exception for regular expression compilations errors.
 */
public class RegExprException extends IllegalArgumentException {
	/**
	 * Extending IllegalArgumentException lets existing handlers of that type catch it too.
	 */
	public RegExprException(String detailMessage) {
		super(detailMessage);
	}
}

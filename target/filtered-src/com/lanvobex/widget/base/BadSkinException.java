package com.lanvobex.widget.base;

/**
 *
 * java level exception on wrong skin xml glitch
 *
 */
public class BadSkinException extends RuntimeException {
	private static final long serialVersionUID = 3083399489514519304L;

	/**
	 * Unchecked, so skin loading code can throw it without declaring it.
	 */
	public BadSkinException(String message) {
		super(message);
	}
}

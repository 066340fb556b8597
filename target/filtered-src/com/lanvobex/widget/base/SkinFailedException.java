package com.lanvobex.widget.base;

/**
 * Unchecked, so it propagates without throws clauses or forced catches.
 */
public class SkinFailedException extends RuntimeException {
	private static final long serialVersionUID = 4251356703270687028L;
}

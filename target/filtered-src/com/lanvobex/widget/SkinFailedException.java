package com.lanvobex.widget;

/**
 * Unchecked wrapper that carries the cause of a skin failure.
 */
public class SkinFailedException extends RuntimeException {
	
	public SkinFailedException(Throwable t) {
		super(t);
	}
	
	private static final long serialVersionUID = 4251356703270687028L;
}

package com.lanvobex.audioplayer.pampvm;

public class PvmException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public PvmException(String s) {
		super(s);
	}

	/**
	 * Unwraps one level: a wrapper's cause becomes this exception's cause.
	 */
	public PvmException(Throwable t) {
		super(t.getCause() != null ? t.getCause() : t);
	}
	
	public PvmException(Exception e) {
		super(e.getCause() != null ? e.getCause() : e);
	}

}

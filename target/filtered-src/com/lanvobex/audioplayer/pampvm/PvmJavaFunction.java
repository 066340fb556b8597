package com.lanvobex.audioplayer.pampvm;

public abstract class PvmJavaFunction {

	protected State L;
	
	public PvmJavaFunction(State S) {
		this.L = S;
	}
	
	/**
	 * Arguments are read from the shared state L.
	 */
	public PvmObject getParam(int index) {
		return L.getArg(index);
	}
	
	/**
	 * Registers with the state before setting the name.
	 */
	public void register(String name) {
		L.registerFunction(this);
		L.setFunctionName(name);
	}
	
	abstract public int execute();
}

package com.lanvobex.audioplayer.pampvm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Routes proxy interface calls to same-named fields of the wrapped PvmObject.
 */
public class PvmInvocationHandler implements InvocationHandler {
	
	private PvmObject obj;

	public PvmInvocationHandler(PvmObject obj) {
		this.obj = obj;
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws PvmException {
		Object rtn = null;
		String function_name = m.getName();
		PvmObject function = obj.getField(function_name);
		// A missing function leaves the result as null.
		if (!function.isNil()) {
			Class<?> return_type = m.getReturnType();
			if (return_type.equals(Void.class) || return_type.equals(void.class)) {
				// Void methods request no results.
				function.call(args, 0);
			} else {
				// Requests one result; Double values are converted to the method's declared return
				// type.
				rtn = function.call(args, 1)[0];
				if (rtn != null && rtn instanceof Double) {
					// convert to desired type
					rtn = State.convertNumber(
							((Double)rtn).doubleValue(), 
							return_type);
				}
			}
		}
		
		return rtn;
	}

}

package com.lanvobex.audioplayer.data;

import android.database.CursorWindow;

public final class CursorWindow28 extends CursorWindow{
	/**
	 * Only subclasses or code in this package can construct it; it calls the CursorWindow boolean
	 * constructor with false.
	 */
	protected CursorWindow28() {
		super(false);
	}
}

package com.lanvobex.milk;

import proguard.annotation.Keep;

/**
 * Owns one loaded native preset, freed through TempNativeRef unless detached.
 */
@Keep
final class MilkPresetRef extends TempNativeRef {

	@Keep
	public MilkPresetRef(int nativeContext) {
		super(nativeContext);
	}
}

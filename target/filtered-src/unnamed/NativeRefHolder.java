package unnamed;

import com.lanvobex.milk.TempNativeRef;

import proguard.annotation.Keep;

public final class NativeRefHolder extends TempNativeRef {
	/**
	 * Keeps ProGuard from removing or renaming this constructor.
	 */
	@Keep
	public NativeRefHolder( int inRefId ) {
		super( inRefId );
	}
}

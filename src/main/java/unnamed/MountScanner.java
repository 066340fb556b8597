/*
 * Fills dest through a native scan of path and creates a CallbackScanner for the given filter.
 */
package unnamed;

import com.lanvobex.audioplayer.jni.NativeUtils;

import java.util.ArrayList;

/**
 * Scans mounted dirs via native code.
 */
public final class MountScanner implements ProviderRegistry{

	@Override
	public final void register(String path, ArrayList dest){

		NativeUtils.native_scan_mnt(path, dest);
	}

	@Override
	public final ScanListener createLoader(ScanListener.Filter filter){
		return new CallbackScanner(filter);
	}
}

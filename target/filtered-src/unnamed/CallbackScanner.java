package unnamed;

import com.lanvobex.audioplayer.scanner.DirScanner;

import proguard.annotation.Keep;

/**
 * Implementation of DirScanner which forwards files and directories to a Filter.
 */
public final class CallbackScanner extends DirScanner implements ScanListener {
	private Filter callbacks;

	public CallbackScanner(Filter callbacks) {
		// No extension list and no track-number parsing. A null filter is rejected at once.
		super(null, true, false);
		if (callbacks == null) {
			throw new IllegalArgumentException("callbacks");
		}
		this.callbacks = callbacks;
	}

	@Override
	@Keep
	public final boolean fileFound(String curPath, int extensionIndex, int trackNumber, long size, long time, String displayName) {
		// Only the path is forwarded. Size, time and tags are dropped.
		return this.callbacks.acceptFile(curPath);
	}

	@Override
	@Keep
	public final boolean startDirectory(String dirPath, long time) {
		return this.callbacks.acceptDirectory(dirPath);
	}

	@Override
	@Keep
	public final boolean endDirectory(String dirPath, long time) {
		// Never stops the scan.
		return true;
	}
}

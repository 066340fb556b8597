package com.lanvobex.audioplayer.decoder;

import com.lanvobex.audioplayer.processing.PinnedBuffer;

/**
 * Wavpack decoder backed by native code; the codec label is set only after the base open succeeds.
 */
public class WvDecoder extends DecoderBase {
	@Override
	public final void open(String path) throws OpenException {
		super.open(path);
		trackInfo.codec = "Wavpack";
	}

	@Override
	protected native int native_fill(int handle, int buffer, int toFill, PinnedBuffer buf);

	@Override
	protected native void native_release(int handle);

	@Override
	protected native int native_open(String filepath, TrackInfo trackInfo);

	@Override
	protected native void native_seek(int handle, int ms);
}

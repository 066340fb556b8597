package com.lanvobex.audioplayer.decoder;

import com.lanvobex.audioplayer.processing.PinnedBuffer;

/**
 * Its open only delegates to the base, so no codec label is assigned after opening.
 */
public class MPCDecoder extends DecoderBase {
	@Override
	public final void open(String path) throws OpenException {
		super.open(path);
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

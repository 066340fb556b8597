package com.lanvobex.audioplayer.decoder;

import com.lanvobex.audioplayer.processing.PinnedBuffer;

/**
 * Does not override open, so trackInfo.codec is never assigned here, unlike the other decoders.
 */
public class FFMpegDecoder extends DecoderBase {
	@Override
	protected native int native_fill(int handle, int buffer, int toFill, PinnedBuffer buf);

	@Override
	protected native void native_release(int handle);

	@Override
	protected native int native_open(String filepath, TrackInfo trackInfo);

	@Override
	protected native void native_seek(int handle, int ms);
}
